/*
 * Converts a point to a cell of a per-zone byte grid and returns that cell scaled down, or 0 on
 * any failure.
 */
package net.ce.common;

public class HeightMap {

    private HeightMapZone[] heightMaps;

    public HeightMap(HeightMapZone[] hm) {
        this.heightMaps = hm;
    }

    public float getHeight(byte colId, float x, float y) {
        byte h = 0;
        try {
            HeightMapZone hmz = heightMaps[colId + 1];
            // Example: x=10 and zoneTopX=0 give (10+5)/0.625=24, so X=24; a stored value of 70
            // then returns 70/7=10.
            short X = (short) Math.min(hmz.heightMap.length - 1, (x + 5f - hmz.zoneTopX) / 0.625f);
            short Y = (short) Math.min(hmz.heightMap[X].length - 1, (y - 5f - hmz.offsetY[X]) / 0.625f);
            if (X >= 0 && Y >= 0) {
                h = (byte) (hmz.heightMap[X][Y] / 7.f);
            }
        } catch (Exception e) {}
        return h;
    }
}
