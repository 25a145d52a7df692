// Stand-in for libGDX: Gdx.input, the way events come in as from a window.
package com.badlogic.gdx;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Events given to it are queued; before each frame the render thread records them (pointer, touch, keys) and hands them to the processor. */
public class Input implements InputProcessor {
	/** Key codes, as Android numbers them. */
	public static class Keys {
		public static final int UP = 19, DOWN = 20, LEFT = 21, RIGHT = 22, A = 29, C = 31, D = 32, E = 33, I = 37,
				N = 42, S = 47, MINUS = 69, PLUS = 81;
	}

	public static class Buttons {
		public static final int LEFT = 0, RIGHT = 1;
	}

	private InputProcessor processor;
	private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();
	private final Set<Integer> pressed = new HashSet<Integer>();
	private int x, y;
	private boolean touched;

	public void setInputProcessor(InputProcessor processor) {
		this.processor = processor;
	}

	public InputProcessor getInputProcessor() {
		return processor;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isTouched() {
		return touched;
	}

	public boolean isKeyPressed(int key) {
		return pressed.contains(key);
	}

	/** Runs the queued events; the backend calls it before each frame. */
	public void processEvents() {
		for (Runnable r; (r = events.poll()) != null;)
			r.run();
	}

	private boolean post(Runnable r) {
		events.add(r);
		return true;
	}

	private void at(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public boolean keyDown(int keycode) {
		return post(() -> {
			pressed.add(keycode);
			if (processor != null)
				processor.keyDown(keycode);
		});
	}

	public boolean keyUp(int keycode) {
		return post(() -> {
			pressed.remove(keycode);
			if (processor != null)
				processor.keyUp(keycode);
		});
	}

	public boolean keyTyped(char character) {
		return post(() -> {
			if (processor != null)
				processor.keyTyped(character);
		});
	}

	public boolean touchDown(int x, int y, int pointer, int button) {
		return post(() -> {
			at(x, y);
			touched = true;
			if (processor != null)
				processor.touchDown(x, y, pointer, button);
		});
	}

	/**
	 * Only one pointer is tracked: a touchUp of any pointer clears isTouched and moves getX and
	 * getY. libGDX instead keeps each pointer's state and stays touched while any pointer is down.
	 */
	public boolean touchUp(int x, int y, int pointer, int button) {
		return post(() -> {
			at(x, y);
			touched = false;
			if (processor != null)
				processor.touchUp(x, y, pointer, button);
		});
	}

	public boolean touchDragged(int x, int y, int pointer) {
		return post(() -> {
			at(x, y);
			if (processor != null)
				processor.touchDragged(x, y, pointer);
		});
	}

	public boolean touchMoved(int x, int y) {
		return post(() -> {
			at(x, y);
			if (processor != null)
				processor.touchMoved(x, y);
		});
	}

	public boolean scrolled(int amount) {
		return post(() -> {
			if (processor != null)
				processor.scrolled(amount);
		});
	}
}
