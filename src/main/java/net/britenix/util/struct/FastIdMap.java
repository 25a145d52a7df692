package net.britenix.util.struct;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * a AtomicReferenceArray array wrapper. <br>
 * This is a lockfree thre thread save not blocking semi-synchronized collection for multitasking
 * :-).
 * 
 * @param <T>
 */

public class FastIdMap<T> {
    protected int size;
    /**
     * Fixed length: ids must lie in 0..size-1, or the array throws IndexOutOfBoundsException.
     */
    protected AtomicReferenceArray<T> values;
    
    /**
     * Returns the live array, so writes through it change this map.
     */
    public AtomicReferenceArray<T> getValues(){
        return values;
    }


    /**
     * FastIdMap constructor.
     * 
     * @param size
     */
    public FastIdMap(int size) {
	this.size = size;
	values = new AtomicReferenceArray<T>(size);
    }

    /**
     * the get method
     * 
     * @param id
     * @return the value assigned to the id or null if there is none.
     */
    public T get(int id) {
	return values.get(id);
    }

    /**
     * the put method
     * 
     * @param id
     * @param value
     */
    public void put(int id, T value) {
	values.set(id, value);
    }

    /**
     * clears the value assigned to the key
     * 
     * @param key
     */
    public void remove(int key) {
	// Null doubles as the absent marker, so putting null is the same as removing.
	values.set(key, null);
    }

}
