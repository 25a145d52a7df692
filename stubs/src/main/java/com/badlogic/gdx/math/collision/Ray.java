// Stand-in for libGDX: a ray with a normalised direction.
package com.badlogic.gdx.math.collision;

import com.badlogic.gdx.math.Vector3;

public class Ray {
	public final Vector3 origin = new Vector3();
	public final Vector3 direction = new Vector3();

	public Ray(Vector3 origin, Vector3 direction) {
		set(origin, direction);
	}

	public Ray set(Vector3 origin, Vector3 direction) {
		this.origin.set(origin);
		this.direction.set(direction).nor();
		return this;
	}

	/** A new point at the given distance along the ray. */
	public Vector3 getEndPoint(float distance) {
		return new Vector3(origin).add(direction.x * distance, direction.y * distance, direction.z * distance);
	}
}
