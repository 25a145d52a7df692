/*
 * Decodes binary messages for three protocol methods, banim, bob and bmesh, and passes the parsed
 * values to abstract callbacks that a subclass implements. decode dispatches on the short code in
 * bytes 2 and 3. Each Receiver registered in the constructor reads its fields in exactly the order
 * Asset3DEncoder writes them, starting after the 4-byte header. receiverRefMap keeps the original
 * Receivers so that filter can silence codes with doNothing and cancelFilter can bring them back.
 * The public code field holds the last code read and is shared by every decode call.
 */
package net.ce;

import net.britenix.floods.FlooDSDecoder;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.britenix.util.struct.FastIdMap;

public abstract class Asset3DDecoder implements FlooDSDecoder {

	/**
	 * These codes must equal the literals Asset3DEncoder writes. They must also cover exactly 0 to
	 * 2, because filter and cancelFilter loop over that range.
	 */
	public static final short CODE_banim = 0;
	public static final short CODE_bob = 1;
	public static final short CODE_bmesh = 2;
	public short code;

	/* ------------------------------------------------------------------------
	 * 1 - Actionable methods definition
	 * ------------------------------------------------------------------------ */
	
	private FastIdMap<Receiver> receiverMap = new FastIdMap<Receiver>(3);
	/**
	 * Holds each registered Receiver unchanged so that receiverMap entries replaced by doNothing
	 * can be restored.
	 */
	private FastIdMap<Receiver> receiverRefMap = new FastIdMap<Receiver>(3);

	/* ------------------------------------------------------------------------
	 * 2 - Special methods definition
	 * ------------------------------------------------------------------------ */

	private static final Receiver doNothing = new Receiver() {
		@Override
		public void decode(byte[] msg) throws FloodsException {}
	};

	/**
	 * Charges lg elements of unit bytes each against the bytes still available and throws once the
	 * total goes below zero. For example, avail 10 with lg 3 and unit 4 leaves -2 and throws.
	 */
	private static int consume(int avail, int lg, int unit) throws FloodsException {
		avail -= lg * unit;
		if (avail < 0) {
			throw new FloodsException("Array length exceeds message size.");
		}
		return avail;
	}

	/**
	 * Asset3DDecoder's constructor.
	 */
	public Asset3DDecoder() throws net.britenix.floods.FloodsException {
		
		receiverMap.put(CODE_banim, new Receiver() {

			@Override
			public void decode(byte[] msg) throws FloodsException {

				Cursor c = new Cursor(4);
				int i,j,k,l,lg0,lg1,lg2, lg;
				float v;
				// Only the banim Receiver tracks the available bytes. The bob and bmesh Receivers
				// read without this check, and any read error they raise is wrapped by decode.
				int avail = msg.length - 4;

				// array 1 : float ... @frames[] [] [] [] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				avail = consume(avail, lg0, 2);
				// Three levels of short counts lead to a count of floats and then the floats
				// themselves. For example, counts 1, 1, 1 and 2 followed by two floats take 16
				// bytes after the header.
				float[][][][] $frames = new float[lg0][][][];
				for (i=0; i < lg0; i++) {
					lg1 = ByteUtil.getShortFromByteArray(msg, c);
					avail = consume(avail, lg1, 2);
					$frames[i] = new float[lg1][][];
					for (j=0; j < lg1; j++) {
						lg2 = ByteUtil.getShortFromByteArray(msg, c);
						avail = consume(avail, lg2, 2);
						$frames[i][j] = new float[lg2][];
						for (k=0; k < lg2; k++) {
							lg = ByteUtil.getShortFromByteArray(msg, c);
							// The innermost elements are floats, so each is charged 4 bytes.
							avail = consume(avail, lg, 4);
							$frames[i][j][k] = new float[lg];
							for (l=0; l < lg; l++) {
								v = ByteUtil.getFloatFromByteArray(msg, c);
								$frames[i][j][k][l] = v;
							}
						}
					}
				}

				// array 2 : float ... @speed[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				// speed follows the last frames float directly, with its own short count.
				avail = consume(avail, lg0, 4);
				float[] $speed = new float[lg0];
				for (i=0; i < lg0; i++) {
					v = ByteUtil.getFloatFromByteArray(msg, c);
					$speed[i] = v;
				}

				banim($frames, $speed);
			}
		});
		receiverRefMap.put(CODE_banim, receiverMap.get(CODE_banim));

		receiverMap.put(CODE_bob, new Receiver() {

			@Override
			public void decode(byte[] msg) throws FloodsException {

				Cursor c = new Cursor(4);
				int i,lg0;
				float v;

				// A new BOB is made for each message, so this decoder never reuses the object it
				// hands to bob. Its fields are read in the order faceNormals, faceUv,
				// faceVertices, normals, numOfWeights, uv, vertices, weights. That order must stay
				// identical to Asset3DEncoder.bob, because nothing in the stream marks where one
				// field ends and the next begins.
				BOB msgObj = new BOB();

				// array 1 : short ... @faceNormals[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				msgObj.faceNormals = new short[lg0];
				for (i=0; i < lg0; i++) {
					short value = ByteUtil.getShortFromByteArray(msg, c);
					msgObj.faceNormals[i] = value;
				}

				// array 2 : short ... @faceUv[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				msgObj.faceUv = new short[lg0];
				for (i=0; i < lg0; i++) {
					short value = ByteUtil.getShortFromByteArray(msg, c);
					msgObj.faceUv[i] = value;
				}

				// array 3 : short ... @faceVertices[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				msgObj.faceVertices = new short[lg0];
				for (i=0; i < lg0; i++) {
					short value = ByteUtil.getShortFromByteArray(msg, c);
					msgObj.faceVertices[i] = value;
				}

				// array 4 : float ... @normals[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				msgObj.normals = new float[lg0];
				for (i=0; i < lg0; i++) {
					v = ByteUtil.getFloatFromByteArray(msg, c);
					msgObj.normals[i] = v;
				}

				// simple 1 : byte numOfWeights 
				msgObj.numOfWeights = ByteUtil.getByteFromByteArray(msg, c);

				// array 6 : float ... @uv[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				// The count for uv comes right after the single numOfWeights byte, which has no
				// length prefix.
				msgObj.uv = new float[lg0];
				for (i=0; i < lg0; i++) {
					v = ByteUtil.getFloatFromByteArray(msg, c);
					msgObj.uv[i] = v;
				}

				// array 7 : float ... @vertices[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				msgObj.vertices = new float[lg0];
				for (i=0; i < lg0; i++) {
					v = ByteUtil.getFloatFromByteArray(msg, c);
					msgObj.vertices[i] = v;
				}

				// array 8 : float ... @weights[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				msgObj.weights = new float[lg0];
				for (i=0; i < lg0; i++) {
					v = ByteUtil.getFloatFromByteArray(msg, c);
					msgObj.weights[i] = v;
				}

				// The callback receives the fully populated object only after every field has been
				// read.
				bob(msgObj);
			}
		});
		receiverRefMap.put(CODE_bob, receiverMap.get(CODE_bob));

		receiverMap.put(CODE_bmesh, new Receiver() {

			@Override
			public void decode(byte[] msg) throws FloodsException {

				// On the wire, bmesh sends numOfWeights first, then polygons, then vertices,
				// matching Asset3DEncoder.bmesh.
				Cursor c = new Cursor(4);
				int i,lg0;
				float v;

				// simple 1 : byte numOfWeights 
				byte $numOfWeights = ByteUtil.getByteFromByteArray(msg, c);

				// array 2 : short ... @polygons[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				short[] $polygons = new short[lg0];
				for (i=0; i < lg0; i++) {
					short value = ByteUtil.getShortFromByteArray(msg, c);
					$polygons[i] = value;
				}

				// array 3 : float ... @vertices[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				float[] $vertices = new float[lg0];
				for (i=0; i < lg0; i++) {
					v = ByteUtil.getFloatFromByteArray(msg, c);
					$vertices[i] = v;
				}

				// The arguments are passed as vertices, polygons, numOfWeights, which is the
				// reverse of the order they were read in.
				bmesh($vertices, $polygons, $numOfWeights);
			}
		});
		receiverRefMap.put(CODE_bmesh, receiverMap.get(CODE_bmesh));

	}

