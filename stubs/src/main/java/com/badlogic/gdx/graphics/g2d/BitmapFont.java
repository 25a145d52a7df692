// Stand-in for libGDX: BitmapFont, measuring text with a TrueType font through java.awt; drawing does nothing.
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.InputStream;
import java.util.HashMap;

public class BitmapFont {
	/** Font file of the no-argument constructor, and its size in pixels. */
	static final String DEFAULT_FILE = "ui/default-font.ttf";
	static final int DEFAULT_SIZE = 15;
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
	private static final HashMap<String, Font> FACES = new HashMap<String, Font>();

	public static class TextBounds {
		public float width;
		public float height;
	}

	private final Font font;
	private final float capHeight, lineHeight;
	private float scale = 1;

	public BitmapFont() {
		this(Gdx.files.internal(DEFAULT_FILE), DEFAULT_SIZE);
	}

	/** Loads a TrueType file at the given pixel size. */
	public BitmapFont(FileHandle ttf, float size) {
		font = face(ttf).deriveFont(size);
		capHeight = (float) font.createGlyphVector(FRC, "H").getVisualBounds().getHeight();
		lineHeight = font.getLineMetrics("H", FRC).getHeight();
	}

	private static Font face(FileHandle ttf) {
		synchronized (FACES) {
			Font f = FACES.get(ttf.path());
			if (f == null) {
				try (InputStream in = ttf.read()) {
					f = Font.createFont(Font.TRUETYPE_FONT, in);
				} catch (Exception e) {
					throw new RuntimeException("Cannot load font " + ttf.path(), e);
				}
				FACES.put(ttf.path(), f);
			}
			return f;
		}
	}

	public TextBounds getBounds(CharSequence str) {
		TextBounds b = new TextBounds();
		b.width = str.length() == 0 ? 0 : (float) font.getStringBounds(str.toString(), FRC).getWidth() * scale;
		b.height = getCapHeight();
		return b;
	}

	/** Width of the widest line; height from the first line's cap to the last line's baseline. */
	public TextBounds getMultiLineBounds(CharSequence str) {
		// Limit -1 keeps a trailing empty line, so "a\n" counts two lines and one line height more
		// than libGDX, which counts one.
		String[] lines = str.toString().split("\n", -1);
		TextBounds b = new TextBounds();
		for (String line : lines)
			b.width = Math.max(b.width, getBounds(line).width);
		b.height = getCapHeight() + (lines.length - 1) * getLineHeight();
		return b;
	}

	public TextBounds draw(SpriteBatch batch, CharSequence str, float x, float y) {
		return getBounds(str);
	}

	public float getLineHeight() {
		return lineHeight * scale;
	}

	public float getCapHeight() {
		return capHeight * scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setColor(Color c) {
		setColor(c.r, c.g, c.b, c.a);
	}

	public void setColor(float r, float g, float b, float a) {
	}
}
