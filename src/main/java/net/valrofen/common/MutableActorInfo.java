/*
 * Changing per-actor state on top of BasicActorInfo: spawn flag, location, target point, rotation
 * and buff arrays, which start as the CSTE empty constants.
 */
package net.valrofen.common;

import net.ce.Location;
import net.britenix.floods.FlooDSable;

public class MutableActorInfo extends BasicActorInfo implements FlooDSable{

	public boolean spawned;

	public Location location = new Location();
	public byte defaultAnim;
	public byte type;
	public byte mobTypeId;
	public float toX;
	public float toY;
	public byte[] buffs = CSTE.EMPTY_BYTE;
	public int[] buffDuration = CSTE.EMPTY_INT;
	public short[] buffPts = CSTE.EMPTY_SHORT;
	public short rot = 0;

	public MutableActorInfo() {
	}
}
