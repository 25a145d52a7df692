/*
 * Opens the options screen from the login form and works its key mapper, volume slider, rendering
 * box and screen-mode button. It then checks what reaches cfg.properties, Conf and CESoundHandler.
 * Save writes the file and returns to the login form, Back returns without writing, and the reset
 * button deletes the file. Every path ends on the login form, which awaitLogin waits for before
 * the next options() call. The screen-mode switch ends in System.exit, so it runs under a
 * SecurityManager that refuses the exit.
 */
package net.valrofen;

import static net.valrofen.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.CESoundHandler;
import net.valrofen.util.Conf;

import org.junit.Test;

/** The options screen, reached from the login form's Options label. */
public class OptionsTest {

	static OptionSpot options() throws InterruptedException {
		click(text("Options"));
		await(() -> Client.instance.spot() instanceof OptionSpot);
		// Lets three frames pass so the screen's widgets are built before the caller reads them.
		frames(3);
		return (OptionSpot) Client.instance.spot();
	}

	static OptionSpot.MapperButton mapper(OptionSpot os, String key) {
		// Linear scan of every column; an unknown action fails the test with its key as the
		// message.
		for (OptionSpot.KeyMapper[] column : os.keyMatrix)
			for (OptionSpot.KeyMapper km : column)
				if (km.key.equals(key))
					return km.button;
		throw new AssertionError(key);
	}

	/** Maps the action to the next key, as a user clicks its button and presses the key. */
	static void remap(OptionSpot os, String key, int keycode) throws InterruptedException {
		click(mapper(os, key));
		// "..." shows the button is waiting; the next key press becomes its mapping.
		assertEquals("...", mapper(os, key).getText().toString());
		key(keycode);
	}

	/** Touches an actor at a fraction of its width, as a click on the window would. */
	static void touchAt(Actor actor, float fraction) throws InterruptedException {
		float x = actor.width * fraction, y = actor.height / 2;
		// Adds the offsets of the actor and each ancestor except the root to turn the local point
		// into stage coordinates. For example, fraction 0.3 on a 200-wide actor at x 10, inside a
		// group at x 40, gives 60 + 10 + 40 = 110.
		for (Actor a = actor; a.parent != null; a = a.parent) {
			x += a.x;
			y += a.y;
		}
		touch(actor.getStage(), x, y);
	}

	static void awaitLogin() throws InterruptedException {
		await(() -> Client.instance.spot() instanceof LoginSpot && text("Options") != null);
	}

	@Test
	public void remapVolumeRenderingSaveBackAndReset() throws Exception {
		start(updatedHome());
		File cfg = new File(home, "valrofen/cfg.properties");
		OptionSpot os = options();
		// Mapper buttons show the keycode padded to three digits, so Keys.A shows 029.
		assertEquals("062", mapper(os, "ctrl.attack").getText().toString());
		remap(os, "ctrl.attack", Keys.A);
		assertEquals("029", mapper(os, "ctrl.attack").getText().toString());
		// the same key for another action: the first one loses it and is marked
		remap(os, "ctrl.recast", Keys.A);
		assertEquals("029", mapper(os, "ctrl.recast").getText().toString());
		assertEquals("???", mapper(os, "ctrl.attack").getText().toString());
		// With an action left unmapped the save is refused: the screen stays and no file is
		// written.
		click(os.save);
		assertSame(os, Client.instance.spot());
		assertFalse(cfg.exists());
		// Keys.C clears the conflict and is stored as 31 below.
		remap(os, "ctrl.attack", Keys.C);
		touchAt(os.sound, 0.3f);
		assertEquals(0.3f, os.sound.getValue(), 1e-4f);
		assertTrue(os.minRendering.isChecked());
		// Unticking minRendering is stored as rendering=cheap.
		click(os.minRendering);
		assertFalse(os.minRendering.isChecked());
		click(os.save);
		awaitLogin();
		String saved = new String(Files.readAllBytes(cfg.toPath()));
		// The file holds plain keycodes, without the padding the buttons show.
		assertTrue(saved, saved.contains("ctrl.attack=31\n") && saved.contains("ctrl.recast=29\n"));
		assertTrue(saved, saved.contains("rendering=cheap\n"));
		assertEquals(0.3f, Conf.getVolume(), 1e-4f);
		assertEquals(0.3f, CESoundHandler.masterVolume, 1e-4f);
		assertTrue(Conf.isCheapRendering());

		// back: nothing is kept
		os = options();
		assertEquals("031", mapper(os, "ctrl.attack").getText().toString());
		assertEquals(0.3f, os.sound.getValue(), 1e-4f);
		assertFalse(os.minRendering.isChecked());
		remap(os, "ctrl.attack", Keys.E);
		touchAt(os.sound, 0.9f);
		click(os.minRendering);
		// Back discards the changed key, volume and box: the file stays byte for byte the same,
		// and the volume stays at 0.3.
		click(os.back);
		awaitLogin();
		assertEquals(saved, new String(Files.readAllBytes(cfg.toPath())));
		assertEquals(0.3f, CESoundHandler.masterVolume, 1e-4f);

		// reset: the defaults are back
		os = options();
		// Reset deletes the file and puts the master volume back to 1; the defaults show on the
		// next visit.
		click(os.defaut);
		awaitLogin();
		assertFalse(cfg.exists());
		assertEquals(1f, CESoundHandler.masterVolume, 1e-4f);
		os = options();
		assertEquals("062", mapper(os, "ctrl.attack").getText().toString());
		assertEquals("046", mapper(os, "ctrl.recast").getText().toString());
		assertTrue(os.minRendering.isChecked());
		stop();
	}

	/** Refuses System.exit, which the screen button calls once it has switched the mode. */
	static class NoExit extends SecurityManager {
		/**
		 * Set on the thread that calls exit and read by the test thread in await, so it must be
		 * volatile.
		 */
		volatile boolean asked;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			asked = true;
			throw new SecurityException("exit refused by the test");
		}
	}

	/** Clicks the screen button, which should name the mode it switches to, and waits for the exit. */
	static void switchScreen(String label) throws Exception {
		OptionSpot os = options();
		assertEquals(label, os.screen.getText().toString());
		NoExit noExit = new NoExit();
		// The refused exit throws on the thread that called it. The default handler is emptied so
		// that exception is not printed, and it is restored in the finally block.
		Thread.UncaughtExceptionHandler quiet = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
		});
		System.setSecurityManager(noExit);
		try {
			click(os.screen);
			await(() -> noExit.asked);
		} finally {
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(quiet);
		}
	}

	@Test
	public void windowedOrFullScreen() throws Exception {
		// This file in the working directory marks window mode: it is absent after switching to
		// full screen and present after switching to window.
		File mode = new File(System.getProperty("user.dir"), "window.mode");
		try {
			start(updatedHome());
			switchScreen("Full screen");
			assertFalse(mode.exists());
			assertTrue(Conf.isFullScreen());
			start(updatedHome());
			// Deleted first, so its presence afterwards can only come from the switch.
			mode.delete();
			switchScreen("Window");
			assertTrue(mode.exists());
			assertFalse(Conf.isFullScreen());
		} finally {
			// Leaves the file present, the window-mode state, whatever happened in the test.
			mode.createNewFile();
			stop();
		}
	}
}
