// Stand-in for libGDX: an axis-aligned bounding box.
package com.badlogic.gdx.math.collision;

import com.badlogic.gdx.math.Vector3;

public class BoundingBox {
	public final Vector3 min = new Vector3(), max = new Vector3();

	/**
	 * A new box starts empty here, with min at +infinity and max at -infinity; libGDX's
	 * constructor sets both corners to zero.
	 */
	public BoundingBox() {
		inf();
	}

	public BoundingBox inf() {
		min.set(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
		max.set(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
		return this;
	}

	public BoundingBox ext(float x, float y, float z) {
		min.set(Math.min(min.x, x), Math.min(min.y, y), Math.min(min.z, z));
		max.set(Math.max(max.x, x), Math.max(max.y, y), Math.max(max.z, z));
		return this;
	}

	public BoundingBox set(Vector3[] points) {
		inf();
		for (Vector3 p : points)
			ext(p.x, p.y, p.z);
		return this;
	}

	public Vector3 getMax() {
		return max;
	}

	public Vector3 getCenter() {
		return new Vector3(min).add(max).mul(0.5f);
	}

	/** The eight corners, as new vectors. */
	public Vector3[] getCorners() {
		Vector3[] c = new Vector3[8];
		for (int i = 0; i < 8; i++)
			c[i] = new Vector3((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
		return c;
	}
}
