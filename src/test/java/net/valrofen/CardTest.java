/*
 * Plays the tavern card game through the GUI until alice has both won and lost a round. It checks
 * the gem cost, the round states and the reward added to the inventory, then takes the portal back
 * to map 1. turn is the only step that waits on the server: it clicks a card and blocks until the
 * dealt value arrives.
 */
package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.ce.I18N;
import net.valrofen.common.Character;

import org.junit.After;
import org.junit.Test;

public class CardTest {

	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	/** Turns a card and waits for the value the server deals for it. */
	static short turn(CardDlg.Card card) throws Exception {
		// valNum is read only after value is set, so it holds the number the server dealt.
		Harness.click(card);
		Harness.await(() -> card.value != null);
		return card.valNum;
	}

	@Test
	public void fromTheMarketToTheTavernWhereCardsCostTenGemsAndShowTheWinOrTheLossThenBack() throws Exception {
		Character c = GamePeer.character(1);
		// At most 16 rounds of 20 gems each cost 320, within the 500 given here.
		c.gems = 500;
		GamePeer.account("cardA", "alicepass", c);
		// The portal at (45, 60) of map 1 leads to map 5.
		GameSpot game = ArenaTest.portal(GamePeer.enter("cardA", "alicepass"), 45, 60);
		assertEquals(5, Client.instance.currentGame.info.i18nMap);

		// Alice steps up to the card table: the rules, then the table
		Harness.await(() -> game.pendingActionnable != null && game.pendingActionnable.getActionnablePrimayTarget() == 61);
		Harness.key(GameSpot.ioCtrller.attack);
		Harness.await(() -> Harness.text(I18N.getGUILabel("gui.card.rule")) != null);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.close")));
		boolean won = false, lost = false;
		CardDlg last = null;
		// Stops as soon as both outcomes have been seen; 16 rounds bound it, and the assertion
		// after the loop fails if both never came up.
		for (int round = 0; round < 16 && !(won && lost); round++) {
			CardDlg before = last;
			// Each round shows a new CardDlg, told apart from the last one by identity; before is
			// null in the first round, so any dialog counts.
			Harness.await(() -> CardDlg.displayed && Harness.find(CardDlg.class, d -> d != before) != null);
			CardDlg dlg = last = Harness.find(CardDlg.class, d -> d != before);
			int gems = Client.instance.character.gems;
			// Row 0 holds the round's two cards: alice's in column 0 and the bank's in column 1.
			short mine = turn(dlg.skillMatrix[0][0]);
			short bank = turn(dlg.skillMatrix[0][1]);
			// Turning the two cards costs 20 gems in all.
			assertEquals(gems - 20, Client.instance.character.gems);
			// A tie goes to the bank: bank >= mine is a loss, e.g. 7 against 7.
			if (bank >= mine) {
				assertEquals(CardDlg.State.LOST, dlg.state);
				lost = true;
			} else {
				// The reward card and its count go to the inventory
				int items = Client.instance.character.countItem((short) 1);
				assertEquals(CardDlg.State.WIN, dlg.state);
				// On a win, card [1][1] shows the reward item and [2][1] its count; e.g. 5 held
				// and a count of 3 must leave 8 of item 1.
				short reward = turn(dlg.skillMatrix[1][1]);
				short count = turn(dlg.skillMatrix[2][1]);
				assertEquals(CardDlg.State.ENDED, dlg.state);
				assertEquals(1, reward);
				assertEquals(items + count, Client.instance.character.countItem((short) 1));
				won = true;
			}
			// The beat button starts the next round, whatever the outcome.
			Harness.click(Harness.text(I18N.getGUILabel("gui.button.beat")));
		}
		assertTrue(won && lost);

		// the next round's table closed, the portal back to the market
		CardDlg ended = last;
		// One more table opens after the last round and is closed before walking to the portal.
		Harness.await(() -> CardDlg.displayed && Harness.find(CardDlg.class, d -> d != ended) != null);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.close")));
		// The portal at (60, 60) of the tavern leads back to map 1.
		ArenaTest.portal(game, 60, 60);
		assertEquals(1, Client.instance.currentGame.info.i18nMap);
	}
}
