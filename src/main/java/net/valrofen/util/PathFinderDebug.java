/*
 * Finds the next waypoint for a move across a Map's cell grid, using a PathMap built once from the
 * map's collider layer. getPath first tries a direct move when both ends share a height and lie on
 * one uniform floor collider. Otherwise it runs the PathMap search and passes the result to
 * processPath, which writes the second path node into the caller's Coord in world units. That
 * Coord serves both as the previous target and as the output.
 */
package net.valrofen.util;

import java.util.List;

import net.ce.Map;
import net.valrofen.util.tmp.PathMap;
import net.valrofen.util.tmp.PathNode;

public class PathFinderDebug {

	public static final Map.Coord JUST_HIT = new Map.Coord();
	float offset = 3.5f;
	
	public Map map;
	public PathMap pathMap;

	public PathFinderDebug(Map map) {
		this.map = map;
		this.pathMap = new PathMap(map.matrix.length, map.width);
		for (int x = 0; x < map.matrix.length; x++) {
			for (int y = 0; y < map.matrix[x].length; y++) {
				// matrix[x][y][1] holds a 1-based collider index, with 0 for none. A cell is
				// walkable when it has a collider that has a height map or whose getData(1,1,1) is
				// above -8.
				pathMap.setWalkable(
						x,
						y,
						map.matrix[x][y][1] != 0 ? map.colliders[map.matrix[x][y][1] - 1]
								: null,
						map.matrix[x][y][1] != 0
								&& (map.colliders[map.matrix[x][y][1] - 1].heightMap != null || map.colliders[map.matrix[x][y][1] - 1]
										.getData(1f, 1f, 1f) > -8f));
			}
		}
	}

	public Map.Coord getPath(float lastPositiveHeight, float z, float wfromX,
			float wfromY, float wtoX, float wtoY, float wtoZ, Map.Coord coord) {
		System.out.println("Getting path... last p h=" + lastPositiveHeight);
		// When the target equals the Coord's stored x and y, no new path is computed and null is
		// returned.
		if (wtoX != coord.x || wtoY != coord.y) {
			System.out.println("finding path from " + z + "(" + wfromX + "," + wfromY + ")");
			System.out.println("             to " + wtoZ + "(" + wtoX + "," + wtoY + ")");			

	        if (isPathOnFlatFLoor(wfromX, wfromY, z, wtoX, wtoY, wtoZ)) {
	            coord.x = wtoX;
	            coord.y = wtoY;
	            coord.z = z;
	            coord.isPath = false;
	            return coord;
	        }      
			
			// A result of one node or none counts as no path. The same search is run once more,
			// and null is returned if it also yields fewer than two nodes.
			List<PathNode> nodes = pathMap.findPath(lastPositiveHeight,
					map.toMapCoord(wfromX), map.toMapCoord(wfromY), z,
					map.toMapCoord(wtoX), map.toMapCoord(wtoY), wtoZ);
			if (nodes.size() > 1) {
				processPath(coord, nodes);
				return coord;
			} else {
				nodes = pathMap.findPath(lastPositiveHeight, map.toMapCoord(wfromX),
						map.toMapCoord(wfromY), z, map.toMapCoord(wtoX), map.toMapCoord(wtoY), wtoZ);
				if (nodes.size() > 1) {
					processPath(coord, nodes);
					return coord;
				}
			}
		}
		return null;
	}

	private void processPath(Map.Coord coord, List<PathNode> nodes) {
		// Node 0 is skipped and node 1 is the next step. Grid positions scale by 5, so node (4,7)
		// maps to (20,35). Height comes from zCollides, and the point moves only when that height
		// is above -8, but isPath is set either way.
		PathNode node = nodes.get(1);
		float cx = node.getxPosition() * 5f;
		float cy = node.getyPosition() * 5f;
		float cz = map.zCollides(cx, cy, coord.z);
		if (cz > -8f) {
			coord.x = cx;
			coord.y = cy;
			coord.z = cz;
		}
		coord.isPath = true;
	}
	
    private boolean isPathOnFlatFLoor(final float wfromX, final float wfromY, final float z, final float wtoX, final float wtoY, final float wtoZ) {
        if (z == wtoZ) {
            int fromX = map.toMapCoord(wfromX);
            int fromY = map.toMapCoord(wfromY);
            int toX = map.toMapCoord(wtoX);
            int toY = map.toMapCoord(wtoY);
            int xMin, xMax, yMin, yMax;
            if (fromX < toX) {
                xMin = fromX;
                xMax = toX;
            } else {
                xMin = toX;
                xMax = fromX;
            }
            if (fromY < toY) {
                yMin = fromY;
                yMax = toY;
            } else {
                yMin = toY;
                yMax = fromY;
            }
            // The cell box spanning both ends is widened by one cell, so a move from (3,5) to
            // (6,2) checks x 2..7 and y 1..6. The whole box must be in bounds and share the same
            // positive collider id as its corner.
            xMin -= 1;
            xMax += 1;
            yMin -= 1;
            yMax += 1;
            if (xMin >= 0
                    && yMin >= 0
                    && xMax < map.matrix.length
                    && yMax < map.matrix[0].length) {
                byte collider = map.matrix[xMin][yMin][1];
                if (collider > 0) {
                    for (int i = xMin; i <= xMax; i++) {
                        for (int j = yMin; j <= yMax; j++) {
                            if (map.matrix[i][j][1] != collider) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
