/*
 * Drives a test client over a raw socket: the constructor connects, starts a daemon reader thread
 * and sends the handshake, and each later call sends a message that the shared encoder writes into
 * a fresh buffer. The reader thread cuts the stream into length-prefixed frames and hands them to
 * the inherited decoder, whose callbacks are overridden here to append an array of the message
 * name followed by its fields to a shared list. The test thread reaches that list only through
 * await and has, both locked on the list, and await removes what it returns, so each message is
 * taken once. Calls must follow the order the methods wait for: construct, then register or login
 * (each waits for ackKey and then the character), then join.
 */
package net.valrofen;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.britenix.floods.FloodsException;
import net.britenix.util.CryptoEngine;
import net.ce.Location;
import net.ce.Loot;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.Character;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.StatInfo;
import net.valrofen.common.Sync;
import net.valrofen.ds.Client2ServerEncoder;
import net.valrofen.ds.Server2ClientDecoder;
import standin.GameServer;

/**
 * A second player for the tests: it speaks the game protocol over its own socket, sends with the
 * project's Client2ServerEncoder and records, in order, every message its decoder receives.
 */
public class GamePeer extends Server2ClientDecoder {
	/**
	 * One encoder instance shared by every peer; each message still gets its own buffer from
	 * buf().
	 */
	public static final Client2ServerEncoder E = Client2ServerEncoder.instance;

	final Socket socket;
	final OutputStream out;
	/**
	 * Received messages in arrival order, written by the reader thread and read by the test
	 * thread, so every access synchronizes on this list; it is also the monitor that got()
	 * notifies and await() waits on.
	 */
	final List<Object[]> got = new ArrayList<Object[]>();
	/**
	 * Set once in the constructor from the setKey message; register and login both need it to
	 * protect the password.
	 */
	byte[] key;
	public final String user;
	/** Its player id once in a game. */
	public short id = -1;

	/** Connects to the game server and waits for its key. */
	public GamePeer(String user) throws Exception {
		// Called before the socket opens, so the servers are reached before any connection is
		// tried.
		Harness.servers();
		this.user = user;
		socket = new Socket("game.example", GameServer.port(new File(Harness.DATA, "server.dat")));
		out = socket.getOutputStream();
		// The reader starts before the handshake goes out, so the reply is recorded however fast
		// it comes; as a daemon it does not keep the JVM alive after the tests end.
		Thread reader = new Thread(this::read, "peer-" + user);
		reader.setDaemon(true);
		reader.start();
		send(E.handshake(buf(), (short) 0));
		// Index 1 is the key because got() stores the name at 0 and the callback arguments after
		// it in order.
		key = (byte[]) await("setKey")[1];
	}

	/** Registers a new account and waits for its character. */
	public GamePeer register(String password) throws Exception {
		byte[] pass = password.getBytes(StandardCharsets.ISO_8859_1);
		// The server's ackKey must arrive before the account message is sent; its checkStr field
		// is not needed for a registration.
		await("ackKey");
		int chksum = CryptoEngine.encode(pass, key);
		send(E.register(buf(), user, pass, chksum));
		await("character");
		return this;
	}

	/** Logs an existing account in and waits for its character. */
	public GamePeer login(String password) throws Exception {
		// Field 1 of ackKey is the checkStr long, which goes with the key into the password number
		// the server checks.
		long checkStr = (Long) await("ackKey")[1];
		send(E.authenticate(buf(), user, CryptoEngine.getPassNum(password.getBytes(StandardCharsets.ISO_8859_1), checkStr, key)));
		await("character");
		return this;
	}

	/** Sends its character, as the hall does for a new player. */
	public GamePeer sendCharacter(Character c) throws Exception {
		send(E.character(buf(), c, (byte) c.model));
		return this;
	}

	/** Creates the account with this character and leaves. */
	public static void account(String user, String password, Character c) throws Exception {
		// Order matters: register returns only once the character message has arrived, so the
		// character sent next reaches a logged-in session, and close comes last.
		new GamePeer(user).register(password).sendCharacter(c).close();
	}

