/*
 * Serializable loot record: id, item id, meta and count, plus a short lifetime field.
 */
package net.ce;

import net.britenix.floods.FlooDSable;
import net.britenix.floods.Ignore;

public class Loot implements FlooDSable {

	@Ignore
	public static final long LOOT_EXPIRE_TIME=20000;
	
	public short id;
	public byte itemId;
	public byte meta;
	public byte num;
	public short liveTimeInMS;
	
}
