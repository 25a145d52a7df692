// Stand-in for libGDX: a PCM output device that plays nothing but takes the samples' play time.
package com.badlogic.gdx.audio;

public class AudioDevice {
	final int samplesPerSecond;

	public AudioDevice(int samplingRate, boolean mono) {
		samplesPerSecond = samplingRate * (mono ? 1 : 2);
	}

	/** Returns when the samples would have been played. */
	public void writeSamples(short[] samples, int offset, int numSamples) {
		pass(numSamples, samplesPerSecond);
	}

	public void dispose() {
	}

	static void pass(int numSamples, int samplesPerSecond) {
		try {
			Thread.sleep(numSamples * 1000L / samplesPerSecond);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
