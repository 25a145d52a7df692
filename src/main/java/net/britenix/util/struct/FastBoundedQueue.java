/*
 * Bounded ring queue of objects in which a null slot marks a free place, so null cannot be queued.
 * add waits through fullBehavior until the producer slot is empty. remove takes the consumer slot,
 * clears it and advances.
 */
package net.britenix.util.struct;

import java.util.concurrent.atomic.AtomicReferenceArray;

public class FastBoundedQueue <T > extends AbstractQueue {
	protected final AtomicReferenceArray<T> queue;

	public FastBoundedQueue(int size) {
		super(size);
		queue =new AtomicReferenceArray<T>(size);
	}
	
	public void add(T b) {
		while (queue.get(producerIdx) != null) {
			fullBehavior();
		}
		queue.set(producerIdx, b);
		producerIdx++;
		if (producerIdx == capacity){
			producerIdx = 0;
		}
	}

	/**
	 * Called repeatedly while the producer slot is occupied. An interrupt is swallowed and add
	 * simply checks the slot again; subclasses can override this to change how a full queue waits.
	 */
	protected void fullBehavior() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) { 
		} 
	}

	/**
	 * On an empty queue this returns null but still advances the consumer index.
	 */
	public T remove() {
		T ret = queue.get(consummerIdx);
		queue.set(consummerIdx, null);
		uptConsummerIndex();
		return ret;
	}
	
	public T getFirst() {
		return queue.get(consummerIdx);
	}
	
	public void removeFirst (){
		queue.set(consummerIdx, null);
		uptConsummerIndex();
	}
	
	@Override
	public boolean isEmpty () {
		return getFirst() == null;
	}
	
	@Override
	public boolean isNotEmpty () {
		return getFirst() != null;
	}
	
	public boolean isFull () {
		return queue.get(producerIdx) != null;
	}
}
