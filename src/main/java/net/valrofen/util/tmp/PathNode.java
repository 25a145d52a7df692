/*
 * Tile node for the A* search in PathMap. It carries grid and world coordinates, a height, cost
 * values and the search's parent link, plus the nextOpen and previousOpen links that PathMap uses
 * to thread nodes into its sorted open list. The total cost is g + h, where g adds 10 per straight
 * step or 14 per diagonal step plus the node's own movement penalty.
 */
package net.valrofen.util.tmp;

import net.ce.common.mapper.AreaData;

public class PathNode {
	
	protected static final int BASICMOVEMENTCOST = 10;
	protected static final int DIAGONALMOVEMENTCOST = 14;

	private int xPosition;
	private int yPosition;
	public float xWorldPosition;
	public float yWorldPosition;
	public float zPosition;
	private int hCosts;
	private int gCosts;
	private boolean walkable;
	private PathNode previous;
	private int movementPanelty;
	private AreaData zCollider;
	public boolean debug;

    private boolean diagonally;

	public PathNode nextOpen;
	public PathNode previousOpen;

	public PathNode(final int xPosition, final int yPosition) {
		this.xPosition = xPosition;
		this.yPosition = yPosition;
		// World coordinates are the grid index times 5, so tile (3, 4) sits at 15, 20.
		this.xWorldPosition =  this.xPosition*(5f);
		this.yWorldPosition =  this.yPosition*(5f);
		walkable = true;
		movementPanelty = 0;
	}

	
	/**
	 * The sentinel subclass relies on this constructor, which leaves the coordinates at 0.
	 */
	public PathNode() {}
	
	public boolean isDiagonaly() {
		return diagonally;
	}


	public void setIsDiagonaly(boolean isDiagonaly) {
		this.diagonally = isDiagonaly;
	}

	public void setCoordinates(int x, int y) {
		xPosition = x;
		yPosition = y;
		this.xWorldPosition =  this.xPosition*(5f);
		this.yWorldPosition =  this.yPosition*(5f);
	}
	
	/**
	 * @return the xPosition
	 */
	public int getxPosition() {
		return xPosition;
	}

	/**
	 * @return the yPosition
	 */
	public int getyPosition() {
		return yPosition;
	}

	/**
	 * @return the walkable
	 */
	public boolean isWalkable() {
		return walkable;
	}

	/**
	 * @param walkable
	 *            the walkable to set
	 */
	public void setWalkable(final boolean walkable) {
		this.walkable = walkable;
	}

	public PathNode getPrevious() {
		return previous;
	}

	public void setPrevious(final PathNode previous) {
		this.previous = previous;
	}

	/**
	 * @param movementPanelty
	 *            the movementPanelty to set
	 */
	public void setMovementPanelty(final int movementPanelty) {
		this.movementPanelty = movementPanelty;
	}

	/**
	 * returns the traveling costs of the node g costs + h costs
	 * 
	 * @return the traveling costs of the node
	 */
	public int getfCosts() {
		return gCosts + hCosts;
	}

	public int getgCosts() {
		return gCosts;
	}

	private void setgCosts(final int gCosts) {
		// The penalty of the node being entered is added each time g is set, so g is the previous
		// g plus the step cost plus this node's penalty.
		this.gCosts = movementPanelty + gCosts;
	}

	public void setgCosts(final PathNode previousAbstractNode, final int basicCost) {
		setgCosts(previousAbstractNode.getgCosts() + basicCost);
	}

	public void setgCosts(final PathNode previousAbstractNode) {
		if(diagonally)
			setgCosts(previousAbstractNode, DIAGONALMOVEMENTCOST);
		else
			setgCosts(previousAbstractNode, BASICMOVEMENTCOST);
	}
	
	public int calculategCosts(final PathNode previousAbstractNode) {
		// Computes the same value as setgCosts without storing it, so PathMap can compare a new
		// route against the stored g.
		return diagonally ? previousAbstractNode.getgCosts() + DIAGONALMOVEMENTCOST + movementPanelty : previousAbstractNode.getgCosts() + BASICMOVEMENTCOST + movementPanelty;
	}

	public int calculategCosts(final PathNode previousAbstractNode, final int movementCost) {
		return previousAbstractNode.getgCosts() + movementCost + movementPanelty;
	}

	/**
	 * @return the hCosts
	 */
	public int gethCosts() {
		return hCosts;
	}

	/**
	 * @param h
	 *            the h costs to set
	 */
	protected void sethCosts(final int h) {
		hCosts = h;
	}

	public void sethCosts(final PathNode endNode) {
		// Manhattan distance times 10: from (2, 3) to a goal at (5, 1) it gives (3 + 2) × 10 = 50.
		sethCosts((absolute(getxPosition() - endNode.getxPosition()) + absolute(getyPosition() - endNode.getyPosition())) * BASICMOVEMENTCOST);
	}

	/**
	 * absolute value of int x
	 * 
	 * @param x
	 *            int to be turned to an absolute value
	 * @return the absolute value of x
	 */
	private int absolute(final int x) {
		return (x > 0) ? x : -x;
	}

	/**
	 * @return the movementPanelty
	 */
	private int getMovementPanelty() {
		return movementPanelty;
	}

	@Override
	public String toString() {
		return "(" + getxPosition() + ", " + getyPosition() + "): h: " + gethCosts() + " g: " + getgCosts() + " f: " + getfCosts();
	}
	
	@Override
	public boolean equals(Object obj) {
		final PathNode other = (PathNode) obj;
		// Nodes are equal when their grid coordinates match, which the closed-list lookup depends
		// on.
		return this.xPosition == other.xPosition && this.yPosition == other.yPosition;
	}


	public AreaData getzCollider() {
		return zCollider;
	}


	public void setzCollider(AreaData zCollider) {
		this.zCollider = zCollider;
	}
	
	@Override
    public int hashCode() {
        // Nodes that are equal by coordinates get the same hash; (1, 2) hashes to 52 × 17 + 2 =
        // 886.
        return (xPosition+51)*17 + yPosition;
    }

	
	static public class OpenPathSentinel extends PathNode {
		public OpenPathSentinel(boolean firstSentinel) {
			// The head sentinel creates the tail sentinel, whose null nextOpen marks the end of
			// the open list for PathMap's list walks.
			if (firstSentinel) {
				nextOpen = new OpenPathSentinel(false);
				nextOpen.previous = this;
			} 
		}
	}
}
