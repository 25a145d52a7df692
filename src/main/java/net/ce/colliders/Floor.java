/*
 * Returns the height, truncated to short, at every point, e.g. 3.7 gives 3.
 */
package net.ce.colliders;

import net.ce.common.mapper.AreaData;

public class Floor extends AreaData {

	public Floor(float x, float y, float size, float slope, float orient, float height) {
		super(x, y, size, slope, orient, height);
	}

	@Override
	public float getData(float x, float y, float z) {
		return (short)(height);
	}

}
