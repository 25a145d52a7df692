/*
 * Contract for an item action, run either by slot index or by name and cost.
 */
package net.valrofen.common;

public interface ItemAction {
    public boolean doIt(byte slotIdx);
    public boolean doIt(String name, long cost);
}
