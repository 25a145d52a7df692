/*
 * Moves the local player's model each frame from the movement state held in the client's player
 * info. doMove steps that movement through START, RUN and STOP and switches animations at each
 * step, while movePlayer copies the interpolated point onto the model and places the click marker.
 * stopMove first reports a stop to the client and then halts locally, and it does neither while
 * input is pinned.
 */
package net.valrofen.util;

import java.util.logging.Level;

import net.ce.ClientMap;
import net.ce.Log;
import net.ce.gfx.Anim3D;
import net.ce.gfx.G3DScene;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.GameSpot;
import net.valrofen.common.ActorInfo;

/** Main character, driven by the local player's commands. */
public class ClientPlayer extends ClientActor {
	
	public ClientPlayer(ActorInfo info){
		super(info);
	}
	
	public ClientPlayer(String user, short model, short skin, short id, float health, float speed,
			byte lvl, float maxHP, String guild, byte rank) {
		super(user, model, skin, id, health, speed, lvl, maxHP, guild, rank);
	}

	/**
	 * Interpolates the client position along the current movement.
	 */
	@Override
	public boolean doMove(ClientMap gMap,float delta,G3DScene.ShaderCtxt shader){
		boolean ret = true;
		// client movement
		Movement mvt = Client.instance.getPlayerInfo().mvt;
		// RUN and START are exclusive branches, so a movement that has just started is advanced
		// once here and its RUN timing is only checked from the next frame on.
		if(mvt.state == Movement.MvtState.RUN){
			// switch from the start animation once the move has lasted long enough
			if(mvt.time > 0.15f && anim.animIdx == 1){
				anim.smoothRun(5,true);
			}
			mvt.computeCurrentPoint(delta);
			movePlayer(anim,shader,gMap);
		}
		// client received a movement order
		else if(mvt.state == Movement.MvtState.START) {
			mvt.computeCurrentPoint(delta);
			movePlayer(anim,shader,gMap);
			anim.smoothRun(1,true,1);
			// Switching to RUN here keeps the start animation from being restarted on later
			// frames.
			mvt.state = Movement.MvtState.RUN;
		}
			
		// Checked after the movement branches; STOP is set outside this method, and moving to END
		// makes the idle switch happen only once.
		if(mvt.state == Movement.MvtState.STOP){
			mvt.state = Movement.MvtState.END;
			anim.smoothRun(0,true);
			action = ClientActor.ActorAction.IDLE;
		}
		
		// ret is never changed, so this always returns true.
		return ret;
	}
	
	public void stopMove(float x,float y, float height)
	{
		// While GameInputController.pin is set, stop requests are dropped: nothing is sent to the
		// client and nothing changes locally.
		if (!GameInputController.pin)
		{
			Client.instance.stop(x,y,height);
			stop();
		}
	}
	
	private void movePlayer(Anim3D anim, G3DScene.ShaderCtxt shader,ClientMap map){
		if(mvt.clickedTarget){
    		try{
        		GameSpot.moveCross.x = mvt.endPoint.x;
        		// -99 marks an end-point height not yet resolved. It is looked up once from the
        		// map collider under the end point and kept in endPointHeight for later frames.
        		// When no collider is found (col <= 0), it stays -99 and is looked up again next
        		// frame.
        		if( mvt.endPointHeight == -99)
        		{
        			short col = (short)map.getCollider(mvt.endPoint.x,mvt.endPoint.y);
        			if( col > 0) mvt.endPointHeight = map.collides(col-1, mvt.endPoint.x, anim.y, mvt.endPoint.y);
        		}
        		GameSpot.moveCross.y = mvt.endPointHeight;
        		GameSpot.moveCross.z = mvt.endPoint.y;
        		GameSpot.moveCross.translate(GameSpot.moveCross.x,GameSpot.moveCross.y,GameSpot.moveCross.z);
    		}catch(Exception e){
    			Log.log("unexpected error",e,Level.WARNING);
    		}
    	}
		// This runs even when placing the marker failed, because it is outside the try. The 2D
		// movement point maps x to anim.x and y to anim.z.
		anim.x = mvt.currentPoint.x;
		anim.z = mvt.currentPoint.y;
	}

	@Override
	public void skill() {
	}

	@Override
	public void idle() {
	}

}
