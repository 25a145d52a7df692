/*
 * A 3D object that can block the camera's view. isHidingCam casts a pick ray through the centre of
 * the viewport against the mesh bounds; on a hit it records itself in the shared static
 * inFrontOfCam, saves its alpha, sets alpha to 1 and returns HIDDER_OFF. While it is that front
 * object render skips it, and forceRender draws it anyway and puts back the saved alpha.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;

public class HidableObj3D extends Obj3D {
	public static Obj3D inFrontOfCam = null;
	boolean hiddingCam;
	private float oldT;
	BoundingBox boundingBox = null;
	public HidableObj3D(Mesh clonedMesh, Texture texture) {
		super(clonedMesh, texture);
	}
	
	public Obj3D.Hidder isHidingCam(Obj3D.Hidder hidder, G3DScene.GameCam cam){
		Ray ray = cam.getPickRay(cam.viewportWidth/2, cam.viewportHeight/2);
		// Computed from the mesh on first use and cached, so later changes to the mesh vertices do
		// not update it.
		if(boundingBox == null)
			boundingBox = mesh.calculateBoundingBox();
		if(Intersector.intersectRayBoundsFast(ray, boundingBox)){
			hiddingCam = true;
			inFrontOfCam = this;
			oldT = alpha;
			alpha = 1f;
			hidder = Obj3D.HIDDER_OFF;
		}else{
			// inFrontOfCam is static and shared by all instances, so a miss clears it only when
			// this object set it.
			if(inFrontOfCam == this)
				inFrontOfCam = null;
			hiddingCam = false;
		}
		return hidder;
	}
	
	public void render(G3DScene.ShaderCtxt shaders){
		// Skipped only when this object both blocks the view and is still the recorded front
		// object.
		if(!hiddingCam || this != inFrontOfCam)
			super.render(shaders);
	}
	
	public void forceRender(G3DScene.ShaderCtxt shaders){
		super.forceRender(shaders);
		alpha = oldT;
	}
}
