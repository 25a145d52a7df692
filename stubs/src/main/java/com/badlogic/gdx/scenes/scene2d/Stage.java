// Stand-in for libGDX: scene2d Stage, the root group fed by input; y grows upward in stage coordinates.
package com.badlogic.gdx.scenes.scene2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class Stage implements InputProcessor {
	protected final float width, height;
	protected final Group root = new Group();
	protected final SpriteBatch batch = new SpriteBatch();
	private Actor keyboardFocus;
	private final Actor[] touchFocus = new Actor[20];
	private float stageX, stageY;

	/** Without stretch, the side that the screen's aspect leaves short is widened. */
	public Stage(float width, float height, boolean stretch) {
		if (!stretch && Gdx.graphics != null) {
			float aspect = (float) Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
			width = Math.max(width, height * aspect);
			height = Math.max(height, width / aspect);
		}
		this.width = width;
		this.height = height;
		root.stage = this;
		root.width = width;
		root.height = height;
	}

	public float width() {
		return width;
	}

	public float height() {
		return height;
	}

	public Group getRoot() {
		return root;
	}

	public void addActor(Actor actor) {
		root.addActor(actor);
	}

	public void removeActor(Actor actor) {
		root.removeActor(actor);
	}

	/**
	 * Draws without a camera or begin and end here; libGDX's Stage sets the batch projection from
	 * its camera and wraps drawing in begin and end.
	 */
	public void draw() {
		if (root.visible)
			root.draw(batch, 1);
	}

	/**
	 * Does nothing here; libGDX's Stage disposes its SpriteBatch.
	 */
	public void dispose() {
	}

	public void setKeyboardFocus(Actor actor) {
		keyboardFocus = actor;
	}

	void focus(Actor actor, int pointer) {
		touchFocus[pointer] = actor;
	}

	private void toStage(int screenX, int screenY) {
		float sw = Gdx.graphics.getWidth(), sh = Gdx.graphics.getHeight();
		stageX = screenX * width / sw;
		stageY = (sh - 1 - screenY) * height / sh;
	}

	/** Turns the last stage point into the actor's own coordinates. */
	private float localX(Actor a) {
		float x = stageX;
		for (; a != null && a != root; a = a.parent)
			x -= a.x;
		return x;
	}

	private float localY(Actor a) {
		float y = stageY;
		for (; a != null && a != root; a = a.parent)
			y -= a.y;
		return y;
	}

	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		toStage(screenX, screenY);
		touchFocus[pointer] = null;
		return root.touchDown(stageX, stageY, pointer);
	}

	/** Goes to the actor that took the touch; failing one, to the actor hit at the point. */
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		toStage(screenX, screenY);
		Actor a = touchFocus[pointer];
		touchFocus[pointer] = null;
		if (a != null) {
			a.touchUp(localX(a), localY(a), pointer);
			return true;
		}
		a = root.hit(stageX, stageY);
		if (a != null)
			a.touchUp(localX(a), localY(a), pointer);
		return false;
	}

	public boolean touchDragged(int screenX, int screenY, int pointer) {
		Actor a = touchFocus[pointer];
		if (a == null)
			return false;
		toStage(screenX, screenY);
		a.touchDragged(localX(a), localY(a), pointer);
		return true;
	}

	public boolean touchMoved(int screenX, int screenY) {
		return false;
	}

	public boolean scrolled(int amount) {
		return false;
	}

	/**
	 * Key presses are ignored here; libGDX's Stage passes them to the keyboard-focus actor.
	 */
	public boolean keyDown(int keycode) {
		return false;
	}

	public boolean keyUp(int keycode) {
		return false;
	}

	public boolean keyTyped(char character) {
		return keyboardFocus != null && keyboardFocus.keyTyped(character);
	}
}
