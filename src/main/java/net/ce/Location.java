/*
 * Serializable position with a rotation. The server-to-client and client-to-server setters swap y
 * and z. The client 2D distances use x and z, while get2DDistance uses x and y.
 */
package net.ce;

import net.britenix.floods.FlooDSable;

public class Location implements FlooDSable {

	public float x;
	public float y;
	public float z;
	public float rotation;
	
	public Location(){}
	
	public Location(float x, float y, float z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setFrom(Location loc) {
		this.x=loc.x;
		this.y=loc.y;
		this.z=loc.z;
		this.rotation=loc.rotation;
	}

	/**
	 * Adds loc's coordinates to this one, but takes loc's rotation instead of adding it.
	 */
	public void translateFrom(Location loc) {
		this.x=loc.x+x;
		this.y=loc.y+y;
		this.z=loc.z+z;
		this.rotation=loc.rotation;
	}
	
	/**
	 * Snaps to the centre of a 5-unit cell: 12 becomes 12-2+2.5=12.5.
	 */
	public static float normalize(float coord) {
		return coord-coord%5f+2.5f;
	}

	public void setFromServer2Client(Location loc) {
		this.x=loc.x;
		this.y=loc.z;
		this.z=loc.y;
		this.rotation=loc.rotation;
	}
	
	public void setFromClient2Server(Location loc) {
		this.x=loc.x;
		this.z=loc.y;
		this.y=loc.z;
		this.rotation=loc.rotation;
	}

	public Location(float x, float y, float z, float rotation) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = rotation;
	}
	
	/**
	 * Offset and angle both come from the same rnd: rnd 725 with distanceMax 10 gives offset 5 and
	 * rotate 5. Rotate is passed directly to Math.cos and Math.sin and stored as rotation. X and z
	 * also gain 2.5, while y is kept.
	 */
	public Location getNeighbour(long rnd,float distanceMax) {
		float offset=rnd%distanceMax;
		float rotate=rnd%360;
		float X = (float) (Math.cos(rotate)*offset+x+2.5);
		float Z = (float) (Math.sin(rotate)*offset+z+2.5);
		return new Location(X,y,Z,rotate);
	}
	
	@Override
	public String toString() {
		return "x:"+x+" y:"+y+" z:"+z+" rotation:"+rotation;
	}

	public float get3DDistance(Location location) {
		float dX=this.x-location.x;
		float dY=this.y-location.y;
		float dZ=this.z-location.z;
		return (float) Math.sqrt(dX*dX+dY*dY+dZ*dZ);
	}
	
	public float getClient2DDistance(Location location) {
		//3d to 2D
		float dX=this.x-location.x;
		float dY=this.z-location.z;
		return (float) Math.sqrt(dX*dX+dY*dY);
	}

	public float getClient2DDistance(float X, float Y) {
		//3d to 2D
		float dX=this.x-X;
		float dY=this.z-Y;
		return (float) Math.sqrt(dX*dX+dY*dY);
	}

	public float get2DDistance(Location location) {
		float dX=this.x-location.x;
		float dY=this.y-location.y;
		return (float) Math.sqrt(dX*dX+dY*dY);
	}

	public float get2DDistance(float X,float Y) {
		float dX=this.x-X;
		float dY=this.y-Y;
		return (float) Math.sqrt(dX*dX+dY*dY);
	}

	/**
	 * True only when all three coordinates are non-zero.
	 */
	public boolean isNotNone() {
		return x!=0 && y!=0 && z!=0;
	}
}
