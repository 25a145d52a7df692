// Stand-in for libGDX: a sound effect that plays nothing.
package com.badlogic.gdx.audio;

public class Sound {
	public long play(float volume) {
		// Always 0; libGDX returns each played instance's id.
		return 0;
	}

	public void stop() {
	}

	public void dispose() {
	}
}
