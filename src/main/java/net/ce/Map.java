/*
 * Holds a map's walkable grid and answers height, zone and path queries over it. loadCommon must
 * run first: it builds the collider objects by reflection from class names and six floats, appends
 * a cage collider, and fills matrix. In matrix, matrix[x][y][0] is the zone and matrix[x][y][1] is
 * a collider id shifted by one, so 0 means no ground and id n reads colliders[n - 1]. Every query
 * divides world coordinates by CELL_SIZE to find a cell, rounding or truncating depending on the
 * method, then asks that cell's collider for a height. The transient out-of-bounds methods swap a
 * cell's collider for the cage and back, and in bridge mode fixEndPoint first pulls collider edits
 * from a file.
 */
package net.ce;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;

import net.ce.colliders.CageCollider;
import net.ce.colliders.Ground;
import net.ce.colliders.Meeting;
import net.ce.common.HeightMap;
import net.ce.common.HeightMapZone;
import net.ce.common.mapper.AreaData;
import net.britenix.floods.FlooDSHelper;

import org.apache.commons.lang.SerializationUtils;

public class Map {
	public static final float CELL_SIZE = 5;
	public static final float CELL_SIZE_HeightMap = 0.625f;
	public static final float CELL_SIZE_LOWERED = 4.95f;
	public static final float HALF_CELL_SIZE = CELL_SIZE / 2;
	public static final float HALF_CELL_SIZE_LOWERED = 2.45f;
	public static final byte HeightMap_STEP = 8;
	/**
	 * Half a cell, 2.5 units, so a path walk samples each cell about twice.
	 */
	public static final float PATH_STEP = CELL_SIZE / 2f;
	public static final int CLT_MAX_SIZE = 10240;
	public static final int SRV_MAX_SIZE = 1024;
	public static final int CMP_MAX_SIZE = 16384;
	public static final float SLOPE_LIMIT = 6;

	/** bridge mode */
	public static boolean bridgeMode = false;

	/**
	 * Indexed by stored collider id minus one; after loadCommon the last slot always holds the
	 * cage collider.
	 */
	public AreaData[] colliders;
	/**
	 * Sized [row count][width][2] by loadCommon; cells no chunk covers stay 0, meaning zone 0 and
	 * no collider.
	 */
	public byte[][][] matrix;
	public int width;
	/**
	 * linked zone ids per zone, shifted by one so that index and value 0 stay
	 * empty
	 */
	byte[][] zoneLinks;
	/**
	 * loadCommon appends every Meeting collider here in load order and nothing here clears it, so
	 * a second load adds them again.
	 */
	public final ArrayList<AreaData> meetingPoints = new ArrayList<AreaData>(3);

	/** live editor bridge */
	private EditorBridge bridge;
	/**
	 * height offset applied to the start point when checking spells
	 */
	float offset = 0;

	/**
	 * Constructor signature every collider class must declare; the boxed Float arguments are
	 * unboxed by reflection when invoked.
	 */
	private static final Class[] COLLARGS = new Class[] { float.class,
			float.class, float.class, float.class, float.class, float.class };

	/**
	 * Caller-owned result holder that fixEndPoint fills and hands back.
	 */
	public static class Coord {
		public float x, y, z;
		public boolean isPath;
	}

	/** track out of bounds cage */
	private CageCollider CAGE_COLLIDER;

	/**
	 * The bridge is chosen once here, so bridgeMode must be set before a Map is built.
	 */
	public Map() {
		this.bridge = initEditorBridge();
	}

	/**
	 * @return byte[x][y], Col Matrix
	 */
	public byte[][] getColMatrix() {
		// Returns a copy of the collider layer, so edits to it do not reach the map; needs at
		// least one row.
		byte[][] ret = new byte[matrix.length][matrix[0].length];
		for (int i = 0; i < ret.length; i++)
			for (int j = 0; j < ret[0].length; j++)
				ret[i][j] = matrix[i][j][1];
		return ret;
	}

	/**
	 * @param mat
	 *            x,y
	 * @return res[h-y-1][x] for all mat[x][y]
	 */
	public byte[][] rotateColMatrixLeft(byte[][] mat) {
		// Output is [h][w]; with w = 2 and h = 3, ret[0][0] = mat[0][2] and ret[2][1] = mat[1][0].
		byte[][] ret = new byte[mat[0].length][mat.length];
		int w = mat.length;
		int h = mat[0].length;
		for (int i = 0; i < h; i++)
			for (int j = 0; j < w; j++)
				ret[i][j] = mat[j][h - i - 1];
		return ret;
	}

