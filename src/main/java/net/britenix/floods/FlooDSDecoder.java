package net.britenix.floods;

/**
 * decode receives the entire file content from FlooDSHelper.loadFromfile.
 */
public interface FlooDSDecoder
{
	/**
	 * Initialize this object with values from given array.
	 * @param flooDSValues
	 * @throws FloodsException
	 */
	public void decode(byte[] flooDSValues) throws FloodsException;
	
	/**
	 * @return the real size of this object array.
	 */
	public byte getMsgSize();
	
}
