/*
 * Plain holder for the eight bob fields that Asset3DDecoder fills and Asset3DEncoder writes, plus
 * a toString that lists each array field one element per line. The fields are public, with no
 * copying or checks, so every array must be set before the object is encoded or printed.
 */
package net.ce;

import java.lang.reflect.Array;

import net.britenix.floods.FlooDSable;

public class BOB implements FlooDSable {
	public short[] faceNormals;					// loop factory 1 : short ... @faceNormals[] - Segment of 'short' values
	public short[] faceUv;					// loop factory 2 : short ... @faceUv[] - Segment of 'short' values
	public short[] faceVertices;					// loop factory 3 : short ... @faceVertices[] - Segment of 'short' values
	public float[] normals;					// loop factory 4 : float ... @normals[] - Segment of 'float' values
	public byte numOfWeights;					// simple 1 : byte numOfWeights
	public float[] uv;					// loop factory 6 : float ... @uv[] - Segment of 'float' values
	public float[] vertices;					// loop factory 7 : float ... @vertices[] - Segment of 'float' values
	public float[] weights;					// loop factory 8 : float ... @weights[] - Segment of 'float' values

	/**
	 * BOB's toString.
	 */
	@java.lang.Override
	public java.lang.String toString() {
		// The printing order differs from the wire order, and numOfWeights is not printed.
		com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
		dump(sb, "vertices", vertices);
		dump(sb, "uv", uv);
		dump(sb, "normals", normals);
		dump(sb, "faces Norm", faceNormals);
		dump(sb, "faces UV", faceUv);
		dump(sb, "faces Vert", faceVertices);
		dump(sb, "weight", weights);
		return sb.toString();
	}

	/**
	 * Uses java.lang.reflect.Array so that one method can print both short[] and float[]. Each
	 * element is boxed and appended on its own line under the title.
	 */
	private void dump(com.badlogic.gdx.utils.StringBuilder sb, String title, Object array) {
		sb.append(title).append(" :\n");
		for (int i=0; i<Array.getLength(array); i++) {
			sb.append(Array.get(array, i)).append("\n");
		}
	}

}