	private EditorBridge initEditorBridge() {
		EditorBridge bridge;
		if (bridgeMode) {
			System.out
					.println("LIVE mode : editor bridge is started and ready");
			// Deleting any existing file at startup means sync only ever reads a file written
			// after this map was built.
			final File bridgeFile = new File(System.getProperty("user.home")
					+ File.separator + "live.ce");
			if (bridgeFile.exists())
				bridgeFile.delete();
			bridge = new EditorBridge() {
				public long lastUpt = 0;

				@Override
				public void sync() {
					FileInputStream fis = null;
					try {
						// Polling uses the modification time, so a file whose timestamp matches
						// the last applied one is skipped.
						if (!bridgeFile.exists() // must exists
								|| (bridgeFile.lastModified() == lastUpt)) {
							return; // no new version
						}
						fis = new FileInputStream(bridgeFile);
						// The received matrix drives the loop bounds, so it must fit inside the
						// map; only the collider layer is overwritten.
						byte[][] colMatrix = (byte[][]) SerializationUtils
								.deserialize(fis);
						// update map
						for (int x = 0; x < colMatrix.length; x++)
							for (int y = 0; y < colMatrix[0].length; y++)
								matrix[x][y][1] = colMatrix[x][y];
						System.out
								.println("LIVE mode : colliders have been updated");
						// Stored only after the copy finishes, so a read that fails with
						// FileNotFoundException is retried on the next sync.
						lastUpt = bridgeFile.lastModified();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						// close base file
						if (fis != null)
							try {
								fis.close();
							} catch (Exception e2) {
								// ignore
							}
					}
				}
			};
		} else
			bridge = new EditorBridge() {
				@Override
				public void sync() {
				}
			};
		return bridge;
	}

	public void loadCommon(ClassMapper[] _colliders, int width, Chunk[][] lines,
			byte[][] zoneLinks, HeightMapZone[] hmaps) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException {
		// One HeightMap shared by every Ground collider.
		HeightMap hm = new HeightMap(hmaps);
		this.width = width;
		// zoneLinks add 1 for empty
		this.zoneLinks = new byte[zoneLinks.length + 1][];
		for (byte z = 0; z < zoneLinks.length; z++) {
			this.zoneLinks[z + 1] = new byte[zoneLinks[z].length];
			for (int i = 0; i < zoneLinks[z].length; i++)
				this.zoneLinks[z + 1][i] = (byte) (zoneLinks[z][i] + 1);
		}
		this.colliders = new AreaData[_colliders.length + 1];
		// feed colliders
		for (int i = 0; i < _colliders.length; i++) {
			// Only params[0] to params[5] are read; fewer than six values throws before the
			// constructor runs.
			Float[] args = new Float[] { _colliders[i].params[0],
					_colliders[i].params[1], _colliders[i].params[2],
					_colliders[i].params[3], _colliders[i].params[4],
					_colliders[i].params[5] };
			// Loaded without static initialisation; a name that is not an AreaData subclass with
			// the six-float constructor raises one of the declared reflection exceptions.
			this.colliders[i] = (AreaData) Class
					.forName(_colliders[i].clazz, false,
							Map.class.getClassLoader())
					.asSubclass(AreaData.class).getConstructor(COLLARGS)
					.newInstance(args);
			if (colliders[i] instanceof Ground) {
				Ground gcol = ((Ground) colliders[i]);
				// colId is the unshifted index i, while matrix stores i + 1 for the same collider.
				gcol.colId = (byte) i;
				gcol.heightMap = hm;
			} else if (colliders[i] instanceof Meeting) {
				meetingPoints.add(colliders[i]);
			}
		}
		// append the cage collider last
		this.CAGE_COLLIDER = new CageCollider(lines.length, width);
		// The cage ID equals its zero-based slot, so cells pointing at it must store ID + 1.
		CAGE_COLLIDER.ID = (byte) _colliders.length;
		this.colliders[_colliders.length] = CAGE_COLLIDER;
		// prepare matrix
		this.matrix = new byte[lines.length][width][2];
		// feed matrix
		for (int i = 0; i < lines.length; i++)
			for (int j = 0; j < lines[i].length; j++)
				for (int k = lines[i][j].start; k < lines[i][j].end; k++) {
					matrix[i][k][0] = lines[i][j].zone;
					matrix[i][k][1] = lines[i][j].collider;
				}
	}

