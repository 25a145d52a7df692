/*
 * Runs MainActivity under Robolectric and checks what the client does through it. start() builds
 * the activity through its full setup and polls Client.instance until the login screen shows. Each
 * test then feeds the activity keys, motion events or lifecycle steps and reads client, Gdx or
 * socket state. exit() runs after every test: it ends the libGDX app and joins its render thread,
 * so the next test's client does not share a running loop. nextCode decodes one message of the
 * game protocol. Model lets one animation frame be computed through the Android path and through
 * the desktop path for comparison.
 */
package net.valrofen.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.ce.GUI;
import net.ce.gfx.SAnim3D;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.LoginSpot;
import net.valrofen.SPLUG;
import net.valrofen.Social;
import net.valrofen.util.InputManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts MainActivity and waits until the client shows the login screen. */
	static ActivityController<MainActivity> start() throws InterruptedException {
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
		// Polls every 50 ms, up to 600 times (30 s), because the client reaches the login screen
		// on its own thread; the assert below then fails clearly if it never does.
		for (int i = 0; i < 600 && !(Client.instance.spot() instanceof LoginSpot); i++)
			Thread.sleep(50);
		assertTrue(Client.instance.spot() instanceof LoginSpot);
		return activity;
	}

	@After
	public void exit() throws InterruptedException {
		// Gdx.app stays null if no app was started, and then there is nothing to exit.
		if (Gdx.app != null)
			Gdx.app.exit();
		// Waits up to 10 s for the thread named render to end, so the next test never starts while
		// the old loop still touches Client or Gdx.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("render"))
				t.join(10000);
	}

	@Test
	public void startsTheClientOnTheLoginScreen() throws Exception {
		MainActivity activity = start().get();
		assertEquals(activity.getExternalFilesDir(null), Client.sdpath);
		assertEquals(activity.getDir("dex", 0), Client.dexOutputDirr);
		assertTrue(GUI.android);
		// loaded by the INIT_SPOT screen before it moves on
		assertNotNull(Client.buttonOkTexture);
	}

	@Test
	public void passesKeysAndOnePressPerTriggerPull() throws Exception {
		MainActivity activity = start().get();
		final List<String> keys = new ArrayList<>();
		// Records each key as text; ArrayList.add always returns true, so every key reads as
		// handled.
		InputManager.proc = new GameInputController() {
			public boolean onKeyDown(int keycode) {
				return keys.add("down " + keycode);
			}

			public boolean onKeyUp(int keycode) {
				return keys.add("up " + keycode);
			}
		};
		// L2 and R2 keys are left out: the trigger axes give them, one press per pull
		int a = KeyEvent.KEYCODE_BUTTON_A, l2 = KeyEvent.KEYCODE_BUTTON_L2, r2 = KeyEvent.KEYCODE_BUTTON_R2;
		activity.onKeyDown(a, new KeyEvent(KeyEvent.ACTION_DOWN, a));
		activity.onKeyUp(a, new KeyEvent(KeyEvent.ACTION_UP, a));
		activity.onKeyDown(l2, new KeyEvent(KeyEvent.ACTION_DOWN, l2));
		activity.onKeyUp(r2, new KeyEvent(KeyEvent.ACTION_UP, r2));
		// Traced against the expected list: (.5, 0) pulls L2, giving one down; (.9, 0) is the same
		// pull, giving none; (0, 0) releases it; (.5, .05) pulls L2 again, giving a second down,
		// while R2 at .05 stays unpulled; (.5, .8) pulls R2, giving its down; (0, 1) gives
		// nothing. The pull threshold therefore lies between .05 and .5, and no trigger adds an
		// "up" entry.
		for (float[] lr : new float[][] { { .5f, 0 }, { .9f, 0 }, { 0, 0 }, { .5f, .05f }, { .5f, .8f }, { 0, 1 } })
			activity.onGenericMotionEvent(triggers(lr[0], lr[1]));
		assertEquals(List.of("down " + a, "up " + a, "down " + l2, "down " + l2, "down " + r2), keys);
	}

	static MotionEvent triggers(float l, float r) {
		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.setAxisValue(MotionEvent.AXIS_LTRIGGER, l);
		c.setAxisValue(MotionEvent.AXIS_RTRIGGER, r);
		// The arguments are down and event time 0, one pointer, no meta or button state, precision
		// 1, device 0, no edge flags, the joystick source and no flags.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { p },
				new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	@Test
	public void pauseAndStopTakeThePlayerOffAndCloseTheSocialLink() throws Exception {
		ActivityController<MainActivity> activity = start();
		final List<String> social = new ArrayList<>();
		Client client = Client.instance;
		// Port 0 picks a free port, and backlog 1 on the loopback address keeps it to this one
		// local link; try-with-resources closes the listener at the end.
		try (ServerSocket game = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Points SOCIAL_SERV and SOCIAL_SERV_PORT at this listener, so connect() below opens
			// the link that accept() then returns.
			SPLUG.initPlug(SPLUG.SOCIAL_SERV, SPLUG.SOCIAL_SERV_PORT, "localhost", game.getLocalPort());
			client.connect();
			Socket link = game.accept();
			// With a 10 s timeout, a missing message fails the read in nextCode instead of hanging
			// the test.
			link.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(link.getInputStream());
			// A current game gives pause and stop a player to take off, which shows as the code 8
			// message read below.
			client.currentGame = client.new Game(null);
			// Records each Social call by name and returns null, so the test sees exactly which
			// calls pause and stop make.
			client.socialPlug = (Social) Proxy.newProxyInstance(Social.class.getClassLoader(), new Class<?>[] { Social.class },
					(proxy, method, args) -> {
						social.add(method.getName());
						return null;
					});
			activity.pause();
			assertEquals(List.of("disco"), social);
			assertEquals(8, nextCode(in));
			// Stop repeats what pause did: one more disco call and one more message of code 8.
			activity.stop();
			assertEquals(List.of("disco", "disco"), social);
			assertEquals(8, nextCode(in));
		}
	}

	@Test
	public void noFrameFromPauseToResumeAndTheFirstAfterDoesNotCountThePause() throws Exception {
		ActivityController<MainActivity> activity = start();
		final List<Float> frames = new Vector<>();
		// Records the delta time of each glClear; a Vector is used because the render thread adds
		// while the test thread reads.
		Gdx.gl = new GL20() {
			@Override
			public void glClear(int mask) { // once a frame on the login screen
				frames.add(Gdx.graphics.getDeltaTime());
			}
		};
		activity.pause();
		int paused = frames.size();
		Thread.sleep(1000);
		assertEquals(paused, frames.size());
		activity.resume();
		Thread.sleep(200);
		assertTrue(frames.size() > paused);
		// The pause lasted over 1 s, so a first delta under 0.5 s shows that the paused time was
		// not counted.
		assertTrue(frames.get(paused) < 0.5f);
	}

	/** Reads one message of the game protocol (length counting itself, then code) and gives its code. */
	static int nextCode(DataInputStream in) throws IOException {
		// length counts its own 2 bytes plus the code's 2, so length − 4 payload bytes are
		// skipped: a message of length 10 leaves 6.
		int length = in.readShort(), code = in.readShort();
		in.skipBytes(length - 4);
		return code;
	}

	/** Two frames of two vertices in a mesh of their size; notes when libCENative animates them. */
	static class Model extends SAnim3D {
		boolean viaNative;

		Model() {
			// Two vertices and no indices; position 3 + normal 3 + texture 2 = 8 floats each,
			// hence 16 floats here and 16 values per frame below.
			super(new Mesh(false, 2, 0, new VertexAttribute(0, 3, "a_position"), new VertexAttribute(2, 3, "a_normal"),
					new VertexAttribute(3, 2, "a_texCoord0")).setVertices(new float[16]), null, new short[][][] { {
					{ 1000, -250, 3000, 0, 1000, 0, 512, 77, -4000, 120, 75, 707, 0, -707, 9, 9 },
					{ 1500, 250, 2000, 1000, 0, 0, 512, 77, -3333, 999, 125, 0, 707, 707, 9, 9 } }, { { 0 } } }, new float[] { 1, 1 });
			rotation = 37.3f;
		}

		@Override
		protected void androidAnimate(float percent) {
			// Flags that the Android path ran, then runs it unchanged, so the result is the same
			// as without the override.
			viaNative = true;
			super.androidAnimate(percent);
		}

		/** Runs the first animation and gives its frame 0.3 s in (and the last frame time). */
		float[] frame() {
			run(0);
			// A fixed step of 0.3 s makes both models advance by the same amount, whatever the
			// clock says.
			delta = 0.3f;
			animateAndTransform();
			return lastInterpolatedFrame;
		}
	}

	@Test
	public void animatesThroughLibCENativeAsOnDesktop() throws Exception {
		start();
		Model onAndroid = new Model(), onDesktop = new Model();
		exit(); // no more frames: both read the same frame time
		float[] frame = onAndroid.frame();
		assertTrue(onAndroid.viaNative);
		// The desktop path is taken from here on, and its frame must match the Android one
		// exactly, with tolerance 0.
		GUI.android = false;
		assertArrayEquals(onDesktop.frame(), frame, 0f);
	}
}
