/*
 * Loads each model format the engine reads (obj, sanim, anim, bob with bmesh and banim, 3da, fsq,
 * fx and ext) from bytes built in the test or files in a temporary folder. The animations are then
 * played tick by tick, and vertex or bone positions are compared after each tick. setUp installs
 * stub Gdx graphics, files and GL before every test. Its getDeltaTime returns the field dt, so
 * each tick lasts exactly as long as the test sets, usually a quarter second. The helpers encode
 * records and shorts in the formats the loaders read, and they write files under the rule's
 * folder.
 */
package net.ce.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.ce.Asset3DEncoder;
import net.ce.BOB;
import net.ce.BobLoader;
import net.ce.CE;
import net.ce.Obj3DLoader;
import net.ce.tool.FSQLoader;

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

	/**
	 * dt is read by the stub Graphics on each frame; the play helpers set it to 0.25 before each
	 * tick.
	 */
	private float dt;

	@Before
	public void setUp() {
		Gdx.graphics = new Graphics(480, 320) {
			@Override
			public float getDeltaTime() {
				return dt;
			}
		};
		Gdx.files = new com.badlogic.gdx.Files();
		Gdx.gl = Gdx.gl20 = new GL20();
		// The shadow singleton is set again before each test, before any animation is loaded.
		Anim3D.shadowSingleton = new Obj3D(Obj3DLoader.loadObj(in(QUAD.getBytes()), true, false), null);
	}

	@Test
	public void objIsReadFlippedAndPlaced() {
		Obj3D plain = new Obj3D(Obj3DLoader.loadObj(in(QUAD.getBytes()), true, false), null);
		// The flag true in the last argument asks for an indexed mesh: 4 shared vertices and 6
		// indices, instead of 6 separate corners.
		Mesh indexed = Obj3DLoader.loadObj(in(QUAD.getBytes()), true, true);
		assertEquals(6, plain.mesh.getNumVertices());
		assertEquals(4, indexed.getNumVertices());
		assertEquals(6, indexed.getNumIndices());
		// corner 2 of the first triangle is vertex 4: (1,0,1), normal up, UV (1,1) flipped to (1,0)
		assertArrayEquals(new float[] { 1, 0, 1, 0, 1, 0, 1, 0 }, vertex(plain.mesh, 2, 8), 1e-6f);
		// With rotation 0 and scale 1, the transform only moves the mesh: (1,0,1) plus (5,2,0)
		// gives (6,2,1).
		plain.transform(5, 2, 0, 0, 1);
		assertArrayEquals(new float[] { 6, 2, 1 }, java.util.Arrays.copyOf(vertex(plain.mesh, 2, 8), 3), 1e-5f);
	}

	@Test
	public void sanimPlaysFrameByFrame() throws IOException {
		Anim3D loaded = SAnim3D.loader.loadAnim("quad", null, in(sanim()), in(QUAD.getBytes()), true, true);
		assertEquals(0.5f, loaded.shadow.scale, 0);
		// The light-weight instance is played with the shadow off, and the loaded anim keeps its
		// own shadow.
		Anim3D anim = loaded.getNewLightWeightInstance(Anim3D.SHADOW_OFF);
		anim.run(0, true);
		// one second over two frames: a quarter second is half way up, then the top, then half way down
		assertArrayEquals(new float[] { 0.5f, 1f, 0.5f }, playY(anim, 3, 3), 1e-3f);
	}

	@Test
	public void animPlaysFrameByFrame() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// These four shorts are the header AnimLoader reads before the frames.
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(2);
		for (int f = 0; f < 2; f++) {
			// 32 values per frame, 4 vertices times 8 shorts; positions are in thousandths, so f *
			// 2000 puts frame 1 at y 2.
			d.writeShort(4 * 8);
			for (int v = 0; v < 4; v++)
				for (int x : new int[] { (v % 2) * 1000, f * 2000, (v / 2) * 1000, 0, 1000, 0, 0, 0 })
					d.writeShort(x);
		}
		// Then come one more short and a float of 1 second, so two frames over one second give y
		// 1, 2 and 1 at the quarters.
		d.writeShort(1);
		d.writeFloat(1f);
		Anim3D anim = AnimLoader.loadAnim(null, in(bytes.toByteArray()), in(QUAD.getBytes()), true, true);
		anim.run(0, true);
		assertArrayEquals(new float[] { 1f, 2f, 1f }, playY(anim, 3, 3), 1e-3f);
		// played once to its end, it plays again when run anew
		anim.run(0, false);
		playY(anim, 8, 3);
		anim.run(0);
		float[] again = playY(anim, 2, 3);
		// After run(0) the anim moves again, so two ticks in a row no longer give the same y.
		assertNotEquals(again[0], again[1], 1e-3f);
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
		// Each vertex has one pair: weight 1 and bone 0.
		bob.weights = new float[] { 1, 0, 1, 0, 1, 0, 1, 0 };
		File bobFile = write("quad.bob", Asset3DEncoder.instance.bob(ByteBuffer.allocate(1024), bob));
		float[] interleaved = boneQuad();

		Mesh fromBob = BobLoader.loadSkullMesh(bobFile);
		assertEquals(1, Obj3D.getNumOfWeight(fromBob));
		// The mesh converted from BOB must match the bmesh layout of 10 floats per vertex that
		// boneQuad builds, including its flipped V.
		assertArrayEquals(interleaved, vertex(fromBob, 0, 40), 1e-6f);
		BAnim3D anim = new BAnim3D(new File(dir.getRoot(), "quad.bmesh"), new File(dir.getRoot(), "quad.banim"));
		assertArrayEquals(interleaved, anim.vertices, 1e-6f);
		// getDuration is static and reports the durations read by the last banim load.
		assertArrayEquals(new float[] { 1f }, BobLoader.getDuration(), 0);
		anim.run(0, true);
		assertArrayEquals(new float[] { 0.5f, 1f, 0.5f }, playBoneY(anim, 3), 1e-3f);
	}

	@Test
	public void threeDaAndCamGiveAViewThatFollowsAMover() throws IOException {
		CE.setHome(dir.getRoot().getPath());
		text("quad.obj", QUAD);
		png("quad.png");
		// The 3da lists the mesh, the texture, then an indiced line whose pairs become the
		// anchors.
		text("ground.3da", "quad.obj\nquad.png\nindiced 1,2 3,4\n");
		text("map.cam", "0:10:-10\n5:20:5\n");
		Obj3D ground = Obj3D.loadFrom3da(CE.getAsset3DAHandler("ground"));
		assertEquals(4, ground.mesh.getNumVertices());
		assertEquals(6, ground.mesh.getNumIndices());
		assertArrayEquals(new short[][] { { 1, 2 }, { 3, 4 } }, ground.anchors);
		// The texture is cached under its file name, so the mesh holds the same instance the cache
		// has.
		assertSame(Obj3D.textureCache.get("quad.png"), ground.texture);
		assertEquals(32, ground.texture.getWidth());

		G3DScene scene = new G3DScene();
		scene.create();
		// Line n of map.cam becomes the coordinates of zone n + 1, so the second line lands in
		// zoneCamCoords[2].
		scene.cam.initZones(CE.getAssetFileHandle("map.cam").readString().split("\n"));
		assertArrayEquals(new float[] { 5, 20, 5 }, scene.cam.zoneCamCoords[2], 0);
		// the locked camera keeps zone 1's offset from a walker, frame after frame, and looks at its feet
		Anim3D walker = new Anim3D();
		for (int f = 1; f <= 3; f++) {
			walker.x = f;
			// In zone 1 the offset is (0,10,-10), so a walker at (f,0,0) puts the camera at
			// (f,10,-10). Looking at the walker's feet leaves no x in the direction.
			scene.cam.computeCam((byte) 1, walker);
			assertEquals(f, scene.cam.position.x, 1e-5f);
			assertEquals(10, scene.cam.position.y, 1e-5f);
			assertEquals(-10, scene.cam.position.z, 1e-5f);
			assertEquals(0, scene.cam.direction.x, 1e-5f);
		}
	}

	@Test
	public void fsqFxAndExtPlayFrameByFrame() throws Exception {
		CE.setHome(dir.getRoot().getPath());
		boneQuad();
		png("quad.png");
		// The fsq lists the bmesh, the banim and the texture of one boned model.
		text("walk.fsq", "quad.bmesh\nquad.banim\nquad.png\n");
		write("spark.sanim", ByteBuffer.wrap(sanim()));
		text("spark.obj", QUAD);
		png("spark.fx.png");
		// one state: fly from the source to the target at 10 units a second, fading out; then the sound
		text("spark.fx", "1/1/9/2/0/10\n#boom");
		text("map.ext", "03\n1 E/spark/2/0.5/1\n2 B/walk/none/4/0/4\n");

		BAnim3D walk = (BAnim3D) FSQLoader.load(new File(dir.getRoot(), "walk.fsq").getPath());
		assertEquals(32, walk.texture.getWidth());
		walk.run(0, true);
		assertArrayEquals(new float[] { 0.5f, 1f, 0.5f }, playBoneY(walk, 3), 1e-3f);

		assertEquals(3, ExtLoader.load(CE.getAssetFileHandle("map.ext")));
		final List<Object> registered = new ArrayList<Object>();
		// The proxy records each call as its method name followed by its arguments. The expected
		// list reuses registered.get(3) and get(8), because ExtLoader makes those objects itself.
		ExtLoader.ExtRegister registrar = (ExtLoader.ExtRegister) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ExtLoader.ExtRegister.class }, (proxy, method, args) -> {
					registered.add(method.getName());
					registered.addAll(java.util.Arrays.asList(args));
					return null;
				});
		Obj3D from = new Obj3D(), to = new Obj3D();
		to.x = 3;
		to.z = 4;
		// Registering ext 1 gives setYoffset and then registerEmitter with the fx, 2, 0.5 and 1;
		// ext 2 gives registerAnim with the decoration and true.
		ExtLoader.registerIfNeeded(from, registrar, 1);
		ExtLoader.registerIfNeeded(from, registrar, 2);
		assertEquals("boom", Fx3D.sndName);
		assertEquals(java.util.Arrays.asList("setYoffset", 0f, "registerEmitter", registered.get(3), (byte) 2, 0.5f, 1f,
				"registerAnim", registered.get(8), true), registered);

		// the spark flies 5 units in half a second, then ends
		G3DScene scene = new G3DScene();
		scene.create();
		// The projection-texture shader is begun before play, which draws through scene.shaders.
		scene.shaders.begin(scene.shaders.projTexShader);
		Fx3D.FXPlayer spark = ((Fx3D) registered.get(3)).createPlayer(from, to);
		dt = 0.25f;
		// From (0,0,0) toward (3,0,4), a distance of 5, a tick of 0.25 at 10 units a second covers
		// 2.5: x = 0.6 * 2.5 = 1.5 and z = 0.8 * 2.5 = 2. play returns false while the spark is
		// still flying.
		assertFalse(spark.play(scene.shaders));
		assertEquals(1.5f, spark.anim.x, 1e-5f);
		assertEquals(2, spark.anim.z, 1e-5f);
		// The second tick reaches the full 5 units, so play returns true with the spark at the
		// target.
		assertTrue(spark.play(scene.shaders));
		assertEquals(3, spark.anim.x, 1e-5f);

		// the decoration stands where the map puts it and plays its bones
		BAnim3D deco = (BAnim3D) registered.get(8);
		// The decoration's x and z are 4 and 4, the numbers written after its name and "none" in
		// map.ext.
		assertEquals(4, deco.x, 0);
		assertEquals(4, deco.z, 0);
		deco.run(0, true);
		assertArrayEquals(new float[] { 0.5f, 1f }, playBoneY(deco, 2), 1e-3f);
	}

	/** Two key frames of the quad, one unit apart in y, played in one second; shadow scale 0.5. */
	private static byte[] sanim() {
		// Every record is S bytes long, so the loader's record size decides the padding.
		int s = SAnim3D.loader.S;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		record(b, s, "A#1");
		record(b, s, "A>2");
		record(b, s, "A%1.0");
		for (int f = 0; f < 2; f++) {
			for (int v = 0; v < 4; v++)
				shorts(b, s, 'a', (v % 2) * 1000, f * 1000, (v / 2) * 1000);
			shorts(b, s, 'n', 0, 1000, 0);
			// "<" closes the key frame just written.
			record(b, s, "<");
		}
		record(b, s, "S0.5");
		return b.toByteArray();
	}

	/** The quad on one bone (quad.bmesh), the bone moving up by one unit over two frames in a second (quad.banim). */
	private float[] boneQuad() throws IOException {
		float[] interleaved = new float[4 * 10];
		for (int v = 0; v < 4; v++) {
			// Each vertex has 10 floats: position, normal (0,1,0), UV with V flipped, then weight
			// 1 and bone 0.
			float[] one = { v % 2, 0, v / 2, 0, 1, 0, v % 2, 1 - v / 2, 1, 0 };
			System.arraycopy(one, 0, interleaved, v * 10, 10);
		}
		write("quad.bmesh", Asset3DEncoder.instance.bmesh(ByteBuffer.allocate(1024), interleaved,
				new short[] { 0, 1, 3, 0, 3, 2 }, (byte) 1));
		// one bone moving up by one unit over two frames
		float[][][][] frames = new float[1][2][1][];
		for (int f = 0; f < 2; f++)
			frames[0][f][0] = new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, f, 0, 1 };
		write("quad.banim", Asset3DEncoder.instance.banim(ByteBuffer.allocate(1024), frames,
				new float[] { 1f }));
		return interleaved;
	}

	/** Plays ticks of a quarter second; the y of the first bone's translation after each. */
	private float[] playBoneY(BAnim3D anim, int ticks) {
		float[] y = new float[ticks];
		for (int i = 0; i < ticks; i++) {
			dt = 0.25f;
			anim.animateAndTransform();
			// Index 13 is the y translation of bone 0, laid out as in boneQuad.
			y[i] = anim.getBones()[13];
		}
		return y;
	}

	private void text(String name, String content) throws IOException {
		write(name, ByteBuffer.wrap(content.getBytes()));
	}

	/** A copy of a picture the program ships (32 pixels wide). */
	private void png(String name) throws IOException {
		try (InputStream png = getClass().getResourceAsStream("/ui/shadow.png")) {
			// Files.copy fails if the target exists, so each picture name can be copied only once
			// per test.
			Files.copy(png, new File(dir.getRoot(), name).toPath());
		}
	}

	/** Plays ticks of a quarter second; the y of a vertex after each. */
	private float[] playY(Anim3D anim, int ticks, int vertex) {
		float[] y = new float[ticks];
		for (int i = 0; i < ticks; i++) {
			dt = 0.25f;
			anim.animateAndTransform();
			// Vertex index 3 has stride 8, and float 1 of it is y.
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
		// Records shorter than S are padded with spaces; longer ones are cut to S bytes by the
		// write below.
		while (r.length() < s)
			r.append(' ');
		b.write(r.toString().getBytes(), 0, s);
	}

	private static void shorts(ByteArrayOutputStream b, int s, char type, int x, int y, int z) {
		// A typed record is the type byte and three shorts, high byte first, 7 bytes in all; the
		// rest up to S is spaces.
		b.write(type);
		for (int v : new int[] { x, y, z }) {
			b.write(v >> 8);
			b.write(v);
		}
		for (int i = 7; i < s; i++)
			b.write(' ');
	}

	private File write(String name, ByteBuffer buffer) throws IOException {
		// newFile fails if the name exists, so each file name is written once per test.
		File f = dir.newFile(name);
		// Only bytes up to the buffer's limit are written, so the encoders' buffers must end their
		// data at the limit.
		Files.write(f.toPath(), java.util.Arrays.copyOf(buffer.array(), buffer.limit()));
		return f;
	}
}
