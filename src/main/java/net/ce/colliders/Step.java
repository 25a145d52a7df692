/*
 * Two-level step split along a line through the x or y field; the side chosen by orient gets
 * height, and the other side gets height + slope.
 */
package net.ce.colliders;

import net.ce.common.mapper.AreaData;

public class Step extends AreaData {

	public Step(float x, float y, float size, float slope, float orient, float height) {
		super(x, y, size, slope, orient, height);
	}

	@Override
	public float getData(float x, float y, float z) {
		float f;
		// Truncates, then takes the absolute value, so -1.5 acts like 1; values other than 0 to 3
		// behave like 0.
		switch (Math.abs((int) orient)) {
		case 0:
			f = x > this.x ? height : height + slope;
			break;
		case 1:
			f = x < this.x ? height : height + slope;
			break;
		case 2:
			f = z < this.y ? height : height + slope;
			break;
		case 3:
			f = z > this.y ? height : height + slope;
			break;
		default:
			f = x > this.x ? height : height + slope;
			break;
		}
		return f;
	}
}
