/*
 * Registers wanda, picks the next class in the hall and enters map 11. It then checks movement, a
 * move to map 1 started by the server that passes through the BlackHole spot, a logout from the
 * menu, and a return. A GamePeer watcher in map 1 sees wanda join and leave. NoExit is installed
 * only around the final Yes click, so the program's exit does not end the test process. The second
 * start on the same home folder then logs in without registering.
 */
package net.valrofen;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.gfx.Anim3D;
import net.valrofen.common.ActorInfo;
import net.valrofen.util.InputManager;

import org.junit.Test;

/**
 * In a game: map 11 loaded and taking input, the server moving the player to another game, logout from the menu, and
 * the account coming back through the hidden hall into its last map.
 */
public class EnterGameTest {

	/** Refuses System.exit and keeps the status asked for. */
	static class NoExit extends SecurityManager {
		/**
		 * Volatile because the polling test thread reads it while another thread may set it.
		 */
		volatile Integer status;

		/**
		 * Allows every other permission, so only exit is refused while this manager is installed.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			// Records the status, then throws so that System.exit does not end the process.
			throw new SecurityException("exit " + status);
		}
	}

	/** The game screen once its zone is known and the server has fixed the player's place. */
	static GameSpot game() {
		// All three must hold: the spot is a GameSpot, its init has completed, and the player's
		// shieldTime is no longer -1.
		return Client.instance.spot() instanceof GameSpot && ((GameSpot) Client.instance.spot()).initCompleted
				&& Client.instance.getPlayerInfo().shieldTime != -1 ? (GameSpot) Client.instance.spot() : null;
	}

	/** The visible actor of the game screen showing this text. */
	static Actor shown(GameSpot game, String text) {
		// Walks every actor under the UI root; only visible Labels and TextButtons with exactly
		// this text count, and the first match is returned.
		for (Actor a : Harness.actors(game.ui.getRoot()))
			if (Harness.visible(a) && (a instanceof Label && text.contentEquals(((Label) a).getText())
					|| a instanceof TextButton && text.contentEquals(((TextButton) a).getText())))
				return a;
		return null;
	}

	@Test
	public void playMoveLogOutAndComeBack() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Harness.start(home);
		Harness.login("wanda", "secret", true);
		Harness.await(() -> Client.instance.skillHelper != null);
		CharacterHall hall = (CharacterHall) Client.instance.spot();
		// nextClazz switches the character to model 1, which is checked before entering.
		Harness.click(hall.nextClazz);
		Harness.await(() -> Client.instance.character.model == 1);
		Harness.click(hall.go);
		Harness.await(() -> game() != null);
		assertEquals(11, Client.instance.currentGame.info.i18nMap);
		Anim3D me = Client.instance.getPlayerInfo().anim;
		// The player appears at (20, 20) of map 11.
		assertEquals(20, me.x, 0.01f);
		assertEquals(20, me.z, 0.01f);

		// a move key runs the player until it is let go
		int up = InputManager.proc.upKey;
		// The key is held for 20 frames; afterwards the player must be more than 1 unit from (20,
		// 20).
		Harness.input().keyDown(up);
		Harness.frames(20);
		Harness.input().keyUp(up);
		Harness.await(() -> Math.hypot(me.x - 20, me.z - 20) > 1);

		// the server moves the player to the game of map 1: a black hole, then the game again
		GamePeer watcher = new GamePeer("watcher6").register("secret");
		watcher.join(1);
		// The server moves wanda to map 1 while the watcher is already there.
		Harness.game.moveTo("wanda", 1, 0);
		boolean blackHole = false;
		// Polls every millisecond for up to 20 s and records whether the BlackHole spot showed at
		// any point on the way.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& !(game() != null && Client.instance.currentGame.info.i18nMap == 1); Thread.sleep(1))
			blackHole |= Client.instance.spot() instanceof BlackHole;
		assertTrue(blackHole);
		assertEquals(1, Client.instance.currentGame.info.i18nMap);
		short id = Client.instance.playerId;
		// playerJoined holds the game id at index 1 and the ActorInfo at index 2.
		assertEquals("wanda", ((ActorInfo) watcher.await("playerJoined")[2]).user);

		// logout from the game's menu: the player leaves the game, and the program ends at the login screen
		GameSpot g = game();
		Harness.click(g.chatAnTime.menu);
		Harness.await(() -> shown(g, "Quit") != null);
		Harness.click(shown(g, "Quit"));
		Harness.await(() -> shown(g, "Yes") != null);
		NoExit noExit = new NoExit();
		// Installed only around the final click, so no other exit during the test is blocked.
		System.setSecurityManager(noExit);
		try {
			Harness.click(shown(g, "Yes"));
			Harness.await(() -> noExit.status != null);
		} finally {
			// Possible because checkPermission allows everything, and done in finally so the
			// manager is removed even if the wait times out.
			System.setSecurityManager(null);
		}
		assertEquals(0, (int) noExit.status);
		// The watcher must see wanda's id leave; the cast through Short unboxes the field.
		assertEquals(id, (short) (Short) watcher.await("playerUnjoined")[1]);
		watcher.close();

		// the account comes back: the hidden hall takes it straight into its last map
		LoginSpot.shutdown = false; // a new process of the program
		Harness.start(home);
		Harness.login("wanda", "secret", false);
		Harness.await(() -> Client.instance.spot() instanceof CharacterHall);
		// The account already has a character this time.
		assertFalse(((CharacterHall) Client.instance.spot()).newCharacter);
		Harness.await(() -> game() != null);
		assertEquals(1, Client.instance.currentGame.info.i18nMap);
		// The class chosen before logout is kept.
		assertEquals(1, Client.instance.character.model);
		Harness.stop();
	}

}