	/** A character that has left the start: its map (with no challenge there), stats and gems, a stack of item 1 in slot 1. */
	public static Character character(int map) {
		// Field 1 of ackKey is not used here; the map index also picks the challenges entry, so it
		// must lie within that array.
		Character c = new Character(10, 45, 25, (short) 0, (short) 0, (byte) 2);
		c.lastMap = (byte) map;
		c.lastSpawn = 0;
		// An empty array gives the map no challenge while still filling its entry.
		c.challenges[map] = new byte[0];
		c.gems = 100;
		c.inventories[1].itemId = 1;
		c.inventories[1].itemType = 1;
		c.inventories[1].itemCount = 5;
		return c;
	}

	/** Starts the desktop program anew and logs this account in; the hall takes it into its map. */
	public static GameSpot enter(String user, String password) throws Exception {
		// Each call restarts the desktop program, so a test can use it again after the previous
		// client has been stopped.
		Harness.start(Harness.updatedHome());
		Harness.login(user, password, false);
		// Allows up to 60 s, longer than the peer's own 20 s waits, as loading the map takes a
		// full client start.
		Harness.await(() -> Client.instance.spot() instanceof GameSpot && ((GameSpot) Client.instance.spot()).initCompleted, 60000);
		return (GameSpot) Client.instance.spot();
	}

	/** Joins a map and waits until its zone is known; returns this player's id. */
	public short join(int map) throws Exception {
		return join(map, 0);
	}

	/** Joins a map at a spawn point and waits until its zone is known; returns this player's id. */
	public short join(int map, int spawn) throws Exception {
		send(E.join(buf(), (byte) map, (byte) spawn));
		// Field 4 of startGame is the ActorInfo of this player, after gameId, mapId and gameType.
		id = ((ActorInfo) await("startGame")[4]).id;
		// The zone state follows the start of the game; waiting for it means the zone's actors are
		// known before the caller goes on.
		await("zoneState");
		return id;
	}

	public ByteBuffer buf() {
		// A new buffer each call, so no two messages ever share one; 20480 bytes bounds the
		// largest message an encoder may write.
		return ByteBuffer.allocate(20480);
	}

	/** Sends a message that an encoder method wrote. */
	public void send(ByteBuffer b) throws IOException {
		// Writes bytes 0 up to the buffer's limit, so an encoder method must leave the limit at
		// the end of its message; offset 0 holds because buf() allocates a heap buffer.
		out.write(b.array(), 0, b.limit());
		out.flush();
	}

	public void close() throws IOException {
		socket.close();
	}

