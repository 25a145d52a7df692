package net.britenix.util.struct;

public class StructUtil {
	
	/**
	 * tests if the value is in a set of values....
	 * @param value
	 * @param values
	 */
	public static boolean isIn (char value, char ... values) {
		// With no values, the result is false.
		boolean result = false;
		for (char current:values){
			if (current == value) {
				result = true;
				break;
			}
		}
		return result;
	}
}