	/**
	 * Silences all three codes, then restores only the listed ones. Messages with any other code
	 * decode without error but reach no callback, and an empty argument list silences everything.
	 */
	public void filter(short... code) {
		int i=0;
		for (; i < 3; i++) { receiverMap.put(i, doNothing); }
		for (short c : code) { receiverMap.put(c, receiverRefMap.get(c)); }
	}

	public void cancelFilter() {
		int i=0;
		// Restores the original Receivers for codes 0 to 2, which undoes any filter.
		for (; i< 3; i++) { receiverMap.put(i, receiverRefMap.get(i)); }
	}

	@Override
	public void decode(byte[] message) throws FloodsException {

		try {
			// A null message, or one shorter than 4 bytes, becomes a FloodsException before any
			// lookup happens.
			code = ByteUtil.getShortFromByte(message[2], message[3]);
		} catch (IndexOutOfBoundsException e) {
			throw new FloodsException("Message too short.", e);
		} catch (NullPointerException npe) {
			throw new FloodsException("Message is null.", npe);
		}

		Receiver receiver = receiverMap.get(code);

		// A code outside the registered set is reported with its number.
		if (receiver == null) {
			throw new net.britenix.floods.FloodsException("Unknown protocol method #"+code);
		}

		try {
			receiver.decode(message);
		} catch(FloodsException fe) {
			throw fe;
		} catch(Exception e) {
			throw new net.britenix.floods.FloodsException("Unable to process message : " + new String(message), e);
		}

	}

	/* ------------------------------------------------------------------------
	 * 3 - Actionable methods
	 * ------------------------------------------------------------------------ */


	/**
	 * Decode a 'banim' message.
	 */
	protected abstract void banim(float[][][][] frames, float[] speed) throws net.britenix.floods.FloodsException;

	/**
	 * Decode a 'bob' message.
	 */
	protected abstract void bob(BOB msgObj) throws net.britenix.floods.FloodsException;

	/**
	 * Decode a 'bmesh' message.
	 */
	protected abstract void bmesh(float[] vertices, short[] polygons, byte numOfWeights) throws net.britenix.floods.FloodsException;


	/* ------------------------------------------------------------------------
	 * 4 - Private classes
	 * ------------------------------------------------------------------------ */

	interface Receiver {
		void decode(byte[] msg) throws net.britenix.floods.FloodsException;
	}

}
