package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Renders with the water shader, passing half the elapsed time to its "time" uniform.
 */
public class WaterObj3D extends Obj3D {

	float time = 0;

	public WaterObj3D(Mesh clonedMesh, Texture texture) {
		super(clonedMesh, texture);
	}

	@Override
	public void render(G3DScene.ShaderCtxt shader) {
		ShaderProgram curShader = shader.current;
		// The current program is ended first and restarted after drawing.
		curShader.end();

		shader.begin(shader.waterShader);
		// getDeltaTime is in seconds, so time runs at half speed.
		time += (Gdx.graphics.getDeltaTime() / 2);
		shader.waterShader.setUniformf("time", time);

		super.render(shader);
		shader.waterShader.end();
		shader.begin(curShader);
	}
}
