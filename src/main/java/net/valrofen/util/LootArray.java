/*
 * Stores loot animations in a growable array plus four parallel primitive arrays, holding count,
 * pop time, item id and meta under the same id. extend keeps the parallel arrays as long as the
 * animation array. getData copies one slot into a single shared LootData.
 */
package net.valrofen.util;

import net.ce.gfx.Anim3D;
import net.britenix.util.struct.DynamicArray;

public class LootArray extends DynamicArray<Anim3D> {
	
	private final static LootData flyWeightInstance = new LootData();
	
	byte[] counters;
	long[] popTimes;
	short[] itemIds;
	byte[] metas;
	
	public LootArray(int size) {
		super(size);
		counters = new byte[size];
		popTimes = new long[size];
		itemIds = new short[size];
		metas = new byte[size];
	}

	@Override
	protected Anim3D[] createArray(int size) {
		return new Anim3D[size];
	}

	@Override
	protected void extend(int id) {
		super.extend(id);
		// Runs after super.extend, so array.length is already the new capacity. Existing values
		// are copied and the new slots stay zero.
		byte[] newArray1 = new byte[array.length];
		System.arraycopy(counters, 0, newArray1, 0, counters.length);
		long[] newArray2 = new long[array.length];
		System.arraycopy(popTimes, 0, newArray2, 0, popTimes.length);
		short[] newArray3 = new short[array.length];
		System.arraycopy(itemIds, 0, newArray3, 0, itemIds.length);
		byte[] newArray4 = new byte[array.length];
		System.arraycopy(metas, 0, newArray4, 0, metas.length);
		counters = newArray1;
		popTimes = newArray2;
		itemIds = newArray3;
		metas = newArray4;
	}

	/**
	 * Returns the same static instance on every call, so its fields change on the next getData
	 * call on any LootArray; callers must copy values out first.
	 */
	public LootData getData(int id) {
		flyWeightInstance.counter = counters[id];
		flyWeightInstance.itemId = itemIds[id];
		flyWeightInstance.popTime = popTimes[id];
		flyWeightInstance.meta = metas[id];
		return flyWeightInstance;
	}
	
	@Override
	public void set(int id, Anim3D anim) {
		super.set(id, anim);
	}
	
	public void setData(int id, long popupTime, short itemId, byte occurences, byte meta) {
		counters[id] = occurences;
		popTimes[id] = popupTime;
		itemIds[id] = itemId;
		metas[id] = meta;
	}
	
	public static final class LootData {
		public byte counter;
		public short itemId;
		public long popTime;
		public byte meta;
		
		public float getElapsed(long now) {
			return now - popTime;
		}
		
		public boolean hasExpired(long now) {
			// Expired once more than 20000 units of the popTime clock have passed since the pop.
			return now - popTime > 20000L;
		}
		
	}
}
