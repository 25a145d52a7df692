// Stand-in for libGDX: a 4x4 matrix, column-major, angles in degrees.
package com.badlogic.gdx.math;

public class Matrix4 {
	public static final int M00 = 0, M10 = 1, M20 = 2, M30 = 3, M01 = 4, M11 = 5, M21 = 6, M31 = 7, M02 = 8, M12 = 9,
			M22 = 10, M32 = 11, M03 = 12, M13 = 13, M23 = 14, M33 = 15;

	public final float[] val = new float[16];

	public Matrix4() {
		idt();
	}

	public Matrix4(float[] values) {
		set(values);
	}

	public Matrix4(Matrix4 m) {
		set(m);
	}

	public Matrix4 set(float[] values) {
		System.arraycopy(values, 0, val, 0, 16);
		return this;
	}

	public Matrix4 set(Matrix4 m) {
		return set(m.val);
	}

	public Matrix4 idt() {
		for (int i = 0; i < 16; i++)
			val[i] = i % 5 == 0 ? 1 : 0;
		return this;
	}

	/** this = this * m */
	public Matrix4 mul(Matrix4 m) {
		float[] r = new float[16];
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++) {
				float s = 0;
				for (int k = 0; k < 4; k++)
					s += val[k * 4 + row] * m.val[c * 4 + k];
				r[c * 4 + row] = s;
			}
		return set(r);
	}

	public Matrix4 tra() {
		float[] r = new float[16];
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++)
				r[row * 4 + c] = val[c * 4 + row];
		return set(r);
	}

	public Matrix4 inv() {
		double[][] a = new double[4][8];
		for (int row = 0; row < 4; row++) {
			for (int c = 0; c < 4; c++)
				a[row][c] = val[c * 4 + row];
			a[row][4 + row] = 1;
		}
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int row = c + 1; row < 4; row++)
				if (Math.abs(a[row][c]) > Math.abs(a[p][c]))
					p = row;
			// Throws only when a pivot is exactly zero, while libGDX throws when the determinant
			// is exactly zero, so nearly singular matrices may come out differently.
			if (a[p][c] == 0)
				throw new RuntimeException("non-invertible matrix");
			double[] t = a[c];
			a[c] = a[p];
			a[p] = t;
			double d = a[c][c];
			for (int k = 0; k < 8; k++)
				a[c][k] /= d;
			for (int row = 0; row < 4; row++)
				if (row != c && a[row][c] != 0) {
					double f = a[row][c];
					for (int k = 0; k < 8; k++)
						a[row][k] -= f * a[c][k];
				}
		}
		for (int row = 0; row < 4; row++)
			for (int c = 0; c < 4; c++)
				val[c * 4 + row] = (float) a[row][4 + c];
		return this;
	}

	public Matrix4 setToTranslation(float x, float y, float z) {
		idt();
		val[M03] = x;
		val[M13] = y;
		val[M23] = z;
		return this;
	}

	public Vector3 getTranslation(Vector3 out) {
		return out.set(val[M03], val[M13], val[M23]);
	}

	public Matrix4 setToRotation(Vector3 axis, float degrees) {
		idt();
		float l = axis.len();
		if (l == 0)
			return this;
		float x = axis.x / l, y = axis.y / l, z = axis.z / l;
		double r = Math.toRadians(degrees);
		float c = (float) Math.cos(r), s = (float) Math.sin(r), t = 1 - c;
		val[M00] = t * x * x + c;
		val[M01] = t * x * y - s * z;
		val[M02] = t * x * z + s * y;
		val[M10] = t * x * y + s * z;
		val[M11] = t * y * y + c;
		val[M12] = t * y * z - s * x;
		val[M20] = t * x * z - s * y;
		val[M21] = t * y * z + s * x;
		val[M22] = t * z * z + c;
		return this;
	}

	/** this = this * rotation(axis, degrees) */
	public Matrix4 rotate(Vector3 axis, float degrees) {
		return mul(new Matrix4().setToRotation(axis, degrees));
	}

	/** View rotation looking along direction, with the given up. */
	public Matrix4 setToLookAt(Vector3 direction, Vector3 up) {
		Vector3 l = direction.cpy().nor();
		Vector3 s = l.cpy().crs(up).nor();
		Vector3 u = s.cpy().crs(l).nor();
		idt();
		val[M00] = s.x;
		val[M01] = s.y;
		val[M02] = s.z;
		val[M10] = u.x;
		val[M11] = u.y;
		val[M12] = u.z;
		val[M20] = -l.x;
		val[M21] = -l.y;
		val[M22] = -l.z;
		return this;
	}

	/** Perspective projection, field of view in degrees. */
	public Matrix4 setToProjection(float near, float far, float fovy, float aspect) {
		idt();
		float f = (float) (1 / Math.tan(Math.toRadians(fovy) / 2));
		val[M00] = f / aspect;
		val[M11] = f;
		val[M22] = (far + near) / (near - far);
		val[M32] = -1;
		val[M23] = 2 * far * near / (near - far);
		val[M33] = 0;
		return this;
	}

	public Matrix4 lerp(Matrix4 m, float alpha) {
		for (int i = 0; i < 16; i++)
			val[i] = val[i] * (1 - alpha) + m.val[i] * alpha;
		return this;
	}

	/** Drops the translation, then inverts and transposes. */
	public Matrix4 toNormalMatrix() {
		val[M03] = val[M13] = val[M23] = 0;
		return inv().tra();
	}
}
