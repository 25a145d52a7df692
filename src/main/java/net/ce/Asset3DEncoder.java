/*
 * Serialises banim, bob and bmesh calls into a caller-supplied ByteBuffer, in the layout
 * Asset3DDecoder reads back. Each method writes into the buffer's backing array from index 2:
 * first the short message code, then each array as a short count followed by its elements. It then
 * stores the final byte count through setShortToLeadBytes and sets the buffer limit to that count.
 * The position is left as it was and the capacity is never checked, so the caller must supply a
 * buffer large enough for the whole message.
 */
package net.ce;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.britenix.util.ByteUtil;

public class Asset3DEncoder {

	/**
	 * The class holds no instance state, so every caller can share this one instance.
	 */
	public static final Asset3DEncoder instance = new Asset3DEncoder();
	/**
	 * The encoding methods do not read these fields; they write the codes 0, 1 and 2 as literals,
	 * which must match the decoder's constants.
	 */
	public static short MSGID_banim = 0;
	public static short MSGID_bob = 1;
	public static short MSGID_bmesh = 2;

	/**
	 * Encode a @banim message.
	 */
	public ByteBuffer banim(ByteBuffer b, float[][][][] frames, float[] speed) {
		// array() needs a buffer with an accessible backing array. Writes go to absolute indexes
		// from 2, whatever the buffer's position or array offset.
		byte[] bytes  = b.array();
		// Bytes 0 and 1 are left free for the total length, which is written once encoding ends.
		int idx = 2;

		// msg code : 'short'
		idx = ByteUtil.addShort2ByteArray((short) 0, bytes, idx);

		// loop factory 1 : float ... @frames[] [] [] [] - Segment of 'float' values, nested within another 'float' array... up to nth 'float' dimensions !
		idx = ByteUtil.addShort2ByteArray((short) frames.length, bytes, idx);
		// Every count is cast to short, so no array at any level may exceed 32767 elements if the
		// decoder is to read the same count back.
		int size0=frames.length, lg0, i=0, lg1, j=0, lg2, k=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addShort2ByteArray((short) frames[i].length, bytes, idx);
			lg0 = frames[i].length;
			for (j=0; j<lg0; j++) {
				idx = ByteUtil.addShort2ByteArray((short) frames[i][j].length, bytes, idx);
				lg1 = frames[i][j].length;
				for (k=0; k<lg1; k++) {
					idx = ByteUtil.addShort2ByteArray((short) frames[i][j][k].length, bytes, idx);
					lg2 = frames[i][j][k].length;
					for (int l=0; l<lg2; l++) {
						idx = ByteUtil.addFloat2ByteArray(frames[i][j][k][l], bytes, idx);
					}
				}
			}
		}

		// loop factory 2 : float ... @speed[] - Segment of 'float' values
		idx = ByteUtil.addShort2ByteArray((short) speed.length, bytes, idx);
		size0=speed.length;
		for (i=0; i<size0; i++) {
			idx = ByteUtil.addFloat2ByteArray(speed[i], bytes, idx);
		}

