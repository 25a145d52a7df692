/*
 * Checks the engine's 2D widgets on a 480x320 GUI stage: dialogs and popups that take a layer's
 * place, announce, telex and progress messages, and rows with their border and icon bar. setUp
 * installs stub Gdx graphics, input and application objects before every test. Their getDeltaTime
 * returns dt, so frame controls how far time moves, and exit records "exit". Buttons built by
 * button record their text in done when clicked. tap sends a real touch down and up, so each check
 * goes through hit testing on the stage, as a screen touch would.
 */
package net.ce.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ce.GUI;
import net.ce.I18N;

import org.junit.Before;
import org.junit.Test;

/** The engine's 2D widgets on a 480x320 screen: where they place themselves and what a touch does. */
public class WidgetsTest {

	/**
	 * done collects, in order, the text of each clicked button and "exit" when the app is told to
	 * quit.
	 */
	private final List<String> done = new ArrayList<String>();
	private GUI gui;
	private float dt;

	@Before
	public void setUp() {
		Gdx.graphics = new Graphics(480, 320) {
			@Override
			public float getDeltaTime() {
				return dt;
			}
		};
		Gdx.files = new com.badlogic.gdx.Files();
		Gdx.input = new Input();
		Gdx.app = new Application() {
			public void log(String tag, String message) {
			}

			public void log(String tag, String message, Exception exception) {
			}

			public void setLogLevel(int logLevel) {
			}

			public void exit() {
				done.add("exit");
			}
		};
		// Labels are loaded before the GUI is built.
		I18N.init("valrofen");
		// create is overridden to do nothing, so the stage starts empty and each test adds its own
		// actors.
		gui = new GUI(480, 320, true) {
			@Override
			public void create() {
			}
		};
		Gdx.input.setInputProcessor(gui);
	}

	@Test
	public void dialogsTakeTheTouchesThenGiveTheLayerBack() {
		TextButton play = button("Play", 10, 10);
		GLayer layer = new GLayer(play);
		layer.attach(gui);
		tap(play);
		assertEquals(Arrays.asList("Play"), done);

		GDialog sell = new GDialog(240, 160, gui, layer, "Yes", "No", "Sell the sword?") {
			@Override
			protected void do1stChoice() {
				done.add("yes");
			}

			@Override
			protected void do2ndChoice() {
				done.add("no");
				show(false);
			}
		};
		// Showing the dialog detaches the layer given to it, so play leaves the stage.
		sell.show(true);
		assertFalse(layer.isAttached());
		assertNull(play.parent);
		// centred on its point, the buttons side by side under the message, the frame from the buttons to the message
		assertEquals(240, sell.x + sell.width / 2, 1e-3f);
		assertEquals(sell.choice1.y, sell.choice2.y, 0);
		// The two buttons sit around 248, 8 to the right of the dialog's centre point, one on each
		// side of 240.
		assertEquals(240 + 8, (center(sell.choice1) + center(sell.choice2)) / 2, 1e-3f);
		assertTrue(center(sell.choice1) < 240 && center(sell.choice2) > 240);
		assertTrue(sell.choice1.y < sell.msg.y);
		assertEquals((int) sell.x, sell.frame.x, 0);
		assertTrue(sell.frame.y <= sell.choice1.y && sell.msg.y <= sell.frame.y + sell.frame.height);
		// With its layer detached, play is not on the stage, so this tap adds nothing to done.
		tap(play); // gone with its layer
		// do1stChoice does not hide the dialog, so choice2 is still there to tap; do2ndChoice
		// calls show(false), which gives the layer back.
		tap(sell.choice1);
		tap(sell.choice2);
		assertEquals(Arrays.asList("Play", "yes", "no"), done);
		assertTrue(layer.isAttached());
		assertNull(sell.parent);
		tap(play);

		// an info popup: its one button in the middle, under the message
		GDialog saved = new GDialog(240, 160, gui, layer, "Saved") {
			@Override
			protected void do1stChoice() {
			}

			@Override
			protected void do2ndChoice() {
			}
		};
		saved.show(true);
		// A dialog with a single label has only choice1, centred at the same 248.
		assertEquals(240 + 8, center(saved.choice1), 1e-3f);
		saved.show(false);

		GPopUp lost = new GPopUp(240, 100, gui, layer);
		lost.setMsg("Connection lost");
		// With quitOnClose set, the close button calls Gdx.app.exit, which records "exit", and the
		// layer is attached again.
		lost.quitOnClose(true);
		lost.show(true);
		assertEquals(240, lost.x + lost.width / 2, 1e-3f);
		assertEquals(140, lost.close.y, 0);
		assertTrue(lost.close.x > lost.x + lost.width / 2);
		tap(lost.close);
		assertEquals(Arrays.asList("Play", "yes", "no", "Play", "exit"), done);
		assertTrue(layer.isAttached());
		assertNull(lost.parent);
	}

