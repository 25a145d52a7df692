/*
 * Turns 16-bit samples into a deflated byte array and back again. compress writes each sample high
 * byte first through a DataOutputStream onto a DeflaterOutputStream, and uncompress inflates the
 * whole input and reads the bytes back as shorts in the same order. The two methods share no
 * state, so each call stands alone.
 */
package net.valrofen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Packs voice samples: big-endian shorts deflated by compress, and inflated back by uncompress.
 */
public class CompressionUtils {

	public static byte[] compress(short[] samples) throws IOException {
		// The capacity is only a starting size, because the stream grows as the deflater writes to
		// it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(samples.length);
		DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes));
		for (short s : samples)
			out.writeShort(s);
		// Closing finishes the deflater, which flushes its last compressed block into bytes.
		// Calling toByteArray before this would return a cut-off stream that cannot be inflated.
		out.close();
		return bytes.toByteArray();
	}

	public static short[] uncompress(byte[] data) throws IOException {
		// The inflater reads to the end of data, so one call restores every sample that compress
		// wrote.
		InputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		// Four times the input is only a size guess; the stream grows past it when the data
		// inflates further.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length * 4);
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			bytes.write(buf, 0, n);
		in.close();
		// The integer division drops an odd trailing byte, so 5 inflated bytes give 2 samples.
		short[] samples = new short[bytes.size() / 2];
		// A wrapped ByteBuffer reads big-endian by default, the same order that writeShort used,
		// so each pair of bytes becomes the original short.
		ByteBuffer.wrap(bytes.toByteArray()).asShortBuffer().get(samples);
		return samples;
	}
}
