// Stand-in for libGDX: streamed music that plays nothing.
package com.badlogic.gdx.audio;

public class Music {
	private boolean playing;

	public void play() {
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		// True until stop or dispose, even after a track would have ended.
		return playing;
	}

	public void setLooping(boolean looping) {
	}

	public void setVolume(float volume) {
	}

	public void dispose() {
		playing = false;
	}
}