	/**
	 * Fills the buffer from the whole stream through the helper, then closes the stream.
	 */
	public static void readMapPartFile(InputStream in, ByteBuffer buffer)
			throws IOException {
		FlooDSHelper.readStreamInBuffer(buffer, Channels.newChannel(in));
		in.close();
	}

	public boolean isSlope(float z, float fromX, float fromY, float toX,
			float toY) {
		// get col matrix
		byte col1 = matrix[Math.round(fromX / CELL_SIZE)][Math.round(fromY
				/ CELL_SIZE)][1];
		byte col2 = matrix[Math.round(toX / CELL_SIZE)][Math
				.round(toY / CELL_SIZE)][1];
		if (col1 > 0 && col2 > 0) {
			float c1 = colliders[col1 - 1].getData(fromX, z, fromY);
			float c2 = colliders[col2 - 1].getData(toX, z, toY);
			return Math.abs(c1 - c2) >= SLOPE_LIMIT;
		} else
			return true;
	}

	public byte getZone(float X, float Y) {
		// Nearest-cell rounding: x = 7.6 gives 7.6 / 5 = 1.52, row 1 after rounding... returns the
		// stored shifted zone id, 0 where no chunk wrote.
		return matrix[Math.round(X / CELL_SIZE)][Math
				.round(Y / CELL_SIZE)][0];
	}

	public byte[] getLinkedZone(byte zoneId) {
		// Expects the shifted id as stored in matrix; the internal array is returned, so writes to
		// it change the map, and id 0 yields the empty slot.
		return zoneLinks[zoneId];
	}

	public boolean isSpellAllowed(Location from, Location to) {
		return isSpellAllowed(from.x, from.y, from.z, to.x, to.y, to.z);
	}

	public boolean isSpellAllowed(float x, float y, float z, float toX,
			float toY, float toZ) {
		// The start height is lowered by offset before the height slope is spread along the path.
		float dz = toZ  - (z - offset);
		float dx = toX - x;
		float dy = toY - y;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		if (d != 0) {
			float step = d / PATH_STEP;
			float stepX = dx / step;
			float stepY = dy / step;
			float stepZ = dz / step;
			// Samples every 2.5 units while k < d - 1 starting from k = 2; e.g. d = 10 gives k =
			// 2, 4.5, 7, so three samples at the start, +2.5 and +5 along the line; coincident
			// points skip all checks.
			for (float k = 2; k < d - 1f; k += PATH_STEP) {
				int X = Math.round(x / CELL_SIZE);
				int Y = Math.round(y / CELL_SIZE);
				if (X < 0 || X >= matrix.length || Y < 0
						|| Y >= matrix[0].length // out of bounds
						|| matrix[X][Y][1] <= 0 // not on ground
						|| ((colliders[matrix[X][Y][1] - 1]
								.getMagicCode() == 1))) {
					return false;
				}
				float groundHeight = collides(matrix[X][Y][1] - 1, x, z, y);
				// Ground must lie above -8 and no more than 4 units over the moving height.
				if (!(groundHeight > -8f && groundHeight <= z + 4f)) {
					return false;
				}
				x += stepX;
				y += stepY;
				z += stepZ;
			}
		}
		return true;
	}

	public byte[][][] getMatrix() {
		return matrix;
	}

	public float toWorldCoord(int p) {
		return p * CELL_SIZE;
	}

	public int toMapCoord(float p) {
		return (int) (p / CELL_SIZE);
	}

	public int toClosestMapCoord(float p) {
		return Math.round(p / CELL_SIZE);
	}

	public float getZ(float z, float x, float y) {
		// Truncates instead of rounding; where no collider exists the given z comes back
		// unchanged.
		byte colId = matrix[(int) (x / CELL_SIZE)][(int) (y / CELL_SIZE)][1];
		if (colId > 0) {
			z = colliders[colId - 1].getData(x, z, y);
		}
		return z;
	}

	public float getZbyIdx(float z, int xIdx, int yIdx) {
		byte colId = matrix[xIdx][yIdx][1];
		if (colId > 0) {
			// Sampled at the cell's lower corner, not its centre.
			z = colliders[colId - 1].getData(xIdx * CELL_SIZE, z,
					yIdx * CELL_SIZE);
		}
		return z;
	}

