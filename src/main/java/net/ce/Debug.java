/*
 * Callback receiving any number of float values.
 */
package net.ce;

public interface Debug {
	void info(float... info);
}
