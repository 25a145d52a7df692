// Stand-in for libGDX: GL10 constants (OpenGL values).
package com.badlogic.gdx.graphics;

public interface GL10 {
	int GL_DEPTH_BUFFER_BIT = 0x100, GL_COLOR_BUFFER_BIT = 0x4000;
}
