// Stand-in for libGDX: a pool of reusable objects.
package com.badlogic.gdx.utils;

import java.util.ArrayList;

public abstract class Pool<T> {
	private final ArrayList<T> free;

	public Pool(int initialCapacity) {
		free = new ArrayList<T>(initialCapacity);
	}

	protected abstract T newObject();

	public T obtain() {
		return free.isEmpty() ? newObject() : free.remove(free.size() - 1);
	}

	public void free(T object) {
		// Unlike libGDX, which throws on null, this accepts null.
		free.add(object);
	}
}
