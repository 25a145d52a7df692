// Stand-in for libGDX: scene2d Group, an actor holding children in drawing order.
package com.badlogic.gdx.scenes.scene2d;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.List;

public class Group extends Actor {
	/** Set on a stage's root only. */
	Stage stage;
	protected final List<Actor> children = new ArrayList<Actor>();

	/** An actor already in a group leaves it first, so adding it again moves it to the top. */
	public void addActor(Actor actor) {
		actor.remove();
		children.add(actor);
		actor.parent = this;
	}

	public void addActorAt(int index, Actor actor) {
		actor.remove();
		children.add(index, actor);
		actor.parent = this;
	}

	public boolean removeActor(Actor actor) {
		if (!children.remove(actor))
			return false;
		actor.parent = null;
		return true;
	}

	public void clear() {
		for (Actor a : children)
			a.parent = null;
		children.clear();
	}

	/** Children are drawn first to last from a copy, so a child may leave the group while drawing. */
	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		for (Actor a : children.toArray(new Actor[0]))
			if (a.visible)
				a.draw(batch, parentAlpha);
	}

	/** The topmost child hit at the point, which each child gets in its own coordinates. */
	@Override
	public Actor hit(float x, float y) {
		for (int i = children.size() - 1; i >= 0; i--) {
			Actor a = children.get(i);
			if (!a.visible)
				continue;
			Actor hit = a.hit(x - a.x, y - a.y);
			if (hit != null)
				return hit;
		}
		return null;
	}

	/**
	 * Offers the touch to each child hit at the point, topmost first, until one takes it; the actor
	 * that takes it gets the pointer's later touchUp and touchDragged. A child group does its own
	 * hit tests.
	 */
	@Override
	public boolean touchDown(float x, float y, int pointer) {
		Actor[] all = children.toArray(new Actor[0]);
		for (int i = all.length - 1; i >= 0; i--) {
			Actor a = all[i];
			if (!a.visible || !(a instanceof Group) && a.hit(x - a.x, y - a.y) == null)
				continue;
			if (a.touchDown(x - a.x, y - a.y, pointer)) {
				Stage s = getStage();
				if (s != null && !(a instanceof Group))
					s.focus(a, pointer);
				return true;
			}
		}
		return false;
	}
}
