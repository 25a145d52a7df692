/*
 * Mob actor whose idle and skill hooks do nothing and whose position follows mvt directly.
 */
package net.valrofen.util;

import net.ce.ClientMap;
import net.ce.gfx.G3DScene;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.MutableActorInfo;

public class ClientMob extends ClientActor {

	/**
	 * After super, the mesh and type flags are copied, and lvl is set again from the type.
	 */
	public ClientMob(InitMobTypeInfo info)
	{
		super(info);
		indicedMesh = info.indicedMesh;
		selectable = info.selectable;
		shadowBlob = info.shadowBlob;
		lvl = info.lvl;
	}
	
	public ClientMob(MutableActorInfo info) {
		super(info);
	}
	
	@Override
	public void idle(){}
	@Override
	public void skill(){}

	/**
	 * Follows mvt on the ground plane, where point y goes to anim.z. START picks animation 1 for a
	 * distance under 6, else 5, then becomes RUN; STOP becomes END with animation 0. It always
	 * returns true, so move() snaps the height to colliders.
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
			anim.run(0, true);
		}
		return true;
	}
}
