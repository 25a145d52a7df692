// Stand-in for libGDX: scene2d.ui TextButton; sized to its text and the style's padding when built.
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class TextButton extends Button {
	public static class TextButtonStyle {
		public BitmapFont font;
		public Color fontColor;
		/** Space between the text and each edge. */
		public float pad;
	}

	private String text;

	public TextButton(String text, Skin skin) {
		this(text, skin.getStyle(TextButtonStyle.class));
	}

	public TextButton(String text, TextButtonStyle style) {
		this.text = text;
		width = style.font.getBounds(text).width + 2 * style.pad;
		height = style.font.getLineHeight() + 2 * style.pad;
	}

	public void setText(String text) {
		this.text = text;
	}

	public CharSequence getText() {
		return text;
	}
}
