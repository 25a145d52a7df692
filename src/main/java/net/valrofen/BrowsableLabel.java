/*
 * Makes a Label a focus target with no-op actions; subclasses supply the go moves, and getBounds
 * copies the label's position and size into the caller's rectangle.
 */
package net.valrofen;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import net.ce.I18N;
import net.ce.gfx.Browsable;

/**
 * Label that the focus can reach. Its action keys, chat and selection do nothing by default.
 */
public abstract class BrowsableLabel extends Label implements Browsable {

	public BrowsableLabel(CharSequence text, Skin skin) {
		super(text, skin);
	}

	/**
	 * The text is the GUI label of key.
	 */
	public BrowsableLabel(String key, Label.LabelStyle style) {
		super(I18N.getGUILabel(key), style);
	}

	/**
	 * Style comes first so that this constructor does not clash with (String key, LabelStyle),
	 * which looks its string up as a key.
	 */
	public BrowsableLabel(Label.LabelStyle style, String text) {
		super(text, style);
	}

	@Override
	public void action1() {
	}

	@Override
	public void action2() {
	}

	@Override
	public void chat() {
	}

	@Override
	public void selection() {
	}

	@Override
	public Rectangle getBounds(Rectangle dim) {
		dim.x = x;
		dim.y = y;
		dim.width = width;
		dim.height = height;
		return dim;
	}
}
