/*
 * Float and int extremum helpers; with no arguments each returns its starting bound, and NaN
 * values never replace the running result.
 */
package net.britenix.util;

public abstract class MathUtil {
	
	public  static final float EPSILON=0.0001f;

	public static float getMax(float... numbers){
		// The negated largest float is the lowest finite float, so an empty call returns it.
		float max = -Float.MAX_VALUE;
		for(float f:numbers){
			if(f>max)
				max = f;
		}
		return max;
	}
	
	public static int getMaxInt(int... numbers){
		int max = Integer.MIN_VALUE;
		for(int f:numbers){
			if(f>max)
				max = f;
		}
		return max;
	}
	
	
	public static float getMin(float... numbers){
		float min = Float.MAX_VALUE;
		for(float f:numbers){
			if(f<min)
				min = f;
		}
		return min;
	}
}
