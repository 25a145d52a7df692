// Stand-in for libGDX: the Android backend's settings (none changes a run without a surface).
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy;

public class AndroidApplicationConfiguration {
	public boolean useGL20, useAccelerometer, useCompass, useWakelock;
	public int touchSleepTime;
	public FillResolutionStrategy resolutionStrategy;
}
