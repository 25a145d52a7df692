/*
 * Decodes the older map message format, in which bytes 2 and 3 hold a code but the single receiver
 * under id 0 always handles the message. That receiver reads, from offset 4, a short mesh count
 * and for each mesh a class name string, a short param count and that many floats. It then calls
 * meshes with null zoning, so subclasses must accept a null table.
 */
package net.ce;

import net.britenix.floods.FlooDSDecoder;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.britenix.util.struct.FastIdMap;

public abstract class MapCltOldDecoder implements FlooDSDecoder {

	interface Receiver {
		public void decode(byte[] msg) throws FloodsException;
	}

	private FastIdMap<Receiver> receiverMap = new FastIdMap<Receiver>(1);

	public MapCltOldDecoder() throws FloodsException {
		receiverMap.put(0, new Receiver() {
			@Override
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4); // always starts with short meshes
											// length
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
				meshes(meshes, null); // the old format carries no zoning
			}
		});
	}

	@Override
	public void decode(byte[] message) throws FloodsException {
		short code;
		try {
			// The code is read only to check the length and to build the error text; it does not
			// choose the receiver.
			code = ByteUtil.getShortFromByte(message[2], message[3]);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new FloodsException("Message too short.", e);
		} catch (NullPointerException npe) {
			throw new FloodsException("Message is null.", npe);
		}
		// Always id 0, whatever code the message carries.
		Receiver receiver = receiverMap.get(0);
		if (receiver == null) {
			throw new FloodsException("Unknown protocol method #" + code);
		}
		try {
			receiver.decode(message);
		} catch (FloodsException fe) {
			// FloodsException is rethrown as is; other failures are wrapped with the message text.
			throw fe;
		} catch (Exception e) {
			throw new FloodsException("Unable to process message : "
					+ new String(message), e);
		}
	}

	protected abstract void meshes(ClassMapper[] meshes, short[][] zoning)
			throws FloodsException;
}
