/*
 * Signals that decoded bytes did not add up to the expected checksum.
 */
package net.britenix.util;

public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException() {
		super("Invalid checksum");
	}
}
