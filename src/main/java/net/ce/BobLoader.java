/*
 * Each static loader makes a fresh instance, hands it to FlooDSHelper.loadFromfile, and reads back
 * what the decoder callback (bob, bmesh or banim) stored on it. Mesh building is left to the two
 * Obj3DLoader.mesh methods. FloodsException is wrapped in IOException for meshes but passed
 * through for animations. The static duration is shared by all loaders and changes only in
 * loadSkullAnim, so getDuration returns the speeds of the last animation loaded, or null before
 * any.
 */
package net.ce;

import com.badlogic.gdx.graphics.Mesh;

import java.io.File;
import java.io.IOException;

import net.britenix.floods.FlooDSHelper;
import net.britenix.floods.FloodsException;

/**
 * Reads the model files that Asset3DEncoder writes. A .bob (bob message) holds raw lists and 0-based
 * face indices as an .obj does, with numOfWeights (weight, bone index) pairs per position; a .bmesh
 * (bmesh message) holds the mesh vertices already interleaved (position, normal, UV, then the pairs)
 * and its indices; a .banim (banim message) holds bone matrices per animation and frame, and the
 * speeds. Both mesh messages give a Mesh with one Generic attribute (usage 4) per weight pair.
 * The speeds of the last .banim read are kept for getDuration.
 */
public class BobLoader extends Asset3DDecoder {

	private static float[] duration;

	private final boolean flipV, useIndices;
	private Mesh mesh;
	private float[][][][] frames;
	private float[] speed;

	private BobLoader(boolean flipV, boolean useIndices) throws FloodsException {
		this.flipV = flipV;
		this.useIndices = useIndices;
	}

	public static Mesh loadBob(File bobFile, boolean flipV, boolean useIndices) throws IOException {
		try {
			BobLoader loader = new BobLoader(flipV, useIndices);
			FlooDSHelper.loadFromfile(loader, bobFile);
			return loader.mesh;
		} catch (FloodsException e) {
			throw new IOException("Unable to load " + bobFile, e);
		}
	}

	public static Mesh loadSkullMesh(File bmeshFile) throws IOException {
		return loadBob(bmeshFile, true, true);
	}

	/**
	 * One extra animation is added at the end for BAnim3D.rewind, which points its single frame at
	 * the first frame of the animation it blends into.
	 */
	public static float[][][][] loadSkullAnim(File banimFile) throws FloodsException {
		BobLoader loader = new BobLoader(false, false);
		FlooDSHelper.loadFromfile(loader, banimFile);
		// The file must hold a banim message with at least one animation that has a frame;
		// otherwise loader.frames is null or empty and these lines throw.
		float[][][][] frames = new float[loader.frames.length + 1][][][];
		System.arraycopy(loader.frames, 0, frames, 0, loader.frames.length);
		// The added frame is the same array object as frame 0 of animation 0, not a copy.
		frames[loader.frames.length] = new float[][][] { loader.frames[0][0] };
		duration = loader.speed;
		return frames;
	}

	public static float[] getDuration() {
		return duration;
	}

	@Override
	protected void banim(float[][][][] frames, float[] speed) {
		this.frames = frames;
		this.speed = speed;
	}

	@Override
	protected void bob(BOB bob) {
		// Flips V of each UV pair in place (odd indices), changing the decoded arrays: 0.25
		// becomes 0.75.
		if (flipV)
			for (int i = 1; i < bob.uv.length; i += 2)
				bob.uv[i] = 1 - bob.uv[i];
		// The face index arrays arrive as shorts and are widened to ints, because the mesh builder
		// takes int indices.
		mesh = Obj3DLoader.mesh(bob.vertices, bob.normals, bob.uv, ints(bob.faceVertices), ints(bob.faceNormals),
				ints(bob.faceUv), bob.weights, bob.numOfWeights, useIndices);
	}

	@Override
	protected void bmesh(float[] vertices, short[] polygons, byte numOfWeights) {
		mesh = Obj3DLoader.mesh(vertices, polygons, numOfWeights);
	}

	@Override
	public byte getMsgSize() {
		return 2;
	}

	/**
	 * Copies element by element because a short[] cannot be cast to an int[]; each value keeps its
	 * sign.
	 */
	private static int[] ints(short[] s) {
		int[] a = new int[s.length];
		for (int i = 0; i < a.length; i++)
			a[i] = s[i];
		return a;
	}
}
