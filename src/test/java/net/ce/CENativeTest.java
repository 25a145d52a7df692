/*
 * Checks that the native frame interpolation of SAnim3D gives exactly the floats that its Java
 * path gives. Model builds one animation with two key frames of two vertices and fixes the
 * position, rotation and offset fields, so both paths start from the same state. frame runs one of
 * the two paths and returns the shared output array lastInterpolatedFrame.
 */
package net.ce;

import static org.junit.Assert.assertArrayEquals;

import net.ce.gfx.SAnim3D;

import org.junit.Test;

public class CENativeTest {

	/** Two frames of two vertices; each animates them, the native way or the Java way, at the same place. */
	static class Model extends SAnim3D {
		Model() {
			super(new short[][][] { {
					{ 1000, -250, 3000, 0, 1000, 0, 512, 77, -4000, 120, 75, 707, 0, -707, 9, 9 },
					{ 1500, 250, 2000, 1000, 0, 0, 512, 77, -3333, 999, 125, 0, 707, 707, 9, 9 } }, { { 0 } } }, new float[] { 1, 1 });
			// Both paths read the previous frame from lastSFrame and write into
			// lastInterpolatedFrame, so both fields must be set before the first call.
			lastSFrame = animSFrames[0][0];
			lastInterpolatedFrame = new float[16];
			x = 12.5f;
			y = -3.25f;
			z = 101.75f;
			rotation = 37.3f;
			lastRotOffset = 90;
		}

		float[] frame(boolean nativeWay, float percent) {
			if (nativeWay) androidAnimate(percent);
			else slowAnimate(percent);
			return lastInterpolatedFrame;
		}
	}

	@Test
	public void nativeAnimationGivesTheJavaFrame() {
		// The native library must be loaded before androidAnimate runs, or its native method
		// cannot be found.
		System.loadLibrary("CENative");
		Model a = new Model(), b = new Model();
		for (float percent : new float[] { 0, 0.3f, 0.77f, 1 }) {
			// A tolerance of zero demands bit-for-bit equal floats at 0, 0.3, 0.77 and 1.
			assertArrayEquals(a.frame(false, percent), b.frame(true, percent), 0f);
		}
	}
}
