// Stand-in for libGDX: a camera with real view and projection matrices.
package com.badlogic.gdx.graphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

public abstract class Camera {
	public final Vector3 position = new Vector3(), direction = new Vector3(0, 0, -1), up = new Vector3(0, 1, 0);
	public final Matrix4 projection = new Matrix4(), view = new Matrix4(), combined = new Matrix4(),
			invProjectionView = new Matrix4();
	public float near = 1, far = 100;
	public float viewportWidth, viewportHeight;
	private final Ray ray = new Ray(new Vector3(), new Vector3(0, 0, -1));

	public abstract void update();

	public void update(boolean updateFrustum) {
		// No frustum is kept, so updateFrustum is ignored; libGDX's update(true) also recomputes
		// the frustum.
		update();
	}

	/** view = rotation looking along direction, times the translation to -position. */
	protected void updateView() {
		view.setToLookAt(direction, up).mul(new Matrix4().setToTranslation(-position.x, -position.y, -position.z));
		combined.set(projection).mul(view);
		invProjectionView.set(combined).inv();
	}

	public void lookAt(float x, float y, float z) {
		direction.set(x, y, z).sub(position).nor();
	}

	public void normalizeUp() {
		Vector3 right = direction.cpy().crs(up).nor();
		up.set(right).crs(direction).nor();
	}

	public void translate(float x, float y, float z) {
		position.add(x, y, z);
	}

	/** World point to window coordinates (y up), over the whole screen. */
	public void project(Vector3 v) {
		v.prj(combined);
		v.set(Gdx.graphics.getWidth() * (v.x + 1) / 2, Gdx.graphics.getHeight() * (v.y + 1) / 2, (v.z + 1) / 2);
	}

	/** Screen point (y down, z 0 near to 1 far) to world coordinates. */
	public void unproject(Vector3 v) {
		float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
		v.set(2 * v.x / w - 1, 2 * (h - v.y) / h - 1, 2 * v.z - 1).prj(invProjectionView);
	}

	/** The ray from the near to the far plane through the screen point (y down); one Ray per camera, reused. */
	public Ray getPickRay(float x, float y) {
		Vector3 from = new Vector3(x, y, 0), to = new Vector3(x, y, 1);
		unproject(from);
		unproject(to);
		return ray.set(from, to.sub(from));
	}
}
