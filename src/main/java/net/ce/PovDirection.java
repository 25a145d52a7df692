/*
 * Nine view directions: center, then clockwise starting from north.
 */
package net.ce;

public enum PovDirection {
	center,north,northEast,east,southEast,south,southWest,west,northWest
}
