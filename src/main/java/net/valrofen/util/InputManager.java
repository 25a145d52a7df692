/*
 * Keeps the current game input controller in proc and adds it to or removes it from a multiplexer.
 * When GUI.ouya is set, proc is still updated but the multiplexer is left untouched.
 */
package net.valrofen.util;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;

import net.ce.GUI;
import net.valrofen.GameInputController;

public class InputManager {
	
	public static GameInputController proc;

	public static void add(InputMultiplexer multiplexer,
			GameInputController ip) {
		proc = ip;
		if (!GUI.ouya) {
			multiplexer.addProcessor(ip);
		}
	}

	public static void remove(InputMultiplexer multiplexer,
			InputProcessor ip) {
		// proc is cleared whatever ip is passed.
		proc = null;
		if (!GUI.ouya) {
			multiplexer.removeProcessor(ip);
		}
	}

	public static void clear(InputMultiplexer multiplexer) {
		proc = null;
		multiplexer.clear();
	}
}
