package net.ce;

public enum PovDir {
	center(0),north(1),northEast(2),east(3),southEast(4),south(5),southWest(6),west(7),northWest(8);
	private int idx;
	PovDir(int idx){this.idx = idx;}
	
	/**
	 *  Go from northWest to north
	 * @return nextRight
	 */
	public PovDir nextRight() {
		// Stepping past northWest (8) wraps to north (1), skipping center.
		int i = idx+1;
		if (i==values().length) {
			i = 1;
		}
		return values()[i];
	}
	
	/**
	 *  Go from north to northWest
	 * @return nextLeft
	 */
	public PovDir nextLeft() {
		int i = idx-1;
		// Stepping below north wraps to northWest, skipping center.
		if (i==0) {
			i = values().length -1;
		}
		return values()[i];
	}
}
