// Stand-in for libGDX: scene2d.ui TextField; a touch takes the keyboard focus, typed characters edit the text at the cursor.
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class TextField extends Widget {
	public static class TextFieldStyle {
		public BitmapFont font;
		public Color fontColor;
	}

	public interface TextFieldListener {
		void keyTyped(TextField textField, char key);
	}

	public interface TextFieldFilter {
		boolean acceptChar(TextField textField, char key);
	}

	public interface OnscreenKeyboard {
		void show(boolean visible);
	}

	private static final char BACKSPACE = 8, DELETE = 127;

	private final TextFieldStyle style;
	private String text = "";
	private int cursor;
	private boolean passwordMode;
	private char passwordCharacter = '*';
	private TextFieldListener listener;
	private TextFieldFilter filter;
	/**
	 * The default keyboard does nothing here; libGDX's default shows or hides the device's
	 * on-screen keyboard.
	 */
	private OnscreenKeyboard keyboard = new OnscreenKeyboard() {
		public void show(boolean visible) {
		}
	};

	public TextField(Skin skin) {
		style = skin.getStyle(TextFieldStyle.class);
		width = 150;
		height = style.font.getLineHeight() + 8;
	}

	@Override
	public boolean touchDown(float x, float y, int pointer) {
		Stage stage = getStage();
		if (stage != null)
			stage.setKeyboardFocus(this);
		keyboard.show(true);
		String shown = passwordMode ? String.valueOf(passwordCharacter).repeat(text.length()) : text;
		// The cursor goes before the first character whose middle lies right of the touch.
		for (cursor = 0; cursor < shown.length(); cursor++) {
			float before = style.font.getBounds(shown.substring(0, cursor)).width;
			float after = style.font.getBounds(shown.substring(0, cursor + 1)).width;
			if (x < (before + after) / 2)
				break;
		}
		return true;
	}

	/**
	 * Backspace and delete remove a character; other characters from the space upward go in at the
	 * cursor if the filter accepts them. The listener hears of every key.
	 */
	@Override
	public boolean keyTyped(char character) {
		if (character == BACKSPACE) {
			if (cursor > 0) {
				text = text.substring(0, cursor - 1) + text.substring(cursor);
				cursor--;
			}
		} else if (character == DELETE) {
			if (cursor < text.length())
				text = text.substring(0, cursor) + text.substring(cursor + 1);
		} else if (character >= ' ' && (filter == null || filter.acceptChar(this, character))) {
			// The filter may have changed the text.
			cursor = Math.min(cursor, text.length());
			text = text.substring(0, cursor) + character + text.substring(cursor);
			cursor++;
		}
		if (listener != null)
			listener.keyTyped(this, character);
		return true;
	}

	public String getText() {
		return text;
	}

	/** The cursor goes to the end of the new text. */
	public void setText(String text) {
		this.text = text == null ? "" : text;
		cursor = this.text.length();
	}

	public int getCursorPosition() {
		return cursor;
	}

	public void setPasswordMode(boolean passwordMode) {
		this.passwordMode = passwordMode;
	}

	public void setPasswordCharacter(char passwordCharacter) {
		this.passwordCharacter = passwordCharacter;
	}

	public void setTextFieldListener(TextFieldListener listener) {
		this.listener = listener;
	}

	public void setTextFieldFilter(TextFieldFilter filter) {
		this.filter = filter;
	}

	public void setOnscreenKeyboard(OnscreenKeyboard keyboard) {
		this.keyboard = keyboard;
	}
}
