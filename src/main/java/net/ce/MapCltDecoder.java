/*
 * Decodes map messages by reading a short method code from bytes 2 and 3 and passing the message
 * to the receiver registered for that code. Code 0 parses a zoning table and a list of mesh class
 * names with float parameters, then hands both to the subclass through meshes. filter can mute
 * receivers and cancelFilter restores them from a second map that keeps the originals; code holds
 * the last decoded method code.
 */
package net.ce;

import net.britenix.floods.FlooDSDecoder;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.britenix.util.struct.FastIdMap;

public abstract class MapCltDecoder implements FlooDSDecoder {
	/**
	 * 0 = mesh + zones definitions
	 */
	public static final short CODE_meshes = 0;
	/**
	 * Last code read by decode, kept after the call returns.
	 */
	public short code;

	interface Receiver {
		public void decode(byte[] msg) throws FloodsException;
	}

	private static final Receiver doNothing = new Receiver() {

		@Override
		public void decode(byte[] msg) throws FloodsException {
		}
	};

	/**
	 * Live receivers consulted by decode; filter swaps entries here.
	 */
	private FastIdMap<Receiver> receiverMap = new FastIdMap<Receiver>(1);
	/**
	 * Untouched originals, used to restore receivers after filtering.
	 */
	private FastIdMap<Receiver> receiverRefMap = new FastIdMap<Receiver>(1);

	public MapCltDecoder() throws FloodsException {
		receiverMap.put((int) CODE_meshes, new Receiver() {
			@Override
			public void decode(byte[] msg) throws FloodsException {
				// From offset 4: a short count, then per entry a short length and that many
				// shorts; then a short mesh count, each mesh being a string, a short param count
				// and that many floats.
				Cursor c = new Cursor(4); // skips the message header
				int meshZoningCount = ByteUtil.getShortFromByteArray(msg, c);
				short[][] meshZoning = new short[meshZoningCount][];
				for (int i = 0; i < meshZoningCount; i++) {
					int zoneCount = ByteUtil.getShortFromByteArray(msg, c);
					meshZoning[i] = new short[zoneCount];
					for (int j = 0; j < zoneCount; j++) {
						short zoneValue = ByteUtil.getShortFromByteArray(msg, c);
						meshZoning[i][j] = zoneValue;
					}
				}
				int meshCount = ByteUtil.getShortFromByteArray(msg, c);
				ClassMapper[] meshes = new ClassMapper[meshCount];
				for (int i = 0; i < meshCount; i++) {
					meshes[i] = new ClassMapper();
					String clazz = ByteUtil.getStringFromByteArray(msg, c);
					meshes[i].clazz = clazz;
					int paramCount = ByteUtil.getShortFromByteArray(msg, c);
					meshes[i].params = new float[paramCount];
					for (int j = 0; j < paramCount; j++) {
						float param = ByteUtil.getFloatFromByteArray(msg, c);
						meshes[i].params[j] = param;
					}
				}
				meshes(meshes, meshZoning);
			}
		});
		receiverRefMap.put((int) CODE_meshes, receiverMap.get((int) CODE_meshes));
	}

	public void filter(short... codes) {
		// Mutes every code below 1, which covers CODE_meshes, then restores the listed codes;
		// filter() with no codes mutes code 0.
		for (int i = 0; i < 1; i++) {
			receiverMap.put(i, doNothing);
		}
		for (short code : codes) {
			receiverMap.put(code, receiverRefMap.get(code));
		}
	}

	public void cancelFilter() {
		for (int i = 0; i < 1; i++) {
			receiverMap.put(i, receiverRefMap.get(i));
		}
	}

	@Override
	public void decode(byte[] message) throws FloodsException {
		try {
			// A message shorter than 4 bytes or null becomes a FloodsException before any receiver
			// runs.
			code = ByteUtil.getShortFromByte(message[2], message[3]);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new FloodsException("Message too short.", e);
		} catch (NullPointerException npe) {
			throw new FloodsException("Message is null.", npe);
		}
		Receiver receiver = receiverMap.get((int) code);
		if (receiver == null) {
			throw new FloodsException("Unknown protocol method #" + code);
		}
		try {
			receiver.decode(message);
		} catch (FloodsException fe) {
			throw fe;
		} catch (Exception e) {
			throw new FloodsException("Unable to process message : "
					+ new String(message), e);
		}
	}

	protected abstract void meshes(ClassMapper[] meshes, short[][] zoning)
			throws FloodsException;
}
