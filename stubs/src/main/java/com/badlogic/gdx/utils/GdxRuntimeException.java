// Stand-in for libGDX: its runtime exception.
package com.badlogic.gdx.utils;

/**
 * Lacks libGDX's constructor that takes only a cause.
 */
public class GdxRuntimeException extends RuntimeException {
	public GdxRuntimeException(String message) {
		super(message);
	}

	public GdxRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
