/*
 * Runs a party between the desktop client, alice, and a GamePeer, bob, in the same game. Alice
 * invites from the menu, bob accepts over the protocol and alice leaves; then bob invites and
 * alice accepts in the dialog. Each step is checked on both sides: bob through the messages he
 * awaits, alice through the team-mate panel of her game screen.
 */
package net.valrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.ce.I18N;

import org.junit.After;
import org.junit.Test;

public class PartyTest {

	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	@Test
	public void playersInviteJoinAndLeaveParties() throws Exception {
		GamePeer.account("partyA", "alicepass", GamePeer.character(1));
		GameSpot game = GamePeer.enter("partyA", "alicepass");
		short me = Client.instance.playerId;
		GamePeer bob = new GamePeer("partyB").register("bobpass1").sendCharacter(GamePeer.character(1));
		short bobId = bob.join(1);
		// Players are indexed by id, so this waits until alice's client knows bob.
		Harness.await(() -> Client.instance.currentGame.players[bobId] != null);

		// Alice picks bob as her target and asks him from the menu
		for (int i = 0; i < 3 && game.target.info != Client.instance.currentGame.players[bobId]; i++)
			Harness.key(GameSpot.ioCtrller.selection);
		Harness.click(game.chatAnTime.menu);
		Harness.click(Harness.text(I18N.getGUILabel("action.2")));
		// Field 1 is the asking account and field 2 its player id.
		Object[] asked = bob.await("partyRequest");
		assertEquals("partyA", asked[1]);
		assertEquals(me, asked[2]);

		// Bob accepts: bob is alice's team mate, shown with his health
		bob.send(GamePeer.E.partyAnswer(bob.buf(), true, me, "partyA"));
		assertArrayEquals(new String[] { "partyA", "partyB" }, (String[]) bob.await("party")[1]);
		Harness.await(() -> game.chatAnTime.teamMate1 != null);
		assertEquals("partyB", game.chatAnTime.teamMate1.user);
		assertEquals("partyB", game.chatAnTime.teamMate1.l2.getText().toString());
		// The mate's health is read from the client's actor info under his id.
		assertTrue(Client.instance.getActorInfo((byte) 0, game.chatAnTime.teamMate1.pId).health > 0);

		// Alice leaves the party from the menu, once its next frame offers leaving
		Harness.await(() -> Harness.text(I18N.getGUILabel("action.5")) != null);
		Harness.click(Harness.text(I18N.getGUILabel("action.5")));
		assertArrayEquals(new String[] { "partyB" }, (String[]) bob.await("party")[1]);
		// Leaving removes alice from bob's party list and empties her team panel.
		Harness.await(() -> game.chatAnTime.countTeamMate() == 0);

		// Bob asks alice, who accepts in the dialog that comes up
		bob.send(GamePeer.E.partyRequest(bob.buf(), me));
		Harness.await(() -> Harness.text("partyB " + I18N.getGUILabel("gui.msg.party")) != null);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.accept")));
		bob.await("party");
		Harness.await(() -> game.chatAnTime.teamMate1 != null && "partyB".equals(game.chatAnTime.teamMate1.user));
		// Only one mate shows, so nothing from the first party remains.
		assertNull(game.chatAnTime.teamMate2);
		bob.close();
	}
}
