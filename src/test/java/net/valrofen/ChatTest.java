/*
 * Checks chat routing with three players: alice on the desktop client in map 1, bob as a GamePeer
 * in the same map, and carl as a GamePeer in map 5. Alice types through the chat key, then through
 * the virtual keyboard, then again after switching to the map channel. Each peer's echo messages
 * show who heard what. say sends straight from a peer through the encoder, without the GUI.
 */
package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import net.ce.GUI;
import net.ce.I18N;

import org.junit.After;
import org.junit.Test;

public class ChatTest {

	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	static void say(GamePeer p, String text) throws Exception {
		// Builds the say message in a fresh buffer and writes it on the peer's socket.
		p.send(GamePeer.E.say(p.buf(), text));
	}

	@Test
	public void chatReachesThePlayersOfTheWorldOrOfTheMap() throws Exception {
		GamePeer.account("chatA", "alicepass", GamePeer.character(1));
		GameSpot game = GamePeer.enter("chatA", "alicepass");
		short me = Client.instance.playerId;
		GamePeer bob = new GamePeer("chatB").register("bobpass1").sendCharacter(GamePeer.character(1));
		short bobId = bob.join(1);
		GamePeer carl = new GamePeer("chatC").register("carlpass").sendCharacter(GamePeer.character(5));
		carl.join(5);
		// Bob must exist in alice's game before he speaks, or the text over his head could not
		// show.
		Harness.await(() -> Client.instance.currentGame.players[bobId] != null);

		// What bob says shows in alice's telex and over bob's head
		say(bob, "hello chatA");
		// An echo holds its name, then the speaker's id, then the text, so index 2 is the text.
		assertEquals("hello chatA", bob.await("echo")[2]);
		// The telex line puts the speaker's user and a colon before the text.
		Harness.await(() -> Harness.text("chatB:hello chatA") != null);
		Harness.await(() -> Harness.text("hello chatA") != null);

		// Alice types in the chat field: on the world channel, which is the default, carl on another map hears her too
		Harness.key(GameSpot.ioCtrller.chat);
		// The trailing carriage return sends the line.
		Harness.type("hi all\r");
		Object[] echo = bob.await("echo");
		assertEquals(me, echo[1]);
		assertEquals("hi all", echo[2]);
		// Carl is in map 5, so his echo proves the world channel reaches other maps.
		assertEquals("hi all", carl.await("echo")[2]);
		Harness.await(() -> Harness.text("chatA:hi all") != null);

		// On the virtual keyboard that a touch on the field opens on a phone
		GUI.android = true;
		Harness.click(game.chatAnTime);
		GUI.android = false;
		for (String key : new String[] { "y", "o", "done" })
			Harness.click(Harness.text(key));
		// Clicking the chat widget sends what was typed on the virtual keyboard, "yo".
		Harness.click(game.chatAnTime.chat);
		assertEquals("yo", bob.await("echo")[2]);
		assertEquals("yo", carl.await("echo")[2]);

		// The map channel, chosen in the menu's advanced options, reaches only the players of the map
		Harness.click(game.chatAnTime.menu);
		// action.6 opens the advanced options; clicking the world channel label switches it to
		// map, as the next assertion checks.
		Harness.click(Harness.text(I18N.getGUILabel("action.6")));
		Harness.click(Harness.text(I18N.getGUILabel("chat.channel.world")));
		assertNotNull(Harness.text(I18N.getGUILabel("chat.channel.map")));
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.close")));
		Harness.key(GameSpot.ioCtrller.chat);
		Harness.type("hi chatB\r");
		assertEquals("hi chatB", bob.await("echo")[2]);
		Harness.await(() -> Harness.text("chatA:hi chatB") != null);
		// has only looks at messages already received, without waiting.
		assertFalse(carl.has("echo"));
		bob.close();
		carl.close();
	}
}
