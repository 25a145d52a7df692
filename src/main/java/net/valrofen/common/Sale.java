/*
 * A sale listing. The item constructor copies id, type and meta from the inventory slot but takes
 * the quantity from qty, not from the slot's count, and keeps the slot index. next links sales
 * into a chain. toString prints one field per line.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;
import net.britenix.floods.Ignore;

public class Sale extends SaleSummary implements FlooDSable {
	public int price;
    public byte itemCount;
    @Ignore
	public Sale next;
    
	public byte slotIdx;
	public byte meta = 0;
	
	public Sale(InventoryItem item, int price, short sellerId, byte slotIdx, byte qty) {
		this.price = price;
		this.sellerId = sellerId;
		this.slotIdx = slotIdx;
		this.itemId = item.itemId;
		this.itemType = item.itemType;
		this.itemCount = qty;
		this.meta = item.meta;
	}
	
	public Sale() {
	}
	
	public Sale(byte itemId) {
		this.itemId = itemId;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nseller id : ").append(this.sellerId);
		sb.append("\nitem id   : ").append(this.itemId);
		sb.append("\nitem type : ").append(this.itemType);
		sb.append("\nslotIdx   : ").append(this.slotIdx);
		sb.append("\ncount     : ").append(this.itemCount);
		sb.append("\nprice     : ").append(this.price);
		sb.append("\nmeta      : ").append(this.meta);
		return sb.toString();
	}
}
