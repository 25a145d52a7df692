/*
 * Checks that the hall's glow pass draws only when the best rendering option is on, by swapping
 * Gdx.gl for a recorder once the hall has loaded and matching the recorded calls against an
 * expected order. The same updated home is started twice, the second time after the options screen
 * has picked the cheapest rendering. Only the four overridden GL calls are noted, so the checks
 * see nothing else the frames do.
 */
package net.valrofen;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.FloatBuffer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import org.junit.Test;

/** The glow pass of best rendering around the new-character hall's scene, and none with cheap rendering. */
public class GlowTest {

	/** Gdx.gl noting in order the frame buffer bindings, the viewports, the blend functions and the character's bones. */
	static class Recorder extends GL20 {
		/**
		 * Appended to by the render thread and read by the test thread; StringBuffer's methods are
		 * synchronized.
		 */
		final StringBuffer calls = new StringBuffer();

		@Override
		public void glBindFramebuffer(int target, int framebuffer) {
			calls.append("bind " + framebuffer + ", ");
		}

		@Override
		public void glViewport(int x, int y, int width, int height) {
			calls.append("viewport " + width + "x" + height + ", ");
		}

		@Override
		public void glBlendFunc(int sfactor, int dfactor) {
			calls.append("blend " + sfactor + " " + dfactor + ", ");
		}

		@Override
		public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
			calls.append("bones, ");
		}
	}

	/** What the hall draws in a few frames once it has loaded. */
	static String hallFrames(String user, boolean register) throws InterruptedException {
		Harness.login(user, "secret", register);
		Harness.await(() -> Client.instance.spot() instanceof CharacterHall && Client.instance.skillHelper != null);
		Recorder gl = new Recorder();
		// Installed only after the hall and the skill helper are ready, so the loading frames are
		// not recorded; both fields are replaced because code may reach GL through either one.
		Gdx.gl = Gdx.gl20 = gl;
		Harness.frames(10);
		return gl.calls.toString();
	}

	@Test
	public void bestRenderingGlowsTheHallsSceneCheapRenderingDoesNot() throws Exception {
		File home = Harness.updatedHome();
		Harness.start(home);
		// The expected 1024x768 viewport is the window size Harness.start passes to Desktop.main,
		// and the first bind must name a nonzero buffer before drawing returns to buffer 0.
		String best = hallFrames("glow", true);
		// the character drawn into the buffer, then the buffer drawn back over the screen, added
		assertTrue(best, best.matches(".*bind [1-9]\\d*, viewport 480x320, (bones, )+bind 0, viewport 1024x768, blend 1 1, .*"));
		// Starting again in the same home keeps its data and the options saved below for the next
		// start, so nothing is downloaded again.
		Harness.start(home);
		OptionSpot os = OptionsTest.options();
		Harness.click(os.minRendering);
		Harness.click(os.save);
		OptionsTest.awaitLogin();
		String cheap = hallFrames("glow2", true);
		assertTrue(cheap, cheap.contains("bones") && !cheap.contains("bind"));
		Harness.stop();
	}
}
