/*
 * Overrides other colliders on a grid of 5-unit cells, where each cell holds -1 or the byte id of
 * a ColliderFilter in the filters map. A filter remembers the collider and collider id it
 * replaced, plus a stack of z values. getData returns -8 when the queried y is in that stack, and
 * otherwise defers to the original collider. addFilter and removeFilter index cells by (x, y),
 * while getData indexes them by (x, z).
 */
package net.ce.colliders;

import java.lang.reflect.Array;

import net.ce.common.mapper.AreaData;
import net.britenix.util.struct.DynamicAutoIdMap;
import net.britenix.util.struct.FloatStack;

public class CageCollider extends AreaData {
	
	public byte ID;
	class ColliderFilter {
		byte originalColId;
		AreaData originalCollider;
		FloatStack zStack = new FloatStack(3);
	}
	DynamicAutoIdMap<ColliderFilter> filters = new DynamicAutoIdMap<ColliderFilter>(20);
	byte[][] matrixTransientOOB;

	public CageCollider(int width, int length) {
		super(0, 0, 0, 0, 0, 0);
		matrixTransientOOB = (byte[][]) Array.newInstance(byte.class, new int[] {width, length});
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < length; j++) {
				matrixTransientOOB[i][j] = (byte)-1;
			}
		}
	}

	public byte removeFilter(float x, float y, float z) {
		// Truncates to a cell, e.g. x = 12.4 gives column 2.
		int X = (int)(x / 5), Y = (int)(y / 5);
		ColliderFilter filter = filters.get(matrixTransientOOB[X][Y]);
		System.out.println("removing filter for z" + z);
		// While the filter still holds values, the caller gets ID + 1; the original collider id is
		// returned only once removeLast reports true and the cell is reset to -1.
		byte originalColId = (byte)(ID + 1);
		if(filter.zStack.removeLast(z)){
			System.out.println("empty");
			filters.remove(matrixTransientOOB[X][Y]);
			matrixTransientOOB[X][Y] = (byte)-1;
			originalColId = filter.originalColId;
		}
		return originalColId;
	}

	public void addFilter(AreaData originalCollider, byte originColId, float x, float y, float z) {
		int X = (int)(x / 5), Y = (int)(y / 5);
		int id = matrixTransientOOB[X][Y];
		ColliderFilter filter;
		// Existing filters keep the original collider they were created with, and only gain
		// another z value.
		if (id != -1) {
			filter = filters.get(id);
		} else {
			filter = new ColliderFilter();
			id = filters.put(filter);
			filter.originalCollider = originalCollider;
			filter.originalColId = originColId;
		}
		filter.zStack.add(z);
		matrixTransientOOB[X][Y] = (byte)id;
	}

	@Override
	public float getData(float x, float y, float z) {
		int X = (int) (x / 5), Y = (int) (z / 5);
		System.out.println("z" + y);
		int id = matrixTransientOOB[X][Y];
		if (id == -1) {
			// Retries with rounding when the truncated cell is empty, e.g. x = 12.6 moves from
			// column 2 to column 3.
			X = Math.round(x / 5);
			Y = Math.round(z / 5);
			id = matrixTransientOOB[X][Y];
		}
		ColliderFilter filter = filters.get(id);
		System.out.println(filter.zStack.contains(y));
		return filter.zStack.contains(y) ? -8 : filter.originalCollider.getData(x, y, z);
	}

}
