// Stand-in for libGDX: the Android backend, an Activity that runs the listener without a surface (see AppLoop), held from onPause to onResume.
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.badlogic.gdx.AppLoop;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;

public class AndroidApplication extends Activity implements Application {
	private AppLoop loop;

	/** The screen is filled: the listener gets the display's size and density. */
	public void initialize(ApplicationListener listener, AndroidApplicationConfiguration config) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		loop = new AppLoop(this, listener, dm.widthPixels, dm.heightPixels, dm.density);
		loop.start();
	}

	@Override
	protected void onPause() {
		loop.hold(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loop.hold(false);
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
