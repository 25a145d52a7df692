// Stand-in for libGDX: the desktop backend's settings (only the size is used without a window).
package com.badlogic.gdx.backends.lwjgl;

public class LwjglApplicationConfiguration {
	public String title;
	public boolean useGL20, fullscreen, resizable = true;
	public int width = 480, height = 320, samples, depth = 16, stencil;
}
