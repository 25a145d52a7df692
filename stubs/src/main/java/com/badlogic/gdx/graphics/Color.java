// Stand-in for libGDX: an RGBA colour.
package com.badlogic.gdx.graphics;

public class Color {
	public static final Color WHITE = new Color(1, 1, 1, 1), BLACK = new Color(0, 0, 0, 1),
			RED = new Color(1, 0, 0, 1), BLUE = new Color(0, 0, 1, 1);

	public float r, g, b, a;

	public Color(float r, float g, float b, float a) {
		set(r, g, b, a);
	}

	/**
	 * No clamping to 0..1, unlike libGDX.
	 */
	public Color set(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}
}
