// Stand-in for libGDX: an offscreen buffer with a colour texture of its size; begin() binds it, end() binds the screen back.
package com.badlogic.gdx.graphics.glutils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

public class FrameBuffer {
	private final int handle = Gdx.gl.glGenFramebuffer();
	private final Texture colorTexture;

	public FrameBuffer(Pixmap.Format format, int width, int height, boolean hasDepth) {
		// hasDepth is ignored, so no depth buffer is made, unlike libGDX.
		colorTexture = new Texture(width, height, format);
	}

	public void begin() {
		Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, handle);
		Gdx.gl.glViewport(0, 0, colorTexture.getWidth(), colorTexture.getHeight());
	}

	public void end() {
		Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
		Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	public Texture getColorBufferTexture() {
		return colorTexture;
	}
}
