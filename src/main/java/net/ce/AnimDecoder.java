/*
 * Decodes binary messages for one protocol method, transform, and passes the parsed arguments to a
 * subclass callback. The constructor registers one Receiver per message code in receiverMap and
 * keeps a second reference in receiverRefMap. decode reads the code from bytes 2 and 3, looks up
 * the matching Receiver and lets it parse the payload from offset 4 onward. filter and
 * cancelFilter swap entries between a no-op Receiver and the saved originals, which changes which
 * codes reach transform on later decode calls.
 */
package net.ce;

import net.britenix.floods.FlooDSDecoder;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.britenix.util.struct.FastIdMap;

public abstract class AnimDecoder implements FlooDSDecoder {

	public static final short CODE_transform = 0;
	/**
	 * Holds the code of the most recent message and is overwritten at the start of every decode
	 * call, including calls that later fail.
	 */
	public short code;

	/* ------------------------------------------------------------------------
	 * 1 - Actionable methods definition
	 * ------------------------------------------------------------------------ */
	
	private FastIdMap<Receiver> receiverMap = new FastIdMap<Receiver>(1);
	/**
	 * Keeps each code's original Receiver unchanged so that filter and cancelFilter can restore it
	 * after receiverMap was pointed at doNothing.
	 */
	private FastIdMap<Receiver> receiverRefMap = new FastIdMap<Receiver>(1);

	/* ------------------------------------------------------------------------
	 * 2 - Special methods definition
	 * ------------------------------------------------------------------------ */

	private static final Receiver doNothing = new Receiver() {
		@Override
		public void decode(byte[] msg) throws FloodsException {}
	};

	/**
	 * Subtracts the bytes that lg elements of unit bytes each would take from the remaining count,
	 * and throws once the array would run past the message end. For example, with 6 bytes left, lg
	 * 2 and unit 2 leave 2, while lg 4 gives -2 and throws. A negative lg raises avail instead,
	 * and the array allocation that follows then fails.
	 */
	private static int consume(int avail, int lg, int unit) throws FloodsException {
		avail -= lg * unit;
		if (avail < 0) {
			throw new FloodsException("Array length exceeds message size.");
		}
		return avail;
	}

	/**
	 * AnimDecoder's constructor.
	 */
	public AnimDecoder() throws net.britenix.floods.FloodsException {
		
		receiverMap.put(CODE_transform, new Receiver() {

			@Override
			public void decode(byte[] msg) throws FloodsException {

				// The cursor starts at 4 because bytes 0 to 3 form a header, and bytes 2 and 3 of
				// it are the code already read by decode.
				Cursor c = new Cursor(4);
				int i,j,k,lg0,lg1,lg2;
				float v;
				// avail counts the bytes after the header, and each consume below checks a
				// declared size against it before the array is allocated.
				int avail = msg.length - 4;

				// array 1 : short ... @frames[] [] [] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				// Each level is a short count followed by that many entries; for example, counts
				// 1, 1 and 2 followed by two shorts fill 10 bytes after the header.
				avail = consume(avail, lg0, 2);
				short[][][] $frames = new short[lg0][][];
				for (i=0; i < lg0; i++) {
					lg1 = ByteUtil.getShortFromByteArray(msg, c);
					avail = consume(avail, lg1, 2);
					$frames[i] = new short[lg1][];
					for (j=0; j < lg1; j++) {
						lg2 = ByteUtil.getShortFromByteArray(msg, c);
						avail = consume(avail, lg2, 2);
						$frames[i][j] = new short[lg2];
						for (k=0; k < lg2; k++) {
							short value = ByteUtil.getShortFromByteArray(msg, c);
							$frames[i][j][k] = value;
						}
					}
				}

				// array 2 : float ... @speed[] 
				lg0 = ByteUtil.getShortFromByteArray(msg, c);
				// Floats are charged 4 bytes each against the same running total that the frames
				// arrays used.
				avail = consume(avail, lg0, 4);
				float[] $speed = new float[lg0];
				for (i=0; i < lg0; i++) {
					v = ByteUtil.getFloatFromByteArray(msg, c);
					$speed[i] = v;
				}

				transform($frames, $speed);
			}
		});
		// Both maps refer to the same Receiver object.
		receiverRefMap.put(CODE_transform, receiverMap.get(CODE_transform));

	}

	/**
	 * Routes every known code to doNothing, then restores only the listed codes, so messages with
	 * any other code pass decode without error and are silently dropped. Calling this with no
	 * arguments drops every message. Each call starts over and does not add to an earlier filter.
	 */
	public void filter(short... code) {
		int i=0;
		for (; i < 1; i++) { receiverMap.put(i, doNothing); }
		for (short c : code) { receiverMap.put(c, receiverRefMap.get(c)); }
	}

	public void cancelFilter() {
		int i=0;
		// Puts the original Receiver back for every code from 0 up to the receiver count, which
		// undoes any filter.
		for (; i< 1; i++) { receiverMap.put(i, receiverRefMap.get(i)); }
	}

	@Override
	public void decode(byte[] message) throws FloodsException {

		try {
			// A null array, or one shorter than 4 bytes, is turned into a FloodsException here
			// instead of escaping as a runtime exception.
			code = ByteUtil.getShortFromByte(message[2], message[3]);
		} catch (IndexOutOfBoundsException e) {
			throw new FloodsException("Message too short.", e);
		} catch (NullPointerException npe) {
			throw new FloodsException("Message is null.", npe);
		}

		Receiver receiver = receiverMap.get(code);

		// A code with no registered Receiver reaches this check and is reported with its number.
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
	 * Decode a 'transform' message.
	 */
	protected abstract void transform(short[][][] frames, float[] speed) throws net.britenix.floods.FloodsException;


	/* ------------------------------------------------------------------------
	 * 4 - Private classes
	 * ------------------------------------------------------------------------ */

	interface Receiver {
		void decode(byte[] msg) throws net.britenix.floods.FloodsException;
	}

}
