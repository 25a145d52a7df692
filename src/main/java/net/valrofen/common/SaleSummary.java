package net.valrofen.common;

import net.britenix.floods.FlooDSable;

/**
 * order info regarding the current sale
 */
public class SaleSummary implements FlooDSable {
    
    public byte              itemType;
    public short                itemId;                // Item on sale
    public short                sellerId;              // SellerId
    
    /**
     * Returns a new Sale holding the same type, item and seller on every call.
     */
    public Sale toSale(){
    	Sale s=new Sale();
    	s.itemType=itemType;
    	s.itemId=itemId;
    	s.sellerId=sellerId;
    	return s;
    }

}
