/*
 * Runs a real LWJGL client in a temporary home folder and moves focus with key presses, first on
 * the option screen, then on a trade dialog built by hand. Keys go straight to the InputManager's
 * GameInputController, so no window input is needed. The asserted focus order shows that left and
 * right cycle through the option widgets. The finally block ends the app, waits for its render
 * thread, and restores user.home for the tests that follow.
 */
package net.valrofen;

import static org.junit.Assert.*;

import java.io.File;
import java.util.function.BooleanSupplier;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.valrofen.util.InputManager;

import org.junit.Test;

public class BrowsableTest {

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more, so a timeout fails
	 * the test.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	/**
	 * A full press is a key down followed by a key up, in that order.
	 */
	static void press(GameInputController ic, int key) {
		ic.onKeyDown(key);
		ic.onKeyUp(key);
	}

	@Test
	public void keysMoveTheFocusAndActOnTheFocusedWidget() throws Exception {
		String userHome = System.getProperty("user.home");
		// nanoTime gives each run its own folder, so settings left by an earlier run are never
		// read.
		File home = new File(System.getProperty("java.io.tmpdir"), "browsable" + System.nanoTime());
		home.mkdirs();
		// Set before the client is built, so the client's files go under the temporary folder.
		System.setProperty("user.home", home.getPath());
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.width = 800;
		cfg.height = 480;
		// The application runs on its own render thread, while this thread polls Client.instance.
		new LwjglApplication(new Client(cfg.width, cfg.height), cfg);
		try {
			await(() -> Client.instance.spot() instanceof LoginSpot);
			// The option screen
			Client.instance.fwdSpot = Client.Spot.OPTIONS;
			await(() -> Client.instance.spot() instanceof OptionSpot);
			OptionSpot os = (OptionSpot) Client.instance.spot();
			// Keys reach the controller as the Android activity hands them over
			GameInputController ic = InputManager.proc;
			press(ic, ic.leftKey); // the first key only shows the focus, on the volume label
			assertSame(os.soundLabel, ic.focus.widget);
			// Three left presses from the volume label reach the screen widget and one more
			// reaches back; two right presses from back wrap round to the volume label.
			press(ic, ic.leftKey);
			press(ic, ic.leftKey);
			assertSame(os.screen, ic.focus.widget);
			press(ic, ic.leftKey);
			assertSame(os.back, ic.focus.widget);
			press(ic, ic.rightKey);
			press(ic, ic.rightKey);
			assertSame(os.soundLabel, ic.focus.widget);
			press(ic, ic.cast); // one volume step down
			// The tolerance of 1e-4 absorbs float rounding of the volume step.
			assertEquals(0.9f, os.sound.getValue(), 1e-4f);
			// Three right presses from the volume label land on back, the same cycle as above.
			press(ic, ic.rightKey);
			press(ic, ic.rightKey);
			press(ic, ic.rightKey);
			assertSame(os.back, ic.focus.widget);
			press(ic, ic.attack); // back to the login screen
			await(() -> Client.instance.spot() instanceof LoginSpot);

			// A trade dialog: its matrix, an icon button's click and the dialog's second button
			final boolean[] sold = new boolean[1];
			// create is left empty, so this GUI builds no screen of its own and only hosts the
			// dialog.
			GUI gui = new GUI(cfg.width, cfg.height, false) {
				@Override
				public void create() {
				}
			};
			// The first choice is labelled cancel and the second sell; only the second is watched.
			TradeDialog trade = new TradeDialog(Client.dice, (short) 5, GUI.skin.getStyle(Label.LabelStyle.class), 400, 240, gui,
					new GLayer(), I18N.getGUILabel("gui.button.cancel"), I18N.getGUILabel("gui.button.sell")) {
				@Override
				protected void do1stChoice() {
				}

				@Override
				protected void do2ndChoice() {
					sold[0] = true;
				}
			};
			trade.show(true);
			// Going up from the dialog lands on the unit price value.
			Browsable w = trade.goUp();
			assertSame(trade.unitPricePanel.value, w);
			// Left, up, left from the value reaches the increase button.
			w = w.goLeft().goUp().goLeft();
			assertSame(trade.unitPricePanel.increase, w);
			// Each step adds one: action1 gives 2 and the click below gives 3, so the price starts
			// at 1.
			w.action1();
			assertEquals(2, trade.getPrice());
			trade.unitPricePanel.increase.click(0, 0);
			assertEquals(3, trade.getPrice());
			assertEquals("3", trade.unitPricePanel.value.getText());
			// Three steps up from the increase button return to the dialog itself.
			assertSame(trade, w.goUp().goUp().goUp());
			// Left from the dialog, then action1, triggers the second choice, which sets sold.
			trade.goLeft().action1();
			assertTrue(sold[0]);
		} finally {
			// After exit, the loop joins the render thread for up to 5 s, so a following test does
			// not start while it still runs.
			Gdx.app.exit();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("render"))
					t.join(5000);
			System.setProperty("user.home", userHome);
		}
	}
}
