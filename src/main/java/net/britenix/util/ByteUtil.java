/*
 * Packs and unpacks primitives and short strings as big-endian bytes. Writers take an array and a
 * start index and return the index just past what they wrote, so calls chain. Readers advance a
 * shared Cursor's idx by the bytes consumed, so a message is parsed by calling the readers in the
 * same order the writers ran.
 */
package net.britenix.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ByteUtil {

	/**
	 * Each size is the type's bit width divided by eight: BOOLEAN_SIZE and BYTE_SIZE are 1,
	 * CHAR_SIZE and SHORT_SIZE 2, INT_SIZE and FLOAT_SIZE 4, and LONG_SIZE and DOUBLE_SIZE 8,
	 * matching the bytes the add and get methods move.
	 */
	public static final int BOOLEAN_SIZE = Byte.SIZE / Byte.SIZE;
	public static final int BYTE_SIZE = Byte.SIZE / Byte.SIZE;
	public static final int CHAR_SIZE = Character.SIZE / Byte.SIZE;
	public static final int DOUBLE_SIZE = Double.SIZE / Byte.SIZE;
	public static final int FLOAT_SIZE = Float.SIZE / Byte.SIZE;
	public static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
	public static final int LONG_SIZE = Long.SIZE / Byte.SIZE;
	public static final int SHORT_SIZE = Short.SIZE / Byte.SIZE;
	private static final Charset CHARSET = Charset.forName("latin1");

	/**
	 * Copies the first limit() bytes of the backing array from index 0 into an exactly sized
	 * array, ignoring position; the buffer must be array-backed or array() throws.
	 */
	public static byte[] shrink(ByteBuffer b) {
		byte[] msg = new byte[b.limit()];
		System.arraycopy(b.array(), 0, msg, 0, b.limit());
		return msg;
	}

	public static String getStringFromByteArray(byte[] b, Cursor cur) {
		// The length is one unsigned byte, so 0 to 255 characters; for a length byte of 3 followed
		// by three characters, the cursor moves from 0 to 4.
		int size = b[cur.idx++] & 0xff;
		String str = new String(b, cur.idx, size, CHARSET);
		cur.idx +=size;
		return str;
	}

	/**
	 * Writes only the characters, with no length byte, so a reader using getStringFromByteArray
	 * needs the length written first, for example with addByte2ByteArray.
	 */
	public static int addString2ByteArray(String str, byte[] array, int idx) {
		byte[] buff = str.getBytes(CHARSET);
		System.arraycopy(buff, 0, array, idx, buff.length);
		return buff.length + idx;
	}

	public static short getShortFromByteArray(byte[] b, Cursor cur) {
		// Operands evaluate left to right, so the first byte read is the high one; it keeps its
		// sign while the low byte is masked, so FF FE gives -256 + 254 = -2.
		return (short) ((b[cur.idx++] << 8) +(b[cur.idx++] & 0xff));
	}

	public static short getShortFromByte(byte b1, byte b2) {
		return (short) ((b1 << 8) + (b2 & 0xff));
	}

	public static void setIntToLeadBytes(int i, byte[] array) {
		array[0] = (byte) ((i >> 24) & 0xFF);
		array[1] = (byte) ((i >> 16) & 0xFF);
		array[2] = (byte) ((i >> 8) & 0xFF);
		array[3] = (byte) (i & 0xFF);
	}

	public static void setShortToLeadBytes(short s, byte[] array) {
		// The short is sign-extended to int before masking, so 0xFF00 still isolates the high
		// byte: -2 gives FF then FE.
		array[0] = (byte) ((0xFF00 & s) >> 8);
		array[1] = (byte) (s & 0xFF);
	}

	public static byte[] getShortAsByteArray(short s) {
		byte[] ret = new byte[2];
		setShortToLeadBytes(s, ret);
		return ret;
	}

	public static int addShort2ByteArray(short s, byte[] array, int idx) {
		int ret = idx;
		array[ret++] = (byte) ((s >> 8) & 0xFF);
		array[ret++] = (byte) ((s >> 0) & 0xFF);
		return ret;
	}

	public static int getIntFromByte(byte b1, byte b2, byte b3, byte b4) {
		int ret = (b1 & 0xff) << 24 | (b2 & 0xff) << 16 | (b3 & 0xff) << 8
				| (b4 & 0xff);
		return ret;
	}

	public static int getIntFromByteArray(byte[] b, Cursor cur) {
		int ret = (b[cur.idx++] & 0xff) << 24 | (b[cur.idx++] & 0xff) << 16 | (b[cur.idx++] & 0xff) << 8
				| (b[cur.idx++] & 0xff);
		return ret;
	}

	public static int addInt2ByteArray(int s, byte[] array, int idx) {
		int ret = idx;
		array[ret++] = (byte) ((s >> 24) & 0xFF);
		array[ret++] = (byte) ((s >> 16) & 0xFF);
		array[ret++] = (byte) ((s >> 8) & 0xFF);
		array[ret++] = (byte) (s & 0xFF);
		return ret;
	}

	public static void main(String[] args) {

		byte[] b = new byte[4];

		// 473 is 0x1D9, stored as 00 00 01 D9 and read back as 473.
		addInt2ByteArray(473, b,0);
		System.out.println(getIntFromByteArray(b,new Cursor(0)));

	}

	public static long getLongFromByteArray(byte[] b, Cursor cur) {

		// Each byte is cast to long before shifting because an int shift uses only the low five
		// bits of the count, so shifting an int by 56 would move it by 24.
		long result = (long) (b[cur.idx++] & 0xff) << 56 | (long) (b[cur.idx++] & 0xff) << 48 | (long) (b[cur.idx++] & 0xff) << 40 | (long) (b[cur.idx++] & 0xff) << 32 | (long) (b[cur.idx++] & 0xff) << 24 | (long) (b[cur.idx++] & 0xff) << 16 | (long) (b[cur.idx++] & 0xff) << 8
				| (b[cur.idx++] & 0xff);
		return result;
	}

	public static int addLong2ByteArray(long s, byte[] array, int idx) {
		int ret = idx;
		array[ret++] = (byte) ((s >> 56) & 0xFF);
		array[ret++] = (byte) ((s >> 48) & 0xFF);
		array[ret++] = (byte) ((s >> 40) & 0xFF);
		array[ret++] = (byte) ((s >> 32) & 0xFF);
		array[ret++] = (byte) ((s >> 24) & 0xFF);
		array[ret++] = (byte) ((s >> 16) & 0xFF);
		array[ret++] = (byte) ((s >>  8) & 0xFF);
		array[ret++] = (byte) ((s >>  0) & 0xFF);
		return ret;
	}

	public static double getDoubleFromByteArray(byte[] b, Cursor cur) {

		return Double.longBitsToDouble((long) getLongFromByteArray(b, cur));
	}

	public static int addDouble2ByteArray(double s, byte[] array, int idx) {

		return addLong2ByteArray(Double.doubleToLongBits(s), array, idx);

	}	
	public static byte getByteFromByteArray(byte[] b, Cursor cur) {
		return b[cur.idx++];
	}

	public static int addByte2ByteArray(byte s, byte[] array, int idx) {
		array [idx++] = s;
		return idx;
	}

	public static boolean getBooleanFromByteArray(byte[] b, Cursor cur) {
		// Any nonzero byte reads as true, while the writer below only stores 1 or 0.
		return b[cur.idx++] == 0 ? false : true;
	}

	public static int addBoolean2ByteArray(boolean s, byte[] array, int idx) {
		array[idx++] = (byte) (s ? 1 : 0);
		return idx;
	}


	public static char getCharFromByteArray(byte[] b, Cursor cur) {
		// Both bytes are masked, so the result is unsigned, 0 to 65535, unlike
		// getShortFromByteArray.
		return (char) (((b[cur.idx++] & 0xff) << 8) + (b[cur.idx++] & 0xff));
	}

	public static int addChar2ByteArray(char s, byte[] array, int idx) {
		array[idx++] = (byte) ((0xFF00 & s) >> 8);
		array[idx++] = (byte) (s & 0xFF);
		return idx;
	}


	public static float getFloatFromByteArray(byte[] b, Cursor cur) {
		int i = (b[cur.idx++] & 0xff) << 24 | (b[cur.idx++] & 0xff) << 16 | (b[cur.idx++] & 0xff) << 8
				| (b[cur.idx++] & 0xff);
		return Float.intBitsToFloat(i);
	}

	public static float getFloatFromByte(byte b1, byte b2, byte b3, byte b4) {
		int i = (b1 & 0xff) << 24 | (b2 & 0xff) << 16 | (b3 & 0xff) << 8
				| (b4 & 0xff);
		return Float.intBitsToFloat(i);
	}

	public static int addFloat2ByteArray(float s, byte[] array, int idx) {
		int ret = idx;
	     int data = Float.floatToIntBits(s);
         // The unsigned shift followed by the byte cast keeps the low eight bits, so no mask is
         // needed.
         array[ret++] = (byte)(data >>> 24);
         array[ret++] = (byte)(data >>> 16);
         array[ret++] = (byte)(data >>> 8);
         array[ret++] = (byte)(data >>> 0);
         return ret;
	}
	
	public static int unsignedByteToInt(byte b) {
	    return (int) b & 0xFF;
	}
	
	public static float getFloatFromByteArray(byte[] b) {
		int i = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8
				| (b[3] & 0xff);
		return Float.intBitsToFloat(i);
	}

}
