/*
 * One inventory slot; a count of 0 marks it empty for storeInInventory, and meta holds the
 * enhancement.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;

public class InventoryItem implements FlooDSable{
    public short itemId;
    public byte itemCount;
	public byte itemType;
	public byte meta = 0;
	
	public InventoryItem() {
	}
}
