package net.valrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.I18N;
import net.ce.PovDir;
import net.ce.gfx.Anim3D;
import net.ce.gfx.PaddedIcons.Slot;
import net.valrofen.common.Character;
import net.valrofen.gui.SlotBar;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Movement;

import org.junit.After;
import org.junit.Test;

/** The jobs of a player in a game, from the game's own keys, touches and buttons, with the stand-in servers. */
public class InGameTest {

	@After
	public void tearDown() throws Exception {
		Harness.stop();
	}

	/** A level 1 warrior on map 11 with 105 health, its sword in slot 0. */
	static Character hero() {
		Character c = new Character(10, 45, 5, (short) 0, (short) 0, (byte) 1);
		c.lastMap = 11;
		c.lastSpawn = 0;
		c.inventories[0].itemId = 0;
		c.inventories[0].itemType = 3;
		c.inventories[0].itemCount = 1;
		c.equipmentLocations[0] = 0;
		return c;
	}

	static ClientActor me() {
		return Client.instance.getPlayerInfo();
	}

	static float dist(ClientActor a, float x, float z) {
		return (float) Math.hypot(a.anim.x - x, a.anim.z - z);
	}

	/** Touches the window where the world point (x, height, z) shows. */
	static void touchWorld(GameSpot game, float x, float h, float z, int button) throws InterruptedException {
		Vector3 v = new Vector3(x, h, z);
		game.getCam().project(v);
		int sx = (int) v.x, sy = (int) (Gdx.graphics.getHeight() - v.y);
		Harness.input().touchDown(sx, sy, 0, button);
		Harness.input().touchUp(sx, sy, 0, button);
		Harness.frames(3);
	}

	/**
	 * Walks by clicks on the ground, at most 8 units each, until within reach (2 or more) of (x, z).
	 * A click moves the player by whole path steps (2.5 units) toward it, so each click aims half a
	 * step beyond.
	 */
	static void walkTo(GameSpot game, float x, float z, float reach) throws InterruptedException {
		ClientActor p = me();
		for (int i = 0; i < 20 && dist(p, x, z) > reach; i++) {
			float d = dist(p, x, z), step = Math.min(8, d + 1.25f);
			touchWorld(game, p.anim.x + (x - p.anim.x) * step / d, 0, p.anim.z + (z - p.anim.z) * step / d, 0);
			Harness.await(() -> p.mvt.state != Movement.MvtState.START && p.mvt.state != Movement.MvtState.RUN);
		}
		assertTrue(dist(p, x, z) <= reach);
	}

	/** Strikes with the attack key, each blow once the last has ended, until this actor, hurt by each, has no health left. */
	static void strikeUntilDead(GameSpot game, ClientActor hurt) throws InterruptedException {
		while (hurt.health > 0) {
			Harness.await(() -> me().action != ClientActor.ActorAction.ATTACK && game.statFrame.stamina >= .2f);
			float h = hurt.health;
			Harness.key(GameSpot.ioCtrller.attack);
			Harness.await(() -> hurt.health < h);
		}
	}

	/** Forgets what the peer has received so far. */
	static void drain(GamePeer peer) {
		synchronized (peer.got) {
			peer.got.clear();
		}
	}

