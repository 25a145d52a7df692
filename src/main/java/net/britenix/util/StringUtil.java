package net.britenix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for string Aggregation functions
 * Supposed to use this class in a strict creation-using-dying policy
 * This means that you should not store any value comming from this class
 * 
 *
 */
public abstract class StringUtil {
	
	/**
	 * Lists and builders come from these factories instead of new, so every method copies its
	 * result out before returning.
	 */
	private final static Factory<List<String>> listFactory  = new Factory<List<String>>() {

		@Override
		public List<String> newInstance() {
			return new ArrayList<String>();
		}

		@Override
		public void reset(List<String> instance) {
			instance.clear();
		}
	};
	private final static Factory<StringBuilder> builderFactory  = new Factory<StringBuilder>() {

		@Override
		public StringBuilder newInstance() {
			return new StringBuilder();
		}

		@Override
		public void reset(StringBuilder instance) {
			instance.delete(0, instance.length());
		}
		
	};
	
	/**
	 * Applies the same policy to both factories.
	 */
	public static void setPolicy(Factory.Policy policy){
		builderFactory.sePolicy(policy);
		listFactory.sePolicy(policy);
	}
	
	
	/**
	 * Pads the string on the right with fillChar, or cuts it, to exactly size characters.
	 * @param str
	 * @return
	 */
	public static String fit2SizeOnRight(String str, char fillChar,int size){
		// ("ab", '.', 4) gives "ab..", and ("abcdef", '.', 4) gives "abcd".
		StringBuilder builder = builderFactory.getInstance();
		builder.append(str);
		while(builder.length()<size){
			builder.append(fillChar);
		}
		return builder.substring(0, size);
	}
	
	/**
	 * Pads on the left but still cuts from the right. ("ab", '0', 4) gives "00ab", and ("abcdef",
	 * '0', 4) gives "abcd".
	 */
	public static String fit2SizeOnLeft(String str, char fillChar,int size){
		StringBuilder builder = builderFactory.getInstance();
		builder.append(str);
		while(builder.length()<size){
			builder.insert(0, fillChar);
		}
		return builder.substring(0, size);
	}
	
	public static String[] split(String str, String separator){
		return split(str, separator, doNothing);
	}
	
	/**
	 * Split provided string using separator and then process.
	 * The returned array doesnot use reusable Factory and 
	 * then can be used as is.
	 * @param str
	 * @param separator
	 * @return
	 */
	public static String[] split(String str, String separator, Processor processor){
		// The separator is matched literally, not as a regex, and must be non-empty. Empty pieces
		// are kept: "a,,b" on "," gives ["a", "", "b"].
		List<String> list = listFactory.getInstance();
		int idx = str.indexOf(separator);
		StringBuilder sb = builderFactory.getInstance();
		sb.append(str);
		while(idx!=-1){
			list.add(processor.process(sb.substring(0, idx)));
			// Drops the piece together with its separator, so the next search starts right after
			// it.
			sb.delete(0, separator.length()+idx);
			idx = sb.indexOf(separator);
		}
		// The remainder is always added, so a string without the separator yields one element and
		// a trailing separator yields a final "".
		list.add(processor.process(sb.substring(0, sb.length())));
		String[] ret = new String[list.size()];
		String[] ret1 = list.toArray(ret);
		return ret1;
	}
	
	/**
	 * Processor allows to enrich StringUtil method
	 *
	 */
	public static interface Processor{
		public String process(String value);
	}
	
	
	private static final Processor doNothing= new Processor() {
		
		@Override
		public String process(String str) {
			return str;
		}
	};


	public static boolean isEmpty(String str) {
		return str==null || str.length()==0;
	}
	
	public static boolean isNotEmpty(String str) {
		return str!=null && str.length()>0;
	}
	
	
}
