/*
 * Growable float array. An out-of-range set or get extends the array to max(double the length, id
 * + 1) and retries, so slots never written read as 0. clear zeroes every slot but keeps the
 * current length.
 */
package net.britenix.util.struct;

public class DynamicFloatArray {
	protected float [] array;

	public DynamicFloatArray(int size) {
		array = new float[size];
	}

	public void set(int id, float value){
		try  {
			array[id] = value;
		} catch (ArrayIndexOutOfBoundsException e){
			extend(id);
			array[id] = value;
		}
	}

	protected void extend(int id) {
		float [] newArray = new float[Math.max(array.length * 2,(id + 1))];
		System.arraycopy(array, 0, newArray, 0, array.length);
		array = newArray;
	}

	public float get(int id){
		float value;
		try  {
			value = array[id];
		} catch (ArrayIndexOutOfBoundsException e){
			extend(id);
			value = array[id];
		}
		return value;
	}
	
	/**
	 * Unlike get and set, remove never grows the array, so an id past the end throws. The slot is
	 * reset to 0, the same value an unwritten slot holds.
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