	@Test
	public void walkingByKeysPadAndClickThenDash() throws Exception {
		Character c = hero();
		c.speed = 40; // the slowest the hall makes
		GamePeer.account("walker", "walkpass", c);
		GameSpot game = GamePeer.enter("walker", "walkpass");
		GamePeer peer = new GamePeer("watcher").register("watchpass");
		peer.join(11);
		short id = Client.instance.playerId;
		GameInputController ic = GameSpot.ioCtrller;
		ClientActor p = me();

		// a direction key: the move goes out, the player runs, and stops when the key is released
		float x0 = p.anim.x, z0 = p.anim.z;
		Harness.input().keyDown(ic.rightKey);
		assertEquals(id, peer.await("playerMoved")[1]);
		Harness.await(() -> dist(p, x0, z0) > 4);
		Harness.input().keyUp(ic.rightKey);
		assertEquals(id, peer.await("stop")[1]);
		// of two opposite keys the newer one leads: up pressed while down is held runs as up alone
		Harness.input().keyDown(ic.upKey);
		Harness.frames(3);
		PovDir up = ic.computeDirection();
		Harness.input().keyUp(ic.upKey);
		Harness.input().keyDown(ic.downKey);
		Harness.input().keyDown(ic.upKey);
		Harness.frames(3);
		assertEquals(up, ic.computeDirection());
		Harness.input().keyUp(ic.upKey);
		Harness.input().keyUp(ic.downKey);
		Harness.frames(3);
		float x1 = p.anim.x, z1 = p.anim.z;
		Harness.frames(10);
		assertEquals(0, dist(p, x1, z1), 0.01f);

		// the on-screen pad: a touch in it runs the player, lifting the finger stops it
		drain(peer);
		Harness.input().touchDown((int) ic.xCenter + 40, (int) ic.yCenter, 0, 0);
		assertEquals(id, peer.await("playerMoved")[1]);
		Harness.await(() -> dist(p, x1, z1) > 4);
		Harness.input().touchUp((int) ic.xCenter + 40, (int) ic.yCenter, 0, 0);
		assertEquals(id, peer.await("stop")[1]);
		Harness.frames(3);
		float x2 = p.anim.x, z2 = p.anim.z;
		Harness.frames(10);
		assertEquals(0, dist(p, x2, z2), 0.01f);

		// a click on the ground, once the camera has caught up: the player runs there, with the move cross
		Harness.frames(60);
		float tx = p.anim.x + 8, tz = p.anim.z + 8;
		drain(peer);
		touchWorld(game, tx, 0, tz, 0);
		Object[] mv = peer.await("playerMoved");
		assertEquals(tx, (Float) mv[4], 1.5f);
		assertEquals(tz, (Float) mv[5], 1.5f);
		assertTrue(p.mvt.clickedTarget);
		Harness.await(() -> dist(p, (Float) mv[4], (Float) mv[5]) < 0.1f && p.mvt.state == Movement.MvtState.END);

		// dash: the attack key with nobody within reach; it costs stamina, shown by the stamina bar, and
		// the player reaches its end
		float stamina = game.statFrame.stamina, sx = p.anim.x, sz = p.anim.z;
		drain(peer);
		Harness.key(ic.attack);
		Object[] dash = peer.await("dash");
		assertEquals(id, dash[1]);
		assertEquals(15, Math.hypot((Float) dash[2] - sx, (Float) dash[3] - sz), 0.1f);
		assertTrue(game.statFrame.stamina < stamina - 0.2f);
		Harness.await(() -> dist(p, (Float) dash[2], (Float) dash[3]) < 0.1f && p.mvt.state == Movement.MvtState.END);
		Harness.await(() -> game.statFrame.stamina == 1, 5000);

		// the portal of map 11 leads to map 1 (while the gate, mob 0, stands open); the attack key
		// near it asks where to go, and the keys browse the dialog with the focus frame
		walkTo(game, 56, 56, 2);
		assertTrue(Harness.actors(game.ui.getRoot()).contains(game.controls.miniMap)); // the portal is one of its dots
		Harness.key(ic.attack);
		assertTrue(Harness.actors(game.ui.getRoot()).contains(game.mapDlg));
		assertEquals(game.mapDlg, ic.focus.widget);
		assertTrue(Harness.actors(game.ui.getRoot()).contains(ic.focus));
		Harness.key(ic.rightKey); // the first key shows the focus frame, on OK
		assertTrue(ic.focusEnabled);
		Rectangle frame = new Rectangle();
		assertEquals(game.mapDlg.choice1.x, game.mapDlg.getBounds(frame).x, 0);
		Harness.key(ic.rightKey);
		assertEquals(game.mapDlg.choice2.x, game.mapDlg.getBounds(frame).x, 0);
		Harness.key(ic.leftKey);
		Harness.key(ic.attack);
		Harness.await(() -> Client.instance.spot() != game && Client.instance.spot() instanceof GameSpot
				&& ((GameSpot) Client.instance.spot()).initCompleted);
		assertEquals(1, Client.instance.currentGame.info.i18nMap);
		peer.await("playerUnjoined");
		peer.close();

		// on map 1 the same portal is a spawn point of that map: a click on it takes the player there
		GameSpot market = (GameSpot) Client.instance.spot();
		walkTo(market, 56, 56, 2);
		touchWorld(market, 60, 1.5f, 60, 0);
		Harness.await(() -> dist(me(), 20, 20) < 0.1f);
	}

