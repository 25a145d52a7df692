/*
 * Grid A* path search over walkable tiles that have heights. findPath expands nodes from a doubly
 * linked open list sorted by f cost and bounded by two sentinel nodes; a boolean grid mirrors
 * which nodes are in the open list, and a separate list holds the closed nodes. Only the four
 * orthogonal neighbours are tried, and a neighbour is rejected when its ground height differs from
 * the current node's by 6 or more. PathNode objects are created once per tile and reused across
 * searches, so their costs, parent links and heights carry over until overwritten.
 */
package net.valrofen.util.tmp;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.List;

import net.ce.common.mapper.AreaData;

public class PathMap {

	protected static boolean CANMOVEDIAGONALY = false;
	private static final List<PathNode> EMPTY_LIST = new LinkedList<PathNode>();

	protected int width;
	protected int height;

	private PathNode[][] nodes;
	private PathNode openSortedList = new PathNode.OpenPathSentinel(true);
	private boolean[][] openCache;

	private LinkedList<PathNode> path = new LinkedList<PathNode>();
	private List<PathNode> closedList = new LinkedList<PathNode>();

	private boolean done = false;

	public PathMap(final int width, final int height) {
		nodes = (PathNode[][]) Array.newInstance(PathNode.class, width, height);
		openCache = (boolean[][]) Array.newInstance(boolean.class, width, height);
		// width and height hold the highest index, not the size: PathMap(10, 8) gives width 9 and
		// height 7, which is why the loops use <=.
		this.width = width - 1;
		this.height = height - 1;
		initEmptyNodes();
	}

	private void initEmptyNodes() {
		for (int i = 0; i <= width; i++) {
			for (int j = 0; j <= height; j++) {
				nodes[i][j] = new PathNode(i, j);
			}
		}
	}

	public void setWalkable(final int x, final int y, AreaData zCollider, final boolean walkable) {
		nodes[x][y].setWalkable(walkable);
		nodes[x][y].setzCollider(zCollider);
	}

	public final PathNode getNode(final int x, final int y) {
		return nodes[x][y];
	}

	public void drawMap() {
		for (int i = 0; i <= width; i++) {
			print(" _");
		}
		print("\n");
		// Rows print from the highest y down, so y grows upward; X marks debug tiles, a blank
		// marks walkable ones and # marks blocked ones.
		for (int j = height; j >= 0; j--) {
			print("|");
			for (int i = 0; i <= width; i++) {
				if (nodes[i][j].debug)
					print(" X");
				else if (nodes[i][j].isWalkable())
					print("  ");
				else
					print(" #");
			}
			
			print("|\n");
		}
		for (int i = 0; i <= width; i++) {
			print(" _");
		}
		System.out.println("");
	}

	private void print(final String s) {
		System.out.print(s);
	}

	/**
	 * Returns the empty list when start and goal share a tile or when the open list runs out.
	 * Otherwise it returns the nodes from the first step to the goal, with the start excluded. The
	 * returned list is the map's own path list, which the next search clears.
	 */
	public final List<PathNode> findPath(float lastPositiveHeight, final int oldX, final int oldY,final float z, final int newX, final int newY,final float newZ) {
		if (oldX == newX && oldY == newY)
			return EMPTY_LIST;
		closedList.clear();
		nodes[oldX][oldY].zPosition = z;
		addFirstInOpenSortedList(nodes[oldX][oldY]);
		done = false;
		PathNode current;
		do {
			if (done) {
				return null;
			}
			current = removeFirstOpen();
			closedList.add(current);
			// goal reached when the tile matches and the height differs by less than 6
			if (current.getxPosition() == newX && current.getyPosition() == newY && Math.abs(current.zPosition - newZ) < 6) {
				// Draining the open list clears its flags in openCache, which the next search
				// relies on to tell unseen nodes from open ones.
				while (!this.isOpenSortedListEmpty()) {
					removeFirstOpen();
				}
				return calcPath(nodes[oldX][oldY], current);
			} else {
				List<PathNode> adjacentNodes = getAdjacent(lastPositiveHeight, current, current.zPosition);
				PathNode currentAdj;
				for (int i = 0; i < adjacentNodes.size(); i++) {
					currentAdj = adjacentNodes.get(i);
					// A node not yet open gets its parent, its Manhattan estimate and its cost. A
					// node already open is relinked and moved only if the route through current is
					// cheaper.
					if (!openCache[currentAdj.getxPosition()][currentAdj.getyPosition()]) {
						currentAdj.setPrevious(current);
						currentAdj.sethCosts(nodes[newX][newY]);
						currentAdj.setgCosts(current);
						addInOpenSortedList(currentAdj);
					} else if (currentAdj.getgCosts() > currentAdj.calculategCosts(current)) {
						currentAdj.setPrevious(current);
						currentAdj.setgCosts(current);
						sortElementInOpenList(currentAdj);
					}
				}
			}
		} while (!this.isOpenSortedListEmpty());
		return EMPTY_LIST;
	}

