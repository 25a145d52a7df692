/*
 * Builds the mesh first, then decodes the whole .anim byte array. AnimDecoder calls transform,
 * which turns the short frames into floats and keeps them and the speeds for the Anim3D
 * constructor. The .obj stream is closed by Obj3DLoader, the .anim stream here.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;

import java.io.IOException;
import java.io.InputStream;

import net.ce.AnimDecoder;
import net.ce.Obj3DLoader;
import net.britenix.floods.FloodsException;

/**
 * Loads an .anim with the .obj mesh it moves into a float-frame Anim3D. The .anim is AnimDecoder's
 * transform message: frames of 8 shorts per mesh vertex (position, normal, UV x 1000, as SAnim3D
 * holds them; per .obj position when useIndices, else per face corner) and the speeds. One extra
 * animation is added at the end for Anim3D.rewind.
 */
public class AnimLoader extends AnimDecoder {

	private float[][][] frames;
	private float[] speeds;

	private AnimLoader() throws FloodsException {
	}

	public static Anim3D loadAnim(Texture texture, InputStream anim, InputStream obj, boolean flipV,
			boolean useIndices) throws IOException {
		Mesh mesh = Obj3DLoader.loadObj(obj, flipV, useIndices);
		try {
			AnimLoader loader = new AnimLoader();
			loader.decode(anim.readAllBytes());
			anim.close();
			// loader.frames stays null when the data held no transform message.
			return new Anim3D(mesh, texture, loader.frames, loader.speeds);
		} catch (FloodsException e) {
			throw new IOException("Unable to load animation", e);
		}
	}

	@Override
	protected void transform(short[][][] s, float[] speed) {
		frames = new float[s.length + 1][][];
		for (int a = 0; a < s.length; a++) {
			frames[a] = new float[s[a].length][];
			for (int f = 0; f < s[a].length; f++) {
				frames[a][f] = new float[s[a][f].length];
				for (int i = 0; i < s[a][f].length; i++)
					frames[a][f][i] = s[a][f][i] / 1000f;
			}
		}
		// The rewind animation starts as one frame shared with frame 0 of animation 0; with no
		// animations this line throws.
		frames[s.length] = new float[][] { frames[0][0] };
		speeds = speed;
	}

	@Override
	public byte getMsgSize() {
		return 2;
	}
}
