/*
 * Bounded key-value cache built on a LinkedHashMap that drops its oldest inserted entry once it
 * holds more than size entries. Access is gated by a non-blocking flag: when another thread holds
 * it, put stores nothing and get returns null. remove only queues the key, and the queue is
 * applied at the start of the next get that takes the flag.
 */
package net.britenix.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LRULazyConcurrentCache<K, V> {
	
	private int size=50;
	
	
	private volatile LinkedHashMap<K, V> cache = new LinkedHashMap<K, V>() {
        private static final long serialVersionUID = 6744298672144586303L;

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            // Reads the size field at eviction time, so the constructor's value applies even
            // though this map is built before it runs. With size 50, the 51st insertion drops the
            // earliest key.
            return size() > LRULazyConcurrentCache.this.size;
        }
	};
	
	private AtomicBoolean caching=new AtomicBoolean();
	
	
	
	
	public LRULazyConcurrentCache(int size){
		this.size=size;
	}
	

	public  void put(K key, V value){
		if(caching.compareAndSet(false, true)){
			cache.put(key, value);
			caching.set(false);
		}
	}
	
	public void clear(){
		cache = new LinkedHashMap<K, V>() {
	        private static final long serialVersionUID = 6744298672144586303L;

	        @Override
	        protected boolean removeEldestEntry(Map.Entry eldest) {
	            return size() > LRULazyConcurrentCache.this.size;
	        }
		};
	}
	
	public V get(K key){
		V ret=null;
		// Pending removals are applied under the object lock that remove also takes, so keys
		// queued concurrently are not lost while the list is drained.
		if(caching.compareAndSet(false, true)){
			if(removeList.size()>0)
				synchronized (this) {
					for(K k:removeList){
						cache.remove(k);
					}
					removeList.clear();
				}
			ret=cache.get(key);
			caching.set(false);
		}
		return ret;
				
	}
	
	private List<K> removeList=new ArrayList<K>();
	public synchronized void remove(K key){
		removeList.add(key);
	}
	
	
}
