/*
 * Creates alice as rank 1 of the Knights and drives the clan dialog from the desktop client. Bob,
 * a GamePeer, answers invitations by sending guild messages. The steps follow one clan through
 * invite, kick, re-invite and passing the lead, then alice leaves, and bob invites her back, with
 * one refusal first. bobSeen is bob as alice's client sees him, so his guild and rank changes are
 * checked there.
 */
package net.valrofen;

import static org.junit.Assert.assertEquals;

import net.ce.I18N;
import net.valrofen.common.Character;
import net.valrofen.gui.ClanDialog;
import net.valrofen.util.ClientActor;

import org.junit.After;
import org.junit.Test;

public class ClanTest {

	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	static void button(String label) throws Exception {
		// Buttons are found by their translated label, so the test works with whatever text I18N
		// returns.
		Harness.click(Harness.text(I18N.getGUILabel(label)));
	}

	@Test
	public void leadersInviteKickAndPassTheLeadPlayersJoinRefuseAndLeave() throws Exception {
		Character leader = GamePeer.character(1);
		leader.guild = "Knights";
		// Rank 1 is the leader's: after the lead passes, bob has 1 and alice 0.
		leader.rank = 1;
		GamePeer.account("clanA", "alicepass", leader);
		GameSpot game = GamePeer.enter("clanA", "alicepass");
		short me = Client.instance.playerId;
		GamePeer bob = new GamePeer("clanB").register("bobpass1").sendCharacter(GamePeer.character(1));
		short bobId = bob.join(1);
		Harness.await(() -> Client.instance.currentGame.players[bobId] != null);
		ClientActor bobSeen = Client.instance.currentGame.players[bobId];

		// The leader's clan dialog: invite bob, who accepts
		Harness.click(game.chatAnTime.menu);
		button("action.4");
		ClanDialog clan = Harness.find(ClanDialog.class, d -> true);
		Harness.click(clan.account.tf);
		Harness.type("clanB");
		button("gui.button.clan.invit");
		// The request carries the clan name at index 1.
		assertEquals("Knights", bob.await("clanRequest")[1]);
		Harness.await(() -> Harness.text(I18N.getGUILabel("gui.msg.clan.ack.1")) != null);
		// Bob's answer is "Y" with code 3; later, bob invites alice by sending her user with code
		// 0.
		bob.send(GamePeer.E.guild(bob.buf(), "Y", (byte) 3));
		Harness.await(() -> "Knights".equals(bobSeen.guild));

		// Kicked, invited again, then made leader
		button("gui.button.clan.kick");
		// After the kick the guild is the empty string, not null.
		Harness.await(() -> "".equals(bobSeen.guild));
		button("gui.button.clan.invit");
		bob.await("clanRequest");
		bob.send(GamePeer.E.guild(bob.buf(), "Y", (byte) 3));
		Harness.await(() -> "Knights".equals(bobSeen.guild));
		button("gui.button.clan.lead");
		// Both ranks must change: bob to 1 and alice to 0.
		Harness.await(() -> bobSeen.rank == 1 && Client.instance.character.rank == 0);
		button("gui.button.close");

		// A member leaves from the menu
		button("action.4");
		button("gui.button.yes");
		Harness.await(() -> "".equals(Client.instance.character.guild));

		// Bob, now leading, invites alice: she refuses, then accepts
		bob.send(GamePeer.E.guild(bob.buf(), "clanA", (byte) 0));
		Harness.await(() -> game.joinClan.displayed);
		button("gui.button.refuse");
		// Gives the client 10 frames to close the refused dialog, so the next wait on displayed is
		// not met by the first dialog still showing.
		Harness.frames(10);
		bob.send(GamePeer.E.guild(bob.buf(), "clanA", (byte) 0));
		Harness.await(() -> game.joinClan.displayed);
		button("gui.button.accept");
		Harness.await(() -> "Knights".equals(Client.instance.character.guild));
		// Alice's own entry in the players table must carry the clan too.
		assertEquals("Knights", Client.instance.currentGame.players[me].guild);
		bob.close();
	}
}
