/*
 * Holds one zone's grid of byte heights with its corner position and per-row Y offsets, and
 * renders them as text.
 */
package net.ce.common;

import net.britenix.floods.FlooDSable;

public class HeightMapZone implements FlooDSable {

    public float zoneTopX, zoneLeftY;
    /**
     * Empty defaults let toString run on a new instance; offsetY is read with the same row index
     * as heightMap.
     */
    public float[] offsetY = new float[0];
    public byte[][] heightMap = new byte[0][];

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("top left corner : ").append(zoneTopX).append(" / ").append(zoneLeftY);
        sb.append("\n offsets : ");
        int i;
        for (i = 0; i < offsetY.length; i++) {
            sb.append(offsetY[i]).append(" ");
        }
        sb.append("\n");
        for (i = 0; i < heightMap.length; i++) {
            sb.append("\n");
            for (int j = 0; j < heightMap[i].length; j++) {
                sb.append(heightMap[i][j]).append(" ");
            }
        }
        return sb.toString();
    }
}
