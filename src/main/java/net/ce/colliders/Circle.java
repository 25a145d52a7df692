/*
 * Flat disc that returns the height, truncated to short, within size of (x, y) and -8 outside it;
 * z is compared against the y field.
 */
package net.ce.colliders;

import net.ce.common.mapper.AreaData;

public class Circle extends AreaData {

	public Circle(float x, float y, float size, float slope, float orient, float height) {
		super(x,y,size,slope,orient,height);
	}
	
	@Override
	public float getData(float x, float y, float z) {
		float distX = (this.x - x),
			  distY = (this.y - z);
		float d = (float)Math.sqrt(distX * distX + distY * distY);
		return (d < size)
				? (short)(height)
				: -8;
	}

}
