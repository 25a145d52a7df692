/*
 * Runs the desktop program inside the test JVM against local asset, game and social servers that
 * are started once per JVM, and drives it through Gdx.input as a window would. start stops any
 * earlier run, points user.home at the given folder and waits for the login form. The other
 * helpers press keys, type, touch stage points, click actors, find visible labels and buttons by
 * walking the stage's actor tree, and fill the login form. Most input helpers end with a short
 * sleep so the render thread can handle the event before the next step.
 */
package net.valrofen;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import standin.AssetServer;
import standin.GameServer;
import standin.SocialServer;

/**
 * Runs the program as its users do: the stand-in servers on this machine, then Desktop.main with 1024 768 in a
 * fresh home folder; input goes through Gdx.input as it would from a window.
 */
public class Harness {
	public static final File DATA = new File("src/main/gamedata");
	public static AssetServer assets;
	public static GameServer game;
	public static File home;

	public static synchronized void servers() throws Exception {
		// The servers are created once per JVM; the synchronized method and this check make every
		// later call return at once.
		if (assets != null)
			return;
		assets = new AssetServer(DATA, new File("target/standin"));
		assets.start();
		net.valrofen.common.Equipment.loadAllFromCfgFile(new java.io.FileInputStream(new File(DATA, "stats.cfg")));
		// The game server's port is read from server.dat, and the social server is handed this
		// game server.
		game = new GameServer(GameServer.port(new File(DATA, "server.dat")));
		game.start();
		new SocialServer(DATA, game).start();
	}

	/** Starts the desktop program in a new home folder and waits for the login form. */
	public static void start() throws Exception {
		start(Files.createTempDirectory("home").toFile());
	}

	/**
	 * Home folder of the first updatedHome run; later calls copy its valrofen folder.
	 */
	static File updated;

