// Stand-in for libGDX: buffer helpers.
package com.badlogic.gdx.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class BufferUtils {
	public static FloatBuffer newFloatBuffer(int numFloats) {
		return ByteBuffer.allocateDirect(numFloats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Copies numFloats floats of src from offset into dst, which then holds them from position 0. */
	public static void copy(float[] src, Buffer dst, int numFloats, int offset) {
		// Only a FloatBuffer works here; libGDX also accepts a ByteBuffer.
		FloatBuffer fb = (FloatBuffer) dst;
		fb.clear();
		fb.put(src, offset, numFloats);
		fb.flip();
	}
}
