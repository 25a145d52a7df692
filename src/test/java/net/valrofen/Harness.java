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

import standin.AssetServer;
import standin.GameServer;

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
		if (assets != null)
			return;
		assets = new AssetServer(DATA, new File("target/standin"));
		assets.start();
		game = new GameServer(GameServer.port(new File(DATA, "server.dat")));
		game.start();
	}

	/** Starts the desktop program in a new home folder and waits for the login form. */
	public static void start() throws Exception {
		start(Files.createTempDirectory("home").toFile());
	}

	/** Starts the desktop program with the given home folder and waits for the login form. */
	public static void start(File userHome) throws Exception {
		stop();
		servers();
		home = userHome;
		System.setProperty("user.home", home.getPath());
		new File("window.mode").createNewFile();
		Desktop.main(new String[] { "1024", "768" });
		await(() -> Client.instance.spot() instanceof LoginSpot && ((LoginSpot) Client.instance.spot()).uiState != null
				&& LoginSpot.upter != null && !LoginSpot.upter.isAlive());
	}

	/** Ends the running program, if any, and waits for its render thread. */
	public static void stop() throws InterruptedException {
		if (Gdx.app == null)
			return;
		Gdx.app.exit();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("render"))
				t.join(10000);
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		await(done, 20000);
	}

	public static void await(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	/** Lets the program run a few frames. */
	public static void frames(int n) throws InterruptedException {
		Thread.sleep(20L * n);
	}

	static InputProcessor input() {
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
		int sx = (int) (x * Gdx.graphics.getWidth() / stage.width());
		int sy = (int) (Gdx.graphics.getHeight() - 1 - y * Gdx.graphics.getHeight() / stage.height());
		input().touchDown(sx, sy, 0, 0);
		input().touchUp(sx, sy, 0, 0);
		frames(3);
	}

	/** Clicks the middle of an actor on the current screen. */
	public static void click(Actor actor) throws InterruptedException {
		float x = actor.width / 2, y = actor.height / 2;
		for (Actor a = actor; a.parent != null; a = a.parent) {
			x += a.x;
			y += a.y;
		}
		touch(actor.getStage(), x, y);
	}

	/** The stage of the current screen. */
	public static Stage stage() {
		return Client.instance.spot().getGUI();
	}

	@SuppressWarnings("unchecked")
	public static List<Actor> actors(Group group) {
		List<Actor> all = new ArrayList<Actor>();
		try {
			Field f = Group.class.getDeclaredField("children");
			f.setAccessible(true);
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

	/** The visible label or text button showing this text on the current screen. */
	public static Actor text(String text) {
		Actor a = find(Label.class, l -> text.contentEquals(l.getText()));
		return a != null ? a : find(TextButton.class, b -> text.contentEquals(b.getText()));
	}
}
