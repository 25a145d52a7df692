/*
 * Lets a caller check liveness with isAlive and signal activity with heartBeat.
 */
package net.ce;

public interface Monitorable {
	
	public boolean isAlive();
	public void heartBeat();

}
