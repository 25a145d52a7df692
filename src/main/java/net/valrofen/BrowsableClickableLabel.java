/*
 * Sends touchDown through action1 into action, so a subclass only needs to override action.
 */
package net.valrofen;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * Browsable label that acts on a touch: a touch runs action1(), and both action keys run action(),
 * which does nothing by default.
 */
public abstract class BrowsableClickableLabel extends BrowsableLabel {

	/**
	 * The text is the GUI label of key.
	 */
	public BrowsableClickableLabel(String key, Label.LabelStyle style) {
		super(key, style);
	}

	public void action() {
	}

	@Override
	public void action1() {
		action();
	}

	@Override
	public void action2() {
		action();
	}

	@Override
	public boolean touchDown(float x, float y, int pointer) {
		action1();
		// Returning true claims the touch, so the later events of that touch come to this label.
		return true;
	}
}
