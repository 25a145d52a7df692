// Stand-in for the game server: one framed message of its protocol, read or written field by field.
package standin;

import java.util.Arrays;

import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.valrofen.SPLUG;

/**
 * A frame is a 2-byte length that counts itself, a 2-byte code, then the fields. Strings are a
 * one-byte length and latin1 bytes; arrays a 2-byte count and their elements.
 */
class Msg {
	final byte[] b;
	final Cursor c;

	/** Reads a whole frame. */
	Msg(byte[] frame) {
		b = frame;
		c = new Cursor(4);
	}

	/** Starts a frame of the given code. */
	Msg(int code) {
		b = new byte[SPLUG.GAME_MSG_SIZE];
		c = new Cursor(2);
		s(code);
	}

	short code() {
		return ByteUtil.getShortFromByte(b[2], b[3]);
	}

	byte b() {
		return ByteUtil.getByteFromByteArray(b, c);
	}

	short s() {
		return ByteUtil.getShortFromByteArray(b, c);
	}

	int i() {
		return ByteUtil.getIntFromByteArray(b, c);
	}

	long l() {
		return ByteUtil.getLongFromByteArray(b, c);
	}

	float f() {
		return ByteUtil.getFloatFromByteArray(b, c);
	}

	String str() {
		return ByteUtil.getStringFromByteArray(b, c);
	}

	byte[] bytes() {
		byte[] r = new byte[s()];
		for (int k = 0; k < r.length; k++)
			r[k] = b();
		return r;
	}

	Msg b(int v) {
		c.idx = ByteUtil.addByte2ByteArray((byte) v, b, c.idx);
		return this;
	}

	Msg s(int v) {
		c.idx = ByteUtil.addShort2ByteArray((short) v, b, c.idx);
		return this;
	}

	Msg i(int v) {
		c.idx = ByteUtil.addInt2ByteArray(v, b, c.idx);
		return this;
	}

	Msg l(long v) {
		c.idx = ByteUtil.addLong2ByteArray(v, b, c.idx);
		return this;
	}

	Msg f(float v) {
		c.idx = ByteUtil.addFloat2ByteArray(v, b, c.idx);
		return this;
	}

	Msg str(String v) {
		b[c.idx++] = (byte) v.length();
		c.idx = ByteUtil.addString2ByteArray(v, b, c.idx);
		return this;
	}

	Msg bytes(byte[] v) {
		s(v.length);
		for (byte x : v)
			b(x);
		return this;
	}

	/** The written frame, its length set. */
	byte[] frame() {
		ByteUtil.setShortToLeadBytes((short) c.idx, b);
		return Arrays.copyOf(b, c.idx);
	}
}
