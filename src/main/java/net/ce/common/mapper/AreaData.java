/*
 * Base for an area placed at a position with size, slope, orientation and height; subclasses
 * supply getData, and the other lookups either delegate to it or return stored fields.
 */
package net.ce.common.mapper;

import net.ce.common.HeightMap;

public abstract class AreaData {

    public HeightMap heightMap;
    protected float slope;
    public float height;
    protected float x, y;
    protected float size;
    protected float orient;

    public byte getMagicCode() {
        return 0;
    }

    /**
     * Ignores h; true whenever orient is zero or positive.
     */
    public boolean isShadowed(float h) {
        return orient >= 0f;
    }

    public AreaData(float x, float y, float size, float slope, float orient, float height) {
        this.slope = slope;
        this.height = height;
        this.x = x;
        this.y = y;
        this.size = size;
        this.orient = orient;
    }

    public abstract float getData(float x, float y, float r);

    public float get1stDataAround(float x, float y, float r) {
        return getData(x, y, r);
    }

    /**
     * Returns the stored height whatever the coordinates.
     */
    public float getAvgH(float x, float y) {
        return height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getOrientation() {
        return orient;
    }

    /**
     * The cast truncates toward zero, so a size of 3.9 gives id 3.
     */
    public short getSizeAsId() {
        return (short) size;
    }
}