	void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				// The leading short counts the whole frame, its own two bytes included: a value of
				// 10 gives a 10-byte array whose bytes 2 to 9 are read next, while bytes 0 and 1
				// stay zero.
				byte[] frame = new byte[in.readShort()];
				in.readFully(frame, 2, frame.length - 2);
				// Each callback that decode() reaches ends in got(), on this reader thread.
				decode(frame);
			}
		} catch (IOException | FloodsException e) {
			// closed
		}
	}

	void got(Object... msg) {
		synchronized (got) {
			got.add(msg);
			// Wakes any await() sleeping on the list so it rescans at once instead of at its next
			// 100 ms timeout.
			got.notifyAll();
		}
	}

	/** Takes the first message of this name not taken yet, waiting up to 20 s: its name, then its fields. */
	public Object[] await(String name) throws InterruptedException {
		// The deadline is fixed once, so the total wait stays at 20 s however many times the loop
		// wakes.
		long end = System.currentTimeMillis() + 20000;
		synchronized (got) {
			while (System.currentTimeMillis() < end) {
				// Scans from the oldest message, so when several share a name each call takes the
				// earliest left; the removal and return end the iteration at once, before any
				// further use of the iterator.
				for (Object[] m : got)
					if (m[0].equals(name)) {
						got.remove(m);
						return m;
					}
				// Releases the lock while waiting, letting the reader add messages; the 100 ms cap
				// rechecks the deadline even when nothing arrives.
				got.wait(100);
			}
		}
		// Failing as an assertion names the peer and the message in the test report.
		throw new AssertionError(user + " got no " + name);
	}

	/** Whether a message of this name is waiting. */
	public boolean has(String name) {
		// Only looks, removing nothing, so a later await still gets the message.
		synchronized (got) {
			for (Object[] m : got)
				if (m[0].equals(name))
					return true;
		}
		return false;
	}

	@Override
	public byte getMsgSize() {
		// Returns 2, the same byte count that read() leaves at the head of each frame before the
		// body it fills.
		return 2;
	}

	/**
	 * Each callback stores its name first and then its arguments in declaration order, which is
	 * the indexing that await's callers rely on.
	 */
	@Override protected void ackKey(long checkStr) { got("ackKey", checkStr); }
	@Override protected void airAttack(short attackerId) { got("airAttack", attackerId); }
	@Override protected void announce(byte code, byte[] param) { got("announce", code, param); }
	@Override protected void attack(byte attackerType, short attackerId, short targetId, byte tType, short score, float x, float y, boolean death) { got("attack", attackerType, attackerId, targetId, tType, score, x, y, death); }
	@Override protected void attackAll(byte attackerType, short attackerId, short[] targetId, byte[] tType, short[] score, float x, float y, boolean[] deaths) { got("attackAll", attackerType, attackerId, targetId, tType, score, x, y, deaths); }
	@Override protected void bombing(short[] target, byte[] tType, short[] hits, boolean[] deaths, short lootId, short ownerId) { got("bombing", target, tType, hits, deaths, lootId, ownerId); }
	@Override protected void bought(short sellerId, short buyerId, byte quantity, byte slotIdx) { got("bought", sellerId, buyerId, quantity, slotIdx); }
	@Override protected void card(byte id, byte data) { got("card", id, data); }
	@Override protected void casting(float rotation, short playerId, byte type) { got("casting", rotation, playerId, type); }
	@Override protected void character(Character character) { got("character", character); }
	@Override protected void clanRequest(String clan) { got("clanRequest", clan); }
	@Override protected void credits(short amount) { got("credits", amount); }
	@Override protected void dash(short pId, float toX, float toY) { got("dash", pId, toX, toY); }
	@Override protected void earthQuake(byte attackerType, short attackerId, short[] targetId, byte[] tType, short[] score, float x, float y, boolean[] deaths) { got("earthQuake", attackerType, attackerId, targetId, tType, score, x, y, deaths); }
	@Override protected void echo(short playerId, String text) { got("echo", playerId, text); }
	@Override protected void effect(short casterId, byte cType, byte skill, byte type, short target, byte tType, short score, boolean death) { got("effect", casterId, cType, skill, type, target, tType, score, death); }
	@Override protected void enhance(short pts) { got("enhance", pts); }
	@Override protected void equip(short pid, short weapon, short armor, boolean bewitched) { got("equip", pid, weapon, armor, bewitched); }
	@Override protected void forSale(SaleSummary sale) { got("forSale", sale); }
	@Override protected void gather(byte item, byte quty, short mobId, short playerId) { got("gather", item, quty, mobId, playerId); }
	@Override protected void hp(short pid, short pts) { got("hp", pid, pts); }
	@Override protected void joinAck(byte status) { got("joinAck", status); }
	@Override protected void kick(boolean quarantine) { got("kick", quarantine); }
	@Override protected void killPlayers(short[] id) { got("killPlayers", id); }
	@Override protected void loginError(byte code) { got("loginError", code); }
	@Override protected void lvlup(short pid, byte lvl) { got("lvlup", pid, lvl); }
	@Override protected void meet(float rotation, short mobId, float x, float y) { got("meet", rotation, mobId, x, y); }
	@Override protected void mobAnim(float x, float y, boolean loop, short mobId, byte animId, byte sndExtId) { got("mobAnim", x, y, loop, mobId, animId, sndExtId); }
	@Override protected void mobInfo(MutableActorInfo infos) { got("mobInfo", infos); }
	@Override protected void mobMoved(short id, short fromX, short fromY, byte h, float x, float y) { got("mobMoved", id, fromX, fromY, h, x, y); }
	@Override protected void mobTP(short id, float x, float y) { got("mobTP", id, x, y); }
	@Override protected void notifyScore(boolean blue) { got("notifyScore", blue); }
	@Override protected void notifyScoreAndHide(boolean blue, short id) { got("notifyScoreAndHide", blue, id); }
	@Override protected void objPickedUp(byte id, short pid) { got("objPickedUp", id, pid); }
	@Override protected void objSpawned(Loot[] loots, Location[] locations, short owner, byte type) { got("objSpawned", loots, locations, owner, type); }
	@Override protected void party(String[] members, short[] ids) { got("party", members, ids); }
	@Override protected void partyRequest(String initiator, short pId) { got("partyRequest", initiator, pId); }
	@Override protected void playerJoined(short gameId, ActorInfo player) { got("playerJoined", gameId, player); }
	@Override protected void playerMoved(short pId, float fromX, float fromY, float x, float y, byte height) { got("playerMoved", pId, fromX, fromY, x, y, height); }
	@Override protected void playerUnjoined(short playerId) { got("playerUnjoined", playerId); }
	@Override protected void pstream(byte id, byte[] data) { got("pstream", id, data); }
	@Override protected void purchaseACK(short itemID, String extra, long token) { got("purchaseACK", itemID, extra, token); }
	@Override protected void regen(short mobId) { got("regen", mobId); }
	@Override protected void remoteLoginKO(byte code) { got("remoteLoginKO", code); }
	@Override protected void remoteLoginOK(long chkstr, long pongNum, short credits) { got("remoteLoginOK", chkstr, pongNum, credits); }
	@Override protected void remoteLoginWithDataOK(long chkstr, long pongNum, short credits, String clan, byte rank) { got("remoteLoginWithDataOK", chkstr, pongNum, credits, clan, rank); }
	@Override protected void saleInfo(Sale[] sale) { got("saleInfo", sale); }
	/**
	 * The key is stored as the same array the decoder passes in, and field 1 is what the
	 * constructor keeps.
	 */
	@Override protected void setKey(byte[] key, long id) { got("setKey", key, id); }
	@Override protected void setPlayerLocation(short pId, float x, float y, byte height) { got("setPlayerLocation", pId, x, y, height); }
	@Override protected void skills(short[] skills, short credits) { got("skills", skills, credits); }
	@Override protected void sndFwd(short gameId) { got("sndFwd", gameId); }
	@Override protected void specialAttack(short mobId, short targetId, byte tType, short score, boolean deaths) { got("specialAttack", mobId, targetId, tType, score, deaths); }
	@Override protected void specialSpell(short mobId, byte skillId, short[] targetId, byte[] tType, short[] score, boolean[] deaths) { got("specialSpell", mobId, skillId, targetId, tType, score, deaths); }
	@Override protected void spell(byte skill, byte type, short score, byte lvl, short caster, byte cType, short target, byte tType, boolean afterCast, boolean death) { got("spell", skill, type, score, lvl, caster, cType, target, tType, afterCast, death); }
	@Override protected void spellAborted(short playerId) { got("spellAborted", playerId); }
	@Override protected void spellZone(byte skill, byte type, short caster, byte cType, short mainTarget, byte mtType, short[] target, byte[] tType, short[] hits, boolean afterCast, boolean[] deaths) { got("spellZone", skill, type, caster, cType, mainTarget, mtType, target, tType, hits, afterCast, deaths); }
	/**
	 * Stores player at index 4, the field that join() reads for this peer's id.
	 */
	@Override protected void startGame(short gameId, byte mapId, byte gameType, ActorInfo player, StatInfo stat, InitMobTypeInfo[] mobTypes, short mobsNum, byte time, short elapsed) { got("startGame", gameId, mapId, gameType, player, stat, mobTypes, mobsNum, time, elapsed); }
	@Override protected void stop(short playerId, float x, float y, byte height) { got("stop", playerId, x, y, height); }
	@Override protected void tp(short pId, float x, float y, byte h) { got("tp", pId, x, y, h); }
	@Override protected void updateClan(short playerId, String clan, byte rank) { got("updateClan", playerId, clan, rank); }
	@Override protected void used(byte slot) { got("used", slot); }
	@Override protected void xp(int pts, byte lvl) { got("xp", pts, lvl); }
	/**
	 * join() waits for this message last; its many fields are kept so tests can read the zone's
	 * contents.
	 */
	@Override protected void zoneState(SaleSummary[] sales, MutableActorInfo[] mInfos, ActorInfo[] pInfos, Loot[] lInfos, Location[] locations, String[] partyMemberUsers, short[] partyMemberIds, Sync[] syncs, long sTime, byte blueScore, byte redScore, boolean inBlueTeam) { got("zoneState", sales, mInfos, pInfos, lInfos, locations, partyMemberUsers, partyMemberIds, syncs, sTime, blueScore, redScore, inBlueTeam); }
}
