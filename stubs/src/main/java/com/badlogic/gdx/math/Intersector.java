// Stand-in for libGDX: ray intersection tests.
package com.badlogic.gdx.math;

import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;

public final class Intersector {

	/** Hit point of the ray with the plane, in front of the origin. */
	public static boolean intersectRayPlane(Ray ray, Plane plane, Vector3 intersection) {
		float denom = ray.direction.dot(plane.normal);
		if (denom != 0) {
			float t = -(ray.origin.dot(plane.normal) + plane.d) / denom;
			if (t < 0)
				return false;
			if (intersection != null)
				intersection.set(ray.origin).add(ray.direction.x * t, ray.direction.y * t, ray.direction.z * t);
			return true;
		}
		if (plane.distance(ray.origin) == 0) {
			if (intersection != null)
				intersection.set(ray.origin);
			return true;
		}
		return false;
	}

	/** Nearest hit with the triangles (9 floats each), written to intersection. */
	public static boolean intersectRayTriangles(Ray ray, float[] triangles, Vector3 intersection) {
		float best = Float.MAX_VALUE;
		Vector3 o = ray.origin, d = ray.direction;
		// Trailing floats short of a whole triangle are skipped, where libGDX throws when the
		// length is not a multiple of 9.
		for (int i = 0; i + 8 < triangles.length; i += 9) {
			float e1x = triangles[i + 3] - triangles[i], e1y = triangles[i + 4] - triangles[i + 1],
					e1z = triangles[i + 5] - triangles[i + 2];
			float e2x = triangles[i + 6] - triangles[i], e2y = triangles[i + 7] - triangles[i + 1],
					e2z = triangles[i + 8] - triangles[i + 2];
			float px = d.y * e2z - d.z * e2y, py = d.z * e2x - d.x * e2z, pz = d.x * e2y - d.y * e2x;
			float det = e1x * px + e1y * py + e1z * pz;
			if (Math.abs(det) < 1e-9f)
				continue;
			float inv = 1 / det;
			float tx = o.x - triangles[i], ty = o.y - triangles[i + 1], tz = o.z - triangles[i + 2];
			float u = (tx * px + ty * py + tz * pz) * inv;
			if (u < 0 || u > 1)
				continue;
			float qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
			float v = (d.x * qx + d.y * qy + d.z * qz) * inv;
			if (v < 0 || u + v > 1)
				continue;
			float t = (e2x * qx + e2y * qy + e2z * qz) * inv;
			if (t >= 0 && t < best)
				best = t;
		}
		if (best == Float.MAX_VALUE)
			return false;
		if (intersection != null)
			intersection.set(o).add(d.x * best, d.y * best, d.z * best);
		return true;
	}

	/** Slab test of the ray against the box. */
	public static boolean intersectRayBoundsFast(Ray ray, BoundingBox box) {
		float[] o = { ray.origin.x, ray.origin.y, ray.origin.z };
		float[] d = { ray.direction.x, ray.direction.y, ray.direction.z };
		float[] min = { box.min.x, box.min.y, box.min.z };
		float[] max = { box.max.x, box.max.y, box.max.z };
		float tmin = Float.NEGATIVE_INFINITY, tmax = Float.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			if (d[i] == 0) {
				if (o[i] < min[i] || o[i] > max[i])
					return false;
				continue;
			}
			float t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
			tmin = Math.max(tmin, Math.min(t1, t2));
			tmax = Math.min(tmax, Math.max(t1, t2));
		}
		return tmax >= Math.max(tmin, 0);
	}
}
