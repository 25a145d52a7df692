// Stand-in for the game server, which cannot be had: accounts in memory, login, the character hall, entering a game and relays between players; it does not simulate the world.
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

import net.britenix.util.ByteUtil;
import net.britenix.util.CryptoEngine;
import net.britenix.util.CryptoException;
import net.valrofen.SPLUG;
import net.valrofen.common.CSTE;
import net.valrofen.common.Character;
import net.valrofen.common.InventoryItem;
import net.valrofen.ds.Client2ServerEncoder;

/**
 * Speaks the protocol of NetPlug, Server2ClientDecoder and Client2ServerEncoder, one thread per
 * connection. Message codes are those of the two ds classes.
 */
public class GameServer extends Thread {
	/** Where a join puts the player: the stand-in knows no spawn points of the maps. */
	static final float SPAWN_X = 20, SPAWN_Y = 20;
	/** Height of a player above its feet, where the client shows its name. */
	static final float PLAYER_HEIGHT = 2;

	final ServerSocket server;
	final Random rnd = new SecureRandom();
	/** The substitution table the client encodes passwords with: a permutation of the 256 byte values. */
	final byte[] key = new byte[256];
	final short keyId;
	final Map<String, Account> accounts = new ConcurrentHashMap<>();
	/** Players in a game by player id; the client keeps 100. Lock for joins, leaves and relays. */
	final Player[] players = new Player[100];

	static class Account {
		final byte[] password;
		Character character = new Character();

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
		byte map;
		float fixX, fixY, x, y, toX = CSTE.NO_MOVE, toY;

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
			case 23: { // say(text): echoed to the game; "!..." commands are not chat
				String text = m.str();
				if (text.startsWith("@ll"))
					text = text.substring(3);
				synchronized (players) {
					if (id >= 0 && !text.startsWith("!"))
						toGame(new Msg(27).s(id).str(text), true);
				}
				break;
			}
			default: // the rest is for later: fights, items, trade, party, clan
			}
		}

		/** Answers a login with the account's character (code 3, the layout Client2ServerEncoder writes, without its clazz). */
		void loggedIn(String l, Account a) {
			login = l;
			account = a;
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
				}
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
				x = fixX = SPAWN_X;
				y = fixY = SPAWN_Y;
				toX = CSTE.NO_MOVE;
				// elapsed, gameId, gameType, mapId, mobTypes, mobsNum, player, stat (def, magic, speed), time
				Msg start = new Msg(11).s(0).s(mapId).b(CSTE.GAME_TYPE_PVE).b(mapId).s(0).s(0);
				actor(start).f(c.getStat(c.health)).f(c.getStat(c.mental)).f(c.speed).b(0);
				send(start);
				List<Player> others = new ArrayList<>();
				for (Player p : players)
					if (p != null && p.map == map)
						others.add(p);
				// blueScore, inBlueTeam, lInfos, locations, mInfos, pInfos, partyMemberIds,
				// partyMemberUsers, redScore, sTime, sales, syncs
				Msg zone = new Msg(17).b(0).b(0).s(0).s(0).s(0).s(others.size());
				for (Player p : others)
					p.actor(zone);
				send(zone.s(0).s(0).b(0).l(System.currentTimeMillis()).s(0).s(0));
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

		/** Writes this player as an ActorInfo; weapon and armour are not shown yet. */
		Msg actor(Msg m) {
			Character c = account.character;
			short hp = c.getHP();
			// bewitched, buffDuration, buffPts, buffs, defaultAnim, equipment, equipment2, fix
			m.b(0).s(0).s(0).s(0).b(0).b(CSTE.UNEQUIPED.id).b(CSTE.UNEQUIPED.id).f(0);
			// guild, health, id, indicedMesh, location (rotation, x, y, z)
			m.str(c.guild).f(hp).s(id).b(0).f(0).f(x).f(y).f(0);
			// lvl, maxHP, maxHeight, mobTypeId, model, rank, rot, selectable, shadowBlob, skin
			m.b(c.lvl).f(hp).f(PLAYER_HEIGHT).b(0).s(c.model).b(c.rank).s(0).b(1).s(0).s(c.skin);
			// spawned, speed, toX, toY, type, user
			return m.b(1).f(c.speed).f(toX).f(toY).b(CSTE.ACTOR_PLAYER).str(login);
		}
	}
}
