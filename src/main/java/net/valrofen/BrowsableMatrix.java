/*
 * Holds the widget grid and a current cell. The inner widget classes, made with matrix.new, call
 * from(this) to move the cell onto themselves before each move, so the cell stays right even when
 * the focus reached the widget some other way. The _ moves update row and col and return the
 * widget now there, which takes the focus. setWidgets must be called before any move.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.gfx.Browsable;
import net.valrofen.gui.TextFieldHandler;

/**
 * Moves the focus over a grid of widgets whose row 0 is at the top. Every move wraps around, and
 * as in the other grids _left steps to the next column and _right to the previous one. A widget
 * may fill several cells.
 */
public class BrowsableMatrix {
	private Browsable[][] widgets;
	private int row, col;

	public void setWidgets(Browsable[][] widgets) {
		this.widgets = widgets;
	}

	public void setLocation(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public Browsable _up() {
		// Up from row 0 wraps to the bottom row.
		row = row > 0 ? row - 1 : widgets.length - 1;
		// col is kept across rows, so every row must be wider than col, or this throws.
		return widgets[row][col];
	}

	public Browsable _down() {
		row = row < widgets.length - 1 ? row + 1 : 0;
		return widgets[row][col];
	}

	public Browsable _left() {
		// On a row 3 wide, col 2 goes to 0.
		col = col < widgets[row].length - 1 ? col + 1 : 0;
		return widgets[row][col];
	}

	public Browsable _right() {
		col = col > 0 ? col - 1 : widgets[row].length - 1;
		return widgets[row][col];
	}

	/**
	 * Keeps the location when its cell holds w, else moves it to the first cell holding w.
	 */
	private BrowsableMatrix from(Browsable w) {
		// When a wide widget fills several cells and the location is already on one of them, it
		// stays there.
		if (widgets[row][col] != w)
			for (int i = 0; i < widgets.length; i++)
				for (int j = 0; j < widgets[i].length; j++)
					if (widgets[i][j] == w) {
						setLocation(i, j);
						return this;
					}
		// When w is not in the grid the location stays as it was.
		return this;
	}

	/**
	 * An inner class, so each instance belongs to the matrix that made it and moves through that
	 * matrix.
	 */
	public abstract class TextField extends TextFieldHandler {
		public TextField(boolean password) {
			super(password);
		}

		@Override
		public Browsable goUp() {
			return from(this)._up();
		}

		@Override
		public Browsable goDown() {
			return from(this)._down();
		}

		@Override
		public Browsable goLeft() {
			return from(this)._left();
		}

		@Override
		public Browsable goRight() {
			return from(this)._right();
		}
	}

	public abstract class IconButton extends BrowsableIconButton {
		public IconButton(Texture texture) {
			super(texture);
		}

		@Override
		public Browsable goUp() {
			return from(this)._up();
		}

		@Override
		public Browsable goDown() {
			return from(this)._down();
		}

		@Override
		public Browsable goLeft() {
			return from(this)._left();
		}

		@Override
		public Browsable goRight() {
			return from(this)._right();
		}
	}

	public abstract class MenuLabel extends BrowsableClickableLabel {
		public MenuLabel(String key, Label.LabelStyle style) {
			super(key, style);
		}

		@Override
		public Browsable goUp() {
			return from(this)._up();
		}

		@Override
		public Browsable goDown() {
			return from(this)._down();
		}

		@Override
		public Browsable goLeft() {
			return from(this)._left();
		}

		@Override
		public Browsable goRight() {
			return from(this)._right();
		}
	}
}
