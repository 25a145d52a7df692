// Stand-in for libGDX: Gdx.gl / Gdx.gl20, which draw nothing; frame buffer names are counted. Constants are the OpenGL values.
package com.badlogic.gdx.graphics;

import java.nio.FloatBuffer;

public class GL20 {
	public static final int GL_DEPTH_BUFFER_BIT = 0x100, GL_COLOR_BUFFER_BIT = 0x4000,
			GL_COVERAGE_BUFFER_BIT_NV = 0x8000, GL_ONE = 1, GL_LINE_LOOP = 2, GL_TRIANGLES = 4, GL_TRIANGLE_FAN = 6,
			GL_SRC_ALPHA = 0x302, GL_ONE_MINUS_SRC_ALPHA = 0x303, GL_DST_ALPHA = 0x304, GL_BACK = 0x405,
			GL_CULL_FACE = 0xB44, GL_DEPTH_TEST = 0xB71, GL_STENCIL_TEST = 0xB90, GL_BLEND = 0xBE2, GL_FRAMEBUFFER = 0x8D40;

	private int framebuffers;

	public void glEnable(int cap) {
	}

	public void glDisable(int cap) {
	}

	public void glCullFace(int mode) {
	}

	public void glDepthMask(boolean flag) {
	}

	public void glBlendFunc(int sfactor, int dfactor) {
	}

	public void glClearColor(float red, float green, float blue, float alpha) {
	}

	public void glClear(int mask) {
	}

	public void glViewport(int x, int y, int width, int height) {
	}

	/**
	 * Returns 1, 2, 3 and so on from a counter, where a real driver chooses free names.
	 */
	public int glGenFramebuffer() {
		return ++framebuffers;
	}

	public void glBindFramebuffer(int target, int framebuffer) {
	}

	public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
	}
}
