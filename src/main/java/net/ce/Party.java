/*
 * Keeps a party's peers in a doubly linked list between two sentinels, joined through nextInParty
 * and previousInParty, and counts them in a byte.
 */
package net.ce;

public class Party<T> {

	private byte size;
	public short instanceId = -1;

	/**
	 * Each peer is added at the front, so the list ends up in reverse argument order.
	 */
	public Party(PeerChannel<T>... peers) {
		super();		
		reset();
		for(PeerChannel<T> pd : peers){
			pd.party = this;
			add(pd);
		}
	}
	public void reset() {		
		size = 0;
		firstSentinel.nextInParty = lastSentinel;
		lastSentinel.previousInParty = firstSentinel;
	}	
	

	// team
	public Party nextTeamable;
	public Party previousTeamable;

	
	public final PeerChannel<T> firstSentinel = new PeerChannel<T>();
	public final PeerChannel<T> lastSentinel = new PeerChannel<T>();
	
	/**
	 * Overwrites pd's links, so pd must not be in another party's list.
	 */
	public void add(PeerChannel<T> pd) {
		pd.party = this;
		// add to linked
		pd.nextInParty = firstSentinel.nextInParty;
		firstSentinel.nextInParty.previousInParty = pd;
		firstSentinel.nextInParty = pd;
		pd.previousInParty = firstSentinel;
		size++;
	}
	public PeerChannel<T> firstInParty() {		
		return firstSentinel.nextInParty;
	}
	public byte size() {		
		return size;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		PeerChannel pc = firstInParty();
		// Stops at lastSentinel, whose nextInParty is null.
		while (pc.nextInParty != null) {
			sb.append(pc);
			pc = pc.nextInParty;
		}
		return sb.toString();
	}
	/**
	 * pd's own links are left unchanged after it is unlinked.
	 */
	public void leave(PeerChannel<T> pd) {
		pd.party = null;
		pd.nextInParty.previousInParty = pd.previousInParty;
		pd.previousInParty.nextInParty = pd.nextInParty;
		size--;		
	}
	
}
