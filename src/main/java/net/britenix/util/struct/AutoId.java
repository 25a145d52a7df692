package net.britenix.util.struct;

/**
 * Hands out short ids, reusing freed ones last-in first-out before counting up from 0.
 */
public class AutoId {
	short[] idStack;
	short stackIdx = 0;
	short index = 0;
	
	
	public AutoId(int size) {
		super();
		idStack = new short[size];
	}


	/**
	 * gets a free short;  
	 * internally takes from the idStack
	 * if the stack is empty the index increment return value
	 */
	public short get(){
		short id ;
		if (stackIdx > 0){
			id = idStack[--stackIdx];
		} else {
			id = index++;
		}
		return id;
	}
	
	/**
	 * frees the id and put in on the idStack for reuse
	 */
	public void free(short id) {
		// The stack doubles as soon as it fills, so the next free always has a slot.
		idStack[stackIdx++] = id;
		if (stackIdx == idStack.length){
			short[] newIdStack = new short[idStack.length * 2];
			System.arraycopy(idStack, 0, newIdStack, 0, idStack.length);
			this.idStack = newIdStack;
		}
	}


	public static void main(String[] args) {
		AutoId ids = new AutoId (2);
		System.out.println(ids.get());
		System.out.println(ids.get());
		System.out.println(ids.get());
		System.out.println(ids.get());
		
		ids.free((short)2);
		
		System.out.println(ids.get());
	}
}
