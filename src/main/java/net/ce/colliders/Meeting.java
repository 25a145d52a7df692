package net.ce.colliders;

/**
 * A Floor with identical behaviour: the truncated height at every point.
 */
public class Meeting extends Floor{

	public Meeting(float x, float y, float size, float slope, float orient,
			float height) {
		super(x, y, size, slope, orient, height);
	}
}
