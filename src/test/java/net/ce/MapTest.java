/*
 * Checks the server and client maps against a small collision file built in memory. cmp writes the
 * colliders, the rows of cell chunks, the width and the zone links with ByteUtil, and load reads
 * that file into a buffer with readMapPartFile. It then decodes the file with a MapCmpDecoder
 * whose zoneAndColisions hands everything to the map's loadCommon. The tests then ask for
 * colliders, zones, heights, walks and line-of-sight checks. The static bridgeMode flag is reset
 * after each test.
 */
package net.ce;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.ce.common.HeightMapZone;

import org.apache.commons.lang.SerializationUtils;
import org.junit.After;
import org.junit.Test;

public class MapTest {

	/** A .cmp file: 4 rows of 8 cells, a floor (height 2) on columns 0-3, a circle on 4-7 of rows 0-2 */
	static byte[] cmp() {
		byte[] b = new byte[1024];
		// Writing starts at offset 4, after the leading bytes that setShortToLeadBytes fills at
		// the end.
		int i = 4;
		i = ByteUtil.addShort2ByteArray((short) 2, b, i);
		i = collider(b, i, "net.ce.colliders.Floor", 0, 0, 0, 0, 0, 2);
		i = collider(b, i, "net.ce.colliders.Circle", 10, 30, 12, 0, 0, 5);
		// Two colliders are written above; chunks name them by index, 1 for the Floor and 2 for
		// the Circle, and 0 stands for no collider.
		i = ByteUtil.addShort2ByteArray((short) 0, b, i);
		i = ByteUtil.addShort2ByteArray((short) 4, b, i);
		for (int row = 0; row < 4; row++) {
			// Each row starts with its chunk count: rows 0-2 have two chunks and row 3 has only
			// the floor chunk, so x 15 at y 30 finds no collider.
			i = ByteUtil.addShort2ByteArray((short) (row < 3 ? 2 : 1), b, i);
			i = chunk(b, i, 1, 4, 0, 0);
			if (row < 3)
				i = chunk(b, i, 2, 8, 4, 1);
		}
		// The width, 8 cells, is read back as map.width.
		i = ByteUtil.addInt2ByteArray(8, b, i);
		// There are two zones, each with one link; the link bytes 1 and 0 come back as zones 2 and
		// 1.
		i = ByteUtil.addShort2ByteArray((short) 2, b, i);
		i = ByteUtil.addShort2ByteArray((short) 1, b, i);
		i = ByteUtil.addByte2ByteArray((byte) 1, b, i);
		i = ByteUtil.addShort2ByteArray((short) 1, b, i);
		i = ByteUtil.addByte2ByteArray((byte) 0, b, i);
		// The final offset is the file length, stored in the leading bytes; the cut-short test
		// relies on that leading length.
		ByteUtil.setShortToLeadBytes((short) i, b);
		byte[] file = new byte[i];
		System.arraycopy(b, 0, file, 0, i);
		return file;
	}

	static int collider(byte[] b, int i, String clazz, float... params) {
		// The class name carries a one-byte length prefix, so names longer than 127 characters
		// would not fit.
		i = ByteUtil.addByte2ByteArray((byte) clazz.length(), b, i);
		i = ByteUtil.addString2ByteArray(clazz, b, i);
		i = ByteUtil.addShort2ByteArray((short) params.length, b, i);
		for (float p : params)
			i = ByteUtil.addFloat2ByteArray(p, b, i);
		return i;
	}

	/**
	 * The bytes are written in the order collider, end, start, zone, which differs from the order
	 * of the parameters.
	 */
	static int chunk(byte[] b, int i, int collider, int end, int start, int zone) {
		i = ByteUtil.addByte2ByteArray((byte) collider, b, i);
		i = ByteUtil.addByte2ByteArray((byte) end, b, i);
		i = ByteUtil.addByte2ByteArray((byte) start, b, i);
		return ByteUtil.addByte2ByteArray((byte) zone, b, i);
	}

	static Map load() throws Exception {
		return load(new Map());
	}

