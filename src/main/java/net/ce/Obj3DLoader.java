/*
 * Parses an .obj line by line into flat arrays, then lays them out as one interleaved vertex
 * buffer for a Mesh. The constructor fills the six public arrays; toMesh and loadObj pass them to
 * the first static mesh, which interleaves them and builds indices when asked. That method hands
 * off to the second static mesh, which declares the attributes and uploads the data. BobLoader
 * calls both static mesh methods with its own arrays and weights.
 */
package net.ce;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Wavefront .obj read into its raw lists: v and vn 3 floats each, vt 2 floats (V turned to 1 - V
 * when flipV), and the faces as 0-based indices into them, three per triangle (larger polygons are
 * cut as fans). Meshes hold 8 floats per vertex: position, normal, UV.
 */
public class Obj3DLoader {

	public final float[] verts, norms, uvs;
	public final int[] facesVerts, facesNormals, facesUV;

	public Obj3DLoader(InputStream in, boolean flipV) throws IOException {
		List<Float> v = new ArrayList<Float>(), vn = new ArrayList<Float>(), vt = new ArrayList<Float>();
		List<Integer> fv = new ArrayList<Integer>(), fn = new ArrayList<Integer>(), ft = new ArrayList<Integer>();
		// ISO-8859-1 maps every byte to one char, so no input fails to decode.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
		String line;
		while ((line = reader.readLine()) != null) {
			// A blank line splits into one empty token, which matches no keyword and is skipped.
			String[] t = line.trim().split("\\s+");
			// Lines other than v, vn, vt and f are ignored, and only the first three numbers of a
			// v or vn line are read.
			if (t[0].equals("v") || t[0].equals("vn")) {
				List<Float> l = t[0].equals("v") ? v : vn;
				for (int i = 1; i <= 3; i++)
					l.add(Float.parseFloat(t[i]));
			} else if (t[0].equals("vt")) {
				vt.add(Float.parseFloat(t[1]));
				vt.add(flipV ? 1 - Float.parseFloat(t[2]) : Float.parseFloat(t[2]));
			} else if (t[0].equals("f")) {
				// Fan cut: the quad f a b c d gives (a, b, c) and (a, c, d); a triangle makes one
				// pass with i = 3.
				for (int i = 3; i < t.length; i++) {
					for (String corner : new String[] { t[1], t[i - 1], t[i] }) {
						// Corners are v/vt/vn, so part 1 is the UV and part 2 the normal; a corner
						// like 3//5 has an empty UV part.
						String[] p = corner.split("/");
						fv.add(index(p, 0));
						ft.add(index(p, 1));
						fn.add(index(p, 2));
					}
				}
			}
		}
		// Closing the reader also closes the caller's stream.
		reader.close();
		verts = floats(v);
		norms = floats(vn);
		uvs = floats(vt);
		facesVerts = ints(fv);
		facesNormals = ints(fn);
		facesUV = ints(ft);
	}

	public Mesh toMesh(boolean useIndices) {
		return mesh(verts, norms, uvs, facesVerts, facesNormals, facesUV, null, 0, useIndices);
	}

	public static Mesh loadObj(InputStream in, boolean flipV, boolean useIndices) {
		try {
			return new Obj3DLoader(in, flipV).toMesh(useIndices);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Builds the mesh from the raw lists. Indexed: one vertex per position, which takes the normal,
	 * UV and weights of the last face corner using it, and the faces as indices. Otherwise one vertex
	 * per face corner. Each vertex ends with numOfWeights pairs taken from weights by position.
	 */
	static Mesh mesh(float[] verts, float[] norms, float[] uvs, int[] facesVerts, int[] facesNormals,
			int[] facesUV, float[] weights, int numOfWeights, boolean useIndices) {
		// Example: with 2 weight pairs a vertex is 8 + 4 = 12 floats.
		int stride = 8 + numOfWeights * 2;
		// Indexed: one vertex per position; otherwise one per corner, so 12 triangles give 36
		// vertices.
		int count = useIndices ? verts.length / 3 : facesVerts.length;
		float[] out = new float[count * stride];
		for (int i = 0; i < facesVerts.length; i++) {
			// o is the slot's first float, found from the position index when indexed and from the
			// corner number otherwise.
			int o = (useIndices ? facesVerts[i] : i) * stride;
			System.arraycopy(verts, facesVerts[i] * 3, out, o, 3);
			// Normals and UVs are optional; with none in the file their floats stay 0.
			if (norms.length > 0)
				System.arraycopy(norms, facesNormals[i] * 3, out, o + 3, 3);
			if (uvs.length > 0)
				System.arraycopy(uvs, facesUV[i] * 2, out, o + 6, 2);
			// Weights belong to positions, so they are found through the position index,
			// numOfWeights * 2 floats each.
			if (numOfWeights > 0)
				System.arraycopy(weights, facesVerts[i] * numOfWeights * 2, out, o + 8, numOfWeights * 2);
		}
		// A non-indexed mesh gets an empty index array, which the second mesh method does not
		// upload.
		short[] indices = new short[useIndices ? facesVerts.length : 0];
		for (int i = 0; i < indices.length; i++)
			indices[i] = (short) facesVerts[i];
		return mesh(out, indices, numOfWeights);
	}

	/** A mesh over interleaved vertices: position, normal, UV, then numOfWeights Generic pairs. */
	static Mesh mesh(float[] vertices, short[] indices, int numOfWeights) {
		// The usages, 0 for position, 2 for normal, 3 for texture coordinates and 4 for each
		// weight pair, follow the interleaved order, so every attribute's offset matches the
		// stride used above.
		VertexAttribute[] attributes = new VertexAttribute[3 + numOfWeights];
		attributes[0] = new VertexAttribute(0, 3, "a_position");
		attributes[1] = new VertexAttribute(2, 3, "a_normal");
		attributes[2] = new VertexAttribute(3, 2, "a_texCoord0");
		for (int i = 0; i < numOfWeights; i++)
			attributes[3 + i] = new VertexAttribute(4, 2, "a_weight" + i);
		// The vertex count is found again from the float count: 120 floats with one weight pair
		// (stride 10) give 12 vertices.
		Mesh mesh = new Mesh(true, vertices.length / (8 + numOfWeights * 2), indices.length, attributes);
		mesh.setVertices(vertices);
		if (indices.length > 0)
			mesh.setIndices(indices);
		return mesh;
	}

	private static int index(String[] p, int i) {
		// .obj indices start at 1, so "7" becomes 6; a missing or empty part becomes 0.
		return i < p.length && !p[i].isEmpty() ? Integer.parseInt(p[i]) - 1 : 0;
	}

	private static float[] floats(List<Float> l) {
		float[] a = new float[l.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = l.get(i);
		return a;
	}

	private static int[] ints(List<Integer> l) {
		int[] a = new int[l.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = l.get(i);
		return a;
	}
}
