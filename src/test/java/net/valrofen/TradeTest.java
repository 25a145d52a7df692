/*
 * End-to-end trade tests drive the real client through Harness key presses and clicks, while a
 * scripted GamePeer acts as a second player, then check gems, inventory slots and stall state on
 * Client.instance. Each test creates accounts with GamePeer.account, enters a game, and uses
 * Harness.await to wait for server effects that arrive asynchronously. The static buy helper
 * serves both merchant tests: it waits until player 99 is the pending target with no shop being
 * looked at, opens the buy dialog and clicks the icon of the given row.
 */
package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.I18N;
import net.ce.gfx.Obj3D;
import net.valrofen.common.Character;
import net.valrofen.common.Sale;
import net.valrofen.util.ClientActor;

import org.junit.After;
import org.junit.Test;

public class TradeTest {

	@After
	public void tearDown() throws Exception {
		// Runs after every test, failing ones included, because @After always runs.
		Harness.stop();
	}

	@Test
	public void stallsSellAndBuyBetweenPlayers() throws Exception {
		GamePeer.account("tradeA", "alicepass", GamePeer.character(1));
		GameSpot game = GamePeer.enter("tradeA", "alicepass");
		short me = Client.instance.playerId;
		GamePeer.account("tradeB", "bobpass1", GamePeer.character(1));
		GamePeer bob = new GamePeer("tradeB").login("bobpass1");
		short bobId = bob.join(1);
		// Bob's join reaches Alice's client asynchronously, and the later steps need his player in
		// her game.
		Harness.await(() -> Client.instance.currentGame.players[bobId] != null);
		GameSpot.Control controls = game.controls;
		GameInputController ic = GameSpot.ioCtrller;

		// Alice puts 3 of her 5 items in her stall at 15 gems each: the item's dialog, then the trade dialog
		Harness.key(ic.nextItem);
		assertEquals(1, controls.inventorySlotBar.firstSlot.contentId);
		Harness.key(ic.cast);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.sale")));
		TradeDialog trade = Harness.find(TradeDialog.class, d -> true);
		Harness.click(trade.itemCountPanel.increase);
		for (int i = 0; i < 9; i++)
			Harness.click(trade.unitPricePanel.increase);
		Harness.click(trade.unitPricePanel.increase);
		// Ten increase clicks on the unit price together give 15.
		assertEquals(15, trade.getPrice());
		Harness.click(trade.itemCountPanel.value.tf); // the count stepped to 2, then typed
		// One increase click stepped the count to 2; delete and backspace then clear the field so
		// that typing 3 leaves the count at 3 of Alice's 5 items.
		Harness.type("\u007f\b3");
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.sell")));
		Object[] sale = bob.await("forSale");
		assertEquals(me, ((net.valrofen.common.SaleSummary) sale[1]).sellerId);

		// Bob looks at the stall and buys two: gems and items change hands
		bob.send(GamePeer.E.lookSale(bob.buf(), me));
		Sale offer = ((Sale[]) bob.await("saleInfo")[1])[0];
		assertEquals(3, offer.itemCount);
		assertEquals(15, offer.price);
		bob.send(GamePeer.E.buy(bob.buf(), me, (byte) 2, offer.slotIdx));
		bob.await("bought");
		// Two items at 15 each earn 30 gems, so Alice goes from 100 to 130.
		Harness.await(() -> Client.instance.character.gems == 130);
		// Five items minus the two sold leave 3 in slot 1.
		assertEquals(3, controls.inventorySlotBar.slots[1].number);

		// Trash mode at price 0 drops items without a buyer
		Harness.key(ic.nextItem);
		assertEquals(1, controls.inventorySlotBar.firstSlot.contentId);
		Harness.key(ic.cast);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.sale")));
		trade = Harness.find(TradeDialog.class, d -> true);
		Harness.click(trade.unitPricePanel.decrease);
		// A decrease click from the opening price switches the dialog into trash mode.
		assertTrue(trade.trashMode);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.trash").toUpperCase()));
		// Trashing removes one item from slot 1, so 3 becomes 2.
		Harness.await(() -> controls.inventorySlotBar.slots[1].number == 2);

		// Bob's stall: alice steps up to it, looks and buys with the buy dialog
		bob.send(GamePeer.E.forSale(bob.buf(), (byte) 1, (byte) 1, 7));
		// Alice must stand next to Bob's stall, with Bob as her pending target, before the attack
		// key opens it.
		Harness.await(() -> game.pendingActionnable != null && game.pendingActionnable.id == bobId);
		Harness.key(ic.attack);
		Harness.await(() -> Harness.text("1 x 7") != null);
		Harness.click(Harness.find(BrowsableMatrix.IconButton.class, b -> true));
		assertEquals(bobId, bob.await("bought")[1]);
		// Alice pays Bob's price of 7 for one item, so her gems go from 130 to 123.
		Harness.await(() -> Client.instance.character.gems == 123);
		// The bought item raises slot 1 from 2 back to 3.
		assertEquals(3, controls.inventorySlotBar.slots[1].number);
		bob.close();
	}

