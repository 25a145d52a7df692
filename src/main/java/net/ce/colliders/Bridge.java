/*
 * Returns the truncated height wherever y exceeds slope, and -6.2 elsewhere; a negative h is never
 * shadowed.
 */
package net.ce.colliders;

import net.ce.common.mapper.AreaData;

public class Bridge extends AreaData{
	@Override
	public boolean isShadowed(float h) {
		if(h<0)
			return false;
		return super.isShadowed(h);
	}

	public Bridge(float x, float y, float size, float slope,
			float orient,  float height) {
		super(x, y, size, slope, orient, height);
	}

	@Override
	public float getData(float x, float y, float z) {
		return y > slope 
		? (short)(height)
		: -6.2f;
	}

}
