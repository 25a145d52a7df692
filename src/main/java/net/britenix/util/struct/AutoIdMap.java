/*
 * Fixed-size map that assigns its own ids. put reuses the most recently freed id from a stack, or
 * else takes the next never-used id. remove clears the slot and pushes its id back. Once all size
 * ids are in use, put's set throws IndexOutOfBoundsException.
 */
package net.britenix.util.struct;

import java.util.Arrays;

public class AutoIdMap <T> extends FastIdMap<T> {
	int[] idStack;
	int stackIdx = 0;
	int index = 0;

	public AutoIdMap(int size) {
		super(size);
		idStack = new int[this.size];
	}

	public int size() {
		return size;
	}

	public int put(T value) throws IndexOutOfBoundsException{
		int id = 0;
		if (stackIdx > 0) {
			id = idStack[--stackIdx];
		} else {
			id = index++;
		}
		values.set(id, value);
		return id;
	}

	@Override
	public void remove(int id) {
		values.set(id, null);
		if (stackIdx == idStack.length) {
			idStack = Arrays.copyOf(idStack, idStack.length * 2 + 1);
		}
		idStack[stackIdx++] = id;
	}

}