	@Test
	public void messagesComeAndGo() {
		Label.LabelStyle style = GUI.skin.getStyle(Label.LabelStyle.class);
		GAnnounce news = new GAnnounce(false, style, 2, gui);
		news.x = 240;
		news.y = 200;
		news.add("Double experience tonight", 4); // the first line's time holds for all
		news.add("Welcome");
		assertSame(gui.getRoot(), news.parent);
		// After 2.5 seconds the announce is still on the stage, since the 4 seconds set by the
		// first line have not passed.
		frame(2.5f);
		assertSame(gui.getRoot(), news.parent);
		assertEquals(240, news.x, 0); // drawn line by line, then back at its point
		// 4.5 seconds have passed in all, more than 4, so the announce removes itself.
		frame(2);
		assertNull(news.parent);
		Texture skull = GUI.loadTexture("ko");
		news.warn(skull, "You died");
		// The warning icon is centred on x 240: 240 minus half the texture's width.
		assertEquals(240 - skull.getWidth() / 2, news.warnX, 0);
		assertSame(gui.getRoot(), news.parent);
		// a message that replaces the last one shows while the others still do
		GAnnounce told = new GAnnounce(false, style, 2, gui);
		told.add("Welcome");
		told.addAndReplace("You died");
		frame(0.1f);
		assertEquals("You died", told.getText().toString());

		GTelex chat = new GTelex(10, 300, 200, 4, 2, gui);
		gui.addActor(chat);
		chat.add("hi", "bob");
		chat.add("anyone for the cave?", "ann");
		// showMin shows 2 lines, newest first, and the newest is drawn on top.
		chat.showMin();
		assertEquals(Arrays.asList("ann:anyone for the cave?", "bob:hi"), shown(chat));
		assertTrue(chat.msg[0].y > chat.msg[1].y);
		// The box drops from y 300 by two small-font lines and one line of the other font size.
		assertEquals(300 - 2 * GUI.getSFSize() - GUI.getFLFSize(), chat.y, 0);
		chat.showMax();
		// showMax shows all 4 lines, and the unused ones are empty.
		assertEquals(Arrays.asList("ann:anyone for the cave?", "bob:hi", "", ""), shown(chat));
		assertSame(chat, gui.getRoot().hit(chat.x + chat.width - 1, chat.y + 1)); // the chat box stops a touch on it
		chat.showNone();
		assertEquals(Arrays.asList(), shown(chat));
		// showNone removes every line and sets the height to 0.
		assertEquals(0, chat.height, 0);

		GProgress loading = new GProgress(240, 120);
		loading.setText("Loading");
		loading.progress = 0.5f;
		gui.addActor(loading);
		frame(0);
		// The bar is placed around the text centred on 240, then moved 5 to the right.
		assertEquals(240 - loading.getTextBounds().width / 2 + 5, loading.x, 1e-3f);
		// A point 30 left of the bar still hits it, so the progress widget takes touches at any
		// place.
		assertSame(loading, gui.getRoot().hit(loading.x - 30, 120)); // anywhere
	}

