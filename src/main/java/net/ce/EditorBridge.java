/*
 * Single-method callback taking no arguments, returning nothing.
 */
package net.ce;

public interface EditorBridge {
	void sync();
}
