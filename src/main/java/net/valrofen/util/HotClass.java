/*
 * Declares a single no-argument callback, call, for implementers to run.
 */
package net.valrofen.util;

public interface HotClass {
	
	public void call();

}
