// Stand-in for libGDX: a 3D vector.
package com.badlogic.gdx.math;

public class Vector3 {
	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3(Vector3 v) {
		set(v);
	}

	public Vector3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 set(Vector3 v) {
		return set(v.x, v.y, v.z);
	}

	public Vector3 cpy() {
		return new Vector3(this);
	}

	public Vector3 add(Vector3 v) {
		return add(v.x, v.y, v.z);
	}

	public Vector3 add(float x, float y, float z) {
		return set(this.x + x, this.y + y, this.z + z);
	}

	public Vector3 sub(Vector3 v) {
		return sub(v.x, v.y, v.z);
	}

	public Vector3 sub(float x, float y, float z) {
		return set(this.x - x, this.y - y, this.z - z);
	}

	public Vector3 mul(float s) {
		return set(x * s, y * s, z * s);
	}

	public Vector3 div(float s) {
		return mul(1 / s);
	}

	public Vector3 scale(float sx, float sy, float sz) {
		return set(x * sx, y * sy, z * sz);
	}

	public float len() {
		return (float) Math.sqrt(len2());
	}

	public float len2() {
		return x * x + y * y + z * z;
	}

	public Vector3 nor() {
		float l = len();
		return l == 0 ? this : div(l);
	}

	public float dot(Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public Vector3 crs(Vector3 v) {
		return crs(v.x, v.y, v.z);
	}

	public Vector3 crs(float vx, float vy, float vz) {
		return set(y * vz - z * vy, z * vx - x * vz, x * vy - y * vx);
	}

	/** Multiplies by the matrix, w taken as 1. */
	public Vector3 mul(Matrix4 m) {
		float[] l = m.val;
		return set(x * l[0] + y * l[4] + z * l[8] + l[12], x * l[1] + y * l[5] + z * l[9] + l[13],
				x * l[2] + y * l[6] + z * l[10] + l[14]);
	}

	/** Multiplies by the matrix, then divides by w. */
	public Vector3 prj(Matrix4 m) {
		float[] l = m.val;
		float w = 1f / (x * l[3] + y * l[7] + z * l[11] + l[15]);
		return set((x * l[0] + y * l[4] + z * l[8] + l[12]) * w, (x * l[1] + y * l[5] + z * l[9] + l[13]) * w,
				(x * l[2] + y * l[6] + z * l[10] + l[14]) * w);
	}

	/** Multiplies by the upper 3x3 part of the matrix. */
	public Vector3 rot(Matrix4 m) {
		float[] l = m.val;
		return set(x * l[0] + y * l[4] + z * l[8], x * l[1] + y * l[5] + z * l[9], x * l[2] + y * l[6] + z * l[10]);
	}
}
