/*
 * Checks CryptoEngine with a key that shifts every byte up by one. encode scrambles the password
 * in place and returns the sum of the plain bytes, and decode with reverseKey of the same key
 * restores the text, but it throws CryptoException when given a checksum that does not match.
 * getPassNum must give one exact value and change when the password or the check number changes.
 */
package net.britenix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CryptoEngineTest {

	/** A key that maps byte b to b + 1 (mod 256), as setKey would send it. */
	static byte[] key() {
		byte[] key = new byte[256];
		for (int i = 0; i < 256; i++)
			key[i] = (byte) (i - 127);
		return key;
	}

	@Test
	public void registerScramblesWithChecksumAndDecodes() throws CryptoException {
		byte[] pass = "secret".getBytes();
		// The sum is taken over the signed plain bytes before encode overwrites pass.
		int sum = 0;
		for (byte b : pass)
			sum += b;
		int chksum = CryptoEngine.encode(pass, key());
		assertEquals(sum, chksum);
		assertArrayEquals("tfdsfu".getBytes(), pass);
		CryptoEngine.decode(pass, chksum, CryptoEngine.reverseKey(key()));
		assertArrayEquals("secret".getBytes(), pass);
		// A fresh scrambled copy is needed here because decode has already turned pass back into
		// plain text.
		byte[] again = "tfdsfu".getBytes();
		try {
			// A checksum that is off by one must make decode throw, so reaching fail() means the
			// check was skipped.
			CryptoEngine.decode(again, chksum + 1, CryptoEngine.reverseKey(key()));
			fail();
		} catch (CryptoException e) {
		}
	}

	@Test
	public void passNumberDependsOnPasswordAndCheck() {
		long n = CryptoEngine.getPassNum("password".getBytes(), 1000003L, key());
		// keyNum % 1000003 = 334682, then keyNum % 334682 = 9980, each byte shifted by the key
		assertEquals(0x01010101010127FDL, n);
		assertNotEquals(n, CryptoEngine.getPassNum("passwore".getBytes(), 1000003L, key()));
		assertNotEquals(n, CryptoEngine.getPassNum("password".getBytes(), 1000033L, key()));
	}
}
