/*
 * Makes a TextButton a focus target, so the pointer path (the click listener) and the focus path
 * (action1 and action2) both end in the one abstract action. chat and selection do nothing, and
 * the focus rectangle is the button's own position and size.
 */
package net.valrofen;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.gfx.Browsable;

/**
 * Text button that the focus can reach. A click and both action keys run action().
 */
public abstract class BrowsableButton extends TextButton implements Browsable {

	public BrowsableButton(String text, Skin skin) {
		super(text, skin);
		setClickListener(new ClickListener() {
			@Override
			public void click(Actor actor, float x, float y) {
				action();
			}
		});
	}

	public abstract void action();

	@Override
	public void action1() {
		action();
	}

	@Override
	public void action2() {
		action();
	}

	@Override
	public void chat() {
	}

	@Override
	public void selection() {
	}

	@Override
	public Rectangle getBounds(Rectangle dim) {
		// Fills and returns the caller's rectangle instead of making a new one.
		dim.x = x;
		dim.y = y;
		dim.width = width;
		dim.height = height;
		return dim;
	}
}
