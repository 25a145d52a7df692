/*
 * Returns the height, truncated to short, for points within size of (x, y) or within 15 units of
 * one of three fixed centres, and -8 everywhere else; z is compared against the y field.
 */
package net.ce.colliders;

import net.ce.common.mapper.AreaData;

public class ArenaCollider extends AreaData {

	public ArenaCollider(float x, float y, float size, float slope, float orient, float height) {
		super(x, y, size, slope, orient, height);
	}
	
	@Override
	public float getData(float x, float y, float z) {
		float distX = (this.x - x),
			  distY = (this.y - z);
		float d = (float)Math.sqrt(distX * distX + distY * distY);
		return (d < size) || testSubCircle(x, z, 137 ,86) < 15
				|| testSubCircle(x, z, 63 ,45) < 15
				|| testSubCircle(x, z, 66 ,127) < 15
		? (short)(height)
		: -8;
	}

	private float testSubCircle(float x, float y, float pX, float pY) {
		float distX = (pX - x),
			  distY = (pY - y);
		float d = (float)Math.sqrt(distX * distX + distY * distY);
		return d;
	}

}
