// Stand-in for libGDX: an axis-aligned rectangle.
package com.badlogic.gdx.math;

public class Rectangle {
	/**
	 * Fields only; libGDX's Rectangle also has constructors and methods.
	 */
	public float x, y, width, height;
}
