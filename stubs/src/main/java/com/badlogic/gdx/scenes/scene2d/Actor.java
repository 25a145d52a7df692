// Stand-in for libGDX: scene2d Actor (old form with public fields).
package com.badlogic.gdx.scenes.scene2d;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class Actor {
	public Group parent;
	public float x, y, width, height, originX, originY;
	public boolean visible = true;

	public void draw(SpriteBatch batch, float parentAlpha) {
	}

	/** Returns this actor when the point, in its own coordinates, lies inside it. */
	public Actor hit(float x, float y) {
		return x >= 0 && x < width && y >= 0 && y < height ? this : null;
	}

	/** Returning true takes the touch: later touchUp and touchDragged of that pointer come here. */
	public boolean touchDown(float x, float y, int pointer) {
		return false;
	}

	public void touchUp(float x, float y, int pointer) {
	}

	public void touchDragged(float x, float y, int pointer) {
	}

	public boolean keyTyped(char character) {
		return false;
	}

	public boolean remove() {
		return parent != null && parent.removeActor(this);
	}

	public Stage getStage() {
		Actor a = this;
		while (a.parent != null)
			a = a.parent;
		return a instanceof Group ? ((Group) a).stage : null;
	}
}
