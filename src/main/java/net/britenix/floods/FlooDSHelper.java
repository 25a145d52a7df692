package net.britenix.floods;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import net.britenix.util.ByteUtil;

/**
 * Tiny utility for FlooDS files computations
 *
 */
public class FlooDSHelper {

	/**
	 * Size of the length prefix that readStreamInBuffer reads first.
	 */
	public static final byte LIGHT_MSG_LEN = 2;
	public static final byte HUGE_MSG_LEN = 4;
	
	/**
	 * Save the content of the given buffer to a file.
	 * @param f - output file 
	 */
	public static void saveTofile(ByteBuffer buffer,File f) throws FloodsException
	{
		FileOutputStream out = null;
		FileChannel channel = null;

		try {
			out = new FileOutputStream(f, false);
			channel = out.getChannel();

			// write the output file
			((Buffer) buffer).position(0);
			// Writes from position 0 up to the current limit, looping because one write may not
			// drain the buffer.
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
		} catch (Exception e) {
			throw new FloodsException("Cannot write FlooDS file", e);
		} finally {
			// channel or out is null if opening failed; the empty catches also swallow that.
			try {
				channel.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Load the whole content of a file and hand it to the given decoder.
	 * @param f
	 * @throws FloodsException 
	 */
	public static void loadFromfile(FlooDSDecoder decoder, File f) throws FloodsException {
		FileInputStream input = null;
		try {
			byte[] bytes = new byte[Long.valueOf(f.length()).intValue()];
			int read, off = 0;
			input = new FileInputStream(f);
			// Stops at end of stream or when the array is full. A full array makes read ask for 0
			// bytes, which returns 0 and ends the loop; an empty file yields an empty array.
			while ((read = input.read(bytes, off, bytes.length - off)) != -1 && off != bytes.length)
				off = off + read;
			decoder.decode(bytes);
		} catch (Exception e) {
			throw new FloodsException("Cannot load from FlooDS file", e);
		} finally {
			try {
				input.close();
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Utility to read a stream in a byte buffer<br/> Stream must contain a byte
	 * array wired as 2 bytes for the size of an object, followed with the
	 * content bytes of that very object.
	 */
	public static void readStreamInBuffer(ByteBuffer buffer,
			ReadableByteChannel channel) throws IOException {
		// Read just the msg len
		((Buffer) buffer).position(0);
		((Buffer) buffer).limit(LIGHT_MSG_LEN);
		// Loops until both prefix bytes are in the buffer.
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) == -1)
				throw new EOFException("Channel closed before message length was read");
		}
		// prepare to receive the whoole object and calculate its len, starting
		// from the 2 bytes previously read
		((Buffer) buffer).position(LIGHT_MSG_LEN);
		((Buffer) buffer).limit(ByteUtil.getShortFromByte(buffer.get(0), buffer.get(1)));
		// Read all the rest
		while (buffer.hasRemaining()) {
			// The prefix counts the whole message including itself. A prefix of 10 fills bytes 2
			// to 9, so 8 content bytes. The buffer capacity must be at least that value.
			if (channel.read(buffer) == -1)
				throw new EOFException("Channel closed before message was fully read");
		}
	}
	
}
