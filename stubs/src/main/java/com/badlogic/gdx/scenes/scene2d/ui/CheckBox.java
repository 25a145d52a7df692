// Stand-in for libGDX: scene2d.ui CheckBox; each click toggles it.
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class CheckBox extends Button {
	public static class CheckBoxStyle {
		public BitmapFont font;
		public Color fontColor;
	}

	private boolean isChecked;

	/** A box as high as a line of the style's font. */
	public CheckBox(Skin skin) {
		height = width = skin.getStyle(CheckBoxStyle.class).font.getLineHeight();
	}

	@Override
	public void click(float x, float y) {
		isChecked = !isChecked;
		super.click(x, y);
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
	}
}