		// idx now equals the total message size, including the header. For example, frames holding
		// one innermost array of two floats plus an empty speed gives 4 + 2 + 2 + 2 + 2 + 8 + 2 =
		// 22. That total is also cast to short, so a message must stay within 32767 bytes.
		ByteUtil.setShortToLeadBytes((short) idx, bytes);
		((Buffer) b).limit(idx);		
		return b;
	}

	/**
	 * Encode a @bob message.
	 */
	public ByteBuffer bob(ByteBuffer b, BOB msgObj) {
		byte[] bytes  = b.array();
		int idx = 2;

		// msg code : 'short'
		idx = ByteUtil.addShort2ByteArray((short) 1, bytes, idx);

		// loop factory 1 : short ... @faceNormals[] - Segment of 'short' values
		idx = ByteUtil.addShort2ByteArray((short) msgObj.faceNormals.length, bytes, idx);
		// The fields are written in the same order Asset3DDecoder reads them. Every BOB array must
		// be non-null, since each length is read before anything is written.
		int size0=msgObj.faceNormals.length, i=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addShort2ByteArray(msgObj.faceNormals[i], bytes, idx);
		}
		// loop factory 2 : short ... @faceUv[] - Segment of 'short' values
		idx = ByteUtil.addShort2ByteArray((short) msgObj.faceUv.length, bytes, idx);
		size0=msgObj.faceUv.length; i=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addShort2ByteArray(msgObj.faceUv[i], bytes, idx);
		}
		// loop factory 3 : short ... @faceVertices[] - Segment of 'short' values
		idx = ByteUtil.addShort2ByteArray((short) msgObj.faceVertices.length, bytes, idx);
		size0=msgObj.faceVertices.length; i=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addShort2ByteArray(msgObj.faceVertices[i], bytes, idx);
		}
		// loop factory 4 : float ... @normals[] - Segment of 'float' values
		idx = ByteUtil.addShort2ByteArray((short) msgObj.normals.length, bytes, idx);
		size0=msgObj.normals.length; i=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addFloat2ByteArray(msgObj.normals[i], bytes, idx);
		}
		// simple 1 : byte numOfWeights
		idx = ByteUtil.addByte2ByteArray(msgObj.numOfWeights, bytes, idx);

		// loop factory 6 : float ... @uv[] - Segment of 'float' values
		idx = ByteUtil.addShort2ByteArray((short) msgObj.uv.length, bytes, idx);
		// numOfWeights is written between normals and uv as a single byte with no count.
		size0=msgObj.uv.length; i=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addFloat2ByteArray(msgObj.uv[i], bytes, idx);
		}
		// loop factory 7 : float ... @vertices[] - Segment of 'float' values
		idx = ByteUtil.addShort2ByteArray((short) msgObj.vertices.length, bytes, idx);
		size0=msgObj.vertices.length; i=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addFloat2ByteArray(msgObj.vertices[i], bytes, idx);
		}
		// loop factory 8 : float ... @weights[] - Segment of 'float' values
		idx = ByteUtil.addShort2ByteArray((short) msgObj.weights.length, bytes, idx);
		size0=msgObj.weights.length; i=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addFloat2ByteArray(msgObj.weights[i], bytes, idx);
		}

		ByteUtil.setShortToLeadBytes((short) idx, bytes);
		((Buffer) b).limit(idx);		
		return b;
	}

	/**
	 * Encode a @bmesh message.
	 */
	public ByteBuffer bmesh(ByteBuffer b, float[] vertices, short[] polygons, byte numOfWeights) {
		byte[] bytes  = b.array();
		int idx = 2;

		// msg code : 'short'
		idx = ByteUtil.addShort2ByteArray((short) 2, bytes, idx);

		// simple 1 : byte numOfWeights
		idx = ByteUtil.addByte2ByteArray(numOfWeights, bytes, idx);

		// loop factory 2 : short ... @polygons[] - Segment of 'short' values
		idx = ByteUtil.addShort2ByteArray((short) polygons.length, bytes, idx);
		int size0=polygons.length, i=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addShort2ByteArray(polygons[i], bytes, idx);
		}
		// loop factory 3 : float ... @vertices[] - Segment of 'float' values
		idx = ByteUtil.addShort2ByteArray((short) vertices.length, bytes, idx);
		size0=vertices.length; i=0;
		for (; i<size0; i++) {
			idx = ByteUtil.addFloat2ByteArray(vertices[i], bytes, idx);
		}

		// For 3 polygons and 2 vertices, idx grows 2, 4, 5, 7, 13, 15, 23, so the buffer limit
		// becomes 23.
		ByteUtil.setShortToLeadBytes((short) idx, bytes);
		((Buffer) b).limit(idx);		
		return b;
	}

}
