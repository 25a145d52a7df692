/*
 * Decides whether two locations are in range: the server or client distance from Location is
 * passed to isCloseEnough. DEFAULT accepts anything under 35; LVL_PROP compares against 35 run
 * through SkillCfg.getLeveledValue for the given level.
 */
package net.valrofen.common;

import net.ce.Location;

public abstract class DistRule {

	public boolean isCloseEnoughServerSide(Location from,Location to,byte lvl){

		float d = from.get2DDistance(to);
		return isCloseEnough(d,lvl);
	}
	
	public boolean isCloseEnoughClientSide(Location from,Location to,byte lvl){

		float d = from.getClient2DDistance(to);
		return isCloseEnough(d,lvl);
	}

	public static DistRule DEFAULT = new DistRule(){
		@Override
        public boolean  isCloseEnough(float f, byte lvl) {
            if (f < 35) {
                return true;

            } else {
                return false;
            }

        }
	};

	public static DistRule LVL_PROP = new DistRule(){
		@Override
        public boolean  isCloseEnough(float f, byte lvl) {
            if (f < SkillCfg.getLeveledValue(35f,lvl)) {
                return true;

            } else {
                return false;
            }

        }
	};

	public abstract boolean isCloseEnough(float f, byte lvl);
}