	@Test
	public void rowsAndLayersPlaceTheirActors() {
		GLayer bar = new GLayer();
		GRow row = new GRow(20, 40, 10, bar);
		// startBorder and endBorder bracket the actors whose bounds the border frame will cover.
		row.startBorder();
		TextButton attack = button("Attack", 0, 0), heal = button("Heal", 0, 0), flee = button("Flee", 0, 0);
		row.add(attack);
		row.add(heal);
		// stackOnLast puts flee in heal's column and moves heal up by half of flee's height, so
		// the two are centred on y 40.
		row.stackOnLast(flee);
		row.endBorder();
		assertEquals(20, attack.x, 0);
		assertEquals(20 + attack.width + 10, heal.x, 0);
		assertEquals(heal.x, flee.x, 0);
		assertEquals(40 + flee.height / 2, heal.y, 0);
		assertEquals(40 - flee.height / 2, flee.y, 0);
		GFrame border = (GFrame) bar.getActor(0);
		// The border starts at 15, half the spacing to the left of the first button at 20.
		assertEquals(15, border.x, 0);
		assertEquals(heal.x + heal.width - 10, border.x + border.width, 1); // to the last one, less the spacing
		assertEquals(border.x + border.width / 2, border.getCenterX(), 0);

		// the icon bar lies over the row; touches go through it to the buttons
		PaddedIcons.IconCatalog icons = new PaddedIcons.IconCatalog(32);
		PaddedIcons slots = new PaddedIcons(icons, (byte) 3) {
		};
		slots.setPosition(20, 30);
		// The slots are 32 wide, so they start at 20, 52 and 84.
		assertEquals(Arrays.asList(20f, 52f, 84f), Arrays.asList(slots.positions[0], slots.positions[1], slots.positions[2]));
		bar.addActor(slots);
		bar.attach(gui);
		assertTrue(bar.isAttached());
		assertSame(gui.getRoot(), border.parent);
		tap(attack);
		// The icon bar lies over the buttons, yet the taps still reach them.
		tap(flee);
		assertEquals(Arrays.asList("Attack", "Flee"), done);
		TextButton wait = button("Wait", 200, 40);
		// replaceLast swaps out the last actor added, the icon bar, for wait.
		bar.replaceLast(wait);
		assertNull(slots.parent);
		// Detaching takes every actor of the layer off the stage, wait included.
		bar.detach(gui);
		assertNull(attack.parent);
		assertNull(wait.parent);
		assertFalse(bar.isAttached());
	}

	private TextButton button(final String text, float x, float y) {
		TextButton b = new TextButton(text, GUI.skin);
		b.x = x;
		b.y = y;
		b.setClickListener((actor, ax, ay) -> done.add(text));
		return b;
	}

	/** A finger down and up on the middle of an actor of the stage, as it arrives from the screen. */
	private void tap(Actor a) {
		// Touch y counts down from the top row, and 319 is the bottom pixel row of the 320-high
		// screen; the point is the actor's centre, rounded to a pixel.
		int x = Math.round(a.x + a.width / 2), y = Math.round(319 - (a.y + a.height / 2));
		Gdx.input.touchDown(x, y, 0, Input.Buttons.LEFT);
		Gdx.input.touchUp(x, y, 0, Input.Buttons.LEFT);
		Gdx.input.processEvents();
	}

	private void frame(float seconds) {
		// render reads dt through getDeltaTime, so this one frame moves time by exactly this many
		// seconds.
		dt = seconds;
		gui.render();
	}

	private static float center(Actor a) {
		return a.x + a.width / 2;
	}

	/** The telex lines on the stage. */
	private List<String> shown(GTelex telex) {
		List<String> texts = new ArrayList<String>();
		for (Label line : telex.msg)
			if (line.parent == gui.getRoot())
				texts.add(line.getText().toString());
		return texts;
	}
}
