/*
 * Plays one session through the in-game menu while a second player, bob, joins the same game as a
 * GamePeer so the server has a live peer. It then walks the advanced options, the skill grid, the
 * premium shop, the web link and quit, each reached by clicking the localized label of a menu
 * entry. The steps share the single client and run in order. Quit comes last because it stops the
 * client, and the @After stop ends the client if an earlier step fails.
 */
package net.valrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.Permission;

import net.ce.GUI;
import net.ce.I18N;
import net.valrofen.gui.CreateClanDialog;
import net.valrofen.util.Conf;

import org.junit.After;
import org.junit.Test;

public class MenuTest {

	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	/**
	 * Looks the label up through I18N, so the test follows the current language rather than fixed
	 * English text.
	 */
	static void button(String label) throws Exception {
		Harness.click(Harness.text(I18N.getGUILabel(label)));
	}

	@Test
	public void menuEntriesShopAndWebLink() throws Exception {
		GamePeer.account("menuA", "alicepass", GamePeer.character(1));
		GameSpot game = GamePeer.enter("menuA", "alicepass");
		GamePeer bob = new GamePeer("menuB").register("bobpass1").sendCharacter(GamePeer.character(1));
		bob.join(1);

		// Advanced options: the experience line and the inventory mode
		Harness.click(game.chatAnTime.menu);
		button("action.6");
		assertNotNull(Harness.find(com.badlogic.gdx.scenes.scene2d.ui.Label.class, l -> l.getText().toString().startsWith("EXP : 0/")));
		boolean farm = Conf.isInvFarMode();
		// The mode button carries the current mode's label; clicking it flips Conf's inventory
		// mode.
		button(farm ? "label.mode.farm" : "label.mode.combat");
		assertEquals(!farm, Conf.isInvFarMode());
		button("gui.button.close");

		// Skills: the first skill takes the free point, saved to the server
		Harness.click(game.chatAnTime.menu);
		button("action.3");
		SkillGrid grid = SkillGrid.instance;
		// Two clicks on the same cell, then save: the free point goes in, leaving sp at 0 and one
		// point in the first skill.
		Harness.click(grid.skillMatrix[0][0]);
		Harness.click(grid.skillMatrix[0][0]);
		button("gui.button.save");
		assertEquals(0, Client.instance.character.sp);
		assertArrayEquals(new byte[] { 1 }, Client.instance.character.skillPts);

		// The premium shop: the billing stand-in answers unpaid, so no credits are spent and no item comes
		short credits = Client.instance.account.credits;
		button("action.1");
		ShopGrid shop = ShopGrid.instance;
		Harness.click(shop.shopMAtrix[0][0]);
		Harness.click(shop.shopMAtrix[0][0]);
		button("gui.button.yes");
		// The first item ends with the errmsg.shop.oow message.
		Harness.await(() -> Harness.text(I18N.getGUILabel("errmsg.shop.oow")) != null);
		// the clan asks for its name, the inventory slot for a confirmation: billing answers both unpaid
		Harness.click(shop.shopMAtrix[1][0]);
		Harness.click(shop.shopMAtrix[1][0]);
		Harness.click(Harness.find(CreateClanDialog.class, d -> true).clan.tf);
		Harness.type("Owls");
		button("gui.button.register");
		// The dialog closing marks the clan purchase as answered.
		Harness.await(() -> Harness.find(CreateClanDialog.class, d -> true) == null);
		Harness.click(shop.shopMAtrix[2][0]);
		Harness.click(shop.shopMAtrix[2][0]);
		assertNotNull(Harness.text("Buy Inventory slot?"));
		button("gui.button.yes");
		Harness.await(() -> Harness.text("Buy Inventory slot?") == null);
		assertEquals(credits, Client.instance.account.credits);
		button("gui.button.close");

		// The web link opens the player's page, here through a phone's browser
		String[] opened = new String[1];
		// With GUI.android set, the web button calls Client.intent; this one records the page
		// address and returns false.
		GUI.android = true;
		Client.intent = () -> {
			opened[0] = Client.instance.getWWW();
			return false;
		};
		Harness.click(game.chatAnTime.www);
		// Cleared at once so the rest of the session runs in desktop mode.
		GUI.android = false;
		assertTrue(opened[0], opened[0].startsWith("https://service.example/home/sso.html?") && opened[0].endsWith("&usr=menuA"));

		// Quit: the server hears the player leave, then the program ends (its exit is caught here)
		int[] exit = { -1 };
		// The manager grants every permission and refuses only exit, recording its status; the
		// thrown SecurityException keeps the JVM running so the test can check that the program
		// asked to end with 0.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			button("action.0");
			button("gui.button.yes");
			// Bob hearing playerUnjoined shows the server was told before the exit.
			bob.await("playerUnjoined");
			Harness.await(() -> exit[0] == 0);
			Harness.stop();
		} finally {
			// Removes the manager and puts LoginSpot.shutdown back to false, so later tests can
			// start the client again.
			System.setSecurityManager(null);
			LoginSpot.shutdown = false;
		}
		bob.close();
	}
}