	/** The visible label showing this text, if any. */
	static Label label(String text) {
		return Harness.find(Label.class, l -> text.contentEquals(l.getText()));
	}

	@Test
	public void targetingFightLootLevelUpPotionDeathAndRespawn() throws Exception {
		GamePeer.account("fighter", "fightpass", hero());
		GameSpot game = GamePeer.enter("fighter", "fightpass");
		GameInputController ic = GameSpot.ioCtrller;
		ClientActor p = me(), mob = Client.instance.currentGame.mobs[1], far = Client.instance.currentGame.mobs[2];
		// the spawn shield, on from the player's first place, lasts 5 s
		Harness.await(() -> p.shieldTime > 0);
		Harness.await(() -> !p.stamp.shield, 10000);

		// a click on a mob selects it: the target frame shows its name and health
		touchWorld(game, mob.anim.x, 1, mob.anim.z, 0);
		assertSame(mob, game.target.info);
		Harness.frames(3);
		assertEquals("Slime", game.target.getText().toString());
		assertEquals("60/60", game.target.hp.getText().toString());
		// the auto-select key goes through the actors within 50 units, the far mob among them
		for (int i = 0; i < 4 && game.target.info != far; i++)
			Harness.key(ic.selection);
		assertSame(far, game.target.info);

		// the attack key strikes the mob within reach: its hit number shows, the target frame
		// follows, and the mob strikes back
		Harness.key(ic.attack);
		Harness.await(() -> mob.health == 35 && label("25") != null);
		assertSame(mob, game.target.info);
		Harness.await(() -> p.health == 65 && label("40") != null && mob.anim.getClient2DDistance(p.anim) < 4);
		Harness.frames(3);
		assertEquals("35/60", game.target.hp.getText().toString());

		// more blows kill it: it falls and leaves loot, and its experience levels the player up
		String def = game.statFrame.def.getText().toString();
		strikeUntilDead(game, mob);
		Harness.await(() -> mob.action == ClientActor.ActorAction.DEAD && game.target.info == null);
		Harness.await(() -> Client.instance.character.lvl == 2);
		assertEquals(2, p.lvl);
		assertEquals(3, Client.instance.character.xp);
		assertEquals(110, p.maxHP, 0);
		assertEquals((int) (game.statFrame.height * 3 / 64), game.statFrame.xp);
		assertNotEquals(def, game.statFrame.def.getText().toString());
		Harness.await(() -> game.loots.nextAnim.nextAnim != null);
		Anim3D loot = game.loots.nextAnim;

		// walking onto the loot picks it up: the potion into the inventory, and the gems beside it
		walkTo(game, loot.x, loot.z, 2);
		Harness.await(() -> Client.instance.character.countItem((short) 1) == 1 && game.lootRefs.get(loot.id) == null
				&& Client.instance.character.gems == 10);

		// the potion, chosen in the inventory bar and used, heals
		float health = p.health;
		for (int i = 0; i < 5 && game.controls.currentSlotBar.firstSlot.contentId != 1; i++)
			Harness.key(ic.nextItem);
		Harness.key(ic.cast);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.use")));
		Harness.await(() -> p.health == health + 50);
		assertEquals(0, Client.instance.character.countItem((short) 1));

		// the mob comes back; fighting it on kills the player: the death dialog counts down,
		// refuses to respawn before the end, then the player respawns where it joined
		Harness.await(() -> mob.health == 60 && mob.action != ClientActor.ActorAction.DEAD, 15000);
		strikeUntilDead(game, p);
		assertEquals(ClientActor.ActorAction.DEAD, p.action);
		assertTrue(Harness.actors(game.ui.getRoot()).contains(game.deathDlg));
		Harness.frames(5);
		assertTrue(game.deathDlg.choice1.getText().toString().matches("[1-5]"));
		Harness.key(ic.attack); // shows the focus frame
		Harness.key(ic.attack); // too early
		assertTrue(Harness.actors(game.ui.getRoot()).contains(game.deathDlg));
		Harness.await(() -> I18N.getGUILabel("gui.button.respawn").contentEquals(game.deathDlg.choice1.getText()), 8000);
		Harness.key(ic.attack);
		Harness.await(() -> Client.instance.spot() != game && Client.instance.spot() instanceof GameSpot
				&& ((GameSpot) Client.instance.spot()).initCompleted);
		assertEquals(11, Client.instance.currentGame.info.i18nMap);
		assertEquals(110, me().health, 0);
		assertEquals(ClientActor.ActorAction.IDLE, me().action);
	}

