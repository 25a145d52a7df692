// Stand-in for the game server, which cannot be had: accounts in memory, login, the character hall, entering a game, relays between players and plain answers to fights, items and travel; it does not simulate the world.
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.britenix.util.ByteUtil;
import net.britenix.util.CryptoEngine;
import net.britenix.util.CryptoException;
import net.ce.Loot;
import net.valrofen.SPLUG;
import net.valrofen.common.CSTE;
import net.valrofen.common.Character;
import net.valrofen.common.Equipment;
import net.valrofen.common.InventoryItem;
import net.valrofen.common.Sale;
import net.valrofen.ds.Client2ServerEncoder;

/**
 * Speaks the protocol of NetPlug, Server2ClientDecoder and Client2ServerEncoder, one thread per
 * connection. Message codes are those of the two ds classes.
 */
public class GameServer extends Thread {
	/** Where a join puts the player: the stand-in knows no spawn points of the maps, so spawn point n is n steps east of the first. */
	static final float SPAWN_X = 20, SPAWN_Y = 20, SPAWN_STEP = 10;
	/** Height of a player above its feet, where the client shows its name. */
	static final float PLAYER_HEIGHT = 2;
	/** Minutes that a dungeon or arena game lasts. */
	static final byte GAME_MINUTES = 15;
	/** The item the card game's reward card shows. */
	static final byte CARD_REWARD = 1;
	/** Items whose use the stand-in answers by their kind; the ids are those of GameSpot.itemAtions. */
	static final short HP_POTION = 1, XP_POTION = 2, MOON_STONE = 6;
	/** Health that a health potion gives back, experience that an experience potion gives. */
	static final short POTION_HP = 50, POTION_XP = 20;
	/** A player's blow, a spell at no charge (a full charge doubles it) and a mob's blow. */
	static final short PLAYER_HIT = 25, SPELL_PTS = 20, MOB_HIT = 40;
	/** The mob fought on map 11: its name, level, health, speed, the experience it gives and how long it stays dead. */
	static final String MOB_NAME = "Slime";
	static final byte MOB_LVL = 1;
	static final short MOB_HP = 60, MOB_XP = 30;
	static final float MOB_SPEED = 30;
	static final long RESPAWN_MS = 10000;
	/** How near a mob comes to strike, and how near a player comes to loot to pick it up. */
	static final float MOB_REACH = 3, PICK_RANGE = 3;
	/** Gems that a killed mob leaves beside its potion. */
	static final byte MOB_GEMS = 10;
	/** The market's merchant: its player id (the last one the client keeps), where it stands, and its goods as item type, item id and price. */
	static final short MERCHANT = 99;
	static final float MERCHANT_X = 15, MERCHANT_Y = 60;
	static final int[][] GOODS = { { 1, XP_POTION, 5 }, { 3, 0, 10 }, { 3, 1, 10 }, { 3, 2, 30 } };

