package net.ce.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.Mesh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import net.ce.Asset3DEncoder;
import net.ce.BOB;
import net.ce.BobLoader;
import net.ce.Obj3DLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each model format read by the engine, then played frame by frame as the program plays it. */
public class LoadersTest {

	/** A unit quad on the ground, cut into two triangles. */
	private static final String QUAD = "v 0 0 0\nv 1 0 0\nv 0 0 1\nv 1 0 1\nvt 0 0\nvt 1 0\nvt 0 1\nvt 1 1\n"
			+ "vn 0 1 0\nf 1/1/1 2/2/1 4/4/1 3/3/1\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private float dt;

	@Before
	public void setUp() {
		Gdx.graphics = new Graphics(480, 320) {
			@Override
			public float getDeltaTime() {
				return dt;
			}
		};
		Anim3D.shadowSingleton = new Obj3D(Obj3DLoader.loadObj(in(QUAD.getBytes()), true, false), null);
	}

	@Test
	public void objIsReadFlippedAndPlaced() {
		Obj3D plain = new Obj3D(Obj3DLoader.loadObj(in(QUAD.getBytes()), true, false), null);
		Mesh indexed = Obj3DLoader.loadObj(in(QUAD.getBytes()), true, true);
		assertEquals(6, plain.mesh.getNumVertices());
		assertEquals(4, indexed.getNumVertices());
		assertEquals(6, indexed.getNumIndices());
		// corner 2 of the first triangle is vertex 4: (1,0,1), normal up, UV (1,1) flipped to (1,0)
		assertArrayEquals(new float[] { 1, 0, 1, 0, 1, 0, 1, 0 }, vertex(plain.mesh, 2, 8), 1e-6f);
		plain.transform(5, 2, 0, 0, 1);
		assertArrayEquals(new float[] { 6, 2, 1 }, java.util.Arrays.copyOf(vertex(plain.mesh, 2, 8), 3), 1e-5f);
	}

	@Test
	public void sanimPlaysFrameByFrame() throws IOException {
		int s = SAnim3D.loader.S;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		record(b, s, "A#1");
		record(b, s, "A>2");
		record(b, s, "A%1.0");
		for (int f = 0; f < 2; f++) {
			for (int v = 0; v < 4; v++)
				shorts(b, s, 'a', (v % 2) * 1000, f * 1000, (v / 2) * 1000);
			shorts(b, s, 'n', 0, 1000, 0);
			record(b, s, "<");
		}
		record(b, s, "S0.5");
		Anim3D loaded = SAnim3D.loader.loadAnim("quad", null, in(b.toByteArray()), in(QUAD.getBytes()), true, true);
		assertEquals(0.5f, loaded.shadow.scale, 0);
		Anim3D anim = loaded.getNewLightWeightInstance(Anim3D.SHADOW_OFF);
		anim.run(0, true);
		// one second over two frames: a quarter second is half way up, then the top, then half way down
		assertArrayEquals(new float[] { 0.5f, 1f, 0.5f }, playY(anim, 3, 3), 1e-3f);
	}

