// Stand-in for libGDX: the running application, Gdx.app.
package com.badlogic.gdx;

public interface Application {
	int LOG_NONE = 0, LOG_INFO = 2;

	void log(String tag, String message);

	void log(String tag, String message, Exception exception);

	void setLogLevel(int logLevel);

	void exit();
}
