// Stand-in for libGDX: a reusable string builder with a public length.
package com.badlogic.gdx.utils;

public class StringBuilder {
	private final java.lang.StringBuilder sb = new java.lang.StringBuilder();
	/**
	 * Writing it changes nothing here; in libGDX it cuts the text.
	 */
	public int length;

	public StringBuilder append(Object o) {
		sb.append(o);
		length = sb.length();
		return this;
	}

	public StringBuilder insert(int offset, char c) {
		sb.insert(offset, c);
		length = sb.length();
		return this;
	}

	public StringBuilder delete(int start, int end) {
		sb.delete(start, end);
		length = sb.length();
		return this;
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
