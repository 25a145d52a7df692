/*
 * Plays short sound effects and distance-attenuated looping music for 3D objects. Each handler
 * instance caches CESound wrappers keyed by asset name, built by load from "<name>.mp3" under the
 * asset home. Positional volume falls linearly from masterVolume at the static auditor, set by
 * setAuditor, to zero at a sound's radius. The static lastEmitted keeps the most recent loop
 * started by emmits so stopLastEmitted can end it, and record and play share one static sample
 * buffer.
 */
package net.ce;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;

import net.ce.gfx.Anim3D;
import net.ce.gfx.Obj3D;

public class CESoundHandler {
	/**
	 * Source for objects that emit nothing; every call does nothing.
	 */
	public static final SoundSrc quiet = new SoundSrc() {
		@Override
		public void stop() {
		}

		@Override
		public void emmits(Obj3D source) {
		}

		@Override
		public void dispose() {
		}
	};
	public static float masterVolume = 1f;
	/**
	 * Minimum milliseconds between two plays of the same CESound.
	 */
	private static final short FLOOD_DELAY = 200;

	public static interface SoundSrc {
		void emmits(Obj3D src);

		void stop();

		void dispose();
	}

	public static class CESound implements SoundSrc {
		Sound snd;
		/**
		 * Distance at which getVolFrom reaches zero.
		 */
		float r = 35;
		/**
		 * For effects, the time in milliseconds of the last play; in emmits it is instead a 0/1
		 * flag meaning the loop has been started.
		 */
		long lastPlayed;
		String name;
		Music music;

		public CESound(Sound snd) {
			this.snd = snd;
		}

		public CESound(Sound snd, float r) {
			this.r = r;
			this.snd = snd;
		}

		/**
		 * Leaves snd null; emmits loads music lazily from name.
		 */
		public CESound(String name, float r) {
			this.r = r;
			this.name = name;
		}

		public void play() {
			playNoFlood(masterVolume);
		}

		public void playFromSource(Obj3D src) {
			playNoFlood(getVolFrom(src));
		}

		/**
		 * Linear falloff: with r 35 and distance 14, 1 - 14/35 = 0.6, times masterVolume; at
		 * distance 35 or more it clamps to 0.
		 */
		public float getVolFrom(Obj3D src) {
			float d = src.get3DDistance(auditor);
			float v = Math.max(0, 1 - d / r)
					* masterVolume;
			return v;
		}

		/**
		 * A request within FLOOD_DELAY of the last accepted one is dropped: plays at 1000 and 1150
		 * ms keep only the first, while 1250 ms plays again.
		 */
		private void playNoFlood(float volume) {
			long t = System.currentTimeMillis();
			if (t - lastPlayed > FLOOD_DELAY) {
				lastPlayed = t;
				snd.play(volume);
			}
		}

		@Override
		public void stop() {
			try {
				if (snd != null)
					snd.stop();
			} catch (NullPointerException e) {
			}
			try {
				if (music != null)
					music.stop();
			} catch (NullPointerException e) {
			}
		}

		@Override
		public void dispose() {
			try {
				if (snd != null)
					snd.dispose();
			} catch (NullPointerException e) {
			}
			try {
				if (music != null)
					music.dispose();
			} catch (NullPointerException e) {
			}
		}

		/**
		 * Starts the looping music once volume exceeds 0.05, then updates its volume on each call;
		 * below the threshold it stops and disposes the music and resets lastPlayed, so the next
		 * audible call reloads it.
		 */
		@Override
		public void emmits(Obj3D source) {
			float v = getVolFrom(source);
			if (v > .05f) {
				if (lastPlayed == 0) {
					if (music == null)
						music = Gdx.audio.newMusic(CE.getAssetFileHandle(name
								+ ".mp3"));
					music.setLooping(true);
					music.play();
					lastEmitted = music;
					lastPlayed = 1;
				}
				try {
					music.setVolume(v);
				} catch (NullPointerException e) {
				}
			} else {
				if (music != null){
					try {
						music.stop();
						music.dispose();
					} catch (NullPointerException e) {
					}
					music = null;
					lastEmitted = null;
				}
				lastPlayed = 0;
			}
		}

		/**
		 * Skips the flood check, so every call plays.
		 */
		public void playFlood() {
			snd.play(masterVolume);
		}
	}

	/**
	 * Cache keyed by asset name, initial capacity 40.
	 */
	private final HashMap<String, CESound> sounds = new HashMap<String, CESound>(
			40);

	/**
	 * Repeated loads of one name share a single Sound and a single flood timer.
	 */
	public final CESound load(String name) {
		CESound ceSnd = sounds.get(name);
		if (ceSnd == null) {
			Sound snd = Gdx.audio.newSound(CE.getAssetFileHandle(name + ".mp3"));
			ceSnd = new CESound(snd);
			sounds.put(name, ceSnd);
		}

		return ceSnd;
	}

	/**
	 * Disposes each cached Sound and empties the cache, so a later load creates a fresh Sound.
	 */
	public final void disposeAll() {
		for (CESound ceSnd : sounds.values())
			ceSnd.snd.dispose();
		sounds.clear();
	}

	public final void stopAll() {
		for (CESound ceSnd : sounds.values())
			ceSnd.snd.stop();
	}

	protected static Obj3D auditor;

	public static void setAuditor(Anim3D anim) {
		CESoundHandler.auditor = anim;
	}

	private static final int seconds = 4;
	/**
	 * 44100 / 4 = 11025, used as the sampling rate for both recorder and player in mono mode.
	 */
	private static final int samples = 44100 / 4;

	public static void record() {
		final AudioRecorder recorder = Gdx.audio.newAudioRecorder(samples, true);
		recorder.read(data, 0, data.length);
		recorder.dispose();
	}

	public static void play() {
		final AudioDevice player = Gdx.audio.newAudioDevice(samples, true);
		player.writeSamples(data, 0, data.length); // blocking until sound
													// is finished
		player.dispose();
	}

	/**
	 * 11025 * 4 = 44100 shorts, four seconds of mono audio at 11025 Hz.
	 */
	private static final short[] data = new short[samples * seconds];

	static Music lastEmitted;

	/**
	 * Acts only while the loop is still playing, and drops the reference after stopping and
	 * disposing it.
	 */
	public static void stopLastEmitted() {
		try {
			if (lastEmitted != null && lastEmitted.isPlaying()) {
				lastEmitted.stop();
				lastEmitted.dispose();
				lastEmitted = null;
			}
		} catch (NullPointerException e) {
			lastEmitted = null;
		}
	}
}
