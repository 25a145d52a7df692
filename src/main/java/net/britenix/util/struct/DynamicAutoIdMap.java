/*
 * AutoIdMap whose put grows the storage instead of throwing once ids pass size. When set fails,
 * every value is copied into an array twice as large, size is updated, and the value is stored
 * there.
 */
package net.britenix.util.struct;

import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicAutoIdMap <T> extends AutoIdMap<T> {

	public DynamicAutoIdMap(int size) {
		super(size);
	}
	
	@Override
	public int put(T value) {
		int id = 0;
		if (stackIdx > 0) {
			id = idStack[--stackIdx];
		} else {
			id = index++;
		}
		try {
			values.set(id, value);
		} catch (IndexOutOfBoundsException e){
			// Ids grow by one at a time, so one doubling is always enough. For example, with size
			// 2 the third put gets id 2, its set throws, size becomes 4 and "three" lands in slot
			// 2.
			int newSize = size * 2;
			AtomicReferenceArray <T> newValues = new AtomicReferenceArray <T> (newSize);
			for (int idx = 0 ; idx < values.length();idx ++){
				newValues.set(idx, values.get(idx));
			}
			size = newSize;
			values = newValues;
			values.set(id, value);
		}
		return id;
	}
	
	

	/**
	 * Prints ids 0, 1, 2 and then "two". remove(1) frees id 1, so the next put returns 1 again and
	 * get(1) prints "test".
	 */
	public static void main(String[] args) {
		DynamicAutoIdMap<String> test = new DynamicAutoIdMap<String> (2);
		System.out.println(test.put("one"));
		System.out.println(test.put("two"));
		System.out.println(test.put("three"));
		System.out.println(test.get(1));
		test.remove(1);
		System.out.println(test.put("test"));
		System.out.println(test.get(1));
		
	}
}
