/*
 * Drives the login screen through the shared Harness as a user would, by clicking widgets and
 * typing into them. It checks the popups, the server label and what ends up in cfg.properties.
 * Each test starts the client on a fresh home from updatedHome, so nothing carries over between
 * tests. The helpers read the current screen through Client.instance, so they only work while the
 * login form is showing.
 */
package net.valrofen;

import static net.valrofen.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import com.badlogic.gdx.scenes.scene2d.Actor;

import net.valrofen.util.Conf;

import org.junit.Test;

/** The login form's own checks, its server choice and the remembered account. */
public class LoginFormTest {

	static LoginSpot login() {
		// The cast throws ClassCastException on any other screen, so a test fails as soon as it
		// leaves the login form unexpectedly.
		return (LoginSpot) Client.instance.spot();
	}

	/**
	 * The click must come first because typing goes to the focused field; the first test relies on
	 * typed text adding to what the field already holds.
	 */
	static void field(Actor field, String text) throws InterruptedException {
		click(field);
		type(text);
	}

	/** Waits for the popup with this message, then closes it. */
	static void popup(String message) throws InterruptedException {
		await(() -> text(message) != null);
		click(login().popUp.close);
		assertNull(text(message));
		// the form takes a new attempt half a second after the popup closes
		Thread.sleep(600);
	}

	static String cfg() throws Exception {
		// Reads the whole file again on each call, so every assertion sees what the form has
		// written by then; a missing file throws NoSuchFileException.
		return new String(Files.readAllBytes(new File(home, "valrofen/cfg.properties").toPath()));
	}

	@Test
	public void checksShowTheirPopups() throws Exception {
		start(updatedHome());
		field(login().password.widget, "abc");
		click(text("Login"));
		// Three characters and an empty account: the password rule is reported before the account
		// rule.
		popup("The password needs at least 4 characters.");
		// "d" makes the password "abcd", long enough, so the next complaint is the empty account.
		field(login().password.widget, "d");
		click(text("Login"));
		popup("Enter an account name.");
		field(login().user.widget, "ab-c");
		click(text("Register"));
		popup("Use only letters and digits for the account.");
		// None of the refused attempts moved the form past PENDING.
		assertSame(LoginSpot.LoginState.PENDING, login().uiState);
		stop();
	}

	@Test
	public void cyclingServers() throws Exception {
		File home = updatedHome();
		// Two servers with index 0 as the default; each click on the label steps to the next one
		// and wraps back to 0 after the last.
		Files.write(new File(home, "valrofen/server.dat").toPath(), ("server.default=0\n"
				+ "server.social.domain.0=service.example\nserver.social.port.0=9090\n"
				+ "server.game.domain.0=game.example\nserver.game.port.0=6969\n"
				+ "server.social.domain.1=localhost\nserver.social.port.1=9091\n"
				+ "server.game.domain.1=localhost\nserver.game.port.1=6970\n").getBytes());
		start(home);
		assertNotNull(text("[ service.example ]"));
		click(text("[ service.example ]"));
		assertNotNull(text("[ localhost ]"));
		// The choice is stored as its index and applied to SPLUG at once.
		assertEquals("1", Conf.getValue(Conf.SERVER_LAST));
		assertEquals("localhost", SPLUG.GAME_SERV);
		assertEquals(6970, SPLUG.GAME_SERV_PORT);
		click(text("[ localhost ]"));
		assertNotNull(text("[ service.example ]"));
		assertEquals("0", Conf.getValue(Conf.SERVER_LAST));
		assertEquals("game.example", SPLUG.GAME_SERV);
		assertEquals(6969, SPLUG.GAME_SERV_PORT);
		stop();
	}

	@Test
	public void remembersTheAccount() throws Exception {
		File home = updatedHome();
		start(home);
		field(login().user.widget, "alice");
		field(login().password.widget, "secret");
		click(text("Remember me"));
		assertTrue(login().remember.isChecked());
		click(text("Login"));
		popup("Unknown account.");
		// The password is stored with two trailing spaces, which is why it is trimmed when read
		// back below.
		assertTrue(cfg(), cfg().contains("user=alice\n") && cfg().contains("pass=secret  \n"));

		// the next start fills the form in; a login without the box ticked forgets the account
		start(home);
		assertEquals("alice", login().user.getText());
		assertEquals("secret", login().password.getText().trim());
		// The account is filled in but the box is not ticked, so this login removes both keys from
		// the file.
		assertFalse(login().remember.isChecked());
		click(text("Login"));
		popup("Unknown account.");
		assertFalse(cfg(), cfg().contains("user=") || cfg().contains("pass="));
		stop();
	}
}
