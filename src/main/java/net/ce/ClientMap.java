/*
 * Builds the client-side mesh list for a map and answers shadow and walkability queries against
 * the inherited cell matrix and colliders. loadClient loads each distinct 3DA model once, turns
 * each placement into a clone or a derived object type chosen from its selectable flags, then
 * disposes the source meshes. Walking queries advance in 2.5-unit steps, map each point to a cell
 * through CELL_SIZE, and accept a step only while the collider height stays within a slope limit.
 * lastCoord and coord are shared fields, so a returned vector is overwritten by the next query.
 */
package net.ce;

import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;

import net.ce.gfx.GroundObj3D;
import net.ce.gfx.HidableObj3D;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PulsedObj3D;
import net.ce.gfx.UVSlideObj3D;
import net.ce.gfx.WaterObj3D;

public class ClientMap extends Map {
	// scratch object used to decode the derived type from the selectable flags
	private static final Obj3D workObj = new Obj3D();
	/**
	 * Filled by loadClient shifted up by one, leaving index 0 null.
	 */
	public short[][] meshZone;
	public Obj3D[] meshes;

	/**
	 * Source models are cached by the full clazz string but loaded by the part before the first
	 * dot, so "tree.v2" reads the "tree" 3DA asset. Derived ids 1–5 pick Pulsed, UVSlide, Water,
	 * Ground or Hidable objects; any other id clones the source.
	 */
	public void loadClient(ClassMapper[] _meshes, short[][] meshZone) {
		System.gc();
		int idx = 0;
		meshes = new Obj3D[_meshes.length];
		HashMap<String, Obj3D> objMap = new HashMap<String, Obj3D>();
		for (ClassMapper cm : _meshes) {
			Obj3D objInCache = objMap.get(cm.clazz);
			if (objInCache == null) {
				String name = cm.clazz.replaceAll("\\..*", "");
				try {
					objInCache = Obj3D.loadFrom3da(CE.getAsset3DAHandler(name));
					objMap.put(cm.clazz, objInCache);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// params layout: 0–2 position, 3 scale, 4 rotation, 5 selectable flags, 6 alpha.
			workObj.selectable = cm.params[5];
			int derivateId = workObj.getDerivatedObjId();
			Obj3D obj;
			switch (derivateId) {
			case 1:
				obj = objInCache.mutate(PulsedObj3D.class);
				break;
			case 2:
				obj = objInCache.mutate(UVSlideObj3D.class);
				break;
			case 3:
				obj = objInCache.mutate(WaterObj3D.class);
				break;
			case 4:
				obj = objInCache.mutate(GroundObj3D.class);
				break;
			case 5:
				obj = objInCache.mutate(HidableObj3D.class);
				break;
			default:
				obj = objInCache.clone();
			}

			obj.x = cm.params[0];
			obj.y = cm.params[1];
			obj.z = cm.params[2];
			obj.scale = cm.params[3];
			obj.rotation = cm.params[4];
			obj.light = true;
			obj.selectable = cm.params[5];
			obj.alpha = cm.params[6];
			meshes[idx++] = obj;
		}
		// Source models are only needed while placements are built; afterwards the texture cache
		// is emptied and each source mesh disposed.
		Obj3D.textureCache.clear();
		System.gc();
		for (Obj3D o : objMap.values()) {
			o.disposeMesh();
		}
		objMap.clear();
		System.gc();

		// The one-slot shift lets a 1-based index from the data be used directly.
		this.meshZone = new short[meshZone.length + 1][];
		for (int i = 0; i < meshZone.length; i++) {
			this.meshZone[i + 1] = meshZone[i];
		}
	}

	/**
	 * The cell's byte at index 1 holds collider id + 1, so 0 means no collider and the answer is
	 * false.
	 */
	public boolean isShadowed(float x, float _y, float z) {
		int X = Math.round(x / CELL_SIZE);
		int Y = Math.round(_y / CELL_SIZE);
		boolean ret = false;
		if (X < matrix.length && Y < matrix[X].length) {
			byte col = matrix[X][Y][1];
			if (col > 0)
				ret = colliders[col - 1].isShadowed(z);
		}
		return ret;
	}

	/**
	 * Distance 2.6 that each Setter's minimize pulls coord back along its direction.
	 */
	public static final float MIN = 2.6f;

	/**
	 * Each Setter maps step distance i along one compass direction onto coord's x and z, and
	 * reports its heading in radians.
	 */
	interface Setter {
		void set(int i, float x, float y);
		void minimize();
		float getTeta();
	}

	Setter north = new Setter() {
		private final float teta = 3.1415927f;
		public void set(int i, float x, float y) {
			coord.x = i + x;
			coord.z = y;
		}
		public void minimize() {
			coord.x -= MIN;
		}
		public float getTeta() {
			return teta;
		}
	};
	Setter south = new Setter() {
		private final float teta = 0;
		public void set(int i, float x, float y) {
			coord.x = x - i;
			coord.z = y;
		}
		public void minimize() {
			coord.x += MIN;
		}
		public float getTeta() {
			return teta;
		}
	};
	Setter east = new Setter() {
		private final float teta = 1.5707964f;
		public void set(int i, float x, float y) {
			coord.x = x;
			coord.z = i + y;
		}
		public void minimize() {
			coord.z -= MIN;
		}
		public float getTeta() {
			return teta;
		}
	};
	Setter west = new Setter() {
		private final float teta = -1.5707964f;
		public void set(int i, float x, float y) {
			coord.x = x;
			coord.z = y - i;
		}
		public void minimize() {
			coord.z += MIN;
		}
		public float getTeta() {
			return teta;
		}
	};
	Setter ne = new Setter() {
		private final float teta = 2.3561945f;
		public void set(int i, float x, float y) {
			coord.x = i + x;
			coord.z = i + y;
		}
		public void minimize() {
			coord.x -= MIN;
			coord.z -= MIN;
		}
		public float getTeta() {
			return teta;
		}
	};
	Setter nw = new Setter() {
		private final float teta = -2.3561945f;
		public void set(int i, float x, float y) {
			coord.x = i + x;
			coord.z = y - i;
		}
		public void minimize() {
			coord.x -= MIN;
			coord.z += MIN;
		}
		public float getTeta() {
			return teta;
		}
	};
	Setter se = new Setter() {
		private final float teta = 0.7853982f;
		public void set(int i, float x, float y) {
			coord.x = x - i;
			coord.z = i + y;
		}
		public void minimize() {
			coord.x += MIN;
			coord.z -= MIN;
		}
		public float getTeta() {
			return teta;
		}
	};
	Setter sw = new Setter() {
		private final float teta = -0.7853982f;
		public void set(int i, float x, float y) {
			coord.x = x - i;
			coord.z = y - i;
		}
		public void minimize() {
			coord.x += MIN;
			coord.z += MIN;
		}
		public float getTeta() {
			return teta;
		}
	};
	/**
	 * Static, so every ClientMap instance shares this result point.
	 */
	public static final Coord horizCoord = new Coord();
	float lastHeight;
	final Vector3 lastCoord = new Vector3();
	private final Vector3 coord = new Vector3();
	final Vector3 lastCoordCopy = new Vector3();

	/**
	 * Here z is the starting height and _y the second ground axis. Steps run at i = 0, 2.5, 5…,
	 * truncated to 0, 2, 5, 7, 10 in set. A step is kept while the collider height newZ is above
	 * -8 and within 6 of the last kept height; a larger jump only ends the walk after the first
	 * step. The walk also stops on leaving the matrix or reaching a cell with no collider.
	 */
	private Vector3 findFarestPoint(Setter setter, float x, float _y, float z) {
		lastHeight = z;
		coord.x = x;
		coord.z = _y;
		lastCoord.set(coord);
		float i = 0;
		while (true) {
			setter.set((int) i, x, _y);
			int X = Math.round(coord.x / CELL_SIZE);
			int Y = Math.round(coord.z / CELL_SIZE);
			if (X < 0 || X >= matrix.length || Y < 0 || Y >= matrix[0].length)
				break;
			byte coldID = matrix[X][Y][1];
			if (coldID > 0) {
				float newZ = collides(matrix[X][Y][1] - 1, coord.x, lastHeight,
						coord.z);
				if (newZ > -8) {
					if (Math.abs(newZ - lastHeight) <= 6f) {
						lastHeight = newZ;
						lastCoord.set(coord);
					} else if (i != 0)
						break;
				} else
					break;
			} else
				break;
			i += 2.5f;
		}
		// lastCoord takes coord's x and z; the kept height stays in lastHeight.
		return lastCoord;
	}

	public Vector3 findFarestPoint(Location from, Location to) {
		return findFarestPoint(from, to, 6f);
	}

	/**
	 * x and z form the ground plane and y the height. From (0, 0) to (15, 0) gives 6 steps of 2.5,
	 * reaching x = 15 if every step passes. A zero distance gives zero steps, so the start is
	 * returned. The walk stops at the first rejected step and returns the last accepted point.
	 */
	public Vector3 findFarestPoint(Location from, Location to, float maxSlope) {
		float x = from.x;
		float y = from.z;
		float h = from.y;
		lastCoord.set(x, h, y);
		float dx = to.x - x;
		float dy = to.z - y;
		float stepNum = (float) Math.sqrt(dx * dx + dy * dy) / 2.5f;
		float xStep = dx / stepNum;
		float yStep = dy / stepNum;
		// The small margin keeps a whole distance whole: 15 can come out as 5.9999995 steps.
		for (int i = 0; i < (int) (stepNum + 0.001f); i++) {
			x += xStep;
			y += yStep;
			int X = Math.round(x / CELL_SIZE);
			int Y = Math.round(y / CELL_SIZE);
			if (X < 0 || X >= matrix.length || Y < 0 || Y >= matrix[0].length)
				break;
			byte coldID = matrix[X][Y][1];
			if (coldID > 0) {
				int coldId = coldID - 1;
				h = collides(coldId, x, lastCoord.y, y);
				// Once a stepped collider has height -8, the slope limit stays 3 for every later
				// step.
				if (colliders[coldId].height == -8)
					maxSlope = 3;
				if (h > -8) {
					if (Math.abs(h - lastCoord.y) <= maxSlope) {
						lastCoord.set(x, h, y);
					} else
						break;
				} else
					break;
			} else
				break;
		}
		return lastCoord;
	}

	/**
	 * Returns null for directions without a Setter. alpha rotates the setter heading by the camera
	 * angle: north (pi) with camAngle 0 gives pi/2, so the target is 100 along x and about 0 along
	 * the other axis. After fixEndPoint, horizCoord is read back.
	 */
	public Vector3 getFarthestPoint4DirectionAccordingToCamRotation(float x,
			float _y, float z, PovDir dir, float camAngle) {
		Setter set;
		switch (dir) {
		case north:
			set = north;
			break;
		case south:
			set = south;
			break;
		case east:
			set = east;
			break;
		case west:
			set = west;
			break;
		case northEast:
			set = ne;
			break;
		case northWest:
			set = nw;
			break;
		case southEast:
			set = se;
			break;
		case southWest:
			set = sw;
			break;
		default:
			return null;
		}
		final float alpha = (float) (set.getTeta() - camAngle - Math.PI / 2);
		float toX = 100 * (float) Math.sin(alpha);
		float toY = 100 * (float) Math.cos(alpha);

		fixEndPoint(x, _y, z, x + toX, _y + toY, horizCoord);
		// horizCoord.z becomes coord.y and horizCoord.y becomes coord.z.
		coord.set(horizCoord.x, horizCoord.z, horizCoord.y);
		return coord;
	}

}
