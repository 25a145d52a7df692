/*
 * Holds an account's credits, password bytes and premium item ids, and lists those ids as text.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;

public class Account implements FlooDSable {
	public short credits = 0;
	public byte password[];
	public short allPremiumsItems[] = { 0 };
	
	/**
	 * Each id is followed by a space, so the default {0} yields "0 ".
	 */
	public String getPremiumItemList(){
		StringBuilder sb = new StringBuilder();
		for ( short id:allPremiumsItems){
			sb.append( id ).append(" ");
		}
		return sb.toString();
	}
	
}
