/*
 * Parses the .obj, then walks the .sanim text in fixed records of S chars, gathering positions and
 * normals until each '<' record packs them into one frame of shorts. Animation records make slots
 * in the frames array, which '<' records fill in order, and speeds collect in a list that becomes
 * an array at the end. The public loadAnim works out the counts from the .obj and calls the
 * protected one with a fresh speed list. shadowScale is instance state reset on each public call.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.ce.Obj3DLoader;
import net.britenix.util.ByteUtil;

/**
 * Loads a .sanim with the .obj mesh it moves into an SAnim3D. The .sanim is read as records of S
 * chars, one byte each (the type in char 0, padded with spaces):
 * <ul>
 * <li>{@code A#count} first: the number of animations; one more is added for SAnim3D.rewind.</li>
 * <li>{@code A>frames} starts the next animation, {@code A%speed} adds a speed (seconds per run),
 * {@code A@index speed} makes the next animation share the frames of animation index.</li>
 * <li>{@code a} / {@code n} + 6 bytes: a position / normal of the .obj, three big-endian shorts,
 * 1000 units per world unit, in .obj order.</li>
 * <li>{@code <} ends a frame, {@code Sscale} sets the shadow blob scale.</li>
 * </ul>
 */
public class SAnimLoader {

	/**
	 * The length of every record in chars, and so the place of each field in it.
	 */
	protected final int S = 10;

	protected float shadowScale;

	public Anim3D loadAnim(String name, Texture texture, InputStream anim, InputStream obj, boolean flipV,
			boolean useIndices) throws IOException {
		Obj3DLoader o = new Obj3DLoader(obj, flipV);
		int vNum = o.verts.length / 3, nNum = o.norms.length / 3;
		shadowScale = 1;
		// num sizes the gathering arrays to the larger of the position and normal counts times 3,
		// so either kind of record fits.
		return loadAnim(o.facesNormals, o.uvs.length / 2, Math.max(vNum, nNum) * 3, vNum, nNum,
				o.facesVerts.length / 3, anim, o.facesVerts, o.facesUV, o.uvs, useIndices, new ArrayList<Float>(),
				false, o.toMesh(useIndices), texture);
	}

	/**
	 * Each frame holds 8 shorts per mesh vertex (position, normal, UV x 1000): per .obj position when
	 * useIndices, else per face corner.
	 */
	protected Anim3D loadAnim(int[] facesNormals, int uNum, int num, int vNum, int nNum, int numF,
			InputStream anim, int[] facesVerts, int[] facesUV, float[] uv, boolean useIndices,
			List<Float> speed, boolean modelOnly, Mesh mesh, Texture texture) throws IOException {
		// ISO-8859-1 keeps one char per byte, so charAt gives back the raw bytes of the short
		// fields.
		String s = new String(anim.readAllBytes(), "ISO-8859-1");
		anim.close();
		short[][][] frames = null;
		float[] vertices = new float[num], normals = new float[num];
		int animIdx = -1, frameIdx = 0, v = 0, n = 0;
		// A trailing piece shorter than S chars is ignored.
		for (int r = 0; r + S <= s.length(); r += S) {
			String rec = s.substring(r, r + S);
			char type = rec.charAt(0);
			if (type == 'a' || type == 'n') {
				float[] into = type == 'a' ? vertices : normals;
				int i = type == 'a' ? v : n;
				for (int k = 0; k < 3; k++)
					into[i + k] = ByteUtil.getShortFromByte((byte) rec.charAt(1 + 2 * k), (byte) rec.charAt(2 + 2 * k));
				if (type == 'a') v += 3; else n += 3;
			} else if (type == '<') {
				// Sized per corner even when indexed; indexed writes land by position, so when
				// there are fewer positions than corners the later slots stay 0.
				short[] f = new short[numF * 3 * 8];
				for (int i = 0; i < numF * 3; i++) {
					int o = (useIndices ? facesVerts[i] : i) * 8;
					for (int k = 0; k < 3; k++) {
						f[o + k] = (short) vertices[facesVerts[i] * 3 + k];
						if (nNum > 0)
							f[o + 3 + k] = (short) normals[facesNormals[i] * 3 + k];
					}
					if (uNum > 0) {
						// UVs come from the .obj, not the .sanim, scaled by 1000: 0.25 becomes
						// 250.
						f[o + 6] = (short) (uv[facesUV[i] * 2] * 1000);
						f[o + 7] = (short) (uv[facesUV[i] * 2 + 1] * 1000);
					}
				}
				frames[animIdx][frameIdx++] = f;
				// Resets both write cursors so the next frame's records start again at the first
				// position and normal.
				v = 0;
				n = 0;
			} else if (type == 'S') {
				// Reads chars 1 to 6: "S1.5" padded with spaces gives 1.5.
				shadowScale = Float.parseFloat(rec.substring(1, S - 3).trim());
			} else if (type == 'A') {
				String val = rec.substring(2).trim();
				if (rec.charAt(1) == '#') {
					int count = Integer.parseInt(val);
					// count slots plus the rewind slot, which starts with one empty frame; an 'A#'
					// record must come before any '>' or '@'.
					frames = new short[count + 1][][];
					frames[count] = new short[][] { new short[0] };
				} else if (rec.charAt(1) == '>') {
					// Each '>' moves to the next slot; the '<' records after it fill its frames
					// from index 0.
					frames[++animIdx] = new short[Integer.parseInt(val)][];
					frameIdx = 0;
				} else if (rec.charAt(1) == '%') {
					speed.add(Float.parseFloat(val));
				} else if (rec.charAt(1) == '@') {
					String[] vals = val.split(" ");
					// The shared animation is the same array object; its index is read as a float
					// and then truncated, so "2.0" gives 2.
					frames[++animIdx] = frames[(int) Float.parseFloat(vals[0])];
					speed.add(Float.parseFloat(vals[1]));
				}
			}
		}
		float[] speeds = new float[speed.size()];
		for (int i = 0; i < speeds.length; i++)
			speeds[i] = speed.get(i);
		// modelOnly leaves out the mesh, the texture and shadowScale.
		if (modelOnly)
			return new SAnim3D(frames, speeds);
		SAnim3D ret = new SAnim3D(mesh, texture, frames, speeds);
		ret.shadow.scale = shadowScale;
		return ret;
	}
}
