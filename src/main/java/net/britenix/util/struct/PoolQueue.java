/*
 * Ring of preallocated tasks created by newInstance in the constructor. getNextAvailable returns
 * the task at the producer slot only while its free flag is set, and null otherwise. schedule then
 * clears that flag and advances the producer index with wrap-around, so callers fill the task
 * between the two calls.
 */
package net.britenix.util.struct;

import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class PoolQueue<T extends Task> {

	protected volatile int producerIdx ;
	protected volatile int consummerIdx ;
	protected int capacity = -1;

	protected AtomicReferenceArray <T> queue;

	PoolQueue(int capacity, int newtQIdx) {
		super();
		this.capacity = capacity;
		queue = new AtomicReferenceArray<T>(capacity);
		for ( int i = 0; i < capacity ; i ++ ) {
			queue.set(i, newInstance());
		}
	}

	T getNextAvailable(){
		T task = null;
		if (queue.get(producerIdx).free.get()) {
			task = queue.get(producerIdx);
		}
		return task;

	}
	
	void schedule() {
		queue.get(producerIdx).free.set(false);
		producerIdx ++;
		if (producerIdx == capacity){
			producerIdx = 0;
		}
	}
	
	abstract T newInstance();

}
