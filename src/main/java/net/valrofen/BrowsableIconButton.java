/*
 * Button over a TextureRegion of the whole texture, so its size follows the texture. A click runs
 * action and then whenClicked.doWhenEnded; the focus keys run only action, without the callback.
 * getBounds adds the nested table's x and y when one is set.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.tablelayout.Table;

import net.britenix.CallBack;
import net.ce.gfx.Browsable;

/**
 * Icon button that the focus can reach, as big as its texture. A click runs action(), then the
 * optional callback; both action keys run action().
 */
public abstract class BrowsableIconButton extends Button implements Browsable {
	/**
	 * Set by the grids: false on the cell the focus moved to, true again on every cell once a
	 * click has ended.
	 */
	public boolean first = true;
	/**
	 * The nested table holding this button, if any: its position is added to the focus bounds.
	 */
	public Table table;

	public BrowsableIconButton(Texture texture) {
		// No callback: a click only runs action().
		this(texture, null);
	}

	public BrowsableIconButton(Texture texture, final CallBack whenClicked) {
		super(new TextureRegion(texture));
		setClickListener(new ClickListener() {
			@Override
			public void click(Actor actor, float x, float y) {
				// action runs first, so the callback sees its effects.
				action();
				if (whenClicked != null)
					whenClicked.doWhenEnded();
			}
		});
	}

	public abstract void action();

	@Override
	public void action1() {
		action();
	}

	@Override
	public void action2() {
		action();
	}

	@Override
	public void chat() {
	}

	@Override
	public void selection() {
	}

	@Override
	public Rectangle getBounds(Rectangle dim) {
		dim.x = x;
		dim.y = y;
		// Bounds then come out in the coordinates of the table's parent.
		if (table != null) {
			dim.x += table.x;
			dim.y += table.y;
		}
		dim.width = width;
		dim.height = height;
		return dim;
	}
}
