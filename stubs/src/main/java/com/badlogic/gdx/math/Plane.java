// Stand-in for libGDX: a plane, normal . p + d = 0.
package com.badlogic.gdx.math;

public class Plane {
	public final Vector3 normal = new Vector3();
	public float d;

	public Plane(Vector3 normal, float d) {
		this.normal.set(normal).nor();
		this.d = d;
	}

	public Plane(Vector3 normal, Vector3 point) {
		this.normal.set(normal).nor();
		d = -this.normal.dot(point);
	}

	/** Normal (p1 - p2) x (p2 - p3), so p1, p2, p3 run counter-clockwise seen from its side. */
	public Plane(Vector3 p1, Vector3 p2, Vector3 p3) {
		normal.set(p1).sub(p2).crs(p2.x - p3.x, p2.y - p3.y, p2.z - p3.z).nor();
		d = -p1.dot(normal);
	}

	public float distance(Vector3 point) {
		return normal.dot(point) + d;
	}
}