	/** Steps through the current slot bar with the next-item key to the slot holding this content. */
	static void choose(GameSpot game, int id, int type) throws InterruptedException {
		for (int i = 0; i < 10 && !(game.controls.currentSlotBar.firstSlot.contentId == id
				&& game.controls.currentSlotBar.firstSlot.contentType == type); i++)
			Harness.key(GameSpot.ioCtrller.nextItem);
		assertEquals(id, game.controls.currentSlotBar.firstSlot.contentId);
	}

	/** What the announcement line shows. */
	static String announced(GameSpot game) throws InterruptedException {
		Harness.frames(3);
		return game.annouce.getText().toString();
	}

	@Test
	public void skillsFromTheBarThenEquipAndTrash() throws Exception {
		Character c = hero();
		c.skills = new byte[] { 1, 2 };
		c.skillPts = new byte[] { 1, 1 };
		c.sp = 0;
		short[][] items = { { 1, 3, 1 }, { 2, 3, 1 }, { 1, 1, 3 }, { 0, 3, 1 } }; // staff, great sword, 3 potions, sword
		for (int i = 0; i < items.length; i++) {
			c.inventories[i + 1].itemId = items[i][0];
			c.inventories[i + 1].itemType = (byte) items[i][1];
			c.inventories[i + 1].itemCount = (byte) items[i][2];
		}
		GamePeer.account("caster", "castpass", c);
		GameSpot game = GamePeer.enter("caster", "castpass");
		GameInputController ic = GameSpot.ioCtrller;
		ClientActor p = me(), mob = Client.instance.currentGame.mobs[1], far = Client.instance.currentGame.mobs[2];
		Harness.await(() -> p.shieldTime > 0);
		Harness.await(() -> !p.stamp.shield, 10000);

		// in a hunting zone the skill bar comes first; Strike (skill 1) takes the nearest mob
		SlotBar bar = game.controls.skillSlotBar;
		assertSame(bar, game.controls.currentSlotBar);
		choose(game, 1, 0);
		Harness.key(ic.cast);
		assertSame(mob, game.target.info);
		assertEquals(ClientActor.ActorAction.SKILL, p.action);
		// its charge fills while the cast lasts; the cast key again ends it, and the bar stays
		// locked until the server's answer strikes the mob
		Field charge = bar.getClass().getSuperclass().getDeclaredField("score");
		charge.setAccessible(true);
		Harness.await(() -> {
			try {
				return !"0 %".contentEquals(((Label) charge.get(bar)).getText());
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		float before = mob.health;
		Harness.input().keyDown(ic.cast);
		Harness.input().keyUp(ic.cast);
		long end = System.currentTimeMillis() + 3000;
		while (!bar.lock && System.currentTimeMillis() < end)
			Thread.onSpinWait();
		assertTrue(bar.lock);
		Harness.await(() -> !bar.lock && mob.health < before);
		assertNotNull(label(String.valueOf((int) (before - mob.health))));
		// at once again: the skill is cooling down
		Harness.await(() -> p.action != ClientActor.ActorAction.SKILL);
		Harness.key(ic.cast);
		assertEquals(I18N.getGUILabel("msg.SOCD"), announced(game));
		// on the far mob, out of the skill's range: refused
		for (int i = 0; i < 4 && game.target.info != far; i++)
			Harness.key(ic.selection);
		Harness.key(ic.cast);
		assertEquals(I18N.getGUILabel("msg.TOOS"), announced(game));
		assertEquals(60, far.health, 0);
		// Heal (skill 2) only ever takes the caster, and heals the blow the mob struck back
		Harness.await(() -> p.health < 105);
		float health = p.health;
		choose(game, 2, 0);
		Harness.key(ic.cast);
		assertSame(p, game.target.info);
		Harness.frames(10);
		Harness.key(ic.cast);
		Harness.await(() -> p.health > health && !bar.lock);

		// the inventory bar: equipment of another class, or above the player's level, is refused
		Harness.key(ic.nextBar);
		assertSame(game.controls.inventorySlotBar, game.controls.currentSlotBar);
		String equip = I18N.getGUILabel("gui.button.equip");
		choose(game, 1, 3);
		Harness.key(ic.cast);
		Harness.click(Harness.text(equip));
		assertEquals(I18N.getGUILabel("msg.badGender"), announced(game));
		choose(game, 2, 3);
		Harness.key(ic.cast);
		Harness.click(Harness.text(equip));
		assertEquals(I18N.getGUILabel("msg.badLvl"), announced(game));
		assertEquals(0, Client.instance.character.equipmentLocations[0]);
		// the other sword (slot 4) fits: it is worn instead of the first one
		choose(game, 0, 3);
		for (int i = 0; i < 5 && game.controls.currentSlotBar.firstSlot.idx != 4; i++)
			Harness.key(ic.nextItem);
		Harness.key(ic.cast);
		Harness.click(Harness.text(equip));
		assertEquals(4, Client.instance.character.equipmentLocations[0]);
		assertTrue(game.controls.inventorySlotBar.slots[4].lock);
		assertFalse(game.controls.inventorySlotBar.slots[0].lock);

		// trashing the potions: they fall where the player stands, and walking back onto them picks them up
		choose(game, 1, 1);
		Harness.key(ic.cast);
		Harness.click(Harness.text(I18N.getGUILabel("gui.button.trash")));
		Harness.await(() -> Client.instance.character.countItem((short) 1) == 0 && game.loots.nextAnim.nextAnim != null);
		Anim3D loot = game.loots.nextAnim;
		walkTo(game, loot.x - 6, loot.z, 2);
		walkTo(game, loot.x, loot.z, 2);
		Harness.await(() -> Client.instance.character.countItem((short) 1) == 3);
	}

	@Test
	public void learningASkillInTheGridWithTheKeys() throws Exception {
		Character c = hero();
		c.lastMap = 1;
		c.inventories[0].itemCount = 0;
		c.equipmentLocations[0] = -1;
		GamePeer.account("learner", "learnpass", c);
		GameSpot game = GamePeer.enter("learner", "learnpass");
		GameInputController ic = GameSpot.ioCtrller;
		assertNull(game.controls.skillSlotBar);
		// with nothing in the bag, the next item key keeps the empty bar where it is
		Slot first = game.controls.currentSlotBar.firstSlot;
		Harness.key(ic.nextItem);
		assertSame(first, game.controls.currentSlotBar.firstSlot);

		// the menu's skills entry opens the grid; the keys browse it with the focus frame
		Harness.click(game.chatAnTime.menu);
		Harness.click(Harness.text(I18N.getGUILabel("action.3")));
		SkillGrid grid = SkillGrid.instance;
		assertSame(grid, ic.focus.widget);
		Harness.key(ic.downKey); // shows the focus frame
		Harness.key(ic.downKey); // into the grid, on its first row
		assertSame(grid.skillMatrix[0][0], ic.focus.widget);
		byte lvl = grid.skillMatrix[0][0].lvl;
		grid.dlgSP = 0; // with no point left, nothing is learned
		Harness.key(ic.attack);
		assertEquals(lvl, grid.skillMatrix[0][0].lvl);
		assertEquals(0, grid.dlgSP);
		grid.dlgSP = 1;
		Harness.key(ic.attack); // the free point goes to Strike
		assertEquals(1, grid.skillMatrix[0][0].lvl);
		Harness.key(ic.upKey); // below the first row: back to the dialog's buttons
		assertSame(grid, ic.focus.widget);
		Harness.key(ic.attack); // Save
		assertArrayEquals(new byte[] { 1 }, Client.instance.character.skills);
		assertArrayEquals(new byte[] { 1 }, Client.instance.character.skillPts);
		assertEquals(0, Client.instance.character.sp);

		// the skill bar now holds Strike; with nobody to strike it is refused
		assertNotNull(game.controls.skillSlotBar);
		Harness.click(game.chatAnTime.menuDlg.choice1); // the menu, back after the grid, closes
		Harness.key(ic.nextBar);
		assertSame(game.controls.skillSlotBar, game.controls.currentSlotBar);
		choose(game, 1, 0);
		Harness.key(ic.cast);
		assertEquals(I18N.getGUILabel("msg.TOOS"), announced(game));
		assertEquals(ClientActor.ActorAction.IDLE, me().action);
	}
}
