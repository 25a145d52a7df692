/*
 * Takes a prepared account from map 1 through a portal into the arena map (i18nMap 3). It checks
 * the round timer, the shrine's hot script, and the score after a kill. A second GamePeer plays
 * bob, so alice has someone to strike down. The portal helper is also used by CardTest to travel
 * between maps.
 */
package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.britenix.util.ByteUtil;
import net.valrofen.common.Character;
import net.valrofen.util.ClientActor;

import org.junit.After;
import org.junit.Test;

public class ArenaTest {

	/**
	 * Runs after every test, whether it passed or failed, so the next test starts with no program
	 * running.
	 */
	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	/** Walks to the portal at (x, z) of the game's map, takes it and waits for the game of the map it leads to. */
	static GameSpot portal(GameSpot game, float x, float z) throws Exception {
		// Aims at a point offset by 3 on both axes from the portal; the action key below then uses
		// the portal.
		InGameTest.walkTo(game, x - 3, z - 3, 2);
		Harness.key(GameSpot.ioCtrller.attack);
		// Clicks the first choice of the map dialog that the action opens.
		Harness.click(game.mapDlg.choice1);
		// Requiring a game other than the one passed in keeps the old screen from satisfying the
		// wait while the next map loads.
		Harness.await(() -> EnterGameTest.game() != null && EnterGameTest.game() != game);
		return EnterGameTest.game();
	}

	@Test
	public void fromTheMarketToTheArenaItsTimerScoreAndShrine() throws Exception {
		GamePeer.account("arenaA", "alicepass", GamePeer.character(1));
		// The portal at (60, 35) of map 1 leads to map 3, as asserted next.
		GameSpot game = portal(GamePeer.enter("arenaA", "alicepass"), 60, 35);
		assertEquals(3, Client.instance.currentGame.info.i18nMap);

		// The arena shows its timer, counting down from 15 minutes
		assertNotNull(game.battle);
		// Matches 14:00 to 15:59, so the check passes anywhere in the first two minutes of the
		// countdown.
		Harness.await(() -> game.chatAnTime.timer.getText().toString().matches("1[45]:[0-5][0-9]"));

		// The shrine next to the spawn: the server answers its game action with a hot script, run on the game's handler
		Harness.await(() -> game.pendingActionnable != null && game.pendingActionnable.getActionnablePrimayTarget() == 70);
		Harness.key(GameSpot.ioCtrller.attack);
		// The hot script counts as run once its third context slot holds the sound handler's
		// energy.
		Harness.await(() -> CharacterHall.hotScripts[0].ctxt[2] == CharacterHall.soundHandler.energy);
		assertTrue(CharacterHall.hotScripts[0].ctxt[0] == game.getPH());
		// Bytes 2 and 3 of getPH()'s data, read as a short, must give alice's player id.
		assertEquals(Client.instance.playerId, ByteUtil.getShortFromByte(game.getPH().data[2], game.getPH().data[3]));

		// Away from the shrine, alice strikes down bob, who joins at spawn point 2: a point for her side
		ClientActor me = InGameTest.me();
		InGameTest.walkTo(game, 36, 20, 2);
		GamePeer bob = new GamePeer("arenaB").register("bobpass1").sendCharacter(new Character(10, 45, 0, (short) 0, (short) 0, (byte) 1));
		// Bob joins map 3 at spawn point 2, away from where alice stands.
		short bobId = bob.join(3, 2);
		Harness.await(() -> Client.instance.currentGame.players[bobId] != null);
		ClientActor bobSeen = Client.instance.currentGame.players[bobId];
		// Waits up to 10000 ms until alice's stamp no longer has its shield set, before she
		// strikes.
		Harness.await(() -> !me.stamp.shield, 10000);
		InGameTest.strikeUntilDead(game, bobSeen);
		// The side follows the parity of the player id: an even id is blue, e.g. 4 is blue and 5
		// is red.
		boolean blue = Client.instance.playerId % 2 == 0;
		// After the single kill, her side must read 1 and the other side 0.
		Harness.await(() -> "1".equals(blue ? Client.instance.blue : Client.instance.red));
		assertEquals("0", blue ? Client.instance.red : Client.instance.blue);
		bob.close();
	}
}
