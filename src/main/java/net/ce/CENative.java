/*
 * Declares JNI vertex-animation entry points, float or short arrays; the native library must be
 * loaded before calling.
 */
package net.ce;

public class CENative {
   public static native void	fastAnimate(	float []vec,int count,float []norm,float []time, float speed, float motion, float height_speed,float height, float alpha ); 
   public static native void	lowMemAnimate(	float []vec,int count,short []norm,short []time, float speed, float motion, float height_speed,float height, float alpha ); 
}
