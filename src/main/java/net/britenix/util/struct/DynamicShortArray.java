/*
 * Growable short array. An out-of-range set or get extends the array to max(double the length, id
 * + 1) and retries, so slots never written read as 0. clear zeroes every slot but keeps the
 * current length.
 */
package net.britenix.util.struct;

public class DynamicShortArray {
	protected short [] array;

	public DynamicShortArray(int size) {
		array = new short[size];
	}

	public void set(int id, short value){
		try  {
			array[id] = value;
		} catch (ArrayIndexOutOfBoundsException e){
			extend(id);
			array[id] = value;
		}
	}

	protected void extend(int id) {
		short [] newArray = new short[Math.max(array.length * 2,(id + 1))];
		System.arraycopy(array, 0, newArray, 0, array.length);
		array = newArray;
	}

	public short get(int id){
		short value;
		try  {
			value = array[id];
		} catch (ArrayIndexOutOfBoundsException e){
			extend(id);
			value = array[id];
		}
		return value;
	}
	
	/**
	 * The removed short is widened to float on return. Unlike get and set, remove never grows the
	 * array, so an id past the end throws.
	 */
	public float remove(int id) {
		final float value = array[id];
		array[id] = 0;
		return value;
	}

	public void clear() {
		for (int i = 0; i < array.length; i++) {
			array[i] = 0;
		}
	}
	
	
	public void contains (float value){}
}