	private void sortElementInOpenList(final PathNode currentAdj) {
		currentAdj.nextOpen.previousOpen = currentAdj.previousOpen;
		currentAdj.previousOpen.nextOpen = currentAdj.nextOpen;
		addInOpenSortedList(currentAdj);
	}

	private boolean isOpenSortedListEmpty() {
		// The list is empty when the first entry after the head is the tail sentinel, whose
		// nextOpen is null.
		return openSortedList.nextOpen.nextOpen == null;
	}

	private void addFirstInOpenSortedList(final PathNode pathNode) {
		openCache[pathNode.getxPosition()][pathNode.getyPosition()] = true;
		pathNode.previousOpen = openSortedList;
		pathNode.nextOpen = openSortedList.nextOpen;
		openSortedList.nextOpen.previousOpen = pathNode;
		openSortedList.nextOpen = pathNode;
	}

	// inserts the node before the first node with equal or higher f costs
	private void addInOpenSortedList(final PathNode pathNode) {
		PathNode node = openSortedList.nextOpen;
		// A new node goes in front of any existing nodes with equal f cost, and the walk stops at
		// the tail sentinel when every entry costs less.
		while (node.nextOpen != null && node.getfCosts() < pathNode.getfCosts())
			node = node.nextOpen;

		openCache[pathNode.getxPosition()][pathNode.getyPosition()] = true;
		pathNode.previousOpen = node.previousOpen;
		pathNode.nextOpen = node;
		node.previousOpen.nextOpen = pathNode;
		node.previousOpen = pathNode;
	}

	private List<PathNode> calcPath(final PathNode start, final PathNode goal) {
		path.clear();
		PathNode curr = goal;
		boolean done = false;
		if (goal == start)
			return path;
		// Walks parent links back from the goal, putting each node first, and stops before adding
		// the start.
		while (!done) {
			path.addFirst(curr);
			curr = curr.getPrevious();
			if (curr == start) {
				done = true;
			}
		}
		return path;
	}

	private PathNode removeFirstOpen() {
		final PathNode node = openSortedList.nextOpen;
		openCache[node.getxPosition()][node.getyPosition()] = false;
		node.nextOpen.previousOpen = openSortedList;
		openSortedList.nextOpen = node.nextOpen;
		return node;
	}

	private List<PathNode> getAdjacent(float lastPositiveHeight, final PathNode node, final float z) {
		final int x = node.getxPosition();
		final int y = node.getyPosition();
		final List<PathNode> adj = new LinkedList<PathNode>();

		if (x > 0) {
			PathNode temp = getNode(x - 1, y);
			getAdjNode(lastPositiveHeight, node, z, adj, temp);
		}
		if (x < width) {
			PathNode temp = getNode(x + 1, y);
			getAdjNode(lastPositiveHeight, node, z, adj, temp);
		}
		if (y > 0) {
			PathNode temp = getNode(x, y - 1);
			getAdjNode(lastPositiveHeight, node, z, adj, temp);
		}
		if (y < height) {
			PathNode temp = getNode(x, y + 1);
			getAdjNode(lastPositiveHeight, node, z, adj, temp);
		}
		return adj;
	}

	private void getAdjNode(float lastPositiveHeight, final PathNode node, final float z, final List<PathNode> adj, PathNode temp) {
		// closedList.contains matches nodes by coordinates through PathNode.equals and scans the
		// whole list.
		if (temp.isWalkable() && !closedList.contains(temp) && !setZon2ndNodeAndSayIfItsSlope(lastPositiveHeight, z, node, temp)) {
			temp.setIsDiagonaly(false);
			adj.add(temp);
		}
	}

	private boolean setZon2ndNodeAndSayIfItsSlope(float lastPositiveHeight, final float z, final PathNode nodeA, final PathNode nodeB) {
		boolean slope = true;
		
		AreaData zColliderA = nodeA.getzCollider();
		AreaData zColliderB = nodeB.getzCollider();
		float hA = zColliderA.getData(nodeA.xWorldPosition,z,nodeA.yWorldPosition);
		float hB = zColliderB.getData(nodeB.xWorldPosition, z, nodeB.yWorldPosition);
		
		// Heights below -1 count as no data. A missing current height falls back to z, and a
		// missing neighbour height copies the current one when the neighbour's collider has a
		// height map.
		if (hA < -1) {
			hA = z;
		}
		if (zColliderB.heightMap != null && hB < -1) {
			hB = hA;
		}

		System.out.println(hB+"/"+hA+":"+lastPositiveHeight+"/"+z);
		// The neighbour's height is stored even when the step turns out to be a slope. For
		// example, with hA 2 and hB 9 the heights differ by 7, so the step is rejected.
		nodeB.zPosition = hB;
		// far below ground the last positive height is compared instead of the current node's height
		if (z < -7f) {
			slope = Math.abs(lastPositiveHeight - hB) >= 6f;
		} else {
			slope = Math.abs(hA - hB) >= 6f;
		}
		return slope;
	}
}
