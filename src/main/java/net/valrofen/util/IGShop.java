/*
 * Holds a shop's sale entries together with an open flag. sell opens the shop and starts a fresh
 * list on its first item, and upt replaces the list with a server array. buy and isForSale look
 * entries up by slot index.
 */
package net.valrofen.util;

import java.util.ArrayList;

import net.ce.gfx.PaddedIcons;
import net.valrofen.CharacterHall;
import net.valrofen.common.Sale;

public class IGShop {

	public boolean open;
	private final ArrayList<Sale> itemlist = new ArrayList<Sale>();

	public void close() {
		this.open = false;
	}

	public void clear() {
		this.itemlist.clear();
	}

	/**
	 * Only the sell that flips open from false clears the old entries; later sells append, even to
	 * a slot that is already listed.
	 */
	public void sell(byte slotIdx, Sale sale) {
		if (!open) {
			open = true;
			clear();
		}
		sale.slotIdx = slotIdx;
		this.itemlist.add(sale);
	}

	public void upt(Sale[] sale) {
		clear();
		for (int i = 0; i < sale.length; i++) {
			// Entries whose itemId is -1 are skipped.
			if (sale[i].itemId != -1) {
				this.itemlist.add(sale[i]);
			}
		}
	}

	public Sale buy(short slotIdx, byte quty) {
		Sale sale;
		for (int i = 0; i < this.itemlist.size(); i++) {
			sale = this.itemlist.get(i);
			if (sale.slotIdx == slotIdx) {
				// Decrements the first entry on that slot; the count may go below zero and the
				// entry stays listed. Null means no entry exists for the slot.
				sale.itemCount -= quty;
				return sale;
			}
		}
		return null;
	}

	public int itemCount() {
		return this.itemlist.size();
	}

	public PaddedIcons.IconCatalog.IconCategory getIconCategory(Sale sale) {
		return CharacterHall.iconCatalog.categories[sale.itemType];
	}

	public Sale getItemId(int i) {
		return this.itemlist.get(i);
	}

	public Sale[] getSales() {
		Sale[] ret = new Sale[this.itemlist.size()];
		return this.itemlist.toArray(ret);
	}

	public boolean isNotFull() {
		// True while fewer than two entries are listed.
		return itemlist.size() < 2;
	}

	public boolean isForSale(short slotidx) {
		for (Sale item : itemlist) {
			if (item.slotIdx == slotidx) {
				return true;
			}
		}
		return false;
	}
}