	/** Steps up to the merchant's stall, opens it and buys the good of that row. */
	static void buy(GameSpot game, int row) throws Exception {
		// Both checks are needed: the key opens the stall only when the merchant is targeted and
		// no shop is already open.
		Harness.await(() -> game.pendingActionnable != null && game.pendingActionnable.id == 99 && !game.lookigShop);
		Harness.key(GameSpot.ioCtrller.attack);
		Harness.await(() -> Harness.find(BuyDialog.class, d -> true) != null);
		List<Actor> icons = new ArrayList<Actor>();
		// Visible icon buttons are gathered in stage order, and row indexes that list, so a row
		// past the last icon throws.
		for (Actor a : Harness.actors(Harness.stage().getRoot()))
			if (a instanceof BrowsableMatrix.IconButton && Harness.visible(a))
				icons.add(a);
		Harness.click(icons.get(row));
	}

	@Test
	public void theMarketsMerchantSellsAPotionAndEquipment() throws Exception {
		Character c = InGameTest.hero();
		c.lastMap = 1;
		c.gems = 100;
		GamePeer.account("shopper", "shoppass", c);
		GameSpot game = GamePeer.enter("shopper", "shoppass");
		GameInputController ic = GameSpot.ioCtrller;
		InGameTest.walkTo(game, 15, 55, 2); // the merchant, player 99, stands at (15, 60)

		// the experience potion, then a sword
		buy(game, 0);
		Harness.await(() -> Client.instance.character.countItem((short) 2) == 1);
		// The potion costs 5, so 100 becomes 95.
		assertEquals(95, Client.instance.character.gems);
		buy(game, 1);
		// The sword costs 10, so 95 becomes 85.
		Harness.await(() -> Client.instance.character.gems == 85);

		// away from the stall, the potion is used, and this warrior wears the sword
		InGameTest.walkTo(game, 15, 45, 2);
		int xp = Client.instance.character.xp;
		InGameTest.choose(game, 2, 1);
		Harness.key(ic.cast);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.use")));
		// Using the potion grants exactly 20 experience.
		Harness.await(() -> Client.instance.character.xp == xp + 20);
		InGameTest.choose(game, 0, 3);
		// Steps at most five times until the first slot is no longer slot 0, so the loop cannot
		// run forever.
		for (int i = 0; i < 5 && game.controls.currentSlotBar.firstSlot.idx == 0; i++)
			Harness.key(ic.nextItem);
		byte slot = game.controls.currentSlotBar.firstSlot.idx;
		Harness.key(ic.cast);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.equip")));
		// equipmentLocations[0] holds the inventory slot of the worn weapon.
		assertEquals(slot, Client.instance.character.equipmentLocations[0]);
	}

	@Test
	public void aPurchaseThatDoesNotFitTakesNoGems() throws Exception {
		Character c = InGameTest.hero();
		c.lastMap = 1;
		c.gems = 15;
		// Every slot but slot 0 is filled with 99 of item 1, so the potion has no room.
		for (int i = 1; i < c.inventories.length; i++) {
			c.inventories[i].itemId = 1;
			c.inventories[i].itemType = 1;
			c.inventories[i].itemCount = 99;
		}
		GamePeer.account("packed", "packpass", c);
		GameSpot game = GamePeer.enter("packed", "packpass");
		InGameTest.walkTo(game, 15, 55, 2);
		buy(game, 0);
		// No state change is expected, so there is nothing to await; 50 frames give the server
		// time to answer first.
		Harness.frames(50);
		assertEquals(15, Client.instance.character.gems);
		assertEquals(0, Client.instance.character.countItem((short) 2));
	}

	@Test
	public void aClosingStallShowsTheSellersWeaponAndThenTheOneItSwitchesTo() throws Exception {
		GamePeer.account("onlooker", "lookpass", GamePeer.character(1));
		GameSpot game = GamePeer.enter("onlooker", "lookpass");
		Character c = GamePeer.character(1); // with the weapon the hall gives, and another one
		// Slots 0 and 2 both hold a single weapon of type 3, with slot 0 equipped and slot 2
		// holding item 1.
		c.inventories[0].itemType = c.inventories[2].itemType = 3;
		c.inventories[0].itemCount = c.inventories[2].itemCount = 1;
		c.inventories[2].itemId = 1;
		c.equipmentLocations[0] = 0;
		GamePeer.account("vendor", "vendpass", c);
		GamePeer vendor = new GamePeer("vendor").login("vendpass");
		short id = vendor.join(1);
		Harness.await(() -> Client.instance.currentGame.players[id] != null);
		ClientActor p = Client.instance.currentGame.players[id];

		// the vendor opens its stall, then walks away: the stall closes and its weapon shows again
		vendor.send(GamePeer.E.forSale(vendor.buf(), (byte) 1, (byte) 1, 7));
		Harness.await(() -> p.shop.open);
		vendor.send(GamePeer.E.move(vendor.buf(), 20, 20, 30, 20, 0));
		Harness.await(() -> !p.shop.open);
		// The closed stall shows only after the animation has drawn a few frames.
		Harness.frames(10);
		assertTrue(p.anim.extVisibility[0]);
		assertEquals(CharacterHall.allEquipmentObjs[0].texture, ((Obj3D) p.anim.getExtensions()[0]).texture);

		// it wears its other weapon: the onlooker's side shows that one
		vendor.send(GamePeer.E.useItem(vendor.buf(), (byte) 2));
		// Using slot 2 equips the other weapon, and the onlooker's copy of the vendor switches to
		// the second hall texture.
		Harness.await(() -> ((Obj3D) p.anim.getExtensions()[0]).texture == CharacterHall.allEquipmentObjs[1].texture);
		assertEquals(game, Client.instance.spot());
		vendor.close();
	}
}
