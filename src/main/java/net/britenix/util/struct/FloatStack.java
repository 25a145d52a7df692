package net.britenix.util.struct;

/**
 * A LIFO stack collection of float values.
 */
public class FloatStack {
	/**
	 * Marks "no neighbour" in next/previous and an empty stack in lastIdx. AutoId starts at 0, so
	 * real slots never equal it.
	 */
	final private short BOUNDARY = -1;
	
	private DynamicFloatArray values;
	private DynamicShortArray next;
	private DynamicShortArray previous;
	private AutoId ids;
	private short lastIdx = BOUNDARY;

	
	
	public FloatStack(int size) {
		super();
		values = new DynamicFloatArray (size);
		next = new DynamicShortArray (size);
		previous = new DynamicShortArray (size);
		ids = new AutoId (size);
	}
	
	/**
	 * push the value on the stack
	 * @param value
	 */
	public void add (float value) {
		// Takes a freed slot if there is one and links it above the current top.
		short idx = ids.get();
		
		values.set(idx, value);
		next.set(idx, BOUNDARY);
		if (lastIdx != BOUNDARY){
			next.set(lastIdx, idx);
		}
		previous.set(idx, lastIdx);
		this.lastIdx  = idx;
	
	}
	
	/**
	 * removes the last added occurrence of the value
	 * @param value
	 * @return true if the stack is now empty.
	 */
	public boolean removeLast(float value) {
		boolean result =false;
		short idx = lastIdx;
		if (idx == BOUNDARY) {
			return result;
		}
		
		// Exact float comparison, so NaN is never found and 0.0f matches -0.0f.
		while (values.get(idx) != value) {
			idx = previous.get(idx);
			if (idx == BOUNDARY) {
				return result;
			}
		}
		
		values.remove(idx);
		short prevIdx = previous.get(idx);
		short nextIdx = next.get(idx);
		
		if (prevIdx != BOUNDARY) {
			next.set(prevIdx, nextIdx);
		}
		
		if (nextIdx != BOUNDARY) {
			previous.set(nextIdx, prevIdx);
		}
		ids.free(idx);
		
		if (idx == lastIdx) {
			lastIdx = prevIdx;
		}
		
		// Both neighbours are BOUNDARY only for the sole element, so the stack is now empty.
		if (nextIdx == prevIdx) {
			// last
			result = true;
		}
		return result;
	}
	
	@Override
	public String toString() {
		short idx = lastIdx;
		StringBuilder sb = new StringBuilder ("top | ");
		while (idx != BOUNDARY) {
			sb.append(values.get(idx));
			sb.append(" | ");
			idx = previous.get(idx);
		}
		sb.append(" bottom");
		return sb.toString();
	}
	
	/**
	 * 
	 * @param value
	 * @return true if the value if part of the stack
	 */
	public boolean contains(float value) {
		boolean result;
		short idx = lastIdx;
		if (idx == BOUNDARY) {
			return false;
		}
		
		while (values.get(idx) != value) {
			idx = previous.get(idx);
			if (idx == BOUNDARY) {
				result =  false;
				return result;
			}
		}
		result = true;
		return result;
	}
	
	/**
	 * On an empty stack this reads index -1, which throws ArrayIndexOutOfBoundsException.
	 */
	public float last () {
		return values.get(lastIdx);
	}
	

}
