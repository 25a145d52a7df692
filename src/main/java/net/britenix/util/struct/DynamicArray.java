/*
 * Generic array that grows on demand. set and get catch an out-of-range index, call extend, then
 * retry. As a result, reading past the end returns null after the array has grown. Subclasses
 * supply createArray because a generic array cannot be built directly.
 */
package net.britenix.util.struct;

public abstract class DynamicArray<T> {
	protected T [] array;

	public DynamicArray(int size) {
		array = createArray(size);
	}

	public void set(int id, T value){
		try  {
			array[id] = value;
		} catch (ArrayIndexOutOfBoundsException e){
			extend(id);
			array[id] = value;
		}
	}

	protected void extend(int id) {
		// For example, length 4 and id 10 give a new length of max(8, 11) = 11. Doubling alone
		// would leave id 10 out of range.
		T [] newArray = createArray(Math.max(array.length * 2,(id + 1)));
		System.arraycopy(array, 0, newArray, 0, array.length);
		array = newArray;
	}

	public T get(int id){
		T value;
		try  {
			value = array[id];
		} catch (ArrayIndexOutOfBoundsException e){
			extend(id);
			value = array[id];
		}
		return value;
	}

	public T remove(int id) {
		final T value = array[id];
		array[id] = null;
		return value;
	}

	public void clear() {
		for (int i = 0; i < array.length; i++) {
			array[i] = null;
		}
	}

	protected abstract T[] createArray(int size);
}
