/*
 * Parses an animation stream made of fixed-length records of S characters into SAnim3D frame
 * arrays. Leading characters tell records apart: an animation count, per-animation frame counts,
 * speeds, aliases, a shadow scale, and position and normal records for each frame, closed by a '<'
 * record. At each frame end the gathered positions and normals are merged with the face tables and
 * UVs into one short array of eight entries per vertex, laid out either per face corner or per
 * shared vertex. The count record must precede all others that touch animFrames, and an 'A>' or
 * 'A@' record must precede the frames of its slot.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import net.britenix.util.ByteUtil;

public class SAnimLowMemLoader extends SAnimLoader {

	@Override
	protected Anim3D loadAnim(int[] facesNormals, int uNum, int num,
		int vNum, int nNum, int numF, InputStream anim, int[] facesVerts,
		int[] facesUV, float[] uv, boolean useIndices, List<Float> speed,
		boolean modelOnly, Mesh mesh, Texture texture) throws IOException {
		// read the animation frames
		short[][][] animFrames = null;
		// Starts at -1 so the first 'A>' or 'A@' record moves it to slot 0.
		int animIdx = -1;
		int frameIdx = 0;

		// will hold the raw vertices of the mesh
		float[] vertices = new float[num];
		// will hold the normals of the mesh
		float[] normals = new float[num];

		int vertexIndex = 0;
		int normalIndex = 0;
		// ISO-8859-1 maps each byte to the char with the same value, so casting a char back to
		// byte in create3DAnimElem recovers the raw byte.
		BufferedReader reader = new BufferedReader(new InputStreamReader(anim, "ISO-8859-1"));
		char[] lineBuff = new char[S];
		int charsRead = 0;
		StringBuilder sb = new StringBuilder();
		while (true) {
			// read may return fewer chars than the buffer holds, so sb collects them and charsRead
			// counts them until a whole record is present.
			int count = reader.read(lineBuff);
			if (count == -1) {
				// end of stream reached
				break;
			}
			charsRead += count;
			sb.append(lineBuff, 0, count);
			// Only the first S chars are handled on this pass; any surplus stays in sb and in
			// charsRead for a later pass.
			if (charsRead >= S) {
				// we filled up a chunk. Get it, and continue.
				charsRead -= S;
				if (sb.charAt(0) == 'a') {
					// a vertex
					vertexIndex = create3DAnimElem(vertices, vertexIndex, sb);
					sb.delete(0, S);
					continue;
				}
				else if (sb.charAt(0) == 'n') {
					// a normal
					normalIndex = create3DAnimElem(normals, normalIndex, sb);
					sb.delete(0, S);
					continue;
				}
				else if (sb.charAt(0) == '<') {
					// indicates the end of a frame
					animFrames[animIdx][frameIdx] =
						new short[numF * 3 * 8];
					// The frame was just sized for every face corner at eight shorts each;
					// resetting both indices lets the next frame's records refill the buffers from
					// the start.
					vertexIndex = 0;
					normalIndex = 0;
					int vertexCount = numF * 3;
					// With indices there is one entry per mesh vertex, otherwise each face corner
					// gets its own copy of position, normal and UV.
					if (useIndices) {
						indices(facesNormals, uNum, vNum, nNum, facesVerts, facesUV, uv, animFrames, animIdx, frameIdx, vertices, normals, vertexCount);
					}
					else {
						duplicateVertex(facesNormals, uNum, nNum, facesVerts, facesUV, uv, animFrames, animIdx, frameIdx, vertices, normals, vertexCount);
					}
					frameIdx++;
					sb.delete(0, S);
					continue;
				}
				else if (sb.charAt(0) == 'A') {
					if (sb.charAt(1) == '>') {
						// set a new animation size
						frameIdx = 0;
						int animSize =
							Integer.parseInt(sb.substring(2, S - 2).trim());
						// The frame count comes from chars 2 to S - 2 with surrounding spaces
						// trimmed; the new slot gets that many frame references, filled in by
						// later '<' records.
						animIdx++;
						animFrames[animIdx] = new short[animSize][];
						sb.delete(0, S);
						continue;
					}
					else if (sb.charAt(1) == '#') {
						// initialize a new animation
						int animCount =
							Integer.parseInt(sb.substring(2, S - 2).trim());
						// One extra slot past the declared count is the reserved single-frame slot
						// that SAnim3D.rewind repoints.
						animFrames = new short[animCount + 1][][];
						// set the default animation with no frame
						animFrames[animCount] = new short[1][];
						animFrames[animCount][0] = new short[0];
						sb.delete(0, S);
						continue;
					}
					else if (sb.charAt(1) == '%') {
						// set a new animation speed
						speed.add(Float.parseFloat(sb.substring(2, S - 2).trim()));
						sb.delete(0, S);
						continue;
					}
					else if (sb.charAt(1) == '@') {
						// detect an alias. set an alias and an animation speed
						String[] vals = sb.substring(2, S).trim().split(" ");
						// An alias names an earlier slot and a speed; the new slot shares that
						// slot's frame arrays by reference, which is why SAnim3D's resize checks
						// identity.
						int aliasIdx = (int) Float.parseFloat(vals[0]);
						float aSpeed = Float.parseFloat(vals[1]);
						animIdx++;
						animFrames[animIdx] = animFrames[aliasIdx];
						speed.add(aSpeed);
						sb.delete(0, S);
						continue;
					}
				}
				// The shadow scale is read from chars 1 to S - 3 into the inherited shadowScale
				// and is applied only to renderable animations.
				if (sb.charAt(0) == 'S') {
					// the shadow scale
					shadowScale =
						Float.parseFloat(sb.substring(
							1, S - 3).trim());
					sb.delete(0, S);
				}
			}
		}
		reader.close();

		// create the animation array
		float[] speeds = new float[speed.size()];
		// Speeds keep the order in which their 'A%' and 'A@' records appear.
		for (int i = 0; i < speed.size(); i++) {
			speeds[i] = speed.get(i).floatValue();
		}

		Anim3D ret;
		// create either a model-only or a renderable animation
		if (modelOnly) {
			ret = new SAnim3D(animFrames, speeds);
		}
		else {
			ret = new SAnim3D(mesh, texture, animFrames, speeds);
			ret.shadow.scale = shadowScale;
		}

		return ret;
	}

	/**
	 * Reads one value from each of the three char pairs at chars 1 to 6, stores them at the given
	 * index and returns the index three further on: from 0 it fills 0, 1 and 2 and returns 3. Used
	 * for both positions and normals.
	 */
	protected int create3DAnimElem(float[] normals, int normalIndex, StringBuilder sb) {
		// read three shorts, each stored as two chars
		normals[normalIndex] =
			ByteUtil.getShortFromByte((byte) sb.charAt(1),
				(byte) sb.charAt(2));
		normals[normalIndex + 1] =
			ByteUtil.getShortFromByte((byte) sb.charAt(3),
				(byte) sb.charAt(4));
		normals[normalIndex + 2] =
			ByteUtil.getShortFromByte((byte) sb.charAt(5),
				(byte) sb.charAt(6));
		return normalIndex + 3;
	}

	private void duplicateVertex(int[] facesNormals, int uNum, int nNum,
		int[] facesVerts, int[] facesUV, float[] uv,
		short[][][] animFrames, int animIdx, int frameIdx, float[] vertices,
		float[] normals, int faceVertexCount) {
		int outIndex = 0;
		// faceVertexCount is numF * 3; the face tables hold per-corner indices, scaled by 3 for
		// xyz triples and by 2 for uv pairs.
		for (int i = 0; i < faceVertexCount; i++) {
			// loop each vertice point to the animation array
			int vertIdx = facesVerts[i] * 3;

			animFrames[animIdx][frameIdx][outIndex++] = (short) vertices[vertIdx];
			animFrames[animIdx][frameIdx][outIndex++] = (short) vertices[vertIdx + 1];
			animFrames[animIdx][frameIdx][outIndex++] = (short) vertices[vertIdx + 2];

			// Normals and UVs are written only when the model has them, and outIndex advances only
			// past what is written.
			if (nNum > 0) {
				int normIdx = facesNormals[i] * 3;
				animFrames[animIdx][frameIdx][outIndex++] = (short) normals[normIdx];
				animFrames[animIdx][frameIdx][outIndex++] = (short) normals[normIdx + 1];
				animFrames[animIdx][frameIdx][outIndex++] = (short) normals[normIdx + 2];
			}

			if (uNum > 0) {
				int textIdx = facesUV[i] * 2;
				// UV coordinates are stored multiplied by 1000
				animFrames[animIdx][frameIdx][outIndex++] = (short) (uv[textIdx] * 1000);
				animFrames[animIdx][frameIdx][outIndex++] = (short) (uv[textIdx + 1] * 1000);
			}
		}
	}
	private void indices(int[] facesNormals, int uNum, int vNum, int nNum,
		int[] facesVerts, int[] facesUV, float[] uv,
		short[][][] animFrames, int animIdx, int frameIdx, float[] vertices,
		float[] normals, int faceVertexCount) {

		// first only create vertexes
		for (int i = 0; i < vNum; i++) {
			int offset1 = i * 8;
			int offset2 = i * 3;

			animFrames[animIdx][frameIdx][offset1++] = (short) vertices[offset2++];
			animFrames[animIdx][frameIdx][offset1++] = (short) vertices[offset2++];
			animFrames[animIdx][frameIdx][offset1++] = (short) vertices[offset2++];
		}

		for (int i = 0; i < faceVertexCount; i++) {
			// loop each vertice point to the animation array
			int vertIdx = facesVerts[i];
			// Each corner writes its normal and UV into the slot of the vertex it uses, just after
			// the position; a vertex shared by several corners keeps the values of the last
			// corner.
			int outIndex = (vertIdx * 8) + 3;
			if (nNum > 0) {
				int normIdx = facesNormals[i] * 3;
				animFrames[animIdx][frameIdx][outIndex++] = (short) normals[normIdx];
				animFrames[animIdx][frameIdx][outIndex++] = (short) normals[normIdx + 1];
				animFrames[animIdx][frameIdx][outIndex++] = (short) normals[normIdx + 2];
			}

			if (uNum > 0) {
				int textIdx = facesUV[i] * 2;
				// UV coordinates are stored multiplied by 1000
				animFrames[animIdx][frameIdx][outIndex++] = (short) (uv[textIdx] * 1000);
				animFrames[animIdx][frameIdx][outIndex++] = (short) (uv[textIdx + 1] * 1000);
			}
		}
	}
}
