/*
 * Remote player actor built from an ActorInfo, carrying level, max HP and both equipment slots,
 * and moved along mvt.
 */
package net.valrofen.util;

import net.ce.ClientMap;
import net.ce.gfx.G3DScene;
import net.valrofen.common.ActorInfo;

public class ClientPeerPlayer extends ClientPlayer {
	
	public ClientPeerPlayer(ActorInfo info){
		super(info.user, info.model, info.skin, info.id,
				info.health, info.speed, info.lvl, info.maxHP, info.guild, info.rank);
		id = info.id;
		lvl = info.lvl;
		maxHP = info.maxHP;
		equipment = info.equipment;
		equipment2 = info.equipment2;
	}
	
	/**
	 * Steps the same way as ClientMob.doMove, except that a STOP eases into animation 0 with
	 * smoothRun instead of switching with run, and it returns true so move() snaps the height.
	 */
	@Override
	public boolean doMove(ClientMap gMap, float delta, G3DScene.ShaderCtxt shader)
	{
		if(mvt.state == Movement.MvtState.RUN)
		{
			mvt.computeCurrentPoint(delta);			
			anim.x = mvt.currentPoint.x;
			anim.z = mvt.currentPoint.y;
		}
		else if(mvt.state == Movement.MvtState.START)
		{
			mvt.computeCurrentPoint(delta);	
			anim.x = mvt.currentPoint.x;
			anim.z = mvt.currentPoint.y;
			if(mvt.dist < 6)
			{
				anim.run(1, true);
			}
			else
				anim.run(5, true);
			mvt.state = Movement.MvtState.RUN;
		}
		if(mvt.state == Movement.MvtState.STOP)
		{
			mvt.state = Movement.MvtState.END;
			anim.smoothRun(0, true);
		}
		return true;
	}
}
