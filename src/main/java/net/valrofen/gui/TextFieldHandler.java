package net.valrofen.gui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.valrofen.Formatable;

/**
 * A TextFieldHandler handles a BasicTextField. It can filter format and format a string
 * automatically by implementing {@link Formatable}.
 */
public abstract class TextFieldHandler implements Formatable, Browsable {
	/**
	 * The field that can be formatted.
	 */
	public BasicTextField tf;

	/** The field widget (for browse) */
	public Widget widget;

	/**
	 * Constructor.
	 * 
	 * @param password the password marker
	 */
	public TextFieldHandler(boolean password) {
		/* the text field delegates formatting and browsing to this handler */
		tf = new BasicTextField(GUI.skin) {
			@Override
			public String format(String str) {
				return TextFieldHandler.this.format(str);
			}

			@Override
			public Browsable goUp() {
				return TextFieldHandler.this.goUp();
			}

			@Override
			public Browsable goDown() {
				return TextFieldHandler.this.goDown();
			}

			@Override
			public Browsable goLeft() {
				return TextFieldHandler.this.goLeft();
			}

			@Override
			public Browsable goRight() {
				return TextFieldHandler.this.goRight();
			}

			@Override
			public void action1() {
				// Both field actions run the handler's action().
				action();
			}

			@Override
			public void action2() {
				action();
			}

			@Override
			public Rectangle getBounds(Rectangle dim) {
				return TextFieldHandler.this.getBounds(dim);
			}

			@Override
			public void chat() {
				/* Do nothing */
			}

			@Override
			public void selection() {
				/* Do nothing */
			}
		};

		/* accept a character only if the resulting text is already formatted */
		final StringBuilder sb = new StringBuilder();
		tf.setTextFieldFilter(new TextField.TextFieldFilter() {
			public boolean acceptChar(TextField textField, char ch) {
				// One buffer is shared by every call to this filter and is cleared first.
				sb.delete(0, sb.length());
				sb.append(textField.getText());
				// A cursor before the end means the character is inserted mid-text.
				if (textField.getCursorPosition() < sb.length()) {
					/* Inserted character is checked in the context of modification */
					sb.insert(textField.getCursorPosition(), ch);
				} else {
					/* The last character is in the string */
					sb.append(ch);
				}
				String s = sb.toString();
				String fStr = format(s);
				// A character is accepted only if formatting the candidate text, then trimming it,
				// gives back the same text. Typing a space after "ab" gives "ab ", which trims to
				// "ab", so it is rejected.
				return fStr.trim().equals(s);
			}
		});

		widget = tf;

		if (password) {
			tf.setPasswordMode(password);
			tf.setPasswordCharacter('*');
		}
		// getText and setText go through this accessor, so it must be set before either is called.
		acessor = new Accessor() {
			@Override
			public String get() {
				return tf.getText();
			}

			@Override
			public void set(String text) {
				tf.setText(text);
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.ce.gfx.Browsable#action1()
	 */
	@Override
	public void action1() {
		/* Nothing by default */
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.ce.gfx.Browsable#action2()
	 */
	@Override
	public void action2() {
		/* Nothing by default */
	}

	@Override
	public Rectangle getBounds(Rectangle dim) {
		// The given rectangle is filled and returned; no new one is allocated.
		dim.x = widget.x;
		dim.y = widget.y;
		dim.width = widget.width;
		dim.height = widget.height;
		return dim;
	}

	/**
	 * Gets the text of "tf".
	 * 
	 * @return the text
	 */
	public String getText() {
		return acessor.get();
	}

	/**
	 * Shortcut to set the text of the field managed by this class.
	 * 
	 * @param text the text to be set on this field handler
	 */
	public void setText(String text) {
		acessor.set(text);
	}

	/**
	 * Sets the password mode.
	 * 
	 * @param b the flag
	 */
	public void setPasswordMode(boolean b) {
	}

	/**
	 * Reformat field with validated value.
	 */
	public void format() {
		// The field's text is replaced by its formatted form.
		setText(format(getText()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.ce.gfx.Browsable#chat()
	 */
	@Override
	public void chat() {
		/* do nothing */
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.ce.gfx.Browsable#selection()
	 */
	@Override
	public void selection() {
		/* do nothing */
	}

	/**
	 * The interface used to access the text stored in the text field
	 */
	private interface Accessor {
		public String get();

		public void set(String text);
	}

	/** The accessor instance */
	private Accessor acessor;
}
