/*
 * Drives the login form on a fresh home folder to check account errors, registration, and the
 * game-server key files kept between starts. The first start meets an unknown-account error, then
 * registers alice, checks the two files under valrofen/ in the home folder and backdates them. The
 * second start uses the same home folder. It tries a duplicate registration and a wrong password
 * before a good login. The unchanged modification times then show that neither file was written
 * again. popup serves every step that expects an error, and it only works while the login screen
 * is the current spot.
 */
package net.valrofen;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Register, log in and the key the game server hands out, through the login form. */
public class AccountTest {

	/** Waits for the popup with this message, then closes it. */
	static void popup(String message) throws Exception {
		// Short-circuits, so the text is only looked up once the current spot has a GUI.
		Harness.await(() -> Client.instance.spot().getGUI() != null && Harness.text(message) != null);
		// The cast to LoginSpot means this helper only suits popups raised on the login screen; on
		// any other spot it would throw ClassCastException.
		Harness.click(((LoginSpot) Client.instance.spot()).popUp.close);
		// Waiting until the text is gone means a later popup call with the same message cannot
		// match this one.
		Harness.await(() -> Harness.text(message) == null);
	}

	@Test
	public void registerThenLogInWithTheKeptKey() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Harness.start(home);
		// The third argument is true where a registration is expected (see the "already exists"
		// popup below) and false for a plain login.
		Harness.login("nobody", "secret", false);
		popup("Unknown account.");
		Harness.login("alice", "secret", true);
		Harness.await(() -> Client.instance.spot() instanceof CharacterHall);
		// A freshly registered account opens the hall with newCharacter set.
		assertTrue(((CharacterHall) Client.instance.spot()).newCharacter);
		// the key of this game server, and its id, kept in the home folder
		File key = new File(home, "valrofen/keyid_127.0.0.1.dat"), id = new File(home, "valrofen/key_127.0.0.1.dat");
		// The first file must be exactly 256 bytes; the second only needs to be non-empty.
		assertEquals(256, key.length());
		assertTrue(id.length() > 0);
		// Both files get a fixed time, 1000000000000 ms since the epoch, so a rewrite on the next
		// start would change lastModified and fail the last two assertions.
		assertTrue(key.setLastModified(1000000000000L) && id.setLastModified(1000000000000L));

		// the next start of the program sends that id, so the server sends no key: the files stay as they are
		Harness.start(home);
		Harness.login("alice", "secret", true);
		popup("This account already exists.");
		Harness.login("alice", "wrong", false);
		popup("Wrong password.");
		Harness.login("alice", "secret", false);
		Harness.await(() -> Client.instance.spot() instanceof CharacterHall);
		// The second login of the account reaches the hall with its character already made.
		assertFalse(((CharacterHall) Client.instance.spot()).newCharacter);
		assertEquals(1000000000000L, key.lastModified());
		assertEquals(1000000000000L, id.lastModified());
		Harness.stop();
	}
}
