package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.britenix.util.ByteUtil;

import org.junit.After;
import org.junit.Test;

public class ArenaTest {

	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	@Test
	public void arenaScoreTimerAndTheShrinesScript() throws Exception {
		GamePeer.account("arenaA", "alicepass", GamePeer.character(3));
		GameSpot game = GamePeer.enter("arenaA", "alicepass");

		// The arena shows its timer, counting down from 15 minutes, and the score the server sends
		assertNotNull(game.battle);
		Harness.await(() -> game.chatAnTime.timer.getText().toString().matches("1[45]:[0-5][0-9]"));
		assertEquals("0", Client.instance.blue);
		Harness.game.score(3, true);
		Harness.game.score(3, false);
		Harness.game.score(3, true);
		Harness.await(() -> "2".equals(Client.instance.blue) && "1".equals(Client.instance.red));

		// The shrine next to the spawn: the server answers its game action with a hot script, run on the game's handler
		Harness.await(() -> game.pendingActionnable != null && game.pendingActionnable.getActionnablePrimayTarget() == 70);
		Harness.key(GameSpot.ioCtrller.attack);
		Harness.await(() -> CharacterHall.hotScripts[0].ctxt[2] == CharacterHall.soundHandler.energy);
		assertTrue(CharacterHall.hotScripts[0].ctxt[0] == game.getPH());
		assertEquals(Client.instance.playerId, ByteUtil.getShortFromByte(game.getPH().data[2], game.getPH().data[3]));
	}
}
