/*
 * Builds an on-screen keyboard as a grid of VKey buttons placed on a scene2d Stage, so a
 * controller-driven focus cursor can type into a TextField. A show overload fills matrix with
 * either a numeric pad or a zone-dependent letter layout, then doShow lays the keys out, points
 * the GameInputController focus at the top-left key and returns it. The navigation methods on
 * every key move one shared cursor (X row, Y column) with wraparound. The action methods edit
 * holder's text or end input through done, which removes the keys and hands focus back to backto.
 * The shown flag and the map from text fields to VKContext callbacks are static and shared by all
 * instances, so setup fires a context at most once until done or reset clears shown.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.util.HashMap;
import java.util.Iterator;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.valrofen.BrowsableButton;
import net.valrofen.Client;
import net.valrofen.GameInputController;

public class VKeyBoard {

	/**
	 * Key width in pixels, shared by every key; init overwrites it with the zoom width divided by
	 * the column count, while initNum leaves whatever value was last set.
	 */
	private static float WIDTH = GUI.fit2Density(100);

	/**
	 * Static registry filled by setContext and read by setup; reset empties it and contexts
	 * iterates its keys.
	 */
	private static HashMap<BasicTextField, VKContext> ctxtMap = new HashMap<BasicTextField, VKContext>();

	/**
	 * Callback registered per text field through setContext, run by setup when the keyboard is not
	 * already shown.
	 */
	public interface VKContext {

		void setup();

	}

	/**
	 * Inner class, so every key reads and moves the enclosing keyboard's single cursor, matrix and
	 * holder rather than keeping its own position.
	 */
	private class VKey extends BrowsableButton {

		Texture icon;

		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
			if (icon == null)
				super.draw(batch, parentAlpha);
			else {
				// Icon keys draw only the texture, shifted right by 3 pixels unless density is low
				// and down by a density-scaled 2, instead of the normal button rendering.
				float off = 0;
				if (!GUI.isLowDensity())
					off = 3;
				batch.draw(icon, x + off, y - GUI.fit2Density(2), width, height);
			}
		}

		public VKey(String l) {
			super(l, GUI.skin);
			// Text keys are one twelfth of the zoom height tall; icon keys skip this and get their
			// height copied in doShow.
			height = Client.instance.getZoomHeight() / 3 / 4;
		}

		public VKey(String l, Texture icon) {
			super(l, GUI.skin);
			this.icon = icon;
		}

		@Override
		public Browsable goUp() {
			// Moves to the previous row, wrapping from row 0 to the last row; with 4 rows, X goes
			// 0 to 3.
			X--;
			if (X == -1) {
				X = matrix.length - 1;
			}
			return matrix[X][Y];
		}

		@Override
		public Browsable goDown() {
			X++;
			if (X == matrix.length) {
				X = 0;
			}
			return matrix[X][Y];
		}

		@Override
		public Browsable goRight() {
			// Column moves assume every row is as long as row 0, which holds for every layout
			// built here (10 keys, or 3 on the numeric pad).
			Y--;
			if (Y == -1) {
				Y = matrix[0].length - 1;
			}
			return matrix[X][Y];
		}

		@Override
		public Browsable goLeft() {
			Y++;
			if (Y == matrix[0].length) {
				Y = 0;
			}
			return matrix[X][Y];
		}

		@Override
		public void chat() {
			// Appends a space without looking at maxLength, unlike the space key in action.
			holder.setText(holder.getText() + " ");
		}

		@Override
		public void selection() {
			// Removes the last character and does nothing on empty text, the same as the del key.
			if (holder.getText().length() > 0) {
				holder.setText(holder.getText().substring(0, holder.getText()
						.length() - 1));
			}
		}

		@Override
		public void action1() {
			action();
		}

		@Override
		public void action2() {
			// The second action button ends input directly from any key, without moving to the
			// done key.
			done();
		}

		@Override
		public void action() {
			CharSequence t = this.getText();
			// Label checks for the special keys ignore case because the case key rewrites every
			// label, these included: pressing "case" makes "space" read "SPACE", "del" read "DEL",
			// and itself read "CASE".
			if (t.toString().equalsIgnoreCase("SPACE")
					&& (holder.getText().length() < maxLength)) {
				holder.setText(holder.getText() + " ");
			} else if (t.equals("CASE")) {
				for (int i = 0; i < matrix.length; i++) {
					for (int j = 0; j < matrix[0].length; j++) {
						matrix[i][j].setText(matrix[i][j].getText().toString()
								.toLowerCase());
					}
				}
			} else if (t.equals("case")) {
				for (int i = 0; i < matrix.length; i++) {
					for (int j = 0; j < matrix[0].length; j++) {
						matrix[i][j].setText(matrix[i][j].getText().toString()
								.toUpperCase());
					}
				}
			} else if (t.toString().equalsIgnoreCase("del")) {
				if (holder.getText().length() > 0) {
					holder.setText(holder.getText().substring(0,
							holder.getText().length() - 1));
				}
			} else if (t.toString().equalsIgnoreCase("done")) {
				done();
			} else if (holder.getText().length() < maxLength) {
				holder.setText(holder.getText() + t);
			}
		}

	}

	/**
	 * Current layout, indexed [row][column]; replaced on each show and read by every key.
	 */
	private VKey[][] matrix;

	/**
	 * Cursor position shared by all keys, reset to the top-left key by doShow.
	 */
	private int X, Y;

	/**
	 * Text limit checked by action before appending; 127 is the largest value a byte holds.
	 */
	public byte maxLength = 127;

	private Browsable backto;

	private TextField holder;

	private GameInputController uikc;

	/**
	 * Static, so it blocks setup for every field once any context has run, until done or reset
	 * clears it.
	 */
	private static boolean shown;

	public static VKeyBoard instance;

	/**
	 * Picks a layout for the given zone; extended adds an emoticon row on top, and for LATIN also
	 * an accented row at the bottom. Every row has 10 keys.
	 */
	private VKey[][] init(I18N.Zone zone, boolean extended) {
		VKey[][] ret;
		switch (zone) {
		case LATIN:
			if (extended) {
				VKey[][] kblatin = { { new VKey(":)"), new VKey("><"),
						new VKey(";-"), new VKey("^^"), new VKey("-_-"),
						new VKey(":/"), new VKey("?"), new VKey("!"),
						new VKey("."), new VKey(",") },
						{ new VKey("0"), new VKey("1"), new VKey("2"),
								new VKey("3"), new VKey("4"), new VKey("5"),
								new VKey("6"), new VKey("7"), new VKey("8"),
								new VKey("9") },
						{ new VKey("q"), new VKey("w"), new VKey("e"),
								new VKey("r"), new VKey("t"), new VKey("y"),
								new VKey("u"), new VKey("i"), new VKey("o"),
								new VKey("p") },
						{ new VKey("a"), new VKey("s"), new VKey("d"),
								new VKey("f"), new VKey("g"), new VKey("h"),
								new VKey("j"), new VKey("k"), new VKey("l"),
								new VKey("case", Client.upcase) },
						{ new VKey("z"), new VKey("x"), new VKey("c"),
								new VKey("v"), new VKey("b"), new VKey("n"),
								new VKey("m"),
								new VKey("del", Client.del),
								new VKey("space", Client.space),
								new VKey("done", Client.enter) },
						{ new VKey("é"), new VKey("à"), new VKey("è"),
								new VKey("ó"), new VKey("ñ"), new VKey("í"),
								new VKey("?"), new VKey("!"), new VKey("."),
								new VKey(",") } };
				ret = kblatin;
			} else {
				VKey[][] kblatin = {
						{ new VKey("0"), new VKey("1"), new VKey("2"),
								new VKey("3"), new VKey("4"), new VKey("5"),
								new VKey("6"), new VKey("7"), new VKey("8"),
								new VKey("9") },
						{ new VKey("q"), new VKey("w"), new VKey("e"),
								new VKey("r"), new VKey("t"), new VKey("y"),
								new VKey("u"), new VKey("i"), new VKey("o"),
								new VKey("p") },
						{ new VKey("a"), new VKey("s"), new VKey("d"),
								new VKey("f"), new VKey("g"), new VKey("h"),
								new VKey("j"), new VKey("k"), new VKey("l"),
								new VKey("case", Client.upcase) },
						{ new VKey("z"), new VKey("x"), new VKey("c"),
								new VKey("v"), new VKey("b"), new VKey("n"),
								new VKey("m"), new VKey("del", Client.del),
								new VKey("space", Client.space),
								new VKey("done", Client.enter) } };
				ret = kblatin;
			}
			break;
		case EU_LATIN:
			if (extended) {
				VKey[][] kbEULatin = { { new VKey(":)"), new VKey("><"),
						new VKey(";-"), new VKey("^^"), new VKey("-_-"),
						new VKey(":/"), new VKey("?"), new VKey("!"),
						new VKey("."), new VKey(",") },
						{ new VKey("0"), new VKey("1"), new VKey("2"),
								new VKey("3"), new VKey("4"), new VKey("5"),
								new VKey("6"), new VKey("7"), new VKey("8"),
								new VKey("9") },
						{ new VKey("a"), new VKey("z"), new VKey("e"),
								new VKey("r"), new VKey("t"), new VKey("y"),
								new VKey("u"), new VKey("i"), new VKey("o"),
								new VKey("p") },
						{ new VKey("q"), new VKey("s"), new VKey("d"),
								new VKey("f"), new VKey("g"), new VKey("h"),
								new VKey("j"), new VKey("k"), new VKey("l"),
								new VKey("m") },
						{ new VKey("w"), new VKey("x"), new VKey("c"),
								new VKey("v"), new VKey("b"), new VKey("n"),
								new VKey("del", Client.del),
								new VKey("case", Client.upcase),
								new VKey("space", Client.space),
								new VKey("done", Client.enter) } };
				ret = kbEULatin;
			} else {
				VKey[][] kbEULatin = {
						{ new VKey("0"), new VKey("1"), new VKey("2"),
								new VKey("3"), new VKey("4"), new VKey("5"),
								new VKey("6"), new VKey("7"), new VKey("8"),
								new VKey("9") },
						{ new VKey("a"), new VKey("z"), new VKey("e"),
								new VKey("r"), new VKey("t"), new VKey("y"),
								new VKey("u"), new VKey("i"), new VKey("o"),
								new VKey("p") },
						{ new VKey("q"), new VKey("s"), new VKey("d"),
								new VKey("f"), new VKey("g"), new VKey("h"),
								new VKey("j"), new VKey("k"), new VKey("l"),
								new VKey("m") },
						{ new VKey("w"), new VKey("x"), new VKey("c"),
								new VKey("v"), new VKey("b"), new VKey("n"),
								new VKey("del", Client.del),
								new VKey("case", Client.upcase),
								new VKey("space", Client.space),
								new VKey("done", Client.enter) } };
				ret = kbEULatin;
			}
			break;
		default:
			if (extended) {
				VKey[][] kbWorld = { { new VKey(":)"), new VKey("><"),
						new VKey(";-"), new VKey("^^"), new VKey("-_-"),
						new VKey(":/"), new VKey("?"), new VKey("!"),
						new VKey("."), new VKey(",") },
						{ new VKey("0"), new VKey("1"), new VKey("2"),
								new VKey("3"), new VKey("4"), new VKey("5"),
								new VKey("6"), new VKey("7"), new VKey("8"),
								new VKey("9") },
						{ new VKey("q"), new VKey("w"), new VKey("e"),
								new VKey("r"), new VKey("t"), new VKey("y"),
								new VKey("u"), new VKey("i"), new VKey("o"),
								new VKey("p") },
						{ new VKey("a"), new VKey("s"), new VKey("d"),
								new VKey("f"), new VKey("g"), new VKey("h"),
								new VKey("j"), new VKey("k"), new VKey("l"),
								new VKey("case", Client.upcase) },
						{ new VKey("z"), new VKey("x"), new VKey("c"),
								new VKey("v"), new VKey("b"), new VKey("n"),
								new VKey("m"), new VKey("del", Client.del),
								new VKey("space", Client.space),
								new VKey("done", Client.enter) } };
				ret = kbWorld;
			} else {
				VKey[][] kbWorld = {
						{ new VKey("0"), new VKey("1"), new VKey("2"),
								new VKey("3"), new VKey("4"), new VKey("5"),
								new VKey("6"), new VKey("7"), new VKey("8"),
								new VKey("9") },
						{ new VKey("q"), new VKey("w"), new VKey("e"),
								new VKey("r"), new VKey("t"), new VKey("y"),
								new VKey("u"), new VKey("i"), new VKey("o"),
								new VKey("p") },
						{ new VKey("a"), new VKey("s"), new VKey("d"),
								new VKey("f"), new VKey("g"), new VKey("h"),
								new VKey("j"), new VKey("k"), new VKey("l"),
								new VKey("case", Client.upcase) },
						{ new VKey("z"), new VKey("x"), new VKey("c"),
								new VKey("v"), new VKey("b"), new VKey("n"),
								new VKey("m"), new VKey("del", Client.del),
								new VKey("space", Client.space),
								new VKey("done", Client.enter) } };
				ret = kbWorld;
			}
			break;
		}
		// Fits all columns to the zoom width exactly, e.g. a width of 800 over 10 columns gives 80
		// per key.
		WIDTH = Client.instance.getZoomWidth() / ret[0].length;
		return ret;

	}

	/**
	 * Four rows of three keys, digits laid out like a phone pad with del and done around 0.
	 */
	private VKey[][] initNum() {
		VKey[][] kb = {
				{ new VKey("7"), new VKey("8"), new VKey("9") },
				{ new VKey("4"), new VKey("5"), new VKey("6") },
				{ new VKey("1"), new VKey("2"), new VKey("3") },
				{ new VKey("del", Client.del), new VKey("0"),
						new VKey("done", Client.enter) } };
		return kb;
	}

	public Browsable show(Stage s, TextField holder,
			GameInputController uikc, Browsable backto) {
		matrix = initNum();
		return doShow(s, holder, uikc, backto);
	}

	/**
	 * Takes every key off the stage, returns the input focus to the widget saved by doShow and
	 * clears shown so setup can fire again.
	 */
	public void done() {
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				matrix[i][j].remove();
			}
		}
		uikc.focus.widget = backto;
		shown = false;
	}

	public Browsable show(Stage s, TextField holder,
			GameInputController uikc, boolean extended,
			Browsable backto) {
		matrix = init(I18N.getZone(), extended);
		return doShow(s, holder, uikc, backto);
	}

	private Browsable doShow(Stage s, TextField holder, GameInputController uikc,
			Browsable backto) {
		this.holder = holder;
		this.uikc = uikc;
		this.backto = backto;
		X = 0;
		Y = 0;
		// Top row sits at (rows - 1) times the key height and each row below steps down one key
		// height, so the bottom row lands at y = 0. For example, 4 rows of height 40 are placed at
		// 120, 80, 40 and 0. matrix[1][1] holds a text key in every layout, so its height is set.
		float oy = (matrix.length * matrix[1][1].height) - matrix[1][1].height;
		// Centres the grid horizontally; with width 800, three columns of 80 give an offset of 400
		// - 120 = 280.
		float ox = Client.instance.getZoomWidth() / 2 - ((matrix[0].length * WIDTH) / 2);
		
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				s.addActor(matrix[i][j]);
				float o = 0;
				
				// Icon keys never set their own height, so they borrow the text-key height to stay
				// in line with their row.
				if (matrix[i][j].icon != null) {
					matrix[i][j].height = matrix[1][1].height;
				}
				
				matrix[i][j].x = (j * WIDTH) + ox + o;
				
				
				matrix[i][j].y = oy - (i * matrix[i][j].height);
				matrix[i][j].width = WIDTH;
			}
		}
		// Removing and re-adding the focus actor after the keys puts it last in the stage, so it
		// draws on top of them.
		uikc.focus.remove();
		uikc.focus.widget = matrix[0][0];
		uikc.menuMode(true);
		s.addActor(uikc.focus);
		return matrix[0][0];
	}

	public static void setContext(VKContext ctxt, BasicTextField tf) {
		ctxtMap.put(tf, ctxt);
	}

	public static void reset() {
		shown = false;
		ctxtMap.clear();
	}

	/**
	 * Requires a context registered for the field with setContext; otherwise get returns null and
	 * the call throws.
	 */
	public static void setup(
			BasicTextField basicTextField) {
		if(!shown) {
		shown = true;
			ctxtMap.get(basicTextField).setup();
		}
	}

	/**
	 * Iterates the live key set of the registry, so setContext or reset during iteration affect
	 * it.
	 */
	public static Iterator<BasicTextField> contexts() {
		return ctxtMap.keySet().iterator();
	}

	/**
	 * Closes the current instance's keyboard if one exists and drops the reference, so a second
	 * call does nothing.
	 */
	public static void forceHide() {
		if (instance!=null)
			instance.done();
		instance = null;
	}

}
