/*
 * Bounded map built on the parent's access order and its eviction hook, which runs after every
 * insert and removes at most one entry each time.
 */
package net.britenix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most capacity entries, dropping the least recently used one first.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = -3317264455138476421L;

	private final int capacity;

	public LRUMap(int capacity) {
		// Access order true moves an entry to the tail on get; a capacity of 0 evicts each entry
		// right after it is put.
		super(capacity + 1, 1f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}
}
