/*
 * Returns -8 at every point, ignoring the coordinates and all configured fields.
 */
package net.ce.colliders;

import net.ce.common.mapper.AreaData;

public class WeakWall extends AreaData {

	public WeakWall(float x, float y, float size, float slope, float orient, float height) {
		super(x, y, size, slope, orient, height);
	}
	
	@Override
	public float getData(float x, float y, float z) {
		return -8f;
	}

}
