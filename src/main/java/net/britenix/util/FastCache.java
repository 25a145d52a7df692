/*
 * Copy-on-write map: each write builds and publishes a new HashMap under the lock, and get reads
 * the volatile reference without locking, so every put costs a copy of all entries.
 */
package net.britenix.util;

import java.util.HashMap;

public class FastCache<K,V> {

	private volatile HashMap<K, V> map = new HashMap<K, V>(1);

	public synchronized void put(K key, V value) {
		HashMap<K, V> newMap = new HashMap<K, V>(map.size() + 1);
		newMap.putAll(map);
		newMap.put(key, value);
		map = newMap;
	}

	public synchronized void clear() {
		map = new HashMap<K, V>(map.size() + 1);
	}

	public V get(K key) {
		HashMap<K, V> m = map;
		return m.get(key);
	}

	public synchronized void remove(String key) {
		HashMap<K, V> newMap = new HashMap<K, V>(map.size() + 1);
		newMap.putAll(map);
		newMap.remove(key);
		map = newMap;
	}

}
