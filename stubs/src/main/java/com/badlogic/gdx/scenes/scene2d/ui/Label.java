// Stand-in for libGDX: scene2d.ui Label; its size follows its text bounds.
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.TextBounds;

public class Label extends Widget {
	public static class LabelStyle {
		public BitmapFont font;
		public Color fontColor;

		public LabelStyle() {
		}

		public LabelStyle(BitmapFont font, Color fontColor) {
			this.font = font;
			this.fontColor = fontColor;
		}
	}

	private LabelStyle style;
	private CharSequence text = "";

	public Label(Skin skin) {
		this("", skin);
	}

	public Label(CharSequence text, Skin skin) {
		this(text, skin.getStyle(LabelStyle.class));
	}

	public Label(CharSequence text, String fontName, Color color, Skin skin) {
		this(text, new LabelStyle(skin.getFont(fontName), color));
	}

	public Label(CharSequence text, LabelStyle style) {
		this.style = style;
		this.text = text;
		fit();
	}

	private void fit() {
		TextBounds b = getTextBounds();
		width = b.width;
		height = b.height;
	}

	public void setText(CharSequence text) {
		this.text = text;
		fit();
	}

	public CharSequence getText() {
		return text;
	}

	public TextBounds getTextBounds() {
		return style.font.getMultiLineBounds(text);
	}

	public void setColor(Color c) {
		setColor(c.r, c.g, c.b, c.a);
	}

	/**
	 * Does nothing here; libGDX's Label tints its text with this colour.
	 */
	public void setColor(float r, float g, float b, float a) {
	}
}
