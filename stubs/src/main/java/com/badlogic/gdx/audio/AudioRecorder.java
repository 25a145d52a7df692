// Stand-in for libGDX: a PCM recorder that hands back silence after the recording time.
package com.badlogic.gdx.audio;

import java.util.Arrays;

public class AudioRecorder {
	private final int samplesPerSecond;

	public AudioRecorder(int samplingRate, boolean mono) {
		samplesPerSecond = samplingRate * (mono ? 1 : 2);
	}

	public void read(short[] samples, int offset, int numSamples) {
		AudioDevice.pass(numSamples, samplesPerSecond);
		Arrays.fill(samples, offset, offset + numSamples, (short) 0);
	}

	public void dispose() {
	}
}
