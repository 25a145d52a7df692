/*
 * Mutable read position that ByteUtil's readers advance past each value.
 */
package net.britenix.util;

public class Cursor {
	public int idx = 0;
	
	public Cursor(int init) {
		this.idx = init;
	}
	
	
}