	public Coord fixEndPoint(float x, float y, float height, float toX,
			float toY, Coord coord) {
		// Applies pending editor edits before walking so the result sees them.
		bridge.sync();
		float dx = toX - x;
		float dy = toY - y;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		float step = d / PATH_STEP;
		float stepX = dx / step;
		float stepY = dy / step;
		float lastX = x;
		float lastY = y;
		float lastHeight = height;
		// Each iteration records the current point, steps 2.5 units toward the target and stops at
		// the first step leaving the map, lacking a collider, under -8 or changing height by 6 or
		// more.
		for (float k = 0; k <= d; k += PATH_STEP) {
			lastX = x;
			lastY = y;
			x += stepX;
			y += stepY;
			int X = Math.round(x / CELL_SIZE);
			int Y = Math.round(y / CELL_SIZE);
			if (X < 0 || X >= matrix.length || Y < 0 || Y >= matrix[0].length
					|| matrix[X][Y][1] <= 0) {
				break;
			}
			// Heights chain: each sample is queried at the previous accepted height.
			float z = collides(matrix[X][Y][1] - 1, x, lastHeight, y);
			if (!(z > -8f && Math.abs(z - lastHeight) < 6f)) {
				break;
			}
			lastHeight = z;
		}
		// The caller's coord is filled with the last recorded point and accepted height and
		// returned as the same object.
		coord.x = lastX;
		coord.y = lastY;
		coord.z = lastHeight;
		return coord;
	}

	/**
	 * Walks the path cell by cell, falling back to the next cell when the
	 * current one has no collider.
	 */
	public boolean lenientCheckPath(float x, float y, float z, float toX,
			float toY) {
		float dx = toX - x;
		float dy = toY - y;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		if (d != 0) {
			float step = d / CELL_SIZE;
			float stepX = dx / step;
			float stepY = dy / step;
			float h = 0f;
			// Samples every CELL_SIZE units with an int counter; the height at each sample must
			// stay within SLOPE_LIMIT of the previous one.
			for (int k = 0; k <= d; k += CELL_SIZE) {
				int X1 = (int) (x / Map.CELL_SIZE);
				int Y1 = (int) (y / Map.CELL_SIZE);
				// The ceiling cell is the fallback: x = 7.5 gives floor cell 1 and ceiling cell 2,
				// x = 10 gives 2 for both; it is clamped to the last row and column.
				int X2 = Math.min((int) Math.ceil(x / Map.CELL_SIZE),
						matrix.length - 1);
				int Y2 = Math.min((int) Math.ceil(y / Map.CELL_SIZE),
						matrix[0].length - 1);
				if (matrix[X1][Y1][1] > 0) {
					h = collides(matrix[X1][Y1][1] - 1, x, z, y);
					// A height of -1 or lower from a collider with a height map keeps the current
					// height instead.
					if (h <= -1f && colliders[matrix[X1][Y1][1] - 1].heightMap != null) {
						h = z;
					}
				} else if (matrix[X2][Y2][1] > 0) {
					h = collides(matrix[X2][Y2][1] - 1, x, z, y);
					if (h <= -1f && colliders[matrix[X2][Y2][1] - 1].heightMap != null) {
						h = z;
					}
				}
				// If neither cell has a collider, h keeps its last value, starting at 0, so a
				// first sample without ground requires z within 6 of 0.
				if (!(Math.abs(z - h) <= SLOPE_LIMIT)) {
					return false;
				}
				z = h;
				x += stepX;
				y += stepY;
				// Negative coordinates are clamped to 0 before the next sample.
				if (x < 0) {
					x = 0;
				}
				if (y < 0) {
					y = 0;
				}
			}
		}
		return true;
	}

	@Deprecated
	public boolean checkPath(float x, float y, float z, float toX, float toY) {
		float dx = toX - x;
		float dy = toY - y;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		if (d != 0) {
			float step = d / PATH_STEP;
			float stepX = dx / step;
			float stepY = dy / step;
			// Same walk as lenientCheckPath but every 2.5 units with nearest-cell rounding and no
			// fallback cell: any sample off the map or without ground fails.
			for (float k = 0; k <= d; k += PATH_STEP) {
				int X = Math.round(x / Map.CELL_SIZE);
				int Y = Math.round(y / Map.CELL_SIZE);
				if (X < 0 || X >= matrix.length || Y < 0
						|| Y >= matrix[0].length || matrix[X][Y][1] <= 0) {
					return false;
				}
				float h = collides(matrix[X][Y][1] - 1, x, z, y);
				if (X < 0 || X >= matrix.length || Y < 0
						|| Y >= matrix[0].length || matrix[X][Y][1] <= 0
						|| !(Math.abs(z - h) <= SLOPE_LIMIT)) {
					return false;
				}
				z = h;
				x += stepX;
				y += stepY;
				if (x < 0) {
					x = 0;
				}
				if (y < 0) {
					y = 0;
				}
			}
		}
		return true;
	}

