/*
 * Holds four byte values and carries the FlooDSable marker.
 */
package net.ce;

import net.britenix.floods.FlooDSable;

public class Chunk implements FlooDSable {
	public byte zone;
	public byte collider;
	public byte start;
	public byte end;
}
