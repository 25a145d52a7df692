// Stand-in for libGDX: Gdx.graphics, a screen of the configured size, timed by the backend's clock.
package com.badlogic.gdx;

public class Graphics {
	public static class BufferFormat {
		public boolean coverageSampling;
	}

	private final BufferFormat bufferFormat = new BufferFormat();
	int width, height;
	float deltaTime, density = 1;

	public Graphics(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public float getDeltaTime() {
		return deltaTime;
	}

	public float getDensity() {
		return density;
	}

	public BufferFormat getBufferFormat() {
		return bufferFormat;
	}
}
