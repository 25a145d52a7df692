/*
 * Draws the object with the pulse shader and feeds it a triangle wave. pulseTime moves at 0.5 per
 * second between 0 and 2 and reverses at each end, so u_pulse sweeps from 2 to 4 and back over 8
 * seconds.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;

public class PulsedObj3D extends Obj3D {
	private float pulseTime = 0;
	private float trend = .5f;
	
	public PulsedObj3D(Mesh clonedMesh, Texture text) {
		super(clonedMesh, text);
	}
	
	public void render(G3DScene.ShaderCtxt shaders){
		pulseTime += Gdx.graphics.getDeltaTime()*trend;
    	// Clamping at the turning point stops a long frame from overshooting the range before the
    	// direction flips.
    	if(pulseTime > 2){
    		pulseTime = 2;
    		trend = -.5f;
    	}else if(pulseTime < 0){
    		pulseTime = 0;
    		trend = .5f;
    	}
    	
    	// Whatever shader was active is ended before the pulse shader begins, and the pulse shader
    	// is ended afterwards.
    	shaders.end();
    	shaders.begin(shaders.pulseShader);
		shaders.current.setUniformf("u_pulse", pulseTime+2f);
		super.render(shaders);
		shaders.end();
	}
}