	/**
	 * Cell indices come from the caller while the height is sampled at x, y; off-map, no collider,
	 * or a height below -1 from a height-map collider all return z.
	 */
	public float collidesOrSame(float x, float y, int X, int Y, float z) {
		float ret = z;
		if (X >= 0 && X < matrix.length && Y >= 0 && Y < matrix[0].length
				&& matrix[X][Y][1] > 0) {
			ret = colliders[matrix[X][Y][1] - 1].getData(x, z, y);
			if (ret < -1f && colliders[matrix[X][Y][1] - 1].heightMap != null) {
				ret = z;
			}
		}
		return ret;
	}

	/**
	 * Takes a zero-based collider index, not the shifted value stored in matrix, and passes the
	 * arguments through in order.
	 */
	public float collides(int i, float x, float y, float z) {
		return colliders[i].getData(x, y, z);
	}

	public byte getCollider(float x, float z) {
		// Rounds to the nearest cell; the second argument is the horizontal y; an index past the
		// last row or column returns 0.
		int X = Math.round(x / Map.CELL_SIZE);
		int Y = Math.round(z / Map.CELL_SIZE);
		byte col = 0;
		if (X < matrix.length && Y < matrix[X].length) {
			col = matrix[X][Y][1];
		}
		return col;
	}

	public boolean isFall(float x, float y) {
		int col = getCollider(x, y);
		// A fall cell is one whose collider reports an orientation of exactly -99.
		return col > 0 && colliders[col - 1].getOrientation() == -99f;
	}

	public float zCollides(float x, float y, float z) {
		// Rounds to the nearest cell, while zCheckCollides truncates; e.g. x = 7.6 selects row 2
		// here and row 1 there.
		int X = Math.round(x / Map.CELL_SIZE);
		int Y = Math.round(y / Map.CELL_SIZE);
		if (X >= 0 && X < matrix.length && Y >= 0 && Y < matrix[0].length
				&& matrix[X][Y][1] > 0) {
			z = colliders[matrix[X][Y][1] - 1].getData(x, z, y);
		}
		return z;
	}

	public boolean onGround(float x, float y) {
		int X = Math.round(x / Map.CELL_SIZE);
		int Y = Math.round(y / Map.CELL_SIZE);
		return (X >= 0 && X < matrix.length && Y >= 0 && Y < matrix[0].length && matrix[X][Y][1] > 0);
	}

	public float zCheckCollides(float x, float y, float z) {
		int X = (int) (x / Map.CELL_SIZE);
		int Y = (int) (y / Map.CELL_SIZE);
		if (X >= 0 && X < matrix.length && Y >= 0 && Y < matrix[0].length
				&& matrix[X][Y][1] > 0) {
			z = colliders[matrix[X][Y][1] - 1].getData(x, z, y);
		}
		return z;
	}

	/** always accepts the location */
	public boolean zCheckCollides(Location data) {
		return true;
	}

	public void addTransientOOB(float x, float y, float z) {
		int X = (int) (x / Map.CELL_SIZE);
		int Y = (int) (y / Map.CELL_SIZE);
		// The cell must already have a collider, since its shifted id minus one indexes colliders.
		byte originalColliderIdx = matrix[X][Y][1];
		CAGE_COLLIDER.addFilter(colliders[originalColliderIdx - 1],
				originalColliderIdx, x, y, z);
		// The cage keeps the original collider and id, and the cell now points to the cage through
		// its shifted id.
		matrix[X][Y][1] = (byte) (CAGE_COLLIDER.ID + 1);
	}

	public void removeTransientOOB(float x, float y, float z) {
		int X = (int) (x / Map.CELL_SIZE);
		int Y = (int) (y / Map.CELL_SIZE);
		// The cage decides which id goes back; the cell is found with the same truncation
		// addTransientOOB uses.
		byte colliderIdToUse = CAGE_COLLIDER.removeFilter(x, y, z);
		System.out.println(colliderIdToUse);
		matrix[X][Y][1] = colliderIdToUse;
	}
}
