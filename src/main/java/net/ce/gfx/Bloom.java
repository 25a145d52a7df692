package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

/**
 * Glow pass around the scene: capture() before the scene is drawn, render() after it. Drawn
 * straight to the screen, without an offscreen buffer of width x height: capture clears the
 * buffers and render leaves alpha blending on for what is drawn next.
 */
public class Bloom {

	private final boolean hasDepth;

	public Bloom(int width, int height, boolean hasDepth) {
		this.hasDepth = hasDepth;
	}

	public void capture() {
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | (hasDepth ? GL20.GL_DEPTH_BUFFER_BIT : 0));
	}

	public void render() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}
}
