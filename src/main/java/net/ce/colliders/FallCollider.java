/*
 * Returns the raw height at every point and overrides the AreaData magic code with 1.
 */
package net.ce.colliders;

import net.ce.common.mapper.AreaData;

public class FallCollider extends AreaData {
	public FallCollider(float x, float y, float size, float slope, float orient, float height) {
		super(x, y, size, slope, orient, height);
	}

	@Override
	public byte getMagicCode() {
		return 1;
	}

	@Override
	public float getData(float x, float y, float z) {
		return height;
	}
}
