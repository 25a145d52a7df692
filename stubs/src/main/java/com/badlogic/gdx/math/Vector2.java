// Stand-in for libGDX: a 2D vector.
package com.badlogic.gdx.math;

public class Vector2 {
	public float x, y;

	public Vector2() {
	}

	public Vector2(float x, float y) {
		set(x, y);
	}

	public Vector2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2 sub(Vector2 v) {
		return set(x - v.x, y - v.y);
	}

	public float len() {
		return (float) Math.sqrt(x * x + y * y);
	}

	public float dot(Vector2 v) {
		return x * v.x + y * v.y;
	}

	public float crs(Vector2 v) {
		return x * v.y - y * v.x;
	}

	/** Rotates counter-clockwise by the angle in degrees. */
	public Vector2 rotate(float degrees) {
		double r = Math.toRadians(degrees);
		float c = (float) Math.cos(r), s = (float) Math.sin(r);
		return set(x * c - y * s, x * s + y * c);
	}
}
