/*
 * Returns the truncated height within radius size, -18 up to radius slope, and orient beyond that;
 * distance pairs x with the x field and z with the y field.
 */
package net.ce.colliders;

import net.ce.common.mapper.AreaData;

public class Ring extends AreaData {

	public Ring(float x, float y, float size, float slope, float orient, float height) {
		super(x,y,size,slope,orient,height);
	}
	
	@Override
	public float getData(float x, float y, float z) {
		float distX = (this.x - x),
			  distY = (this.y - z);
		float d = (float)Math.sqrt(distX * distX + distY * distY);
		return d < size
		? (short)(height)
		: d < slope
		? -18f
		: orient;
	}

}
