/*
 * Draws the object with the ground shader, then begins again whichever shader was current before,
 * so the caller's shader state is left as it found it.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class GroundObj3D extends Obj3D {
	float depth = 0;
	public GroundObj3D(Mesh clonedMesh, Texture texture) {
		super(clonedMesh, texture);
	}
	
	public void render(G3DScene.ShaderCtxt shader){
		// Saved before the switch, because shader.begin changes current.
		ShaderProgram curShader = shader.current;
			curShader.end();
				shader.begin(shader.groundShader);
				super.render(shader);
				shader.groundShader.end();
			shader.begin(curShader);
	}
}
