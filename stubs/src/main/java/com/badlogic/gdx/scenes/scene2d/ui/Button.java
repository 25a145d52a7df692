// Stand-in for libGDX: scene2d.ui Button; a touch that goes down and comes up on it is a click.
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Button extends Widget {
	private ClickListener listener;
	boolean isPressed;

	protected Button() {
	}

	/** A button with no look of its own; its size is set by the caller. */
	public Button(Skin skin) {
	}

	public Button(TextureRegion region) {
		this(region, region);
	}

	public Button(TextureRegion up, TextureRegion down) {
		width = up.getRegionWidth();
		height = up.getRegionHeight();
	}

	public void setClickListener(ClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean touchDown(float x, float y, int pointer) {
		isPressed = true;
		return true;
	}

	@Override
	public void touchUp(float x, float y, int pointer) {
		boolean pressed = isPressed;
		isPressed = false;
		if (pressed && x >= 0 && x < width && y >= 0 && y < height)
			click(x, y);
	}

	public void click(float x, float y) {
		if (listener != null)
			listener.click(this, x, y);
	}
}
