// Stand-in for libGDX: scene2d.ui Skin, read from its own JSON: fonts by name, styles by class and name.
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON holds "fonts": {name: {"file": TrueType file beside the JSON, "size": pixels}} and
 * "styles": {simple class name of a style: {style name: {field: value}}}. A BitmapFont field takes
 * a font name, a Color field [r, g, b, a], a number field a number.
 */
public class Skin {
	private final Texture texture;
	private final Map<String, BitmapFont> fonts = new HashMap<String, BitmapFont>();
	private final Map<String, Map<String, Object>> styles = new HashMap<String, Map<String, Object>>();
	private final Map<String, Object> data;

	@SuppressWarnings("unchecked")
	public Skin(FileHandle json, FileHandle texture) {
		this.texture = new Texture(texture);
		data = (Map<String, Object>) new Parser(json.readString()).value();
		Map<String, Object> fontData = (Map<String, Object>) data.get("fonts");
		for (Map.Entry<String, Object> e : fontData.entrySet()) {
			Map<String, Object> f = (Map<String, Object>) e.getValue();
			FileHandle file = json.parent().child((String) f.get("file"));
			fonts.put(e.getKey(), new BitmapFont(file, ((Number) f.get("size")).floatValue()));
		}
	}

	public BitmapFont getFont(String name) {
		BitmapFont font = fonts.get(name);
		if (font == null)
			throw new IllegalArgumentException("No font in the skin: " + name);
		return font;
	}

	public <T> T getStyle(Class<T> type) {
		return getStyle("default", type);
	}

	/** Built from the JSON on first use, then shared. */
	@SuppressWarnings("unchecked")
	public <T> T getStyle(String name, Class<T> type) {
		Map<String, Object> byName = styles.get(type.getSimpleName());
		if (byName == null)
			styles.put(type.getSimpleName(), byName = new HashMap<String, Object>());
		Object style = byName.get(name);
		if (style == null) {
			Map<String, Map<String, Object>> all = (Map<String, Map<String, Object>>) ((Map<String, Object>) data.get("styles")).get(type.getSimpleName());
			Map<String, Object> fields = all == null ? null : (Map<String, Object>) all.get(name);
			if (fields == null)
				throw new IllegalArgumentException("No " + type.getSimpleName() + " in the skin: " + name);
			try {
				style = type.getConstructor().newInstance();
				for (Map.Entry<String, Object> e : fields.entrySet()) {
					Field f = type.getField(e.getKey());
					Object v = e.getValue();
					if (f.getType() == BitmapFont.class)
						v = getFont((String) v);
					else if (f.getType() == Color.class) {
						List<Object> c = (List<Object>) v;
						v = new Color(((Number) c.get(0)).floatValue(), ((Number) c.get(1)).floatValue(),
								((Number) c.get(2)).floatValue(), ((Number) c.get(3)).floatValue());
					} else if (f.getType() == float.class)
						v = ((Number) v).floatValue();
					f.set(style, v);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Bad " + type.getSimpleName() + " in the skin: " + name, e);
			}
			byName.put(name, style);
		}
		return (T) style;
	}

	/** Reads JSON objects (as maps), arrays (as lists), strings, numbers, true, false and null. */
	private static class Parser {
		private final String s;
		private int i;

		Parser(String s) {
			this.s = s;
		}

		Object value() {
			char c = next();
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				if (next() != '}') {
					i--;
					do {
						if (next() != '"')
							throw error();
						String key = string();
						if (next() != ':')
							throw error();
						m.put(key, value());
					} while (next() == ',');
					i--;
					if (next() != '}')
						throw error();
				}
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				if (next() != ']') {
					i--;
					do
						l.add(value());
					while (next() == ',');
					i--;
					if (next() != ']')
						throw error();
				}
				return l;
			}
			if (c == '"')
				return string();
			int start = --i;
			while (i < s.length() && "{}[],:\" \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false"))
				return Boolean.valueOf(word);
			if (word.equals("null"))
				return null;
			try {
				return Double.valueOf(word);
			} catch (NumberFormatException e) {
				throw error();
			}
		}

		/** The next character that is not white space. */
		private char next() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i == s.length())
				throw error();
			return s.charAt(i++);
		}

		/** The rest of a string whose opening quote was read. */
		private String string() {
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c == '\\') {
					c = s.charAt(i++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else if (c == 'n')
						c = '\n';
					else if (c == 't')
						c = '\t';
				}
				b.append(c);
			}
			return b.toString();
		}

		private IllegalArgumentException error() {
			return new IllegalArgumentException("Bad skin JSON at " + i);
		}
	}
}
