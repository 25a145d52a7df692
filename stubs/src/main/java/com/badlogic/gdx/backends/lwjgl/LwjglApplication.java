// Stand-in for libGDX: the desktop backend, run without a window (see AppLoop).
package com.badlogic.gdx.backends.lwjgl;

import com.badlogic.gdx.AppLoop;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;

public class LwjglApplication implements Application {
	private final AppLoop loop;

	public LwjglApplication(ApplicationListener listener, LwjglApplicationConfiguration config) {
		loop = new AppLoop(this, listener, config.width, config.height, 1);
		loop.start();
	}

	public void log(String tag, String message) {
		loop.log(tag, message, null);
	}

	public void log(String tag, String message, Exception exception) {
		loop.log(tag, message, exception);
	}

	public void setLogLevel(int logLevel) {
		loop.setLogLevel(logLevel);
	}

	public void exit() {
		loop.exit();
	}
}
