/*
 * Object pool built on a bounded queue and prefilled with size instances. getInstance takes a
 * pooled object, or creates a new one when none is left. add returns an object to the pool,
 * dropping it when full instead of waiting as the parent's add does.
 */
package net.britenix.util.struct;

public abstract class FixObjectPool <T> extends FastBoundedQueue<T> {
	
	
	public FixObjectPool(int size) {
		super(size);
		for (int i = 0;i < size;i++){
			add(newInstance());
		}
	}
	
	@Override
	public void add(T b) {
		if (queue.get(producerIdx) == null) {
			queue.set(producerIdx, b);
			producerIdx++;
			if (producerIdx == capacity){
				producerIdx = 0;
			}
		} 
	}
	
	public T getInstance() {
		T inst = queue.get(consummerIdx);
		if (inst == null) {
			inst = newInstance();
		} else {
			queue.set(consummerIdx, null);
			uptConsummerIndex();
		}
		return inst;
	}

	protected abstract T newInstance();

}
