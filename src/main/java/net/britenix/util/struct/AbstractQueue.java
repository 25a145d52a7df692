/*
 * Index bookkeeping shared by fixed-capacity ring queues: subclasses move producerIdx on add, and
 * uptConsummerIndex moves the consumer index, wrapping to 0 at capacity. When the two indices are
 * equal, size asks the subclass's isEmpty to tell empty from full.
 */
package net.britenix.util.struct;

public abstract class AbstractQueue {
	protected int producerIdx ;
	protected int consummerIdx ;
	protected int capacity = -1;

	public AbstractQueue(int capacity) {
		super();
		this.capacity = capacity;
	}

	public int size() {
		int size;
		if (consummerIdx > producerIdx) {
			// The producer has wrapped past the end. For example, capacity 5, consumer 3 and
			// producer 1 give 5 - (3 - 1) = 3 items, in slots 3, 4 and 0.
			size = capacity - (consummerIdx - producerIdx);
		} else if (consummerIdx < producerIdx) {
			size = producerIdx - consummerIdx;
		} else if (isEmpty()) {
			size = 0;
		} else {
			size = capacity;
		}
		return size;
	}

	protected void uptConsummerIndex() {
		consummerIdx++;
		if (consummerIdx == capacity) {
			consummerIdx = 0;
		}
	}

	public abstract boolean isEmpty();

	public abstract boolean isNotEmpty();
}
