/*
 * Serializable bean carrying a frequency byte, a time and an id, all zero unless set through the
 * three-argument constructor.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;

/**
 * bean transfering sync information
 *
 */
public class Sync implements FlooDSable{
    public byte frq=0;             // frequency
    public long time=0;
    public short id=0;
    public Sync(){}
	public Sync(byte frq, long time, short id){
    	this.frq = frq;
    	this.time = time;
    	this.id = id;
    }
}
