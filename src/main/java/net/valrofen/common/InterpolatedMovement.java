package net.valrofen.common;

import net.ce.Location;

/**
 *
 * each interpolated movement is a move while
 * the character is moving. it has a start time
 * and will end at timeStart + time
 *
 *
 */
public class InterpolatedMovement {

	public boolean moving=false;
	public long time;
	public long timeStart;

	public float toX;
	public float toY;
	public float fromX;
    public float fromY;
	public float dX;
	public float dY;

    /**
     * Records the start point and the delta to the target given by the toX/toY arguments.
     */
    public void setMoving(Location loc, float toX, float toY, float speed){
    	moving = true;
    	this.toX = toX;
    	this.toY = toY;
    	this.fromX = loc.x;
        fromY = loc.y;

        dX = toX - fromX;
        dY = toY - fromY;
    }

    /**
     * Linear interpolation: a quarter of the time elapsed on a dX of 100 puts x 25 past fromX.
     * Once elapsed reaches time, it snaps to toX/toY and stops moving.
     */
    public void computeInstantLocation(Location loc, long now){
    	if(moving){
    		float percent = (float) (now - timeStart)/time;
    		if(percent >= 1f){
    			moving = false;
    			loc.x = toX;
    			loc.y = toY;
    		}else{
    			loc.x = fromX + (dX * percent);
                loc.y = fromY + (dY * percent);
    		}
    	}
    }
}
