// Stand-in for libGDX: Gdx.audio, a device that plays nothing.
package com.badlogic.gdx;

import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;

public class Audio {
	/**
	 * The file is ignored, so a missing file still gives a Music here, where libGDX throws a
	 * GdxRuntimeException.
	 */
	public Music newMusic(FileHandle file) {
		return new Music();
	}

	public Sound newSound(FileHandle file) {
		return new Sound();
	}

	public AudioDevice newAudioDevice(int samplingRate, boolean mono) {
		return new AudioDevice(samplingRate, mono);
	}

	public AudioRecorder newAudioRecorder(int samplingRate, boolean mono) {
		return new AudioRecorder(samplingRate, mono);
	}
}
