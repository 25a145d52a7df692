/*
 * Substitutes bytes in place through a 256-entry key indexed by byte value plus 128, and returns a
 * checksum that decode verifies after applying the inverse table from reverseKey. getPassNum folds
 * eight password bytes through remainders and the same substitution into a long.
 */
package net.britenix.util;

public class CryptoEngine {

	public static byte[] reverseKey(byte[] key) {
		byte[] reversedKey = new byte[key.length];
		for (int i = 0; i < key.length; i++) {
			// Each key byte plus 128 selects the slot that records its own index, so the key must
			// hold every byte value exactly once for the inverse to be complete.
			reversedKey[key[i] + 128] = (byte) (i);
		}
		return reversedKey;
	}

	public static int encode(byte[] array, byte[] key) {
		int chksum = 0;
		for (int i = 0; i < array.length; i++) {
			// The sum is taken over the signed plaintext bytes, which decode recomputes after
			// undoing the substitution.
			chksum += array[i];
			array[i] = key[array[i] + 128];
		}
		return chksum;
	}

	public static void decode(byte[] array, int chksum, byte[] reversedKey)
			throws CryptoException {
		int sum = 0;
		for (int i = 0; i < array.length; i++) {
			// The stored index runs 0 to 255; subtracting 128 undoes encode's +128 shift and wraps
			// back into a signed byte.
			array[i] = (byte) (reversedKey[array[i] + 128] - 128);
			sum += array[i];
		}
		if (sum != chksum)
			throw new CryptoException();
	}

	public static long getPassNum(byte[] password, long checkStr,
			byte[] key) {
		long keyNum = (long) (password[0] & 0xff) << 56
				| (long) (password[1] & 0xff) << 48
				| (long) (password[2] & 0xff) << 40
				| (long) (password[3] & 0xff) << 32
				| (long) (password[4] & 0xff) << 24
				| (long) (password[5] & 0xff) << 16
				| (long) (password[6] & 0xff) << 8
				| (long) (password[7] & 0xff);
		long c = keyNum % checkStr;
		long d = keyNum % c;
		byte[] pn = new byte[8];
		pn[0] = (byte) (0xff & (c >> 56));
		pn[1] = (byte) (0xff & (c >> 48));
		pn[2] = (byte) (0xff & (c >> 40));
		pn[3] = (byte) (0xff & (c >> 32));
		pn[4] = (byte) (0xff & (d >> 24));
		pn[5] = (byte) (0xff & (d >> 16));
		pn[6] = (byte) (0xff & (d >> 8));
		pn[7] = (byte) (0xff & (d >> 0));
		encode(pn, key);
		long e = (long) (pn[0] & 0xff) << 56 | (long) (pn[1] & 0xff) << 48
				| (long) (pn[2] & 0xff) << 40 | (long) (pn[3] & 0xff) << 32
				| (long) (pn[4] & 0xff) << 24 | (long) (pn[5] & 0xff) << 16
				| (long) (pn[6] & 0xff) << 8 | (long) (pn[7] & 0xff);
		return e;

	}
}