	@Test
	public void animPlaysFrameByFrame() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(2);
		for (int f = 0; f < 2; f++) {
			d.writeShort(4 * 8);
			for (int v = 0; v < 4; v++)
				for (int x : new int[] { (v % 2) * 1000, f * 2000, (v / 2) * 1000, 0, 1000, 0, 0, 0 })
					d.writeShort(x);
		}
		d.writeShort(1);
		d.writeFloat(1f);
		Anim3D anim = AnimLoader.loadAnim(null, in(bytes.toByteArray()), in(QUAD.getBytes()), true, true);
		anim.run(0, true);
		assertArrayEquals(new float[] { 1f, 2f, 1f }, playY(anim, 3, 3), 1e-3f);
	}

	@Test
	public void bobBmeshAndBanimPlayFrameByFrame() throws Exception {
		// one weight per vertex, (weight 1, bone 0)
		BOB bob = new BOB();
		bob.vertices = new float[] { 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 1 };
		bob.normals = new float[] { 0, 1, 0 };
		bob.uv = new float[] { 0, 0, 1, 0, 0, 1, 1, 1 };
		bob.faceVertices = new short[] { 0, 1, 3, 0, 3, 2 };
		bob.faceUv = bob.faceVertices.clone();
		bob.faceNormals = new short[6];
		bob.numOfWeights = 1;
		bob.weights = new float[] { 1, 0, 1, 0, 1, 0, 1, 0 };
		File bobFile = write("quad.bob", Asset3DEncoder.instance.bob(ByteBuffer.allocate(1024), bob));
		float[] interleaved = new float[4 * 10];
		for (int v = 0; v < 4; v++) {
			float[] one = { v % 2, 0, v / 2, 0, 1, 0, v % 2, 1 - v / 2, 1, 0 };
			System.arraycopy(one, 0, interleaved, v * 10, 10);
		}
		File bmeshFile = write("quad.bmesh", Asset3DEncoder.instance.bmesh(ByteBuffer.allocate(1024), interleaved,
				bob.faceVertices, (byte) 1));
		// one bone moving up by one unit over two frames
		float[][][][] frames = new float[1][2][1][];
		for (int f = 0; f < 2; f++)
			frames[0][f][0] = new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, f, 0, 1 };
		File banimFile = write("quad.banim", Asset3DEncoder.instance.banim(ByteBuffer.allocate(1024), frames,
				new float[] { 1f }));

		Mesh fromBob = BobLoader.loadSkullMesh(bobFile);
		assertEquals(1, Obj3D.getNumOfWeight(fromBob));
		assertArrayEquals(interleaved, vertex(fromBob, 0, 40), 1e-6f);
		BAnim3D anim = new BAnim3D(bmeshFile, banimFile);
		assertArrayEquals(interleaved, anim.vertices, 1e-6f);
		assertArrayEquals(new float[] { 1f }, BobLoader.getDuration(), 0);
		anim.run(0, true);
		float[] y = new float[3];
		for (int i = 0; i < y.length; i++) {
			dt = 0.25f;
			anim.animateAndTransform();
			y[i] = anim.getBones()[13];
		}
		assertArrayEquals(new float[] { 0.5f, 1f, 0.5f }, y, 1e-3f);
	}

	/** Plays ticks of a quarter second; the y of a vertex after each. */
	private float[] playY(Anim3D anim, int ticks, int vertex) {
		float[] y = new float[ticks];
		for (int i = 0; i < ticks; i++) {
			dt = 0.25f;
			anim.animateAndTransform();
			y[i] = vertex(anim.mesh, vertex, 8)[1];
		}
		return y;
	}

	private static float[] vertex(Mesh mesh, int index, int stride) {
		float[] all = new float[mesh.getNumVertices() * stride];
		mesh.getVertices(all);
		return java.util.Arrays.copyOfRange(all, index * stride, index * stride + stride);
	}

	private static InputStream in(byte[] bytes) {
		return new ByteArrayInputStream(bytes);
	}

	private static void record(ByteArrayOutputStream b, int s, String text) {
		StringBuilder r = new StringBuilder(text);
		while (r.length() < s)
			r.append(' ');
		b.write(r.toString().getBytes(), 0, s);
	}

	private static void shorts(ByteArrayOutputStream b, int s, char type, int x, int y, int z) {
		b.write(type);
		for (int v : new int[] { x, y, z }) {
			b.write(v >> 8);
			b.write(v);
		}
		for (int i = 7; i < s; i++)
			b.write(' ');
	}

	private File write(String name, ByteBuffer buffer) throws IOException {
		File f = dir.newFile(name);
		Files.write(f.toPath(), java.util.Arrays.copyOf(buffer.array(), buffer.limit()));
		return f;
	}
}