	/** A new home folder holding the data of an earlier update (the first call downloads it), so a start downloads nothing. */
	public static File updatedHome() throws Exception {
		// The first call runs a full start and stop in a fresh folder, so the program downloads
		// its update data there.
		if (updated == null) {
			start();
			stop();
			updated = home;
		}
		java.nio.file.Path from = updated.toPath(), to = Files.createTempDirectory("home");
		// Files.walk lists each folder before its contents, so every folder is copied, as an empty
		// one, before the files inside it; only the valrofen subtree is copied.
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(from.resolve("valrofen"))) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()));
		}
		return to.toFile();
	}

	/** Starts the desktop program with the given home folder and waits for the login form. */
	public static void start(File userHome) throws Exception {
		// Any earlier run is ended first, so the program runs only once at a time.
		stop();
		servers();
		home = userHome;
		// The program takes its home folder from user.home, so this property decides where it
		// reads and writes its data.
		System.setProperty("user.home", home.getPath());
		new File("window.mode").createNewFile();
		net.valrofen.util.NetUpdater.lastUpt = 0; // static: a new run of the program starts from its home's upt.dat alone
		Desktop.main(new String[] { "1024", "768" });
		// Ready means the login form has its UI state, the update thread has ended and an input
		// processor is set; all must hold within 20 s.
		await(() -> Client.instance.spot() instanceof LoginSpot && ((LoginSpot) Client.instance.spot()).uiState != null
				&& LoginSpot.upter != null && !LoginSpot.upter.isAlive() && Gdx.input.getInputProcessor() != null);
	}

	/** Ends the running program, if any, and waits for its render thread. */
	public static void stop() throws InterruptedException {
		if (Gdx.app == null)
			return;
		Gdx.app.exit();
		// Joins every thread named render, for up to 10 s each, so the next start does not overlap
		// the program that is ending.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("render"))
				t.join(10000);
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		await(done, 20000);
	}

	/**
	 * Polls every 20 ms until the condition holds or the time runs out, then asserts it once more,
	 * so a condition that becomes true at the last moment still passes.
	 */
	public static void await(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	/** Lets the program run a few frames. */
	public static void frames(int n) throws InterruptedException {
		// Only sleeps, 20 ms per frame; it does not count the frames the render thread actually
		// drew.
		Thread.sleep(20L * n);
	}

	static InputProcessor input() {
		// Gdx.input is cast to an InputProcessor, so the helpers below feed their events into it
		// as the window would.
		return (InputProcessor) Gdx.input;
	}

	public static void key(int keycode) throws InterruptedException {
		input().keyDown(keycode);
		input().keyUp(keycode);
		frames(3);
	}

	public static void type(String text) throws InterruptedException {
		for (char c : text.toCharArray())
			input().keyTyped(c);
		frames(3);
	}

	/** Touches the screen at a point of the stage, as a click on the window would. */
	public static void touch(Stage stage, float x, float y) throws InterruptedException {
		// Scales stage coordinates to window pixels and flips y, since window y runs down from the
		// top; e.g. on a 512x384 stage in a 1024x768 window, (100, 100) becomes pixel (200, 567).
		int sx = (int) (x * Gdx.graphics.getWidth() / stage.width());
		int sy = (int) (Gdx.graphics.getHeight() - 1 - y * Gdx.graphics.getHeight() / stage.height());
		input().touchDown(sx, sy, 0, 0);
		input().touchUp(sx, sy, 0, 0);
		frames(3);
	}

	/** Clicks the middle of an actor on the current screen. */
	public static void click(Actor actor) throws InterruptedException {
		// Starts at the actor's centre and adds each ancestor's position to reach stage
		// coordinates.
		float x = actor.width / 2, y = actor.height / 2;
		for (Actor a = actor; a.parent != null; a = a.parent) {
			x += a.x;
			y += a.y;
		}
		touch(actor.getStage(), x, y);
	}

	/** The stage of the current screen (the game keeps its own in ui). */
	public static Stage stage() {
		return Client.instance.spot() instanceof GameSpot ? ((GameSpot) Client.instance.spot()).ui : Client.instance.spot().getGUI();
	}

	@SuppressWarnings("unchecked")
	public static List<Actor> actors(Group group) {
		List<Actor> all = new ArrayList<Actor>();
		try {
			Field f = Group.class.getDeclaredField("children");
			f.setAccessible(true);
			// Reads Group's private children field, iterates a copy of it and recurses into
			// groups, giving every actor below the group in depth-first order, each parent before
			// its children.
			for (Actor a : new ArrayList<Actor>((List<Actor>) f.get(group))) {
				all.add(a);
				if (a instanceof Group)
					all.addAll(actors((Group) a));
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return all;
	}

	/** The first visible actor of the current screen that matches. */
	public static <T extends Actor> T find(Class<T> type, Predicate<T> match) {
		// Only actors visible along with all their ancestors can match; the first in depth-first
		// stage order wins, and null means none did.
		for (Actor a : actors(stage().getRoot()))
			if (type.isInstance(a) && visible(a) && match.test(type.cast(a)))
				return type.cast(a);
		return null;
	}

	static boolean visible(Actor a) {
		for (; a != null; a = a.parent)
			if (!a.visible)
				return false;
		return true;
	}

	/** Fills the login form, clearing each field first, and presses Login or Register. */
	public static void login(String user, String password, boolean register) throws InterruptedException {
		await(() -> Gdx.input.getInputProcessor() != null); // set by the form's first frame after the update
		// The current screen must still be the login form.
		LoginSpot login = (LoginSpot) Client.instance.spot();
		String[] text = { user, password };
		Actor[] fields = { login.user.widget, login.password.widget };
		for (int i = 0; i < 2; i++) {
			// a touch at the field's right end puts the cursor after its text, which the backspaces clear;
			// again if the touch came before the form's layout and the text went elsewhere
			for (int tries = 0; tries < 5 && !text[i].equals(((TextField) fields[i]).getText()); tries++) {
				// Aims 2 units inside the field's right end, at half its height.
				float x = fields[i].width - 2, y = fields[i].height / 2;
				for (Actor a = fields[i]; a.parent != null; a = a.parent) {
					x += a.x;
					y += a.y;
				}
				touch(fields[i].getStage(), x, y);
				// Eight backspaces clear at most eight characters, so a longer leftover text takes
				// further tries; after five tries the field may still differ.
				type("\b\b\b\b\b\b\b\b" + text[i]);
			}
		}
		Thread.sleep(1000); // the form takes one attempt a second
		click(register ? login.register : login.login);
	}

	/** The visible label or text button showing this text on the current screen. */
	public static Actor text(String text) {
		// Labels are searched before text buttons.
		Actor a = find(Label.class, l -> text.contentEquals(l.getText()));
		return a != null ? a : find(TextButton.class, b -> text.contentEquals(b.getText()));
	}
}
