/*
 * Bounded ring queue of int ids that uses -1 as the empty-slot marker, so -1 cannot be queued. add
 * sleeps 10 ms between checks until the producer slot is free, while try2add silently drops the id
 * when that slot is taken. remove, first and removeFirst all work on the consumer slot, and remove
 * and removeFirst advance it with wrap-around.
 */
package net.britenix.util.struct;

import java.util.concurrent.atomic.AtomicIntegerArray;

public class FastIdQueue extends AbstractQueue {
    protected final AtomicIntegerArray queue;

    public FastIdQueue(int capacity) {
	super(capacity);
	queue = new AtomicIntegerArray(capacity);
	// AtomicIntegerArray starts at 0, which is a valid id, so every slot is marked free with -1
	// before use.
	for (int i = 0; i < queue.length(); i++) {
	    queue.set(i, -1);
	}
    }

    public void add(int id) {
	try {
	    while (queue.get(producerIdx) != -1) {
		Thread.sleep(10);
	    }
	    queue.set(producerIdx, id);
	    producerIdx++;
	    if (producerIdx == capacity) {
		producerIdx = 0;
	    }
	} catch (InterruptedException e) {
	}
    }

    public void try2add(int id) {
	if (queue.get(producerIdx) == -1) {
	    queue.set(producerIdx, id);
	    producerIdx++;
	    if (producerIdx == capacity) {
		producerIdx = 0;
	    }
	}
    }

    public int remove() {
	final int ret = queue.get(consummerIdx);
	queue.set(consummerIdx, -1);
	uptConsummerIndex();
	return ret;
    }

    public int first() {
	return queue.get(consummerIdx);
    }

    public void removeFirst() {
	queue.set(consummerIdx, -1);
	uptConsummerIndex();
    }

    @Override
    public boolean isEmpty() {
	return first() == -1;
    }

    @Override
    public boolean isNotEmpty() {
	return first() != -1;
    }

    public void clear() {
	while (isNotEmpty()) {
	    removeFirst();
	}
	// Both indices are reset only after the slots have been drained, so a later add starts at slot
	// 0.
	producerIdx = 0;
	consummerIdx = 0;
    }

    /**
     * Reads a raw slot by absolute position, not relative to the consumer index; a free slot
     * returns -1.
     */
    public int get(int idx) {
	return queue.get(idx);
    }

}
