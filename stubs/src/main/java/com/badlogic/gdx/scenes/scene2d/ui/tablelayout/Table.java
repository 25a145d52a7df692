// Stand-in for libGDX: tablelayout Table; lays its cells out in rows and columns, the whole block centred.
package com.badlogic.gdx.scenes.scene2d.ui.tablelayout;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.List;

public class Table extends Group {
	public static class Cell {
		Actor actor;
		int row, colspan = 1;
		/** Negative: the actor keeps its own size. */
		float width = -1, height = -1;
		float pad, space;
		int align;
		boolean fillX;

		Cell(int row, Cell defaults) {
			this.row = row;
			if (defaults != null) {
				width = defaults.width;
				height = defaults.height;
				pad = defaults.pad;
				space = defaults.space;
				align = defaults.align;
				fillX = defaults.fillX;
			}
		}

		public Cell width(float width) {
			this.width = width;
			return this;
		}

		public Cell height(float height) {
			this.height = height;
			return this;
		}

		public Cell pad(float pad) {
			this.pad = pad;
			return this;
		}

		/** Kept around the cell on every side. */
		public Cell space(float space) {
			this.space = space;
			return this;
		}

		public Cell colspan(int colspan) {
			this.colspan = colspan;
			return this;
		}

		public Cell right() {
			align = 1;
			return this;
		}

		public Cell center() {
			align = 0;
			return this;
		}

		public Cell fillX() {
			fillX = true;
			return this;
		}

		/**
		 * Pad and space both count on every side here, while libGDX's TableLayout keeps space only
		 * between cells, not at the table's edges, and takes the larger of two neighbours' spaces.
		 */
		float margin() {
			return 2 * (pad + space);
		}

		/** A table without a size of its own counts with the size of its content. */
		float prefWidth() {
			if (width >= 0 || actor == null)
				return Math.max(width, 0) + margin();
			return (actor instanceof Table && actor.width == 0 ? ((Table) actor).contentWidth() : actor.width) + margin();
		}

		float prefHeight() {
			if (height >= 0 || actor == null)
				return Math.max(height, 0) + margin();
			return (actor instanceof Table && actor.height == 0 ? ((Table) actor).contentHeight() : actor.height) + margin();
		}
	}

	private final List<Cell> cells = new ArrayList<Cell>();
	private int rows;
	private Cell rowDefaults;
	private float padTop, padLeft;
	private float[] colWidths, rowHeights;

	/** The cell's actor becomes a child of the table. */
	public Cell add(Actor actor) {
		Cell c = new Cell(rows, rowDefaults);
		c.actor = actor;
		cells.add(c);
		if (actor != null)
			addActor(actor);
		return c;
	}

	public Cell add() {
		return add(null);
	}

	/** Starts a row; the returned cell holds defaults for the cells of that row. */
	public Cell row() {
		if (!cells.isEmpty())
			rows++;
		return rowDefaults = new Cell(rows, null);
	}

	public Cell getCell(Actor actor) {
		for (Cell c : cells)
			if (c.actor == actor)
				return c;
		return null;
	}

	@Override
	public void clear() {
		super.clear();
		cells.clear();
		rows = 0;
		rowDefaults = null;
	}

	/**
	 * Does nothing, since the block is always centred here, while libGDX's Table stores an
	 * alignment that its other setters can change.
	 */
	public Table center() {
		return this;
	}

	public Table padTop(float pad) {
		padTop = pad;
		return this;
	}

	public Table padLeft(float pad) {
		padLeft = pad;
		return this;
	}

	public Table height(float height) {
		this.height = height;
		return this;
	}

	/** Column widths and row heights from the cells' preferred sizes. */
	private void measure() {
		int cols = 0;
		int[] rowCols = new int[rows + 1];
		for (Cell c : cells)
			cols = Math.max(cols, rowCols[c.row] += c.colspan);
		colWidths = new float[cols];
		rowHeights = new float[rows + 1];
		rowCols = new int[rows + 1];
		for (Cell c : cells) {
			int col = rowCols[c.row];
			rowCols[c.row] += c.colspan;
			float spanned = 0;
			for (int i = col; i < col + c.colspan; i++)
				spanned += colWidths[i];
			// A spanning cell wider than its columns widens the last of them.
			colWidths[col + c.colspan - 1] += Math.max(0, c.prefWidth() - spanned);
			rowHeights[c.row] = Math.max(rowHeights[c.row], c.prefHeight());
		}
	}

	private static float sum(float[] values, int from, int to) {
		float s = 0;
		for (int i = from; i < to; i++)
			s += values[i];
		return s;
	}

	float contentWidth() {
		measure();
		return sum(colWidths, 0, colWidths.length);
	}

	float contentHeight() {
		measure();
		return sum(rowHeights, 0, rowHeights.length);
	}

	/**
	 * Places each actor in its cell, centred (or right-aligned), and centred in its row; the first
	 * row is on top. The block is centred in the table less its top and left padding. A table with
	 * no size of its own lays out its content centred on its position.
	 */
	public void layout() {
		measure();
		float left = padLeft + (width - padLeft - sum(colWidths, 0, colWidths.length)) / 2;
		float top = height - padTop - (height - padTop - sum(rowHeights, 0, rowHeights.length)) / 2;
		int[] rowCols = new int[rows + 1];
		for (Cell c : cells) {
			int col = rowCols[c.row];
			rowCols[c.row] += c.colspan;
			Actor a = c.actor;
			if (a == null)
				continue;
			float cellX = left + sum(colWidths, 0, col);
			float cellW = sum(colWidths, col, col + c.colspan);
			float rowTop = top - sum(rowHeights, 0, c.row);
			if (c.width >= 0)
				a.width = c.width;
			else if (c.fillX)
				a.width = cellW - c.margin();
			if (c.height >= 0)
				a.height = c.height;
			a.x = c.align == 1 ? cellX + cellW - c.margin() / 2 - a.width : cellX + (cellW - a.width) / 2;
			a.y = rowTop - (rowHeights[c.row] + a.height) / 2;
		}
	}

	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		// Lays out on every draw, hit and touch, where libGDX lays out only after the table has
		// been invalidated.
		layout();
		super.draw(batch, parentAlpha);
	}

	@Override
	public Actor hit(float x, float y) {
		layout();
		return super.hit(x, y);
	}

	@Override
	public boolean touchDown(float x, float y, int pointer) {
		layout();
		return super.touchDown(x, y, pointer);
	}
}