	final ServerSocket server;
	final Random rnd = new SecureRandom();
	/** The substitution table the client encodes passwords with: a permutation of the 256 byte values. */
	final byte[] key = new byte[256];
	final short keyId;
	final Map<String, Account> accounts = new ConcurrentHashMap<>();
	/** Players in a game by player id; the client keeps 100, the last one for the merchant. Lock for joins, leaves and relays. */
	final Player[] players = new Player[MERCHANT];
	/** When the game on each map began and, for an arena, its blue and red scores. */
	final long[] started = new long[128];
	final byte[][] scores = new byte[128][2];
	/** What each map holds besides its players. */
	final World[] worlds = new World[128];
	/** Runs what comes later: mobs coming back, players reaching loot. */
	final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "game-later");
		t.setDaemon(true);
		return t;
	});

	static class Account {
		final byte[] password;
		Character character = new Character();
		/** Premium credits, which the web shop sells; a new account starts with a few. */
		short credits = 10;

		Account(byte[] password) {
			this.password = password;
		}
	}

	public GameServer(int port) throws IOException {
		super("game-server");
		server = new ServerSocket(port);
		List<Byte> k = new ArrayList<>();
		for (int i = 0; i < 256; i++)
			k.add((byte) i);
		Collections.shuffle(k, rnd);
		for (int i = 0; i < 256; i++)
			key[i] = k.get(i);
		keyId = (short) (1 + rnd.nextInt(Short.MAX_VALUE));
	}

	/** The game port that a server.dat names for its default server. */
	public static int port(File serverDat) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(serverDat)) {
			p.load(in);
		}
		String port = p.getProperty("server.game.port." + p.getProperty("server.default", "0"));
		return port == null ? SPLUG.GAME_SERV_PORT : Integer.parseInt(port.trim());
	}

	@Override
	public void run() {
		try {
			while (true)
				new Player(server.accept()).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The kind of game each map holds: map 1 is a trade zone, map 3 an arena, the others are fought in. */
	static byte gameType(byte map) {
		return map == 1 ? CSTE.GAME_TYPE_TRADE_ZONE : map == 3 ? CSTE.GAME_TYPE_BATTLE : CSTE.GAME_TYPE_PVE;
	}

	/** Seconds since the game on the map began; a game begins anew, its scores cleared and its world made anew, when a player joins it empty. */
	short elapsed(byte map) {
		boolean empty = true;
		for (Player p : players)
			empty &= p == null || p.map != map;
		if (empty) {
			started[map] = System.currentTimeMillis();
			scores[map] = new byte[2];
			worlds[map] = null;
		}
		return (short) ((System.currentTimeMillis() - started[map]) / 1000);
	}

	/** A point for the blue or the red side of the arena on the map, as its fights would score: notifyScore to its players. */
	public void score(int map, boolean blue) {
		synchronized (players) {
			scores[map][blue ? 0 : 1]++;
			for (Player p : players)
				if (p != null && p.map == map)
					p.send(new Msg(52).b(blue ? 1 : 0));
		}
	}

	/** Sends a player in a game to the game on another map, as the server moves players: sndFwd now, the game on the client's redirect. */
	public void moveTo(String login, int map, int spawn) {
		synchronized (players) {
			for (Player p : players)
				if (p != null && p.login.equals(login))
					p.join((byte) map, (byte) spawn);
		}
	}

	/** The map's world, made when first asked for. */
	World world(byte map) {
		if (worlds[map] == null)
			worlds[map] = new World(map);
		return worlds[map];
	}

	/** A message to every player in a game on the map. */
	void toMap(byte map, Msg m) {
		for (Player p : players)
			if (p != null && p.map == map)
				p.send(m);
	}

	/** A mob of kind 0, the gate, or 1, the mob fought, which walks up to the players that fight it. */
	static class Mob {
		final short id;
		final byte type;
		final float homeX, homeY;
		float x, y, health;

		Mob(int id, int type, float x, float y) {
			this.id = (short) id;
			this.type = (byte) type;
			this.x = homeX = x;
			this.y = homeY = y;
			health = MOB_HP;
		}

		/** As mobInfo and zoneState write it (MutableActorInfo); the gate plays its animation 1 once and keeps that pose. */
		Msg info(Msg m) {
			// buffDuration, buffPts, buffs, defaultAnim, fix, health, id, location (rotation, x, y, z)
			m.s(0).s(0).s(0).b(0).f(1).f(health).s(id).f(0).f(x).f(y).f(0);
			// maxHeight, mobTypeId, rot, shadowBlob, spawned, speed, toX, toY, type
			return m.f(PLAYER_HEIGHT).b(type).s(0).s(0).b(health > 0 ? 1 : 0).f(MOB_SPEED).f(type == 0 ? -1 : CSTE.NO_MOVE).f(0).b(CSTE.ACTOR_MOB);
		}
	}

	/** Loot on the ground: num 0 is an equipment, more a stack of items. */
	static class Drop {
		final short id, itemId;
		final byte num, meta;
		final float x, y;
		final long at = System.currentTimeMillis();

		Drop(int id, short itemId, byte num, byte meta, float x, float y) {
			this.id = (short) id;
			this.itemId = itemId;
			this.num = num;
			this.meta = meta;
			this.x = x;
			this.y = y;
		}

		/** As a Loot: id, itemId, liveTimeInMS, meta, num. */
		Msg loot(Msg m) {
			return m.s(id).b(itemId).s((int) (System.currentTimeMillis() - at)).b(meta).b(num);
		}
	}

	/**
	 * A map's mobs, loot and merchant. Map 11, and map 2 on its files, hold the gate (mob 0: travel
	 * from map 11 is allowed while it shows its animation 1), a mob near the spawn point and one
	 * beyond a spell's reach. Map 1 holds the merchant's stall, whose goods never run out.
	 */
	static class World {
		final List<Mob> mobs = new ArrayList<>();
		final List<Drop> loots = new ArrayList<>();
		final List<Sale> stall = new ArrayList<>();
		int lootIds;

		World(byte map) {
			if (map == 11 || map == 2) {
				mobs.add(new Mob(0, 0, 60, 66));
				mobs.add(new Mob(1, 1, SPAWN_X + 6, SPAWN_Y));
				mobs.add(new Mob(2, 1, SPAWN_X, SPAWN_Y + 40));
			}
			if (map == 1)
				for (int[] g : GOODS) {
					InventoryItem it = new InventoryItem();
					it.itemType = (byte) g[0];
					it.itemId = (short) g[1];
					stall.add(new Sale(it, g[2], MERCHANT, (byte) stall.size(), (byte) 1));
				}
		}

		Mob mob(short id) {
			return id >= 0 && id < mobs.size() ? mobs.get(id) : null;
		}

		/** startGame's mobTypes (InitMobTypeInfo) and mobsNum: the gate is model 0 (mob0.sanim), the mob model -2 (mob2.fsq, whose bones keep the pose it died in; -1 is no model). */
		Msg types(Msg m) {
			if (mobs.isEmpty())
				return m.s(0).s(0);
			// fix, health, id, indicedMesh, lvl, maxHeight, model, selectable, shadowBlob, skin, speed, user
			m.s(2).f(1).f(MOB_HP).s(0).b(0).b(MOB_LVL).f(PLAYER_HEIGHT).s(0).b(0).s(0).s(0).f(0).str("Gate");
			m.f(1).f(MOB_HP).s(1).b(0).b(MOB_LVL).f(PLAYER_HEIGHT).s(-2).b(1).s(0).s(0).f(MOB_SPEED).str(MOB_NAME);
			return m.s(mobs.size());
		}

		/** Loot lasts as long as the client shows it. */
		List<Drop> loots() {
			loots.removeIf(d -> System.currentTimeMillis() - d.at > Loot.LOOT_EXPIRE_TIME);
			return loots;
		}

		Drop drop(short itemId, byte num, byte meta, float x, float y) {
			Drop d = new Drop(lootIds++ % 100, itemId, num, meta, x, y);
			loots().add(d);
			return d;
		}
	}

	/** The item worn at an equipment location (0 the weapon, 1 the armour), or UNEQUIPED. */
	static short worn(Character c, int model) {
		byte slot = c.equipmentLocations[model];
		return slot < 0 ? CSTE.UNEQUIPED.id : c.inventories[slot].itemId;
	}

	/** Bewitched as the client reckons it: the weapon's slot has a meta of 100. */
	static int bewitched(Character c) {
		return c.getWeaponSlot() >= 0 && c.inventories[c.getWeaponSlot()].meta == 100 ? 1 : 0;
	}

	/** Writes an actor of a game as an ActorInfo, with the weapon and armour that its character wears. */
	static Msg actor(Msg m, Character c, short id, float x, float y, float toX, float toY, String user) {
		short hp = c.getHP();
		// bewitched, buffDuration, buffPts, buffs, defaultAnim, equipment, equipment2, fix
		m.b(bewitched(c)).s(0).s(0).s(0).b(0).b(worn(c, 0)).b(worn(c, 1)).f(0);
		// guild, health, id, indicedMesh, location (rotation, x, y, z)
		m.str(c.guild).f(hp).s(id).b(0).f(0).f(x).f(y).f(0);
		// lvl, maxHP, maxHeight, mobTypeId, model, rank, rot, selectable, shadowBlob, skin
		m.b(c.lvl).f(hp).f(PLAYER_HEIGHT).b(0).s(c.model).b(c.rank).s(0).b(1).s(0).s(c.skin);
		// spawned, speed, toX, toY, type, user
		return m.b(1).f(c.speed).f(toX).f(toY).b(CSTE.ACTOR_PLAYER).str(user);
	}

	/** Reads the character layout that Client2ServerEncoder.character writes, up to its clazz. */
	static Character readCharacter(Msg m) {
		Character c = new Character();
		c.challenges = new byte[m.s()][];
		for (int k = 0; k < c.challenges.length; k++)
			c.challenges[k] = m.bytes();
		c.dropBoost = m.b();
		c.equipmentLocations = m.bytes();
		c.gems = m.i();
		c.guild = m.str();
		c.health = m.f();
		c.inventories = new InventoryItem[m.s()];
		for (int k = 0; k < c.inventories.length; k++) {
			InventoryItem it = c.inventories[k] = new InventoryItem();
			it.itemCount = m.b();
			it.itemId = m.s();
			it.itemType = m.b();
			it.meta = m.b();
		}
		c.jewel = m.s();
		c.lastKnownLocation.rotation = m.f();
		c.lastKnownLocation.x = m.f();
		c.lastKnownLocation.y = m.f();
		c.lastKnownLocation.z = m.f();
		c.lastMap = m.b();
		c.lastSpawn = m.b();
		c.lvl = m.b();
		c.mental = m.f();
		c.model = m.s();
		c.pvp = m.s();
		c.rank = m.b();
		c.skillPts = m.bytes();
		c.skills = m.bytes();
		c.skin = m.s();
		c.sp = m.b();
		c.speciality = m.b();
		c.speed = m.f();
		c.talent = m.b();
		c.talents = m.bytes();
		c.xp = m.i();
		c.xpBoost = m.b();
		return c;
	}

	/** One connection; while in a game it holds a player id and the player's last known place. */
	class Player extends Thread {
		final Socket socket;
		final OutputStream out;
		final long checkStr = 1 + (rnd.nextLong() >>> 1);
		String login;
		Account account;
		short id = -1;
		/** The players of its party, itself included; null while alone. */
		List<Player> party;
		byte map;
		float fixX, fixY, x, y, toX = CSTE.NO_MOVE, toY;
		/** Its health in the game, and its map's world. */
		short hp;
		World world;
		/** Where a join asked from inside a game goes, once the client is ready for it (redirect). */
		byte joinMap = -1, joinSpawn;
		/** The stall: what this player has put up for sale in this game. */
		final List<Sale> sales = new ArrayList<>();
		/** The clan this player is invited to join, if any. */
		String clanInvite;
		/** The card round being played: the values of cards 1 to 6 (index 0 unused) and which are turned. */
		byte[] cards;
		boolean[] turned;

		Player(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					short len = in.readShort();
					if (len < 4 || len > SPLUG.GAME_MSG_SIZE)
						break;
					byte[] frame = new byte[len];
					in.readFully(frame, 2, len - 2);
					handle(new Msg(frame));
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				leave();
				synchronized (players) {
					disband();
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void send(Msg m) {
			send(m.frame());
		}

		void send(byte[] frame) {
			synchronized (out) {
				try {
					out.write(frame);
					out.flush();
				} catch (IOException e) {
					// its reader ends the connection
				}
			}
		}

		void handle(Msg m) {
			switch (m.code()) {
			case 0: // handshake(keyId): setKey unless the client has this key, then ackKey
				if (m.s() != keyId)
					send(new Msg(0).l(keyId).bytes(key));
				send(new Msg(1).l(checkStr));
				break;
			case 1: { // authenticate(login, passnum)
				String l = m.str();
				long passnum = m.l();
				Account a = accounts.get(l);
				if (a == null)
					send(new Msg(5).b(CSTE.CODE_UNKNOWN_ACCOUNT));
				else if (CryptoEngine.getPassNum(a.password, checkStr, key) != passnum)
					send(new Msg(5).b(CSTE.CODE_INVALID_PASSWD));
				else
					loggedIn(l, a);
				break;
			}
			case 2: { // register(chksum, login, password)
				int chksum = m.i();
				String l = m.str();
				byte[] pass = m.bytes();
				try {
					CryptoEngine.decode(pass, chksum, CryptoEngine.reverseKey(key));
				} catch (CryptoException e) {
					send(new Msg(5).b(CSTE.CODE_INVALID_PASSWD));
					break;
				}
				Account a = new Account(pass);
				if (accounts.putIfAbsent(l, a) != null)
					send(new Msg(5).b(CSTE.CODE_INVALID_ACCOUNT));
				else
					loggedIn(l, a);
				break;
			}
			case 3: // character: sent from the hall only, so the player has left any game
				if (account != null) {
					account.character = readCharacter(m);
					leave();
				}
				break;
			case 4: // join(mapid, spawnid)
				if (account != null)
					join(m.b(), m.b());
				break;
			case 8: // playerOff
				leave();
				break;
			case 15: // move(height, toX, toY, x, y)
				synchronized (players) {
					if (id < 0)
						break;
					float h = m.f();
					toX = m.f();
					toY = m.f();
					x = m.f();
					y = m.f();
					toOthers(new Msg(13).f(x).f(y).b((byte) h).s(id).f(toX).f(toY));
					reach();
				}
				break;
			case 16: // stop(height, x, y)
				synchronized (players) {
					if (id < 0)
						break;
					float h = m.f();
					x = m.f();
					y = m.f();
					toX = CSTE.NO_MOVE;
					toOthers(new Msg(29).b((byte) h).s(id).f(x).f(y));
					pick(x, y);
				}
				break;
			case 17: // fixLocation: where the join put the player, told to everyone in the game
				synchronized (players) {
					if (id < 0)
						break;
					x = fixX;
					y = fixY;
					toX = CSTE.NO_MOVE;
					toGame(new Msg(15).b(0).s(id).f(x).f(y), true);
				}
				break;
			case 20: // dash(h, toX, toY, x, y)
				synchronized (players) {
					if (id < 0)
						break;
					m.f();
					x = m.f();
					y = m.f();
					toX = CSTE.NO_MOVE;
					toOthers(new Msg(16).s(id).f(x).f(y));
				}
				break;
			case 5: // goTo(spawnid): to a spawn point of the map, told to everyone in the game
				synchronized (players) {
					if (id < 0)
						break;
					byte sid = m.b();
					account.character.lastSpawn = sid;
					x = fixX = SPAWN_X + SPAWN_STEP * sid;
					y = fixY = SPAWN_Y;
					toX = CSTE.NO_MOVE;
					toGame(new Msg(15).b(0).s(id).f(x).f(y), true);
				}
				break;
			case 6: // redirect: the client waits in its black hole for the game that its join asked for
				if (account != null && joinMap >= 0)
					join(joinMap, joinSpawn);
				break;
			case 18: // casting(rotation, x, y, z): the others see the pose
				synchronized (players) {
					if (id >= 0)
						toOthers(new Msg(31).s(id).f(m.f()).b(CSTE.ACTOR_PLAYER));
				}
				break;
			case 19: { // spellCasted(score, skill, tType, target): skill is the slot of the client's skill bar
				float score = m.f();
				byte slot = m.b(), tType = m.b();
				short target = m.s();
				synchronized (players) {
					if (id >= 0)
						spell(slot, tType, target, score);
				}
				break;
			}
			case 21: { // attack(rotation, tType, target, x, y, z): the blow on a mob, then what the mob does; in the arena, on a player
				m.f();
				byte tType = m.b();
				short target = m.s();
				synchronized (players) {
					if (id < 0)
						break;
					x = m.f();
					y = m.f();
					Mob mob = tType == CSTE.ACTOR_MOB ? world.mob(target) : null;
					Player p = tType == CSTE.ACTOR_PLAYER && gameType(map) == CSTE.GAME_TYPE_BATTLE ? player(target) : null;
					if (hp > 0 && mob != null && mob.type == 1 && mob.health > 0) {
						mob.health -= PLAYER_HIT;
						// attackerId, attackerType, death, score, tType, targetId, x, y
						toGame(new Msg(33).s(id).b(CSTE.ACTOR_PLAYER).b(mob.health <= 0 ? 1 : 0).s(PLAYER_HIT).b(tType).s(target).f(x).f(y), true);
						fought(mob);
					} else if (hp > 0 && p != null && p != this && p.map == map && p.hp > 0) {
						p.hp -= PLAYER_HIT;
						toGame(new Msg(33).s(id).b(CSTE.ACTOR_PLAYER).b(p.hp <= 0 ? 1 : 0).s(PLAYER_HIT).b(tType).s(target).f(x).f(y), true);
						if (p.hp <= 0) // a kill is a point for the killer's side: even ids are blue, as zoneState tells
							score(map, id % 2 == 0);
					}
				}
				break;
			}
			case 24: // lvlup: the level that the client's experience reached, told to everyone in the game
				synchronized (players) {
					if (id < 0)
						break;
					Character c = account.character;
					c.xp -= c.nextlvl();
					c.lvl++;
					toGame(new Msg(43).b(1).s(id), true);
				}
				break;
			case 25: { // learn(id, lvl): the skills and their levels; the points come out of sp
				if (account == null)
					break;
				Character c = account.character;
				byte spent = c.getSkillPts();
				c.skills = m.bytes();
				c.skillPts = m.bytes();
				c.sp -= c.getSkillPts() - spent;
				break;
			}
			case 26: // useItem(slotIdx)
				synchronized (players) {
					if (id >= 0)
						use(m.b());
				}
				break;
			case 35: // dropItem(invIdx)
				synchronized (players) {
					if (id >= 0)
						drop(m.b());
				}
				break;
			case 23: { // say(text): echoed to the game, with "@ll" to every game; "!..." commands are not chat
				String text = m.str();
				boolean everywhere = text.startsWith("@ll");
				if (everywhere)
					text = text.substring(3);
				synchronized (players) {
					if (id < 0)
						break;
					if (text.startsWith("!drop@")) { // trash count items of a slot; used takes off the last one
						String[] a = text.substring(6).split(":");
						account.character.removeFromInventory(Byte.parseByte(a[0]), Byte.parseByte(a[1]));
						send(new Msg(46).b(Byte.parseByte(a[0])));
					} else if (!text.startsWith("!"))
						for (Player p : players)
							if (p != null && (everywhere || p.map == map))
								p.send(new Msg(27).s(id).str(text));
				}
				break;
			}
			case 27: // forSale(price, quantity, slotIdx): into the stall, shown to the others
				synchronized (players) {
					if (id < 0)
						break;
					int price = m.i();
					byte q = m.b(), slot = m.b();
					Sale s = new Sale(account.character.inventories[slot], price, id, slot, q);
					sales.add(s);
					toOthers(new Msg(48).s(s.itemId).b(s.itemType).s(id));
				}
				break;
			case 28: // lookSale(sellerId): saleInfo with the seller's stall, or the merchant's, if it holds anything
				synchronized (players) {
					List<Sale> stall = stall(m.s());
					if (stall.isEmpty())
						break;
					Msg info = new Msg(49).s(stall.size());
					for (Sale s : stall)
						info.b(s.itemCount).s(s.itemId).b(s.itemType).b(s.meta).i(s.price).s(s.sellerId).b(s.slotIdx);
					send(info);
				}
				break;
			case 29: { // buy(quty, sellerId, slotIdx)
				byte q = m.b();
				synchronized (players) {
					short seller = m.s();
					if (id >= 0)
						buy(player(seller), stall(seller), seller, m.b(), q);
				}
				break;
			}
			case 32: // disband
				synchronized (players) {
					disband();
				}
				break;
			case 33: // leaveClan
				synchronized (players) {
					if (id >= 0)
						clan(account, "", 0);
				}
				break;
			case 34: { // guild(account, action)
				String who = m.str();
				byte action = m.b();
				synchronized (players) {
					if (id >= 0)
						guild(who, action);
				}
				break;
			}
			case 36: { // doGameAction(id): 61 deals a round of the card game, 62 to 67 turn its cards 1 to 6
				byte action = m.b();
				synchronized (players) {
					if (id >= 0 && action >= 61 && action <= 67)
						card(action - 61);
					else if (id >= 0 && action >= 70) // a shrine: pstream runs hot script action - 70 on this player
						send(new Msg(61).bytes(blessing()).b(action - 70));
				}
				break;
			}
			case 30: // partyAnswer(answer, host, initiator): yes joins the host's party, told to every member
				synchronized (players) {
					boolean yes = m.b() != 0;
					short host = m.s();
					Player h = host >= 0 && host < players.length ? players[host] : null;
					if (yes && id >= 0 && h != null && h != this && party == null) {
						if (h.party == null)
							(h.party = new ArrayList<>()).add(h);
						(party = h.party).add(this);
						tellParty(party);
					}
				}
				break;
			case 31: // partyRequest(target): passed to the target
				synchronized (players) {
					short t = m.s();
					if (id >= 0 && t >= 0 && t < players.length && players[t] != null)
						players[t].send(new Msg(57).str(login).s(id));
				}
				break;
			default: // the rest is for later
			}
		}

		/**
		 * A skill of the bar (slot i holds skills[i]) on a mob strikes it (spell type 0), on a
		 * player heals it (type 1); a target gone or dead, or a dead caster, aborts the spell.
		 */
		void spell(byte slot, byte tType, short target, float score) {
			Character c = account.character;
			Mob mob = tType == CSTE.ACTOR_MOB ? world.mob(target) : null;
			Player p = tType == CSTE.ACTOR_PLAYER ? player(target) : null;
			if (hp <= 0 || slot < 0 || slot >= c.skills.length || (mob == null || mob.type != 1 || mob.health <= 0)
					&& (p == null || p.map != map || p.hp <= 0)) {
				toGame(new Msg(26).s(id), true);
				return;
			}
			short pts = (short) (SPELL_PTS * (1 + score));
			if (mob != null)
				mob.health -= pts;
			else
				p.hp = (short) Math.min(p.account.character.getHP(), p.hp + pts);
			// afterCast, cType, caster, death, lvl, score, skill, tType, target, type
			toGame(new Msg(18).b(0).b(CSTE.ACTOR_PLAYER).s(id).b(mob != null && mob.health <= 0 ? 1 : 0).b(c.skillPts[slot]).s(pts)
					.b(c.skills[slot] - 1).b(tType).s(target).b(mob != null ? 0 : 1), true);
			if (mob != null)
				fought(mob);
		}

		/**
		 * After a blow or a spell: a killed mob leaves a health potion and gems, gives its experience to this
		 * player and comes back later; a living one walks up to the player and, once there, strikes back.
		 */
		void fought(Mob mob) {
			if (mob.health <= 0) {
				toGame(spawned(world.drop(HP_POTION, (byte) 1, (byte) 0, mob.x, mob.y)), true);
				toGame(spawned(world.drop((short) 0, (byte) -MOB_GEMS, (byte) 0, mob.x, mob.y)), true);
				account.character.xp += MOB_XP;
				send(new Msg(42).b(MOB_LVL).i(MOB_XP));
				byte home = map;
				World w = world;
				later.schedule(() -> {
					synchronized (players) {
						if (worlds[home] != w)
							return;
						mob.health = MOB_HP;
						mob.x = mob.homeX;
						mob.y = mob.homeY;
						toMap(home, mob.info(new Msg(12)));
					}
				}, RESPAWN_MS, TimeUnit.MILLISECONDS);
			} else if (hp > 0) {
				float px = toX == CSTE.NO_MOVE ? x : toX, py = toX == CSTE.NO_MOVE ? y : toY;
				float d = (float) Math.hypot(mob.x - px, mob.y - py);
				long walk = 0;
				if (d > MOB_REACH) {
					// fromX, fromY, h, id, x, y: the client walks the mob 2.6 short of x and y
					toGame(new Msg(14).s((int) mob.x).s((int) mob.y).b(0).s(mob.id).f(px + (mob.x - px) * MOB_REACH / d + 2.6f)
							.f(py + (mob.y - py) * MOB_REACH / d + 2.6f), true);
					mob.x = px + (mob.x - px) * MOB_REACH / d;
					mob.y = py + (mob.y - py) * MOB_REACH / d;
					walk = (long) ((d - MOB_REACH) * 3000 / MOB_SPEED);
				}
				World w = world;
				later.schedule(() -> {
					synchronized (players) {
						if (world != w || hp <= 0 || mob.health <= 0)
							return;
						hp -= MOB_HIT;
						toGame(new Msg(33).s(mob.id).b(CSTE.ACTOR_MOB).b(hp <= 0 ? 1 : 0).s(MOB_HIT).b(CSTE.ACTOR_PLAYER).s(id).f(mob.x).f(mob.y), true);
					}
				}, walk, TimeUnit.MILLISECONDS);
			}
		}

		/**
		 * useItem: a health potion heals (hp), an experience potion gives experience (xp), a moon
		 * stone enhances the weapon by 10% (enhance); any other item is used up (used). An
		 * equipment is worn at the location of its model, and equip tells the others.
		 */
		void use(byte slot) {
			Character c = account.character;
			InventoryItem it = c.inventories[slot];
			if (it.itemCount > 0 && it.itemType == 3) {
				c.equipmentLocations[Equipment.getModel(it.itemId)] = slot;
				toGame(new Msg(47).s(worn(c, 1)).b(bewitched(c)).s(id).s(worn(c, 0)), false);
			}
			if (it.itemCount <= 0 || it.itemType != 1)
				return;
			if (it.itemId == HP_POTION) {
				hp = (short) Math.min(c.getHP(), hp + POTION_HP);
				toGame(new Msg(44).s(id).s(POTION_HP), true);
			} else if (it.itemId == XP_POTION) {
				c.xp += POTION_XP;
				send(new Msg(42).b(c.lvl).i(POTION_XP));
			} else if (it.itemId == MOON_STONE && c.getWeaponSlot() >= 0) {
				InventoryItem w = c.inventories[c.getWeaponSlot()];
				w.meta = (byte) Math.min(100, w.meta + 10);
				send(new Msg(45).s(w.meta));
			} else
				send(new Msg(46).b(slot));
			c.removeFromInventory(slot, (byte) 1);
		}

		/** dropItem: the whole stack falls as loot where the player stands; used takes the last one off its bar. */
		void drop(byte slot) {
			InventoryItem it = account.character.inventories[slot];
			if (it.itemCount <= 0)
				return;
			Drop d = world.drop(it.itemId, it.itemType == 3 ? 0 : it.itemCount, it.meta, toX == CSTE.NO_MOVE ? x : toX,
					toX == CSTE.NO_MOVE ? y : toY);
			account.character.removeFromInventory(slot, it.itemCount);
			send(new Msg(46).b(slot));
			toGame(spawned(d), true);
		}

		/** objSpawned for one loot: locations, loots, owner, type (1, not a spell's). */
		Msg spawned(Drop d) {
			return d.loot(new Msg(37).s(1).f(0).f(d.x).f(d.y).f(0).s(1)).s(id).b(1);
		}

		/** When the player reaches the end of a move, it picks up the loot there unless it moved on. */
		void reach() {
			float tx = toX, ty = toY;
			later.schedule(() -> {
				synchronized (players) {
					if (id >= 0 && toX == tx && toY == ty)
						pick(tx, ty);
				}
			}, (long) (Math.hypot(tx - x, ty - y) * 3000 / account.character.speed), TimeUnit.MILLISECONDS);
		}

		/** Picks up the loot within reach of the place: objPickedUp to the game, the items into the inventory (gems for a negative num). */
		void pick(float px, float py) {
			for (Drop d : new ArrayList<>(world.loots()))
				if (Math.hypot(d.x - px, d.y - py) < PICK_RANGE) {
					world.loots.remove(d);
					if (d.num < 0)
						account.character.gems -= d.num;
					else
						account.character.storeInInventory(d.num == 0 ? (byte) 3 : 1, d.itemId, d.num == 0 ? 1 : d.num, d.meta, true);
					toGame(new Msg(36).b(d.id).s(id), true);
				}
		}

		/** Answers a login with the account's character (code 3, the layout Client2ServerEncoder writes, without its clazz). */
		void loggedIn(String l, Account a) {
			login = l;
			account = a;
			send(new Msg(2).s(a.credits).s(0)); // skills: the credits, then no skills
			ByteBuffer bb = Client2ServerEncoder.instance.character(ByteBuffer.allocate(SPLUG.GAME_MSG_SIZE), a.character, (byte) 0);
			byte[] frame = Arrays.copyOf(bb.array(), bb.limit() - 1);
			ByteUtil.setShortToLeadBytes((short) frame.length, frame);
			send(frame);
		}

		/** startGame, then zoneState with the others in the game; the others get playerJoined. */
		void join(byte mapId, byte spawnId) {
			synchronized (players) {
				if (id >= 0) {
					send(new Msg(39).s(mapId));
					leave();
					joinMap = mapId;
					joinSpawn = spawnId;
					return;
				}
				joinMap = -1;
				int free = Arrays.asList(players).indexOf(null);
				if (free < 0) {
					send(new Msg(38).b(CSTE.JOIN_ACK_FULL));
					return;
				}
				Character c = account.character;
				c.lastMap = mapId;
				c.lastSpawn = spawnId;
				id = (short) free;
				map = mapId;
				x = fixX = SPAWN_X + SPAWN_STEP * spawnId;
				y = fixY = SPAWN_Y;
				toX = CSTE.NO_MOVE;
				hp = c.getHP();
				short elapsed = elapsed(mapId);
				world = world(mapId);
				// elapsed, gameId, gameType, mapId, mobTypes, mobsNum, player, stat (def, magic, speed), time
				Msg start = world.types(new Msg(11).s(elapsed).s(mapId).b(gameType(mapId)).b(mapId));
				actor(start).f(c.getStat(c.health)).f(c.getStat(c.mental)).f(c.speed).b(gameType(mapId) >= CSTE.GAME_TYPE_DUNGEON ? GAME_MINUTES : 0);
				send(start);
				List<Player> others = new ArrayList<>();
				for (Player p : players)
					if (p != null && p.map == map)
						others.add(p);
				// blueScore, inBlueTeam, lInfos, locations, mInfos, pInfos, partyMemberIds,
				// partyMemberUsers, redScore, sTime, sales, syncs
				List<Drop> loots = world.loots();
				Msg zone = new Msg(17).b(scores[map][0]).b(id % 2 == 0 ? 1 : 0).s(loots.size());
				for (Drop d : loots)
					d.loot(zone);
				zone.s(loots.size());
				for (Drop d : loots)
					zone.f(0).f(d.x).f(d.y).f(0);
				zone.s(world.mobs.size());
				for (Mob b : world.mobs)
					b.info(zone);
				// the merchant stands among the players of a map with its stall
				zone.s(others.size() + (world.stall.isEmpty() ? 0 : 1));
				for (Player p : others)
					p.actor(zone);
				if (!world.stall.isEmpty())
					GameServer.actor(zone, new Character(), MERCHANT, MERCHANT_X, MERCHANT_Y, CSTE.NO_MOVE, 0, "Merchant");
				List<Player> mates = party == null ? new ArrayList<>() : party;
				zone.s(mates.size());
				for (Player p : mates)
					zone.s(p.id);
				zone.s(mates.size());
				for (Player p : mates)
					zone.str(p.login);
				zone.b(scores[map][1]).l(System.currentTimeMillis());
				List<Sale> stalls = new ArrayList<>(world.stall);
				for (Player p : others)
					stalls.addAll(p.sales);
				zone.s(stalls.size());
				for (Sale s : stalls)
					zone.s(s.itemId).b(s.itemType).s(s.sellerId);
				send(zone.s(0));
				Msg joined = actor(new Msg(9).s(map));
				for (Player p : others)
					p.send(joined);
				players[id] = this;
			}
		}

		void leave() {
			synchronized (players) {
				if (id < 0)
					return;
				players[id] = null;
				sales.clear();
				toOthers(new Msg(10).s(id));
				id = -1;
			}
		}

		void toOthers(Msg m) {
			toGame(m, false);
		}

		void toGame(Msg m, boolean self) {
			for (Player p : players)
				if (p != null && p.map == map && (self || p != this))
					p.send(m);
		}

		/** Writes this player as an ActorInfo. */
		Msg actor(Msg m) {
			return GameServer.actor(m, account.character, id, x, y, toX, toY, login);
		}

		Player player(short id) {
			return id >= 0 && id < players.length ? players[id] : null;
		}

		/** The stall of a player, or the merchant's in this player's game; empty if there is none. */
		List<Sale> stall(short sellerId) {
			Player p = player(sellerId);
			return p != null ? p.sales : sellerId == MERCHANT && world != null ? world.stall : List.of();
		}

		/** Whether q of a sale's goods fit as storeInInventory stores them: on stacks of the same item, or in an empty slot. */
		boolean fits(Sale s, byte q) {
			int room = 0;
			for (InventoryItem it : account.character.inventories)
				room += it.itemCount == 0 ? q : it.itemId == s.itemId && it.itemType == s.itemType && s.itemType != 3 ? 99 - it.itemCount : 0;
			return room >= q;
		}

		/**
		 * Buys q items of a stall's slot if this player can pay and they fit in its inventory; bought
		 * tells everyone in the game. The seller is null for the merchant, whose goods never run out.
		 */
		void buy(Player seller, List<Sale> stall, short sellerId, byte slot, byte q) {
			for (Sale s : stall)
				if (s.slotIdx == slot && q > 0 && q <= s.itemCount && account.character.gems >= s.price * q && fits(s, q)) {
					account.character.gems -= s.price * q;
					account.character.storeInInventory(s.itemType, s.itemId, q, s.meta, true);
					if (seller != null) {
						seller.account.character.removeFromInventory(slot, q);
						seller.account.character.gems += s.price * q;
						if ((s.itemCount -= q) == 0)
							stall.remove(s);
					}
					toGame(new Msg(50).s(id).b(q).s(sellerId).b(slot), true);
					return;
				}
		}

		/** party: the ids and names of its members, to each of them. */
		void tellParty(List<Player> party) {
			Msg m = new Msg(54).s(party.size());
			for (Player p : party)
				m.s(p.id);
			m.s(party.size());
			for (Player p : party)
				m.str(p.login);
			for (Player p : party)
				p.send(m);
		}

		/** Leaves the party: the leaver gets an empty one, the others the ones left. */
		void disband() {
			if (party == null)
				return;
			party.remove(this);
			tellParty(party);
			if (party.size() == 1)
				party.get(0).party = null;
			party = null;
			send(new Msg(54).s(0).s(0));
		}

		/**
		 * Clan ranks are 0 for a member and 1 for the leader, who invites (action 0), kicks (1) and
		 * passes the lead (2); action 3 answers an invitation with "Y" or "N". The asker gets
		 * updateClan with a negative rank: -1 invited, -2 kicked, -3 new leader, -4 not found,
		 * -5 already in a clan, -6 not allowed; -7, -8 and -9 name the player who joined, was
		 * kicked or leads, for the clan's news.
		 */
		void guild(String who, byte action) {
			Character me = account.character;
			if (action == 3) {
				if (who.equals("Y") && clanInvite != null) {
					clan(account, clanInvite, 0);
					send(new Msg(55).str(clanInvite).s(id).b(-7));
				}
				clanInvite = null;
				return;
			}
			Account a = accounts.get(who);
			Player t = null;
			for (Player p : players)
				if (p != null && p.account == a)
					t = p;
			int ack;
			if (me.rank < 1 || me.guild.isEmpty())
				ack = -6;
			else if (a == null || action == 0 && t == null)
				ack = -4;
			else if (action == 0 && !a.character.guild.isEmpty())
				ack = -5;
			else if (action == 0) {
				t.clanInvite = me.guild;
				t.send(new Msg(56).str(me.guild));
				ack = -1;
			} else if (a == account || !a.character.guild.equals(me.guild))
				ack = -6;
			else if (action == 1) {
				clan(a, "", 0);
				ack = -2;
			} else {
				clan(a, me.guild, 1);
				clan(account, me.guild, 0);
				ack = -3;
			}
			send(new Msg(55).str(me.guild).s(id).b(ack));
			if ((ack == -2 || ack == -3) && t != null && t.map == map)
				send(new Msg(55).str(me.guild).s(t.id).b(ack - 6));
		}

		/** Sets an account's clan and rank; if its player is in a game, everyone there gets updateClan. */
		void clan(Account a, String clan, int rank) {
			a.character.guild = clan;
			a.character.rank = (byte) rank;
			for (Player p : players)
				if (p != null && p.account == a)
					p.toGame(new Msg(55).str(clan).s(p.id).b(rank), true);
		}

		/**
		 * The card game: card 0 deals a round; turning card 1 to 6 costs 10 gems. Cards 1 to 3 are
		 * the player's, 4 the bank's, 5 the reward item and 6 its count; the reward is the
		 * player's when the bank is below a turned card of the player and all three upper cards are turned.
		 */
		void card(int k) {
			Character c = account.character;
			if (k == 0) {
				cards = new byte[] {0, deal(9), deal(9), deal(9), deal(9), CARD_REWARD, deal(3)};
				turned = new boolean[7];
			} else if (cards == null || turned[k] || c.gems < 10)
				return;
			else {
				turned[k] = true;
				c.gems -= 10;
			}
			send(new Msg(62).b(cards[k]).b(k));
			boolean won = false;
			for (int i = 1; i <= 3; i++)
				won |= turned[i] && cards[i] > cards[4];
			if (won && turned[4] && turned[5] && turned[6]) {
				c.storeInInventory((byte) 1, cards[5], cards[6], (byte) 0, true);
				cards = null;
			}
		}

		/** What the shrine's script plays: rune 1's effect on this player (fx, actor type and id, count, delay, entropy, sticky, shader). */
		byte[] blessing() {
			return ByteBuffer.allocate(15).put((byte) 1).put(CSTE.ACTOR_PLAYER).putShort(id).put((byte) 3).putFloat(.2f)
					.putFloat(.5f).put((byte) 1).put((byte) 3).array();
		}

		byte deal(int n) {
			return (byte) (1 + rnd.nextInt(n));
		}
	}
}
