// Stand-in for libGDX: the surface fills the whole screen.
package com.badlogic.gdx.backends.android.surfaceview;

public class FillResolutionStrategy {
}
