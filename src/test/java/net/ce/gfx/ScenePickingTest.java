package net.ce.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector3;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ce.Obj3DLoader;

import org.junit.Test;

/** Clicks on a 3D scene pick the object under the pointer, through the camera's pick ray. */
public class ScenePickingTest {

	/** A unit square standing up, facing the camera. */
	private static final String WALL = "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 1 1 0\nvt 0 0\nvt 1 0\nvt 0 1\nvt 1 1\n"
			+ "vn 0 0 1\nf 1/1/1 2/2/1 4/4/1 3/3/1\n";

	private G3DScene scene;

	@Test
	public void clicksSelectTheObjectUnderThePointer() throws Exception {
		Gdx.graphics = new Graphics(480, 320);
		Gdx.files = new com.badlogic.gdx.Files();
		Gdx.gl = Gdx.gl20 = new GL20();
		Gdx.input = new Input();
		scene = new G3DScene();
		scene.create(); // the camera stands at (0,0,15) and looks at the origin
		GCamController controller = scene.getController();
		Gdx.input.setInputProcessor(controller);

		Obj3D left = wall(-4, 0, 0), right = wall(2, 0, 0), behind = wall(2, 0, -3);
		// a player is picked by its box; its mesh stays where the model puts it
		Anim3D.shadowSingleton = wall(0, 0, 0);
		BAnim3D player = new BAnim3D(Obj3DLoader.loadObj(new ByteArrayInputStream(WALL.getBytes()), true, false),
				null, new float[1][1][1][16], new float[] { 1 });
		player.type = Obj3D.TYPE.PLAYER;
		player.x = 0;
		player.y = -4;
		// the wall behind comes first in the list: the nearer one is still picked
		List<Obj3D> scene3d = new ArrayList<Obj3D>(Arrays.asList(left, behind, right, player));
		controller.setSelectableObj(scene3d);

		click(3, 1, 0);
		assertEquals(Arrays.asList(right), controller.selectedObjs);
		assertEquals(3, controller.inter.x, 0.1f); // within a pixel
		assertEquals(1, controller.inter.y, 0.1f); // within a pixel
		click(-3, 1.5f, 0);
		click(0.5f, -3.5f, 0);
		assertEquals(Arrays.asList(right, left, player), controller.selectedObjs);
		// clicking a selected object again lets it go
		click(3, 1, 0);
		assertEquals(Arrays.asList(left, player), controller.selectedObjs);
		assertSame(right, controller.lastSelected);
		// N: the next click takes the object behind the first one hit
		Gdx.input.keyDown(Input.Keys.N);
		click(3, 1, 0);
		assertEquals(Arrays.asList(left, player, behind), controller.selectedObjs);
		assertEquals(Arrays.asList(left, behind, right, player), scene3d);
		// nothing under the pointer: the selection stays
		click(-10, 6, 0);
		assertEquals(3, controller.selectedObjs.size());
		// E raises the camera by 5, seen from the next frame; S: the ground point under the pointer
		Gdx.input.keyDown(Input.Keys.E);
		Gdx.input.processEvents();
		scene.render();
		assertEquals(5, scene.cam.position.y, 0);
		click(-1, 0, 6);
		Gdx.input.keyDown(Input.Keys.S);
		Gdx.input.processEvents();
		assertEquals(-1, controller.inter.x, 0.1f); // within a pixel
		assertEquals(6, controller.inter.z, 0.1f); // within a pixel
	}

	/** A 2 by 2 wall, its lower left corner at the point. */
	private static Obj3D wall(float x, float y, float z) {
		Obj3D o = new Obj3D(Obj3DLoader.loadObj(new ByteArrayInputStream(WALL.getBytes()), true, false), null);
		o.transform(x, y, z, 0, 2);
		return o;
	}

	/** A left click at the screen point where the camera sees the world point, as it arrives from a window. */
	private void click(float x, float y, float z) {
		Vector3 p = new Vector3(x, y, z);
		scene.cam.project(p);
		int sx = Math.round(p.x), sy = Math.round(Gdx.graphics.getHeight() - p.y);
		Gdx.input.touchDown(sx, sy, 0, Input.Buttons.LEFT);
		Gdx.input.touchUp(sx, sy, 0, Input.Buttons.LEFT);
		Gdx.input.processEvents();
	}
}