	/**
	 * The method is generic so ClientMap can be loaded through the same path and come back with
	 * its own type.
	 */
	static <M extends Map> M load(final M map) throws Exception {
		ByteBuffer bb = ByteBuffer.wrap(new byte[10240]);
		// The buffer holds 10240 bytes, enough for the file from cmp; decode is given the whole
		// array.
		Map.readMapPartFile(new ByteArrayInputStream(cmp()), bb);
		new MapCmpDecoder() {
			@Override
			protected void zoneAndColisions(ClassMapper[] colliders, int width, Chunk[][] rows, byte[][] zoneLinks,
					HeightMapZone[] maps) throws FloodsException {
				try {
					map.loadCommon(colliders, width, rows, zoneLinks, maps);
				} catch (Exception e) {
					throw new FloodsException("Unable to load map", e);
				}
			}

			@Override
			public byte getMsgSize() {
				return 2;
			}
		}.decode(bb.array());
		return map;
	}

	@After
	public void noBridge() {
		// bridgeMode is static, so it must be reset even when a test fails, or later tests would
		// read the bridge file.
		Map.bridgeMode = false;
	}

	@Test
	public void decodesCollisionFileAndAnswersQueries() throws Exception {
		Map map = load();
		assertEquals(8, map.width);
		// rows run along x, columns along y
		assertEquals(1, map.getCollider(10, 5));
		assertEquals(2, map.getCollider(10, 30));
		assertEquals(0, map.getCollider(15, 30));
		assertEquals(0, map.getZone(10, 5));
		assertEquals(1, map.getZone(10, 30));
		// zone links are shifted by one, 0 meaning none
		assertArrayEquals(new byte[] { 2 }, map.getLinkedZone((byte) 1));
		assertArrayEquals(new byte[] { 1 }, map.getLinkedZone((byte) 2));
		// The floor's last parameter gives height 2, and the circle's last parameter gives height
		// 5.
		assertEquals(2f, map.zCollides(10, 5, 0), 0f);
		assertEquals(5f, map.zCollides(10, 30, 0), 0f);
		assertEquals(-8f, map.zCollides(0, 20, 0), 0f);
		// a walk stops where the map ends
		Map.Coord c = map.fixEndPoint(0, 5, 2, 25, 5, new Map.Coord());
		assertEquals(15f, c.x, 0.01f);
		assertTrue(map.isSpellAllowed(0, 5, 2, 15, 5, 2));
		assertFalse(map.isSpellAllowed(0, 5, 2, 25, 5, 2));
	}

	@Test
	public void walksAndTestsUpToTheTargetAndNoFurther() throws Exception {
		Map map = load();
		assertEquals(10f, map.fixEndPoint(0, 5, 2, 10, 5, new Map.Coord()).x, 0.01f);
		assertTrue(map.isSpellAllowed(0, 5, 2, 19, 5, 2));
		assertTrue(map.checkPath(0, 5, 2, 15, 5));
		// the client's walk too, by whole steps of 2.5
		ClientMap client = load(new ClientMap());
		assertEquals(10f, client.findFarestPoint(new Location(0, 2, 5), new Location(10, 2, 5)).x, 0.01f);
	}

	@Test(timeout = 5000, expected = EOFException.class)
	public void aFileCutShortFailsInsteadOfWaitingForTheRest() throws Exception {
		// The leading short says 10 bytes, but only 4 are given, so reading must end in
		// EOFException.
		Map.readMapPartFile(new ByteArrayInputStream(new byte[] { 0, 10, 1, 2 }), ByteBuffer.allocate(64));
	}

	@Test
	public void editorBridgeReplacesColliderLayer() throws Exception {
		File home = new File(System.getProperty("java.io.tmpdir"), "bridge" + System.nanoTime());
		home.mkdirs();
		String userHome = System.getProperty("user.home");
		// user.home is pointed at the temp folder, where the bridge looks for live.ce.
		System.setProperty("user.home", home.getPath());
		try {
			Map.bridgeMode = true;
			Map map = load();
			byte[][] layer = new byte[4][8];
			layer[0][0] = 2;
			// The layer is written after the map is loaded, so the change shows up only when a
			// later query reads it.
			try (FileOutputStream out = new FileOutputStream(new File(home, "live.ce"))) {
				SerializationUtils.serialize(layer, out);
			}
			// In bridge mode a walk query picks up live.ce, so the getCollider calls below see the
			// new layer: cell 0,0 now holds 2 and cell 1,2 is empty.
			map.fixEndPoint(0, 0, 0, 1, 1, new Map.Coord());
			assertEquals(2, map.getCollider(0, 0));
			assertEquals(0, map.getCollider(5, 10));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
