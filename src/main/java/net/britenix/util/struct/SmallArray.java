/*
 * Keeps one byte array and one short array for each length from 0 to maxSize - 1, and returns that
 * same instance every time a length is requested. The copy methods fill the shared array from the
 * first size elements of the source, so they overwrite any earlier copy of that length.
 */
package net.britenix.util.struct;

public class SmallArray {
	private byte[][] bytes ;
	private short [][] shorts ;
	
	public SmallArray(byte maxSize) {
		super();
		bytes = new byte [maxSize][];
		shorts = new short [maxSize][];
		for (int i = 0; i < maxSize; i++) {
			bytes[i] = new byte[i];
			shorts[i] = new short[i];
		}

	}
	
	
	public byte[] getByteArray(int size) {
		return bytes[size];
	}
	
	public short[] getShortArray(int size) {
		return shorts[size];
	}
	
	public byte[] copyByteArray (byte[] fromArray, int size) {
		byte []array =  getByteArray(size);
		System.arraycopy(fromArray, 0, array, 0, size);
		return array;
	}
	
	public short[] copyShortArray (short[] fromArray, int size) {
		short []array =  getShortArray(size);
		System.arraycopy(fromArray, 0, array, 0, size);
		return array;
	}
	
	
}
