/*
 * Decodes server-to-client messages into calls on abstract handler methods, one method per message
 * code from 0 to 62. decode reads the code from the message header, looks up a Receiver in
 * receiverMap, and that Receiver parses the payload into primitives, arrays or value objects
 * before calling its handler as its last step. The constructor registers every Receiver in
 * receiverMap and mirrors it into receiverRefMap, so filter can replace most live entries with a
 * no-op and cancelFilter can put the full set back. In every Receiver the fields are read in the
 * case-sensitive sort order of their names, so the read order and the handler's parameter order
 * often differ.
 */
package net.valrofen.ds;

import net.ce.Location;
import net.ce.Loot;
import net.britenix.floods.FlooDSDecoder;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.britenix.util.struct.FastIdMap;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.InventoryItem;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.StatInfo;
import net.valrofen.common.Sync;

/**
 * Subclasses supply the handler bodies. Apart from the last decoded code and the two dispatch
 * tables, the class holds no state of its own, and every value a handler receives is built fresh
 * for that one message.
 */
public abstract class Server2ClientDecoder implements FlooDSDecoder {
	/**
	 * Set from the header at the start of each decode, before the Receiver lookup. It therefore
	 * still holds the code of an unknown or filtered message, and a handler called during dispatch
	 * can read it to learn which message it is serving. The locals named code in the loginError,
	 * remoteLoginKO and announce Receivers shadow this field and do not change it.
	 */
	public short code;
	/**
	 * The codes run densely from 0 to 62, 63 values in all, and double as keys in both receiver
	 * tables. That count is why the number 63 appears in both table sizes and in the loops of
	 * filter and cancelFilter. Adding a code beyond 62 means raising all four of those numbers
	 * together with the literal index used in its receiverRefMap registration.
	 */
	public static final short CODE_setKey                    =         0;
	public static final short CODE_ackKey                    =         1;
	public static final short CODE_skills                    =         2;
	public static final short CODE_character                 =         3;
	public static final short CODE_credits                   =         4;
	public static final short CODE_loginError                =         5;
	public static final short CODE_remoteLoginOK             =         6;
	public static final short CODE_remoteLoginWithDataOK     =         7;
	public static final short CODE_remoteLoginKO             =         8;
	public static final short CODE_playerJoined              =         9;
	public static final short CODE_playerUnjoined            =        10;
	public static final short CODE_startGame                 =        11;
	public static final short CODE_mobInfo                   =        12;
	public static final short CODE_playerMoved               =        13;
	public static final short CODE_mobMoved                  =        14;
	public static final short CODE_setPlayerLocation         =        15;
	public static final short CODE_dash                      =        16;
	public static final short CODE_zoneState                 =        17;
	public static final short CODE_spell                     =        18;
	public static final short CODE_effect                    =        19;
	public static final short CODE_tp                        =        20;
	public static final short CODE_bombing                   =        21;
	public static final short CODE_earthQuake                =        22;
	public static final short CODE_specialAttack             =        23;
	public static final short CODE_specialSpell              =        24;
	public static final short CODE_spellZone                 =        25;
	public static final short CODE_spellAborted              =        26;
	public static final short CODE_echo                      =        27;
	public static final short CODE_announce                  =        28;
	public static final short CODE_stop                      =        29;
	public static final short CODE_regen                     =        30;
	public static final short CODE_casting                   =        31;
	public static final short CODE_meet                      =        32;
	public static final short CODE_attack                    =        33;
	public static final short CODE_attackAll                 =        34;
	public static final short CODE_airAttack                 =        35;
	public static final short CODE_objPickedUp               =        36;
	public static final short CODE_objSpawned                =        37;
	public static final short CODE_joinAck                   =        38;
	public static final short CODE_sndFwd                    =        39;
	public static final short CODE_gather                    =        40;
	public static final short CODE_kick                      =        41;
	public static final short CODE_xp                        =        42;
	public static final short CODE_lvlup                     =        43;
	public static final short CODE_hp                        =        44;
	public static final short CODE_enhance                   =        45;
	public static final short CODE_used                      =        46;
	public static final short CODE_equip                     =        47;
	public static final short CODE_forSale                   =        48;
	public static final short CODE_saleInfo                  =        49;
	public static final short CODE_bought                    =        50;
	public static final short CODE_killPlayers               =        51;
	public static final short CODE_notifyScore               =        52;
	public static final short CODE_notifyScoreAndHide        =        53;
	public static final short CODE_party                     =        54;
	public static final short CODE_updateClan                =        55;
	public static final short CODE_clanRequest               =        56;
	public static final short CODE_partyRequest              =        57;
	public static final short CODE_purchaseACK               =        58;
	public static final short CODE_mobAnim                   =        59;
	public static final short CODE_mobTP                     =        60;
	public static final short CODE_pstream                   =        61;
	public static final short CODE_card                      =        62;

	/**
	 * Parses nothing and calls no handler. Because filter installs this object instead of removing
	 * entries, a filtered message still finds a non-null Receiver in decode, so decode returns
	 * normally rather than throwing the unknown-method exception. One instance is shared by every
	 * silenced code, which works because it keeps no state.
	 */
	private static final Receiver doNothing = new Receiver() { public void decode(byte[] msg) throws FloodsException { } };
	/**
	 * The live table that decode consults. Its entries start out as the real Receivers and are
	 * swapped between those and doNothing by filter and cancelFilter.
	 */
	private FastIdMap<Receiver> receiverMap = new FastIdMap<Receiver>(63);
	/**
	 * The reference copy of every real Receiver. Inside this class it is written only by the
	 * constructor, so filter and cancelFilter can always restore an entry from here, no matter how
	 * many filters have been applied before.
	 */
	private FastIdMap<Receiver> receiverRefMap = new FastIdMap<Receiver>(63);

	/**
	 * Each implementation parses one message kind from the complete byte array, header included,
	 * and starts its own Cursor, so parsing one message never depends on where an earlier message
	 * stopped.
	 */
	interface Receiver {
		void decode(byte[] msg) throws FloodsException;
	}

	// Ignores every message except those with the given codes.
	public void filter(short... codes) {
		// Every slot is reset to doNothing first, so each call replaces any earlier filter rather
		// than adding to it. A call with no arguments silences all 63 codes, and every message
		// then decodes to nothing.
		for(int i = 0; i < 63; i++) {
			receiverMap.put(i, doNothing);
		}
		// Whitelisted codes are copied from the reference table, not from the live one, so a code
		// silenced by an earlier filter gets its real Receiver back. Listing a code twice only
		// repeats the same put.
		for(short code : codes) {
			receiverMap.put(code, receiverRefMap.get(code));
		}
	}

	/**
	 * Copies all 63 reference entries back into the live table, which undoes any filter. Calling
	 * it when no filter is active rewrites each slot with the Receiver it already holds.
	 */
	public void cancelFilter() {
		for(int i = 0; i < 63; i++) {
			receiverMap.put(i, receiverRefMap.get(i));
		}
	}

	/**
	 * Dispatches one message: it stores the header code in the code field, finds the Receiver for
	 * it and lets that Receiver parse the payload and call its handler. Every failure leaves the
	 * method as a FloodsException, whether the failure is a missing or too-short array, an unknown
	 * code or an exception thrown while parsing or handling.
	 */
	public void decode(byte[] message) throws FloodsException {
		try {
			// the message code is stored in bytes 2 and 3, the payload starts at 4
			code = ByteUtil.getShortFromByte(message[2], message[3]);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Reading the header needs indexes 2 and 3, so any array shorter than four bytes ends
			// here. For example, a 3-byte array fails when message[3] is read.
			throw new FloodsException("Message too short.", e);
		} catch (NullPointerException npe) {
			// A null array fails on the first index and is reported separately from a short one.
			throw new FloodsException("Message is null.", npe);
		}
		// The lookup uses the field just assigned. A silenced code returns doNothing here, not
		// null, so it never reaches the unknown-method branch below.
		Receiver receiver = receiverMap.get(code);
		// A code with no entry in the table is rejected before any payload byte is read.
		if(receiver == null) throw new FloodsException("Unknown protocol method #" + code);
		try {
			receiver.decode(message);
		} catch (FloodsException fe) {
			// A FloodsException from a Receiver or from a handler passes through unchanged,
			// keeping its own message and cause rather than being wrapped a second time.
			throw fe;
		} catch (Exception e) {
			// Any other exception is wrapped, for example the NegativeArraySizeException raised
			// when a count field is negative. new String(byte[]) decodes the whole message, header
			// included, with the platform's default charset, so binary fields appear in the text
			// as whatever characters those bytes happen to form.
			throw new FloodsException("Unable to process message : " + new String(message), e);
		}
	}

	/**
	 * Each handler below is called exactly once per accepted message of its kind, and only after
	 * every field of that message was read without an exception. A message that fails partway
	 * through parsing therefore never reaches its handler.
	 */
	protected abstract void ackKey(long checkStr) throws FloodsException;
	protected abstract void airAttack(short attackerId) throws FloodsException;
	protected abstract void announce(byte code, byte[] param) throws FloodsException;
	/**
	 * On the wire attackerId precedes attackerType, and death precedes score. The Receiver
	 * reorders these fields to match this parameter list.
	 */
	protected abstract void attack(byte attackerType, short attackerId, short targetId, byte tType, short score, float x, float y, boolean death) throws FloodsException;
	/**
	 * The four arrays arrive with separate counts. The decoder does not compare their lengths, so
	 * the handler gets each array exactly as long as the sender declared it.
	 */
	protected abstract void attackAll(byte attackerType, short attackerId, short[] targetId, byte[] tType, short[] score, float x, float y, boolean[] deaths) throws FloodsException;
	/**
	 * The wire carries deaths, hits, lootId, ownerId, tType and target, in that order, which
	 * reverses the order of the arrays in this signature.
	 */
	protected abstract void bombing(short[] target, byte[] tType, short[] hits, boolean[] deaths, short lootId, short ownerId) throws FloodsException;
	protected abstract void bought(short sellerId, short buyerId, byte quantity, byte slotIdx) throws FloodsException;
	protected abstract void card(byte id, byte data) throws FloodsException;
	protected abstract void casting(float rotation, short playerId, byte type) throws FloodsException;
	/**
	 * The type is written with its package because the simple name Character would resolve to
	 * java.lang.Character, which every Java file imports implicitly.
	 */
	protected abstract void character(net.valrofen.common.Character character) throws FloodsException;
	protected abstract void clanRequest(String clan) throws FloodsException;
	protected abstract void credits(short amount) throws FloodsException;
	protected abstract void dash(short pId, float toX, float toY) throws FloodsException;
	protected abstract void earthQuake(byte attackerType, short attackerId, short[] targetId, byte[] tType, short[] score, float x, float y, boolean[] deaths) throws FloodsException;
	protected abstract void echo(short playerId, String text) throws FloodsException;
	protected abstract void effect(short casterId, byte cType, byte skill, byte type, short target, byte tType, short score, boolean death) throws FloodsException;
	protected abstract void enhance(short pts) throws FloodsException;
	protected abstract void equip(short pid, short weapon, short armor, boolean bewitched) throws FloodsException;
	protected abstract void forSale(SaleSummary sale) throws FloodsException;
	protected abstract void gather(byte item, byte quty, short mobId, short playerId) throws FloodsException;
	protected abstract void hp(short pid, short pts) throws FloodsException;
	protected abstract void joinAck(byte status) throws FloodsException;
	protected abstract void kick(boolean quarantine) throws FloodsException;
	protected abstract void killPlayers(short[] id) throws FloodsException;
	protected abstract void loginError(byte code) throws FloodsException;
	protected abstract void lvlup(short pid, byte lvl) throws FloodsException;
	protected abstract void meet(float rotation, short mobId, float x, float y) throws FloodsException;
	protected abstract void mobAnim(float x, float y, boolean loop, short mobId, byte animId, byte sndExtId) throws FloodsException;
	protected abstract void mobInfo(MutableActorInfo infos) throws FloodsException;
	protected abstract void mobMoved(short id, short fromX, short fromY, byte h, float x, float y) throws FloodsException;
	protected abstract void mobTP(short id, float x, float y) throws FloodsException;
	protected abstract void notifyScore(boolean blue) throws FloodsException;
	protected abstract void notifyScoreAndHide(boolean blue, short id) throws FloodsException;
	protected abstract void objPickedUp(byte id, short pid) throws FloodsException;
	/**
	 * The locations array is read before the loots array, the reverse of this parameter order. The
	 * two arrays are not paired or length-checked by the decoder.
	 */
	protected abstract void objSpawned(Loot[] loots, Location[] locations, short owner, byte type) throws FloodsException;
	protected abstract void party(String[] members, short[] ids) throws FloodsException;
	protected abstract void partyRequest(String initiator, short pId) throws FloodsException;
	protected abstract void playerJoined(short gameId, ActorInfo player) throws FloodsException;
	protected abstract void playerMoved(short pId, float fromX, float fromY, float x, float y, byte height) throws FloodsException;
	protected abstract void playerUnjoined(short playerId) throws FloodsException;
	protected abstract void pstream(byte id, byte[] data) throws FloodsException;
	protected abstract void purchaseACK(short itemID, String extra, long token) throws FloodsException;
	protected abstract void regen(short mobId) throws FloodsException;
	protected abstract void remoteLoginKO(byte code) throws FloodsException;
	/**
	 * On the wire credits sits between chkstr and pongNum, so the Receiver reads chkstr, credits
	 * and then pongNum before calling this method with credits last.
	 */
	protected abstract void remoteLoginOK(long chkstr, long pongNum, short credits) throws FloodsException;
	protected abstract void remoteLoginWithDataOK(long chkstr, long pongNum, short credits, String clan, byte rank) throws FloodsException;
	protected abstract void saleInfo(Sale[] sale) throws FloodsException;
	protected abstract void setKey(byte[] key, long id) throws FloodsException;
	protected abstract void setPlayerLocation(short pId, float x, float y, byte height) throws FloodsException;
	protected abstract void skills(short[] skills, short credits) throws FloodsException;
	protected abstract void sndFwd(short gameId) throws FloodsException;
	protected abstract void specialAttack(short mobId, short targetId, byte tType, short score, boolean deaths) throws FloodsException;
	protected abstract void specialSpell(short mobId, byte skillId, short[] targetId, byte[] tType, short[] score, boolean[] deaths) throws FloodsException;
	protected abstract void spell(byte skill, byte type, short score, byte lvl, short caster, byte cType, short target, byte tType, boolean afterCast, boolean death) throws FloodsException;
	protected abstract void spellAborted(short playerId) throws FloodsException;
	protected abstract void spellZone(byte skill, byte type, short caster, byte cType, short mainTarget, byte mtType, short[] target, byte[] tType, short[] hits, boolean afterCast, boolean[] deaths) throws FloodsException;
	/**
	 * The nine arguments come from one long payload that starts with elapsed and ends with time. A
	 * single player record sits in the middle, and each mob type record has its own fixed layout.
	 */
	protected abstract void startGame(short gameId, byte mapId, byte gameType, ActorInfo player, StatInfo stat, InitMobTypeInfo[] mobTypes, short mobsNum, byte time, short elapsed) throws FloodsException;
	protected abstract void stop(short playerId, float x, float y, byte height) throws FloodsException;
	protected abstract void tp(short pId, float x, float y, byte h) throws FloodsException;
	protected abstract void updateClan(short playerId, String clan, byte rank) throws FloodsException;
	protected abstract void used(byte slot) throws FloodsException;
	protected abstract void xp(int pts, byte lvl) throws FloodsException;
	/**
	 * Twelve arguments come from a single message. The wire order starts with blueScore and
	 * inBlueTeam and ends with sales and syncs, which differs from this list in almost every
	 * position.
	 */
	protected abstract void zoneState(SaleSummary[] sales, MutableActorInfo[] mInfos, ActorInfo[] pInfos, Loot[] lInfos, Location[] locations, String[] partyMemberUsers, short[] partyMemberIds, Sync[] syncs, long sTime, byte blueScore, byte redScore, boolean inBlueTeam) throws FloodsException;


	/**
	 * Builds both receiver tables. Each block installs an anonymous Receiver under its code
	 * constant, then copies that same object into receiverRefMap by reading it back through a
	 * numeric literal. The literal must equal the constant's value, or the reference table would
	 * hold the wrong parser for that code.
	 */
	public Server2ClientDecoder() throws FloodsException {
		receiverMap.put(CODE_setKey,
			new Receiver() {
				public void decode(byte[] msg) throws FloodsException {
					// Offset 4 skips the message header, the two bytes before the code and the two
					// code bytes. The same Cursor goes to every read below, so the reads must stay
					// in exactly this order to land on the right fields.
					Cursor c = new Cursor(4);
					long idValue = ByteUtil.getLongFromByteArray(msg, c);
					long id = idValue;
					// Counts are read as shorts and widened to int, so the largest usable count is
					// 32767. A count whose top bit is set comes out negative, new byte[] then
					// throws NegativeArraySizeException, and decode wraps it. A count of 0 gives
					// an empty array, and no key byte is read.
					int keyCount = ByteUtil.getShortFromByteArray(msg, c);
					byte[] key = new byte[keyCount];
					for(int i = 0; i < keyCount; i++) {
						byte keyItem = ByteUtil.getByteFromByteArray(msg, c);
						key[i] = keyItem;
					}

					// The id was read first from the wire but is passed second.
					setKey(key, id);
				}
			});
		// Index 0 equals CODE_setKey, so the reference entry is the Receiver registered just
		// above. Every block below repeats this step with its own literal.
		receiverRefMap.put(CODE_setKey, receiverMap.get(0));

		receiverMap.put(CODE_ackKey, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is a single long; the copy into checkStr only renames it.
				long checkStrValue = ByteUtil.getLongFromByteArray(msg, c);
				long checkStr = checkStrValue;

				ackKey(checkStr);
			}
		});
		receiverRefMap.put(CODE_ackKey, receiverMap.get(1));

		receiverMap.put(CODE_skills, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Credits precede the skill list on the wire, although the handler takes the list
				// first. With a count of 3, exactly three shorts are read after the count, and the
				// cursor then sits at whatever follows the list.
				short creditsValue = ByteUtil.getShortFromByteArray(msg, c);
				short credits = creditsValue;
				int skillsCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] skills = new short[skillsCount];
				for(int i = 0; i < skillsCount; i++) {
					short skillsItem = ByteUtil.getShortFromByteArray(msg, c);
					skills[i] = skillsItem;
				}

				skills(skills, credits);
			}
		});
		receiverRefMap.put(CODE_skills, receiverMap.get(2));

		receiverMap.put(CODE_character, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The Character is filled field by field in sorted name order and handed over only
				// after its final field, xpBoost, has been read.
				net.valrofen.common.Character character = new net.valrofen.common.Character();
				int challengesCount = ByteUtil.getShortFromByteArray(msg, c);
				// challenges is a jagged array. An outer count gives the number of rows, and each
				// row carries its own byte count. With an outer count of 2 and row counts of 3 and
				// 0, the code reads the count 2, then a count of 3 followed by three bytes, then a
				// count of 0 and nothing more.
				character.challenges = new byte[challengesCount][];
				for(int i = 0; i < challengesCount; i++) {
					int challengesItemCount = ByteUtil.getShortFromByteArray(msg, c);
					character.challenges[i] = new byte[challengesItemCount];
					for(int j = 0; j < challengesItemCount; j++) {
						byte challengesItem = ByteUtil.getByteFromByteArray(msg, c);
						character.challenges[i][j] = challengesItem;					}
				}
				byte dropBoostValue = ByteUtil.getByteFromByteArray(msg, c);
				character.dropBoost = dropBoostValue;
				// equipmentLocations is a flat byte list with its own count, read after dropBoost
				// because of the sorted field order.
				int equipmentLocationsCount = ByteUtil.getShortFromByteArray(msg, c);
				character.equipmentLocations = new byte[equipmentLocationsCount];
				for(int i = 0; i < equipmentLocationsCount; i++) {
					byte equipmentLocationsItem = ByteUtil.getByteFromByteArray(msg, c);
					character.equipmentLocations[i] = equipmentLocationsItem;				}
				// gems and, later, xp are the only int fields in this record. All other numbers
				// are bytes, shorts or floats.
				int gemsValue = ByteUtil.getIntFromByteArray(msg, c);
				character.gems = gemsValue;
				String guildValue = ByteUtil.getStringFromByteArray(msg, c);
				character.guild = guildValue;
				float healthValue = ByteUtil.getFloatFromByteArray(msg, c);
				character.health = healthValue;
				int inventoriesCount = ByteUtil.getShortFromByteArray(msg, c);
				character.inventories = new InventoryItem[inventoriesCount];
				// Each slot gets a new InventoryItem before its fields are set, because a new
				// object array starts out filled with nulls. Each item reads four fields in the
				// order itemCount, itemId, itemType, meta.
				for(int i = 0; i < inventoriesCount; i++) {
					character.inventories[i] = new InventoryItem();
					byte itemCountValue = ByteUtil.getByteFromByteArray(msg, c);
						character.inventories[i].itemCount = itemCountValue;
					short itemIdValue = ByteUtil.getShortFromByteArray(msg, c);
						character.inventories[i].itemId = itemIdValue;
					byte itemTypeValue = ByteUtil.getByteFromByteArray(msg, c);
						character.inventories[i].itemType = itemTypeValue;
					byte metaValue = ByteUtil.getByteFromByteArray(msg, c);
						character.inventories[i].meta = metaValue;
				}
				short jewelValue = ByteUtil.getShortFromByteArray(msg, c);
				character.jewel = jewelValue;
				// The Location must be created before its fields are assigned. Its components
				// arrive as rotation, x, y and z, an order that every Location read in this class
				// repeats.
				character.lastKnownLocation = new Location();
				float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
					character.lastKnownLocation.rotation = rotationValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
					character.lastKnownLocation.x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
					character.lastKnownLocation.y = yValue;
				float zValue = ByteUtil.getFloatFromByteArray(msg, c);
					character.lastKnownLocation.z = zValue;
				byte lastMapValue = ByteUtil.getByteFromByteArray(msg, c);
				character.lastMap = lastMapValue;
				byte lastSpawnValue = ByteUtil.getByteFromByteArray(msg, c);
				character.lastSpawn = lastSpawnValue;
				byte lvlValue = ByteUtil.getByteFromByteArray(msg, c);
				character.lvl = lvlValue;
				float mentalValue = ByteUtil.getFloatFromByteArray(msg, c);
				character.mental = mentalValue;
				short modelValue = ByteUtil.getShortFromByteArray(msg, c);
				character.model = modelValue;
				short pvpValue = ByteUtil.getShortFromByteArray(msg, c);
				character.pvp = pvpValue;
				byte rankValue = ByteUtil.getByteFromByteArray(msg, c);
				character.rank = rankValue;
				// skillPts comes before skills because uppercase P sorts before lowercase s, so
				// swapping these two reads would shift every later field.
				int skillPtsCount = ByteUtil.getShortFromByteArray(msg, c);
				character.skillPts = new byte[skillPtsCount];
				for(int i = 0; i < skillPtsCount; i++) {
					byte skillPtsItem = ByteUtil.getByteFromByteArray(msg, c);
					character.skillPts[i] = skillPtsItem;				}
				int skillsCount = ByteUtil.getShortFromByteArray(msg, c);
				character.skills = new byte[skillsCount];
				for(int i = 0; i < skillsCount; i++) {
					byte skillsItem = ByteUtil.getByteFromByteArray(msg, c);
					character.skills[i] = skillsItem;				}
				short skinValue = ByteUtil.getShortFromByteArray(msg, c);
				character.skin = skinValue;
				byte spValue = ByteUtil.getByteFromByteArray(msg, c);
				character.sp = spValue;
				byte specialityValue = ByteUtil.getByteFromByteArray(msg, c);
				character.speciality = specialityValue;
				float speedValue = ByteUtil.getFloatFromByteArray(msg, c);
				character.speed = speedValue;
				byte talentValue = ByteUtil.getByteFromByteArray(msg, c);
				character.talent = talentValue;
				int talentsCount = ByteUtil.getShortFromByteArray(msg, c);
				character.talents = new byte[talentsCount];
				for(int i = 0; i < talentsCount; i++) {
					byte talentsItem = ByteUtil.getByteFromByteArray(msg, c);
					character.talents[i] = talentsItem;				}
				int xpValue = ByteUtil.getIntFromByteArray(msg, c);
				character.xp = xpValue;
				byte xpBoostValue = ByteUtil.getByteFromByteArray(msg, c);
				character.xpBoost = xpBoostValue;

				// The handler receives the finished object. Nothing here keeps a reference to it
				// after the call.
				character(character);
			}
		});
		receiverRefMap.put(CODE_character, receiverMap.get(3));

		receiverMap.put(CODE_credits, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The whole payload is one short.
				short amountValue = ByteUtil.getShortFromByteArray(msg, c);
				short amount = amountValue;

				credits(amount);
			}
		});
		receiverRefMap.put(CODE_credits, receiverMap.get(4));

		receiverMap.put(CODE_loginError, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// This local byte shadows the class field code. The field keeps the message code
				// while this value is the error code from the payload.
				byte codeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte code = codeValue;

				loginError(code);
			}
		});
		receiverRefMap.put(CODE_loginError, receiverMap.get(5));

		receiverMap.put(CODE_remoteLoginOK, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The order is chkstr, credits and then pongNum, so credits is read second even
				// though the handler takes it last.
				long chkstrValue = ByteUtil.getLongFromByteArray(msg, c);
				long chkstr = chkstrValue;
				short creditsValue = ByteUtil.getShortFromByteArray(msg, c);
				short credits = creditsValue;
				long pongNumValue = ByteUtil.getLongFromByteArray(msg, c);
				long pongNum = pongNumValue;

				remoteLoginOK(chkstr, pongNum, credits);
			}
		});
		receiverRefMap.put(CODE_remoteLoginOK, receiverMap.get(6));

		receiverMap.put(CODE_remoteLoginWithDataOK, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				long chkstrValue = ByteUtil.getLongFromByteArray(msg, c);
				long chkstr = chkstrValue;
				// clan is read between chkstr and credits because of the sorted order. Its length
				// and encoding are handled inside the string read.
				String clanValue = ByteUtil.getStringFromByteArray(msg, c);
				String clan = clanValue;
				short creditsValue = ByteUtil.getShortFromByteArray(msg, c);
				short credits = creditsValue;
				long pongNumValue = ByteUtil.getLongFromByteArray(msg, c);
				long pongNum = pongNumValue;
				byte rankValue = ByteUtil.getByteFromByteArray(msg, c);
				byte rank = rankValue;

				// Compared with remoteLoginOK, this message adds clan and rank, but shares the
				// leading chkstr, and the two messages are not interchangeable, since clan shifts
				// every field after it.
				remoteLoginWithDataOK(chkstr, pongNum, credits, clan, rank);
			}
		});
		receiverRefMap.put(CODE_remoteLoginWithDataOK, receiverMap.get(7));

		receiverMap.put(CODE_remoteLoginKO, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// As in loginError, the local code shadows the field of the same name.
				byte codeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte code = codeValue;

				remoteLoginKO(code);
			}
		});
		receiverRefMap.put(CODE_remoteLoginKO, receiverMap.get(8));

		receiverMap.put(CODE_playerJoined, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The game id comes before the player record and is passed to the handler
				// alongside it.
				short gameIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short gameId = gameIdValue;
				// A player record starts with bewitched, followed by three buff arrays,
				// buffDuration, buffPts and buffs, each with its own count. The three lengths are
				// not checked against each other.
				ActorInfo player = new ActorInfo();
				boolean bewitchedValue = ByteUtil.getBooleanFromByteArray(msg, c);
				player.bewitched = bewitchedValue;
				int buffDurationCount = ByteUtil.getShortFromByteArray(msg, c);
				player.buffDuration = new int[buffDurationCount];
				for(int i = 0; i < buffDurationCount; i++) {
					int buffDurationItem = ByteUtil.getIntFromByteArray(msg, c);
					player.buffDuration[i] = buffDurationItem;
				}
				int buffPtsCount = ByteUtil.getShortFromByteArray(msg, c);
				player.buffPts = new short[buffPtsCount];
				for(int i = 0; i < buffPtsCount; i++) {
					short buffPtsItem = ByteUtil.getShortFromByteArray(msg, c);
					player.buffPts[i] = buffPtsItem;
				}
				int buffsCount = ByteUtil.getShortFromByteArray(msg, c);
				player.buffs = new byte[buffsCount];
				for(int i = 0; i < buffsCount; i++) {
					byte buffsItem = ByteUtil.getByteFromByteArray(msg, c);
					player.buffs[i] = buffsItem;
				}
				byte defaultAnimValue = ByteUtil.getByteFromByteArray(msg, c);
				player.defaultAnim = defaultAnimValue;
				byte equipmentValue = ByteUtil.getByteFromByteArray(msg, c);
				player.equipment = equipmentValue;
				byte equipment2Value = ByteUtil.getByteFromByteArray(msg, c);
				player.equipment2 = equipment2Value;
				float fixValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.fix = fixValue;
				String guildValue = ByteUtil.getStringFromByteArray(msg, c);
				player.guild = guildValue;
				float healthValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.health = healthValue;
				short idValue = ByteUtil.getShortFromByteArray(msg, c);
				player.id = idValue;
				boolean indicedMeshValue = ByteUtil.getBooleanFromByteArray(msg, c);
				player.indicedMesh = indicedMeshValue;
				// The location is read as a nested rotation, x, y, z group inside the record.
				player.location = new Location();
				float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
					player.location.rotation = rotationValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
					player.location.x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
					player.location.y = yValue;
				float zValue = ByteUtil.getFloatFromByteArray(msg, c);
					player.location.z = zValue;
				byte lvlValue = ByteUtil.getByteFromByteArray(msg, c);
				player.lvl = lvlValue;
				// maxHP is read before maxHeight because uppercase P sorts before lowercase e.
				float maxHPValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.maxHP = maxHPValue;
				float maxHeightValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.maxHeight = maxHeightValue;
				byte mobTypeIdValue = ByteUtil.getByteFromByteArray(msg, c);
				player.mobTypeId = mobTypeIdValue;
				short modelValue = ByteUtil.getShortFromByteArray(msg, c);
				player.model = modelValue;
				byte rankValue = ByteUtil.getByteFromByteArray(msg, c);
				player.rank = rankValue;
				short rotValue = ByteUtil.getShortFromByteArray(msg, c);
				player.rot = rotValue;
				boolean selectableValue = ByteUtil.getBooleanFromByteArray(msg, c);
				player.selectable = selectableValue;
				short shadowBlobValue = ByteUtil.getShortFromByteArray(msg, c);
				player.shadowBlob = shadowBlobValue;
				short skinValue = ByteUtil.getShortFromByteArray(msg, c);
				player.skin = skinValue;
				boolean spawnedValue = ByteUtil.getBooleanFromByteArray(msg, c);
				player.spawned = spawnedValue;
				float speedValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.speed = speedValue;
				float toXValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.toX = toXValue;
				float toYValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.toY = toYValue;
				byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
				player.type = typeValue;
				String userValue = ByteUtil.getStringFromByteArray(msg, c);
				player.user = userValue;

				// The record is complete at this point, having ended with the user string.
				playerJoined(gameId, player);
			}
		});
		receiverRefMap.put(CODE_playerJoined, receiverMap.get(9));

		receiverMap.put(CODE_playerUnjoined, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one player id.
				short playerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short playerId = playerIdValue;

				playerUnjoined(playerId);
			}
		});
		receiverRefMap.put(CODE_playerUnjoined, receiverMap.get(10));

		receiverMap.put(CODE_startGame, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// elapsed is the first field on the wire but the last handler argument. The
				// scalars gameId, gameType and mapId follow it.
				short elapsedValue = ByteUtil.getShortFromByteArray(msg, c);
				short elapsed = elapsedValue;
				short gameIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short gameId = gameIdValue;
				byte gameTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte gameType = gameTypeValue;
				byte mapIdValue = ByteUtil.getByteFromByteArray(msg, c);
				byte mapId = mapIdValue;
				// Each mob type record holds twelve fields, from fix to user. A count of 0 yields
				// an empty array, and parsing moves straight on to mobsNum.
				int mobTypesCount = ByteUtil.getShortFromByteArray(msg, c);
				InitMobTypeInfo[] mobTypes = new InitMobTypeInfo[mobTypesCount];
				for(int i = 0; i < mobTypesCount; i++) {
					// A new InitMobTypeInfo is created per slot before its fields are set.
					mobTypes[i] = new InitMobTypeInfo();
					float fixValue = ByteUtil.getFloatFromByteArray(msg, c);
						mobTypes[i].fix = fixValue;
					float healthValue = ByteUtil.getFloatFromByteArray(msg, c);
						mobTypes[i].health = healthValue;
					short idValue = ByteUtil.getShortFromByteArray(msg, c);
						mobTypes[i].id = idValue;
					boolean indicedMeshValue = ByteUtil.getBooleanFromByteArray(msg, c);
						mobTypes[i].indicedMesh = indicedMeshValue;
					byte lvlValue = ByteUtil.getByteFromByteArray(msg, c);
						mobTypes[i].lvl = lvlValue;
					float maxHeightValue = ByteUtil.getFloatFromByteArray(msg, c);
						mobTypes[i].maxHeight = maxHeightValue;
					short modelValue = ByteUtil.getShortFromByteArray(msg, c);
						mobTypes[i].model = modelValue;
					boolean selectableValue = ByteUtil.getBooleanFromByteArray(msg, c);
						mobTypes[i].selectable = selectableValue;
					short shadowBlobValue = ByteUtil.getShortFromByteArray(msg, c);
						mobTypes[i].shadowBlob = shadowBlobValue;
					short skinValue = ByteUtil.getShortFromByteArray(msg, c);
						mobTypes[i].skin = skinValue;
					float speedValue = ByteUtil.getFloatFromByteArray(msg, c);
						mobTypes[i].speed = speedValue;
					String userValue = ByteUtil.getStringFromByteArray(msg, c);
						mobTypes[i].user = userValue;
				}
				// mobsNum is a separate short after the mob type list, and nothing compares it
				// with the list's length.
				short mobsNumValue = ByteUtil.getShortFromByteArray(msg, c);
				short mobsNum = mobsNumValue;
				// This player record uses the same field sequence as the one in the playerJoined
				// Receiver. A change to the record's layout must be made in both places, and in
				// the zoneState player loop as well.
				ActorInfo player = new ActorInfo();
				boolean bewitchedValue = ByteUtil.getBooleanFromByteArray(msg, c);
				player.bewitched = bewitchedValue;
				int buffDurationCount = ByteUtil.getShortFromByteArray(msg, c);
				player.buffDuration = new int[buffDurationCount];
				for(int i = 0; i < buffDurationCount; i++) {
					int buffDurationItem = ByteUtil.getIntFromByteArray(msg, c);
					player.buffDuration[i] = buffDurationItem;
				}
				int buffPtsCount = ByteUtil.getShortFromByteArray(msg, c);
				player.buffPts = new short[buffPtsCount];
				for(int i = 0; i < buffPtsCount; i++) {
					short buffPtsItem = ByteUtil.getShortFromByteArray(msg, c);
					player.buffPts[i] = buffPtsItem;
				}
				int buffsCount = ByteUtil.getShortFromByteArray(msg, c);
				player.buffs = new byte[buffsCount];
				for(int i = 0; i < buffsCount; i++) {
					byte buffsItem = ByteUtil.getByteFromByteArray(msg, c);
					player.buffs[i] = buffsItem;
				}
				byte defaultAnimValue = ByteUtil.getByteFromByteArray(msg, c);
				player.defaultAnim = defaultAnimValue;
				byte equipmentValue = ByteUtil.getByteFromByteArray(msg, c);
				player.equipment = equipmentValue;
				byte equipment2Value = ByteUtil.getByteFromByteArray(msg, c);
				player.equipment2 = equipment2Value;
				// These locals reuse names declared inside the mob type loop above. That compiles
				// because the loop body's scope ended at its closing brace.
				float fixValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.fix = fixValue;
				String guildValue = ByteUtil.getStringFromByteArray(msg, c);
				player.guild = guildValue;
				float healthValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.health = healthValue;
				short idValue = ByteUtil.getShortFromByteArray(msg, c);
				player.id = idValue;
				boolean indicedMeshValue = ByteUtil.getBooleanFromByteArray(msg, c);
				player.indicedMesh = indicedMeshValue;
				player.location = new Location();
				float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
					player.location.rotation = rotationValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
					player.location.x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
					player.location.y = yValue;
				float zValue = ByteUtil.getFloatFromByteArray(msg, c);
					player.location.z = zValue;
				byte lvlValue = ByteUtil.getByteFromByteArray(msg, c);
				player.lvl = lvlValue;
				float maxHPValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.maxHP = maxHPValue;
				float maxHeightValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.maxHeight = maxHeightValue;
				byte mobTypeIdValue = ByteUtil.getByteFromByteArray(msg, c);
				player.mobTypeId = mobTypeIdValue;
				short modelValue = ByteUtil.getShortFromByteArray(msg, c);
				player.model = modelValue;
				byte rankValue = ByteUtil.getByteFromByteArray(msg, c);
				player.rank = rankValue;
				short rotValue = ByteUtil.getShortFromByteArray(msg, c);
				player.rot = rotValue;
				boolean selectableValue = ByteUtil.getBooleanFromByteArray(msg, c);
				player.selectable = selectableValue;
				short shadowBlobValue = ByteUtil.getShortFromByteArray(msg, c);
				player.shadowBlob = shadowBlobValue;
				short skinValue = ByteUtil.getShortFromByteArray(msg, c);
				player.skin = skinValue;
				boolean spawnedValue = ByteUtil.getBooleanFromByteArray(msg, c);
				player.spawned = spawnedValue;
				float speedValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.speed = speedValue;
				float toXValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.toX = toXValue;
				float toYValue = ByteUtil.getFloatFromByteArray(msg, c);
				player.toY = toYValue;
				byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
				player.type = typeValue;
				String userValue = ByteUtil.getStringFromByteArray(msg, c);
				player.user = userValue;
				// StatInfo has only three float fields, def, magic and speed, read after the
				// player record's final user string.
				StatInfo stat = new StatInfo();
				float defValue = ByteUtil.getFloatFromByteArray(msg, c);
					stat.def = defValue;
				float magicValue = ByteUtil.getFloatFromByteArray(msg, c);
					stat.magic = magicValue;
				// This local gets a different name because speedValue is still in scope from the
				// player record a few lines up.
				float statSpeedValue = ByteUtil.getFloatFromByteArray(msg, c);
					stat.speed = statSpeedValue;
				// time is the last byte of the payload.
				byte timeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte time = timeValue;

				startGame(gameId, mapId, gameType, player, stat, mobTypes, mobsNum, time, elapsed);
			}
		});
		receiverRefMap.put(CODE_startGame, receiverMap.get(11));

		receiverMap.put(CODE_mobInfo, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// A mob record is a subset of the player record. It has no bewitched, equipment,
				// guild, indicedMesh, lvl, maxHP, model, rank, selectable, skin or user field, so
				// the mob and player layouts cannot be parsed with each other's code.
				MutableActorInfo infos = new MutableActorInfo();
				int buffDurationCount = ByteUtil.getShortFromByteArray(msg, c);
				infos.buffDuration = new int[buffDurationCount];
				for(int i = 0; i < buffDurationCount; i++) {
					int buffDurationItem = ByteUtil.getIntFromByteArray(msg, c);
					infos.buffDuration[i] = buffDurationItem;
				}
				int buffPtsCount = ByteUtil.getShortFromByteArray(msg, c);
				infos.buffPts = new short[buffPtsCount];
				for(int i = 0; i < buffPtsCount; i++) {
					short buffPtsItem = ByteUtil.getShortFromByteArray(msg, c);
					infos.buffPts[i] = buffPtsItem;
				}
				int buffsCount = ByteUtil.getShortFromByteArray(msg, c);
				infos.buffs = new byte[buffsCount];
				for(int i = 0; i < buffsCount; i++) {
					byte buffsItem = ByteUtil.getByteFromByteArray(msg, c);
					infos.buffs[i] = buffsItem;
				}
				byte defaultAnimValue = ByteUtil.getByteFromByteArray(msg, c);
				infos.defaultAnim = defaultAnimValue;
				float fixValue = ByteUtil.getFloatFromByteArray(msg, c);
				infos.fix = fixValue;
				float healthValue = ByteUtil.getFloatFromByteArray(msg, c);
				infos.health = healthValue;
				short idValue = ByteUtil.getShortFromByteArray(msg, c);
				infos.id = idValue;
				infos.location = new Location();
				float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
					infos.location.rotation = rotationValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
					infos.location.x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
					infos.location.y = yValue;
				float zValue = ByteUtil.getFloatFromByteArray(msg, c);
					infos.location.z = zValue;
				float maxHeightValue = ByteUtil.getFloatFromByteArray(msg, c);
				infos.maxHeight = maxHeightValue;
				byte mobTypeIdValue = ByteUtil.getByteFromByteArray(msg, c);
				infos.mobTypeId = mobTypeIdValue;
				short rotValue = ByteUtil.getShortFromByteArray(msg, c);
				infos.rot = rotValue;
				short shadowBlobValue = ByteUtil.getShortFromByteArray(msg, c);
				infos.shadowBlob = shadowBlobValue;
				boolean spawnedValue = ByteUtil.getBooleanFromByteArray(msg, c);
				infos.spawned = spawnedValue;
				float speedValue = ByteUtil.getFloatFromByteArray(msg, c);
				infos.speed = speedValue;
				float toXValue = ByteUtil.getFloatFromByteArray(msg, c);
				infos.toX = toXValue;
				float toYValue = ByteUtil.getFloatFromByteArray(msg, c);
				infos.toY = toYValue;
				byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
				infos.type = typeValue;

				// The handler receives a record freshly built for this message.
				mobInfo(infos);
			}
		});
		receiverRefMap.put(CODE_mobInfo, receiverMap.get(12));

		receiverMap.put(CODE_playerMoved, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The sorted order puts height between the from coordinates and pId.
				float fromXValue = ByteUtil.getFloatFromByteArray(msg, c);
				float fromX = fromXValue;
				float fromYValue = ByteUtil.getFloatFromByteArray(msg, c);
				float fromY = fromYValue;
				byte heightValue = ByteUtil.getByteFromByteArray(msg, c);
				byte height = heightValue;
				short pIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short pId = pIdValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				playerMoved(pId, fromX, fromY, x, y, height);
			}
		});
		receiverRefMap.put(CODE_playerMoved, receiverMap.get(13));

		receiverMap.put(CODE_mobMoved, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Unlike playerMoved, the starting coordinates here are shorts, while the
				// destination x and y are floats.
				short fromXValue = ByteUtil.getShortFromByteArray(msg, c);
				short fromX = fromXValue;
				short fromYValue = ByteUtil.getShortFromByteArray(msg, c);
				short fromY = fromYValue;
				byte hValue = ByteUtil.getByteFromByteArray(msg, c);
				byte h = hValue;
				short idValue = ByteUtil.getShortFromByteArray(msg, c);
				short id = idValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				mobMoved(id, fromX, fromY, h, x, y);
			}
		});
		receiverRefMap.put(CODE_mobMoved, receiverMap.get(14));

		receiverMap.put(CODE_setPlayerLocation, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// height comes first and pId second, the reverse of the handler's order, which
				// puts pId first and height last.
				byte heightValue = ByteUtil.getByteFromByteArray(msg, c);
				byte height = heightValue;
				short pIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short pId = pIdValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				setPlayerLocation(pId, x, y, height);
			}
		});
		receiverRefMap.put(CODE_setPlayerLocation, receiverMap.get(15));

		receiverMap.put(CODE_dash, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// A dash carries only a player id and a target point, with no height.
				short pIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short pId = pIdValue;
				float toXValue = ByteUtil.getFloatFromByteArray(msg, c);
				float toX = toXValue;
				float toYValue = ByteUtil.getFloatFromByteArray(msg, c);
				float toY = toYValue;

				dash(pId, toX, toY);
			}
		});
		receiverRefMap.put(CODE_dash, receiverMap.get(16));

		receiverMap.put(CODE_zoneState, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				// The largest message. It holds scores, two flags, then six lists, a party list
				// pair, a long timestamp and two more lists. Each list has its own count, so the
				// nested records must be read in full to keep the cursor aligned for the fields
				// that follow.
				Cursor c = new Cursor(4);
				byte blueScoreValue = ByteUtil.getByteFromByteArray(msg, c);
				byte blueScore = blueScoreValue;
				boolean inBlueTeamValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean inBlueTeam = inBlueTeamValue;
				// Loot records use the field order id, itemId, liveTimeInMS, meta, num. The same
				// layout is read in the objSpawned Receiver.
				int lInfosCount = ByteUtil.getShortFromByteArray(msg, c);
				Loot[] lInfos = new Loot[lInfosCount];
				for(int i = 0; i < lInfosCount; i++) {
					lInfos[i] = new Loot();
					short idValue = ByteUtil.getShortFromByteArray(msg, c);
						lInfos[i].id = idValue;
					byte itemIdValue = ByteUtil.getByteFromByteArray(msg, c);
						lInfos[i].itemId = itemIdValue;
					short liveTimeInMSValue = ByteUtil.getShortFromByteArray(msg, c);
						lInfos[i].liveTimeInMS = liveTimeInMSValue;
					byte metaValue = ByteUtil.getByteFromByteArray(msg, c);
						lInfos[i].meta = metaValue;
					byte numValue = ByteUtil.getByteFromByteArray(msg, c);
						lInfos[i].num = numValue;
				}
				// The locations list is separate from the loot list and has its own count. The
				// decoder does not pair or length-match the two lists.
				int locationsCount = ByteUtil.getShortFromByteArray(msg, c);
				Location[] locations = new Location[locationsCount];
				for(int i = 0; i < locationsCount; i++) {
					locations[i] = new Location();
					float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
						locations[i].rotation = rotationValue;
					float xValue = ByteUtil.getFloatFromByteArray(msg, c);
						locations[i].x = xValue;
					float yValue = ByteUtil.getFloatFromByteArray(msg, c);
						locations[i].y = yValue;
					float zValue = ByteUtil.getFloatFromByteArray(msg, c);
						locations[i].z = zValue;
				}
				// Each mob record repeats the mobInfo layout, including its three inner buff
				// arrays. The inner loops use j because i is still counting mob records.
				int mInfosCount = ByteUtil.getShortFromByteArray(msg, c);
				MutableActorInfo[] mInfos = new MutableActorInfo[mInfosCount];
				for(int i = 0; i < mInfosCount; i++) {
					mInfos[i] = new MutableActorInfo();
					int buffDurationCount = ByteUtil.getShortFromByteArray(msg, c);
					mInfos[i].buffDuration = new int[buffDurationCount];
					for(int j = 0; j < buffDurationCount; j++) {
						int buffDurationItem = ByteUtil.getIntFromByteArray(msg, c);
						mInfos[i].buffDuration[j] = buffDurationItem;					}
					int buffPtsCount = ByteUtil.getShortFromByteArray(msg, c);
					mInfos[i].buffPts = new short[buffPtsCount];
					for(int j = 0; j < buffPtsCount; j++) {
						short buffPtsItem = ByteUtil.getShortFromByteArray(msg, c);
						mInfos[i].buffPts[j] = buffPtsItem;					}
					int buffsCount = ByteUtil.getShortFromByteArray(msg, c);
					mInfos[i].buffs = new byte[buffsCount];
					for(int j = 0; j < buffsCount; j++) {
						byte buffsItem = ByteUtil.getByteFromByteArray(msg, c);
						mInfos[i].buffs[j] = buffsItem;					}
					byte defaultAnimValue = ByteUtil.getByteFromByteArray(msg, c);
						mInfos[i].defaultAnim = defaultAnimValue;
					float fixValue = ByteUtil.getFloatFromByteArray(msg, c);
						mInfos[i].fix = fixValue;
					float healthValue = ByteUtil.getFloatFromByteArray(msg, c);
						mInfos[i].health = healthValue;
					short idValue = ByteUtil.getShortFromByteArray(msg, c);
						mInfos[i].id = idValue;
					mInfos[i].location = new Location();
					// The nested location fields are assigned in place on the new Location created
					// just above.
					float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
					mInfos[i].location.rotation = rotationValue;
					float xValue = ByteUtil.getFloatFromByteArray(msg, c);
					mInfos[i].location.x = xValue;
					float yValue = ByteUtil.getFloatFromByteArray(msg, c);
					mInfos[i].location.y = yValue;
					float zValue = ByteUtil.getFloatFromByteArray(msg, c);
					mInfos[i].location.z = zValue;
					float maxHeightValue = ByteUtil.getFloatFromByteArray(msg, c);
						mInfos[i].maxHeight = maxHeightValue;
					byte mobTypeIdValue = ByteUtil.getByteFromByteArray(msg, c);
						mInfos[i].mobTypeId = mobTypeIdValue;
					short rotValue = ByteUtil.getShortFromByteArray(msg, c);
						mInfos[i].rot = rotValue;
					short shadowBlobValue = ByteUtil.getShortFromByteArray(msg, c);
						mInfos[i].shadowBlob = shadowBlobValue;
					boolean spawnedValue = ByteUtil.getBooleanFromByteArray(msg, c);
						mInfos[i].spawned = spawnedValue;
					float speedValue = ByteUtil.getFloatFromByteArray(msg, c);
						mInfos[i].speed = speedValue;
					float toXValue = ByteUtil.getFloatFromByteArray(msg, c);
						mInfos[i].toX = toXValue;
					float toYValue = ByteUtil.getFloatFromByteArray(msg, c);
						mInfos[i].toY = toYValue;
					byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
						mInfos[i].type = typeValue;
				}
				// Each player record repeats the playerJoined layout, from bewitched through user.
				int pInfosCount = ByteUtil.getShortFromByteArray(msg, c);
				ActorInfo[] pInfos = new ActorInfo[pInfosCount];
				for(int i = 0; i < pInfosCount; i++) {
					pInfos[i] = new ActorInfo();
					boolean bewitchedValue = ByteUtil.getBooleanFromByteArray(msg, c);
						pInfos[i].bewitched = bewitchedValue;
					int buffDurationCount = ByteUtil.getShortFromByteArray(msg, c);
					pInfos[i].buffDuration = new int[buffDurationCount];
					for(int j = 0; j < buffDurationCount; j++) {
						int buffDurationItem = ByteUtil.getIntFromByteArray(msg, c);
						pInfos[i].buffDuration[j] = buffDurationItem;					}
					int buffPtsCount = ByteUtil.getShortFromByteArray(msg, c);
					pInfos[i].buffPts = new short[buffPtsCount];
					for(int j = 0; j < buffPtsCount; j++) {
						short buffPtsItem = ByteUtil.getShortFromByteArray(msg, c);
						pInfos[i].buffPts[j] = buffPtsItem;					}
					int buffsCount = ByteUtil.getShortFromByteArray(msg, c);
					pInfos[i].buffs = new byte[buffsCount];
					for(int j = 0; j < buffsCount; j++) {
						byte buffsItem = ByteUtil.getByteFromByteArray(msg, c);
						pInfos[i].buffs[j] = buffsItem;					}
					byte defaultAnimValue = ByteUtil.getByteFromByteArray(msg, c);
						pInfos[i].defaultAnim = defaultAnimValue;
					byte equipmentValue = ByteUtil.getByteFromByteArray(msg, c);
						pInfos[i].equipment = equipmentValue;
					byte equipment2Value = ByteUtil.getByteFromByteArray(msg, c);
						pInfos[i].equipment2 = equipment2Value;
					float fixValue = ByteUtil.getFloatFromByteArray(msg, c);
						pInfos[i].fix = fixValue;
					String guildValue = ByteUtil.getStringFromByteArray(msg, c);
						pInfos[i].guild = guildValue;
					float healthValue = ByteUtil.getFloatFromByteArray(msg, c);
						pInfos[i].health = healthValue;
					short idValue = ByteUtil.getShortFromByteArray(msg, c);
						pInfos[i].id = idValue;
					boolean indicedMeshValue = ByteUtil.getBooleanFromByteArray(msg, c);
						pInfos[i].indicedMesh = indicedMeshValue;
					pInfos[i].location = new Location();
					float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
					pInfos[i].location.rotation = rotationValue;
					float xValue = ByteUtil.getFloatFromByteArray(msg, c);
					pInfos[i].location.x = xValue;
					float yValue = ByteUtil.getFloatFromByteArray(msg, c);
					pInfos[i].location.y = yValue;
					float zValue = ByteUtil.getFloatFromByteArray(msg, c);
					pInfos[i].location.z = zValue;
					byte lvlValue = ByteUtil.getByteFromByteArray(msg, c);
						((ActorInfo)pInfos[i]).lvl = lvlValue;
					float maxHPValue = ByteUtil.getFloatFromByteArray(msg, c);
						((ActorInfo)pInfos[i]).maxHP = maxHPValue;
					float maxHeightValue = ByteUtil.getFloatFromByteArray(msg, c);
						pInfos[i].maxHeight = maxHeightValue;
					byte mobTypeIdValue = ByteUtil.getByteFromByteArray(msg, c);
						pInfos[i].mobTypeId = mobTypeIdValue;
					short modelValue = ByteUtil.getShortFromByteArray(msg, c);
						pInfos[i].model = modelValue;
					byte rankValue = ByteUtil.getByteFromByteArray(msg, c);
						pInfos[i].rank = rankValue;
					short rotValue = ByteUtil.getShortFromByteArray(msg, c);
						pInfos[i].rot = rotValue;
					boolean selectableValue = ByteUtil.getBooleanFromByteArray(msg, c);
						pInfos[i].selectable = selectableValue;
					short shadowBlobValue = ByteUtil.getShortFromByteArray(msg, c);
						pInfos[i].shadowBlob = shadowBlobValue;
					short skinValue = ByteUtil.getShortFromByteArray(msg, c);
						pInfos[i].skin = skinValue;
					boolean spawnedValue = ByteUtil.getBooleanFromByteArray(msg, c);
						pInfos[i].spawned = spawnedValue;
					float speedValue = ByteUtil.getFloatFromByteArray(msg, c);
						pInfos[i].speed = speedValue;
					float toXValue = ByteUtil.getFloatFromByteArray(msg, c);
						pInfos[i].toX = toXValue;
					float toYValue = ByteUtil.getFloatFromByteArray(msg, c);
						pInfos[i].toY = toYValue;
					byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
						pInfos[i].type = typeValue;
					String userValue = ByteUtil.getStringFromByteArray(msg, c);
						pInfos[i].user = userValue;
				}
				int partyMemberIdsCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] partyMemberIds = new short[partyMemberIdsCount];
				for(int i = 0; i < partyMemberIdsCount; i++) {
					short partyMemberIdsItem = ByteUtil.getShortFromByteArray(msg, c);
					partyMemberIds[i] = partyMemberIdsItem;
				}
				int partyMemberUsersCount = ByteUtil.getShortFromByteArray(msg, c);
				String[] partyMemberUsers = new String[partyMemberUsersCount];
				for(int i = 0; i < partyMemberUsersCount; i++) {
					String partyMemberUsersItem = ByteUtil.getStringFromByteArray(msg, c);
					partyMemberUsers[i] = partyMemberUsersItem;
				}
				byte redScoreValue = ByteUtil.getByteFromByteArray(msg, c);
				byte redScore = redScoreValue;
				// sTime is a long, read after redScore and before the sales list.
				long sTimeValue = ByteUtil.getLongFromByteArray(msg, c);
				long sTime = sTimeValue;
				// Sale summaries use the same three fields, itemId, itemType and sellerId, as the
				// single summary in the forSale message.
				int salesCount = ByteUtil.getShortFromByteArray(msg, c);
				SaleSummary[] sales = new SaleSummary[salesCount];
				for(int i = 0; i < salesCount; i++) {
					sales[i] = new SaleSummary();
					short itemIdValue = ByteUtil.getShortFromByteArray(msg, c);
						sales[i].itemId = itemIdValue;
					byte itemTypeValue = ByteUtil.getByteFromByteArray(msg, c);
						sales[i].itemType = itemTypeValue;
					short sellerIdValue = ByteUtil.getShortFromByteArray(msg, c);
						sales[i].sellerId = sellerIdValue;
				}
				// Each Sync record reads frq, id and then a long time.
				int syncsCount = ByteUtil.getShortFromByteArray(msg, c);
				Sync[] syncs = new Sync[syncsCount];
				for(int i = 0; i < syncsCount; i++) {
					syncs[i] = new Sync();
					byte frqValue = ByteUtil.getByteFromByteArray(msg, c);
						syncs[i].frq = frqValue;
					short idValue = ByteUtil.getShortFromByteArray(msg, c);
						syncs[i].id = idValue;
					long timeValue = ByteUtil.getLongFromByteArray(msg, c);
						syncs[i].time = timeValue;
				}

				// All twelve values go to the handler in an order unrelated to the wire order,
				// which is why each one was first captured in a local.
				zoneState(sales, mInfos, pInfos, lInfos, locations, partyMemberUsers, partyMemberIds, syncs, sTime, blueScore, redScore, inBlueTeam);
			}
		});
		receiverRefMap.put(CODE_zoneState, receiverMap.get(17));

		receiverMap.put(CODE_spell, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The ten scalar fields arrive in sorted order, starting with afterCast and ending
				// with type.
				boolean afterCastValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean afterCast = afterCastValue;
				byte cTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte cType = cTypeValue;
				short casterValue = ByteUtil.getShortFromByteArray(msg, c);
				short caster = casterValue;
				boolean deathValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean death = deathValue;
				byte lvlValue = ByteUtil.getByteFromByteArray(msg, c);
				byte lvl = lvlValue;
				short scoreValue = ByteUtil.getShortFromByteArray(msg, c);
				short score = scoreValue;
				byte skillValue = ByteUtil.getByteFromByteArray(msg, c);
				byte skill = skillValue;
				byte tTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte tType = tTypeValue;
				short targetValue = ByteUtil.getShortFromByteArray(msg, c);
				short target = targetValue;
				byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte type = typeValue;

				// This call reorders the fields so that skill and type lead, followed by score,
				// lvl, caster, cType, target, tType, afterCast and death.
				spell(skill, type, score, lvl, caster, cType, target, tType, afterCast, death);
			}
		});
		receiverRefMap.put(CODE_spell, receiverMap.get(18));

		receiverMap.put(CODE_effect, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// This is the spell layout without afterCast and lvl, and with the caster field
				// named casterId.
				byte cTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte cType = cTypeValue;
				short casterIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short casterId = casterIdValue;
				boolean deathValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean death = deathValue;
				short scoreValue = ByteUtil.getShortFromByteArray(msg, c);
				short score = scoreValue;
				byte skillValue = ByteUtil.getByteFromByteArray(msg, c);
				byte skill = skillValue;
				byte tTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte tType = tTypeValue;
				short targetValue = ByteUtil.getShortFromByteArray(msg, c);
				short target = targetValue;
				byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte type = typeValue;

				effect(casterId, cType, skill, type, target, tType, score, death);
			}
		});
		receiverRefMap.put(CODE_effect, receiverMap.get(19));

		receiverMap.put(CODE_tp, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// h, read first, is passed as the last handler argument.
				byte hValue = ByteUtil.getByteFromByteArray(msg, c);
				byte h = hValue;
				short pIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short pId = pIdValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				tp(pId, x, y, h);
			}
		});
		receiverRefMap.put(CODE_tp, receiverMap.get(20));

		receiverMap.put(CODE_bombing, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Four arrays and two scalars are read. The deaths array comes first, the scalars
				// lootId and ownerId sit between the hits and tType arrays, and the target array
				// comes last.
				int deathsCount = ByteUtil.getShortFromByteArray(msg, c);
				boolean[] deaths = new boolean[deathsCount];
				for(int i = 0; i < deathsCount; i++) {
					boolean deathsItem = ByteUtil.getBooleanFromByteArray(msg, c);
					deaths[i] = deathsItem;
				}
				int hitsCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] hits = new short[hitsCount];
				for(int i = 0; i < hitsCount; i++) {
					short hitsItem = ByteUtil.getShortFromByteArray(msg, c);
					hits[i] = hitsItem;
				}
				short lootIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short lootId = lootIdValue;
				short ownerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short ownerId = ownerIdValue;
				int tTypeCount = ByteUtil.getShortFromByteArray(msg, c);
				byte[] tType = new byte[tTypeCount];
				for(int i = 0; i < tTypeCount; i++) {
					byte tTypeItem = ByteUtil.getByteFromByteArray(msg, c);
					tType[i] = tTypeItem;
				}
				int targetCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] target = new short[targetCount];
				for(int i = 0; i < targetCount; i++) {
					short targetItem = ByteUtil.getShortFromByteArray(msg, c);
					target[i] = targetItem;
				}

				// The arrays reach the handler in reverse wire order, with target first.
				bombing(target, tType, hits, deaths, lootId, ownerId);
			}
		});
		receiverRefMap.put(CODE_bombing, receiverMap.get(21));

		receiverMap.put(CODE_earthQuake, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Same layout as attackAll: attacker id and type, four counted arrays, then x and
				// y.
				short attackerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short attackerId = attackerIdValue;
				byte attackerTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte attackerType = attackerTypeValue;
				int deathsCount = ByteUtil.getShortFromByteArray(msg, c);
				boolean[] deaths = new boolean[deathsCount];
				for(int i = 0; i < deathsCount; i++) {
					boolean deathsItem = ByteUtil.getBooleanFromByteArray(msg, c);
					deaths[i] = deathsItem;
				}
				int scoreCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] score = new short[scoreCount];
				for(int i = 0; i < scoreCount; i++) {
					short scoreItem = ByteUtil.getShortFromByteArray(msg, c);
					score[i] = scoreItem;
				}
				int tTypeCount = ByteUtil.getShortFromByteArray(msg, c);
				byte[] tType = new byte[tTypeCount];
				for(int i = 0; i < tTypeCount; i++) {
					byte tTypeItem = ByteUtil.getByteFromByteArray(msg, c);
					tType[i] = tTypeItem;
				}
				int targetIdCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] targetId = new short[targetIdCount];
				for(int i = 0; i < targetIdCount; i++) {
					short targetIdItem = ByteUtil.getShortFromByteArray(msg, c);
					targetId[i] = targetIdItem;
				}
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				earthQuake(attackerType, attackerId, targetId, tType, score, x, y, deaths);
			}
		});
		receiverRefMap.put(CODE_earthQuake, receiverMap.get(22));

		receiverMap.put(CODE_specialAttack, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Despite its plural name this is a single boolean, read first because deaths
				// sorts ahead of the other fields.
				boolean deathsValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean deaths = deathsValue;
				short mobIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short mobId = mobIdValue;
				short scoreValue = ByteUtil.getShortFromByteArray(msg, c);
				short score = scoreValue;
				byte tTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte tType = tTypeValue;
				short targetIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short targetId = targetIdValue;

				specialAttack(mobId, targetId, tType, score, deaths);
			}
		});
		receiverRefMap.put(CODE_specialAttack, receiverMap.get(23));

		receiverMap.put(CODE_specialSpell, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Same style as spellZone but shorter: the deaths array, the scalar mobId, the
				// score array, the scalar skillId, then the tType and targetId arrays.
				int deathsCount = ByteUtil.getShortFromByteArray(msg, c);
				boolean[] deaths = new boolean[deathsCount];
				for(int i = 0; i < deathsCount; i++) {
					boolean deathsItem = ByteUtil.getBooleanFromByteArray(msg, c);
					deaths[i] = deathsItem;
				}
				short mobIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short mobId = mobIdValue;
				int scoreCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] score = new short[scoreCount];
				for(int i = 0; i < scoreCount; i++) {
					short scoreItem = ByteUtil.getShortFromByteArray(msg, c);
					score[i] = scoreItem;
				}
				byte skillIdValue = ByteUtil.getByteFromByteArray(msg, c);
				byte skillId = skillIdValue;
				int tTypeCount = ByteUtil.getShortFromByteArray(msg, c);
				byte[] tType = new byte[tTypeCount];
				for(int i = 0; i < tTypeCount; i++) {
					byte tTypeItem = ByteUtil.getByteFromByteArray(msg, c);
					tType[i] = tTypeItem;
				}
				int targetIdCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] targetId = new short[targetIdCount];
				for(int i = 0; i < targetIdCount; i++) {
					short targetIdItem = ByteUtil.getShortFromByteArray(msg, c);
					targetId[i] = targetIdItem;
				}

				specialSpell(mobId, skillId, targetId, tType, score, deaths);
			}
		});
		receiverRefMap.put(CODE_specialSpell, receiverMap.get(24));

		receiverMap.put(CODE_spellZone, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Three scalars precede four counted arrays, with mainTarget, mtType and skill
				// between the hits and tType arrays and type read last.
				boolean afterCastValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean afterCast = afterCastValue;
				byte cTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte cType = cTypeValue;
				short casterValue = ByteUtil.getShortFromByteArray(msg, c);
				short caster = casterValue;
				int deathsCount = ByteUtil.getShortFromByteArray(msg, c);
				boolean[] deaths = new boolean[deathsCount];
				for(int i = 0; i < deathsCount; i++) {
					boolean deathsItem = ByteUtil.getBooleanFromByteArray(msg, c);
					deaths[i] = deathsItem;
				}
				int hitsCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] hits = new short[hitsCount];
				for(int i = 0; i < hitsCount; i++) {
					short hitsItem = ByteUtil.getShortFromByteArray(msg, c);
					hits[i] = hitsItem;
				}
				short mainTargetValue = ByteUtil.getShortFromByteArray(msg, c);
				short mainTarget = mainTargetValue;
				byte mtTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte mtType = mtTypeValue;
				byte skillValue = ByteUtil.getByteFromByteArray(msg, c);
				byte skill = skillValue;
				int tTypeCount = ByteUtil.getShortFromByteArray(msg, c);
				byte[] tType = new byte[tTypeCount];
				for(int i = 0; i < tTypeCount; i++) {
					byte tTypeItem = ByteUtil.getByteFromByteArray(msg, c);
					tType[i] = tTypeItem;
				}
				int targetCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] target = new short[targetCount];
				for(int i = 0; i < targetCount; i++) {
					short targetItem = ByteUtil.getShortFromByteArray(msg, c);
					target[i] = targetItem;
				}
				byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte type = typeValue;

				// The handler takes skill and type first and afterCast and deaths last, far from
				// their positions on the wire.
				spellZone(skill, type, caster, cType, mainTarget, mtType, target, tType, hits, afterCast, deaths);
			}
		});
		receiverRefMap.put(CODE_spellZone, receiverMap.get(25));

		receiverMap.put(CODE_spellAborted, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one player id.
				short playerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short playerId = playerIdValue;

				spellAborted(playerId);
			}
		});
		receiverRefMap.put(CODE_spellAborted, receiverMap.get(26));

		receiverMap.put(CODE_echo, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The player id comes before the text. Any failure inside the string read is
				// wrapped by decode.
				short playerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short playerId = playerIdValue;
				String textValue = ByteUtil.getStringFromByteArray(msg, c);
				String text = textValue;

				echo(playerId, text);
			}
		});
		receiverRefMap.put(CODE_echo, receiverMap.get(27));

		receiverMap.put(CODE_announce, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The local code again shadows the field. param is a counted raw byte list passed
				// to the handler without interpretation.
				byte codeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte code = codeValue;
				int paramCount = ByteUtil.getShortFromByteArray(msg, c);
				byte[] param = new byte[paramCount];
				for(int i = 0; i < paramCount; i++) {
					byte paramItem = ByteUtil.getByteFromByteArray(msg, c);
					param[i] = paramItem;
				}

				announce(code, param);
			}
		});
		receiverRefMap.put(CODE_announce, receiverMap.get(28));

		receiverMap.put(CODE_stop, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Same layout as setPlayerLocation, height, id, x, y, with the id field named
				// playerId.
				byte heightValue = ByteUtil.getByteFromByteArray(msg, c);
				byte height = heightValue;
				short playerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short playerId = playerIdValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				stop(playerId, x, y, height);
			}
		});
		receiverRefMap.put(CODE_stop, receiverMap.get(29));

		receiverMap.put(CODE_regen, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one mob id.
				short mobIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short mobId = mobIdValue;

				regen(mobId);
			}
		});
		receiverRefMap.put(CODE_regen, receiverMap.get(30));

		receiverMap.put(CODE_casting, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// rotation is read after the player id, but the handler takes it first.
				short playerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short playerId = playerIdValue;
				float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
				float rotation = rotationValue;
				byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte type = typeValue;

				casting(rotation, playerId, type);
			}
		});
		receiverRefMap.put(CODE_casting, receiverMap.get(31));

		receiverMap.put(CODE_meet, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The mob id is read first here, while the handler takes rotation first.
				short mobIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short mobId = mobIdValue;
				float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
				float rotation = rotationValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				meet(rotation, mobId, x, y);
			}
		});
		receiverRefMap.put(CODE_meet, receiverMap.get(32));

		receiverMap.put(CODE_attack, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The single-target form reads attackerId, attackerType, death, score, tType,
				// targetId, x and y.
				short attackerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short attackerId = attackerIdValue;
				byte attackerTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte attackerType = attackerTypeValue;
				boolean deathValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean death = deathValue;
				short scoreValue = ByteUtil.getShortFromByteArray(msg, c);
				short score = scoreValue;
				byte tTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte tType = tTypeValue;
				short targetIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short targetId = targetIdValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				attack(attackerType, attackerId, targetId, tType, score, x, y, death);
			}
		});
		receiverRefMap.put(CODE_attack, receiverMap.get(33));

		receiverMap.put(CODE_attackAll, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The multi-target form replaces the single death, score, tType and targetId with
				// counted arrays, so the arrays are read here in the same relative order as those
				// scalars in attack.
				short attackerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short attackerId = attackerIdValue;
				byte attackerTypeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte attackerType = attackerTypeValue;
				int deathsCount = ByteUtil.getShortFromByteArray(msg, c);
				boolean[] deaths = new boolean[deathsCount];
				for(int i = 0; i < deathsCount; i++) {
					boolean deathsItem = ByteUtil.getBooleanFromByteArray(msg, c);
					deaths[i] = deathsItem;
				}
				int scoreCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] score = new short[scoreCount];
				for(int i = 0; i < scoreCount; i++) {
					short scoreItem = ByteUtil.getShortFromByteArray(msg, c);
					score[i] = scoreItem;
				}
				int tTypeCount = ByteUtil.getShortFromByteArray(msg, c);
				byte[] tType = new byte[tTypeCount];
				for(int i = 0; i < tTypeCount; i++) {
					byte tTypeItem = ByteUtil.getByteFromByteArray(msg, c);
					tType[i] = tTypeItem;
				}
				int targetIdCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] targetId = new short[targetIdCount];
				for(int i = 0; i < targetIdCount; i++) {
					short targetIdItem = ByteUtil.getShortFromByteArray(msg, c);
					targetId[i] = targetIdItem;
				}
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				attackAll(attackerType, attackerId, targetId, tType, score, x, y, deaths);
			}
		});
		receiverRefMap.put(CODE_attackAll, receiverMap.get(34));

		receiverMap.put(CODE_airAttack, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one attacker id.
				short attackerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short attackerId = attackerIdValue;

				airAttack(attackerId);
			}
		});
		receiverRefMap.put(CODE_airAttack, receiverMap.get(35));

		receiverMap.put(CODE_objPickedUp, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The object id here is a single byte, while the id inside a Loot record is read
				// as a short.
				byte idValue = ByteUtil.getByteFromByteArray(msg, c);
				byte id = idValue;
				short pidValue = ByteUtil.getShortFromByteArray(msg, c);
				short pid = pidValue;

				objPickedUp(id, pid);
			}
		});
		receiverRefMap.put(CODE_objPickedUp, receiverMap.get(36));

		receiverMap.put(CODE_objSpawned, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The locations list is read before the loots list, and both share the Location
				// and Loot layouts used by zoneState.
				int locationsCount = ByteUtil.getShortFromByteArray(msg, c);
				Location[] locations = new Location[locationsCount];
				for(int i = 0; i < locationsCount; i++) {
					locations[i] = new Location();
					float rotationValue = ByteUtil.getFloatFromByteArray(msg, c);
						locations[i].rotation = rotationValue;
					float xValue = ByteUtil.getFloatFromByteArray(msg, c);
						locations[i].x = xValue;
					float yValue = ByteUtil.getFloatFromByteArray(msg, c);
						locations[i].y = yValue;
					float zValue = ByteUtil.getFloatFromByteArray(msg, c);
						locations[i].z = zValue;
				}
				int lootsCount = ByteUtil.getShortFromByteArray(msg, c);
				Loot[] loots = new Loot[lootsCount];
				for(int i = 0; i < lootsCount; i++) {
					loots[i] = new Loot();
					short idValue = ByteUtil.getShortFromByteArray(msg, c);
						loots[i].id = idValue;
					byte itemIdValue = ByteUtil.getByteFromByteArray(msg, c);
						loots[i].itemId = itemIdValue;
					short liveTimeInMSValue = ByteUtil.getShortFromByteArray(msg, c);
						loots[i].liveTimeInMS = liveTimeInMSValue;
					byte metaValue = ByteUtil.getByteFromByteArray(msg, c);
						loots[i].meta = metaValue;
					byte numValue = ByteUtil.getByteFromByteArray(msg, c);
						loots[i].num = numValue;
				}
				// owner and type follow both lists.
				short ownerValue = ByteUtil.getShortFromByteArray(msg, c);
				short owner = ownerValue;
				byte typeValue = ByteUtil.getByteFromByteArray(msg, c);
				byte type = typeValue;

				objSpawned(loots, locations, owner, type);
			}
		});
		receiverRefMap.put(CODE_objSpawned, receiverMap.get(37));

		receiverMap.put(CODE_joinAck, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one status byte.
				byte statusValue = ByteUtil.getByteFromByteArray(msg, c);
				byte status = statusValue;

				joinAck(status);
			}
		});
		receiverRefMap.put(CODE_joinAck, receiverMap.get(38));

		receiverMap.put(CODE_sndFwd, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one game id.
				short gameIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short gameId = gameIdValue;

				sndFwd(gameId);
			}
		});
		receiverRefMap.put(CODE_sndFwd, receiverMap.get(39));

		receiverMap.put(CODE_gather, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// quty sorts last, so it is read after both ids even though the handler takes it
				// second.
				byte itemValue = ByteUtil.getByteFromByteArray(msg, c);
				byte item = itemValue;
				short mobIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short mobId = mobIdValue;
				short playerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short playerId = playerIdValue;
				byte qutyValue = ByteUtil.getByteFromByteArray(msg, c);
				byte quty = qutyValue;

				gather(item, quty, mobId, playerId);
			}
		});
		receiverRefMap.put(CODE_gather, receiverMap.get(40));

		receiverMap.put(CODE_kick, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one boolean.
				boolean quarantineValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean quarantine = quarantineValue;

				kick(quarantine);
			}
		});
		receiverRefMap.put(CODE_kick, receiverMap.get(41));

		receiverMap.put(CODE_xp, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// lvl is a byte read first. pts is an int, the only four-byte-typed value in this
				// message, and the handler takes it first.
				byte lvlValue = ByteUtil.getByteFromByteArray(msg, c);
				byte lvl = lvlValue;
				int ptsValue = ByteUtil.getIntFromByteArray(msg, c);
				int pts = ptsValue;

				xp(pts, lvl);
			}
		});
		receiverRefMap.put(CODE_xp, receiverMap.get(42));

		receiverMap.put(CODE_lvlup, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// lvl precedes pid on the wire, the reverse of the handler's order.
				byte lvlValue = ByteUtil.getByteFromByteArray(msg, c);
				byte lvl = lvlValue;
				short pidValue = ByteUtil.getShortFromByteArray(msg, c);
				short pid = pidValue;

				lvlup(pid, lvl);
			}
		});
		receiverRefMap.put(CODE_lvlup, receiverMap.get(43));

		receiverMap.put(CODE_hp, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Both fields are shorts, pid then pts.
				short pidValue = ByteUtil.getShortFromByteArray(msg, c);
				short pid = pidValue;
				short ptsValue = ByteUtil.getShortFromByteArray(msg, c);
				short pts = ptsValue;

				hp(pid, pts);
			}
		});
		receiverRefMap.put(CODE_hp, receiverMap.get(44));

		receiverMap.put(CODE_enhance, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one short.
				short ptsValue = ByteUtil.getShortFromByteArray(msg, c);
				short pts = ptsValue;

				enhance(pts);
			}
		});
		receiverRefMap.put(CODE_enhance, receiverMap.get(45));

		receiverMap.put(CODE_used, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one slot byte.
				byte slotValue = ByteUtil.getByteFromByteArray(msg, c);
				byte slot = slotValue;

				used(slot);
			}
		});
		receiverRefMap.put(CODE_used, receiverMap.get(46));

		receiverMap.put(CODE_equip, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// armor is read first and weapon last, while the handler takes pid, weapon, armor
				// and then bewitched.
				short armorValue = ByteUtil.getShortFromByteArray(msg, c);
				short armor = armorValue;
				boolean bewitchedValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean bewitched = bewitchedValue;
				short pidValue = ByteUtil.getShortFromByteArray(msg, c);
				short pid = pidValue;
				short weaponValue = ByteUtil.getShortFromByteArray(msg, c);
				short weapon = weaponValue;

				equip(pid, weapon, armor, bewitched);
			}
		});
		receiverRefMap.put(CODE_equip, receiverMap.get(47));

		receiverMap.put(CODE_forSale, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// A single SaleSummary is read inline, with no count, in the same three-field
				// layout as the zoneState list.
				SaleSummary sale = new SaleSummary();
				short itemIdValue = ByteUtil.getShortFromByteArray(msg, c);
					sale.itemId = itemIdValue;
				byte itemTypeValue = ByteUtil.getByteFromByteArray(msg, c);
					sale.itemType = itemTypeValue;
				short sellerIdValue = ByteUtil.getShortFromByteArray(msg, c);
					sale.sellerId = sellerIdValue;

				forSale(sale);
			}
		});
		receiverRefMap.put(CODE_forSale, receiverMap.get(48));

		receiverMap.put(CODE_saleInfo, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Full sale records carry seven fields, with price as an int between meta and
				// sellerId. A count of 0 passes an empty array to the handler.
				int saleCount = ByteUtil.getShortFromByteArray(msg, c);
				Sale[] sale = new Sale[saleCount];
				for(int i = 0; i < saleCount; i++) {
					sale[i] = new Sale();
					byte itemCountValue = ByteUtil.getByteFromByteArray(msg, c);
						sale[i].itemCount = itemCountValue;
					short itemIdValue = ByteUtil.getShortFromByteArray(msg, c);
						sale[i].itemId = itemIdValue;
					byte itemTypeValue = ByteUtil.getByteFromByteArray(msg, c);
						sale[i].itemType = itemTypeValue;
					byte metaValue = ByteUtil.getByteFromByteArray(msg, c);
						sale[i].meta = metaValue;
					int priceValue = ByteUtil.getIntFromByteArray(msg, c);
						sale[i].price = priceValue;
					short sellerIdValue = ByteUtil.getShortFromByteArray(msg, c);
						sale[i].sellerId = sellerIdValue;
					byte slotIdxValue = ByteUtil.getByteFromByteArray(msg, c);
						sale[i].slotIdx = slotIdxValue;
				}

				saleInfo(sale);
			}
		});
		receiverRefMap.put(CODE_saleInfo, receiverMap.get(49));

		receiverMap.put(CODE_bought, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// buyerId is read first, but sellerId is the handler's first argument.
				short buyerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short buyerId = buyerIdValue;
				byte quantityValue = ByteUtil.getByteFromByteArray(msg, c);
				byte quantity = quantityValue;
				short sellerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short sellerId = sellerIdValue;
				byte slotIdxValue = ByteUtil.getByteFromByteArray(msg, c);
				byte slotIdx = slotIdxValue;

				bought(sellerId, buyerId, quantity, slotIdx);
			}
		});
		receiverRefMap.put(CODE_bought, receiverMap.get(50));

		receiverMap.put(CODE_killPlayers, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one counted list of shorts. Its length is the only bound on how
				// many ids are passed.
				int idCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] id = new short[idCount];
				for(int i = 0; i < idCount; i++) {
					short idItem = ByteUtil.getShortFromByteArray(msg, c);
					id[i] = idItem;
				}

				killPlayers(id);
			}
		});
		receiverRefMap.put(CODE_killPlayers, receiverMap.get(51));

		receiverMap.put(CODE_notifyScore, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is one boolean.
				boolean blueValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean blue = blueValue;

				notifyScore(blue);
			}
		});
		receiverRefMap.put(CODE_notifyScore, receiverMap.get(52));

		receiverMap.put(CODE_notifyScoreAndHide, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The boolean is followed by an id short.
				boolean blueValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean blue = blueValue;
				short idValue = ByteUtil.getShortFromByteArray(msg, c);
				short id = idValue;

				notifyScoreAndHide(blue, id);
			}
		});
		receiverRefMap.put(CODE_notifyScoreAndHide, receiverMap.get(53));

		receiverMap.put(CODE_party, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// ids are read before members because i sorts before m. The handler takes members
				// first, and the two lists are not length-matched.
				int idsCount = ByteUtil.getShortFromByteArray(msg, c);
				short[] ids = new short[idsCount];
				for(int i = 0; i < idsCount; i++) {
					short idsItem = ByteUtil.getShortFromByteArray(msg, c);
					ids[i] = idsItem;
				}
				int membersCount = ByteUtil.getShortFromByteArray(msg, c);
				String[] members = new String[membersCount];
				for(int i = 0; i < membersCount; i++) {
					String membersItem = ByteUtil.getStringFromByteArray(msg, c);
					members[i] = membersItem;
				}

				party(members, ids);
			}
		});
		receiverRefMap.put(CODE_party, receiverMap.get(54));

		receiverMap.put(CODE_updateClan, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The clan string comes first, then the player id and the rank.
				String clanValue = ByteUtil.getStringFromByteArray(msg, c);
				String clan = clanValue;
				short playerIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short playerId = playerIdValue;
				byte rankValue = ByteUtil.getByteFromByteArray(msg, c);
				byte rank = rankValue;

				updateClan(playerId, clan, rank);
			}
		});
		receiverRefMap.put(CODE_updateClan, receiverMap.get(55));

		receiverMap.put(CODE_clanRequest, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The payload is a single string.
				String clanValue = ByteUtil.getStringFromByteArray(msg, c);
				String clan = clanValue;

				clanRequest(clan);
			}
		});
		receiverRefMap.put(CODE_clanRequest, receiverMap.get(56));

		receiverMap.put(CODE_partyRequest, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The initiator string precedes the player id.
				String initiatorValue = ByteUtil.getStringFromByteArray(msg, c);
				String initiator = initiatorValue;
				short pIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short pId = pIdValue;

				partyRequest(initiator, pId);
			}
		});
		receiverRefMap.put(CODE_partyRequest, receiverMap.get(57));

		receiverMap.put(CODE_purchaseACK, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// extra is a string read first, itemID is a short and token is a long read last.
				// The handler takes itemID first.
				String extraValue = ByteUtil.getStringFromByteArray(msg, c);
				String extra = extraValue;
				short itemIDValue = ByteUtil.getShortFromByteArray(msg, c);
				short itemID = itemIDValue;
				long tokenValue = ByteUtil.getLongFromByteArray(msg, c);
				long token = tokenValue;

				purchaseACK(itemID, extra, token);
			}
		});
		receiverRefMap.put(CODE_purchaseACK, receiverMap.get(58));

		receiverMap.put(CODE_mobAnim, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// animId is read first, but the handler takes the x and y coordinates first, which
				// are read last.
				byte animIdValue = ByteUtil.getByteFromByteArray(msg, c);
				byte animId = animIdValue;
				boolean loopValue = ByteUtil.getBooleanFromByteArray(msg, c);
				boolean loop = loopValue;
				short mobIdValue = ByteUtil.getShortFromByteArray(msg, c);
				short mobId = mobIdValue;
				byte sndExtIdValue = ByteUtil.getByteFromByteArray(msg, c);
				byte sndExtId = sndExtIdValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				mobAnim(x, y, loop, mobId, animId, sndExtId);
			}
		});
		receiverRefMap.put(CODE_mobAnim, receiverMap.get(59));

		receiverMap.put(CODE_mobTP, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// An id followed by two floats, with no height or rotation.
				short idValue = ByteUtil.getShortFromByteArray(msg, c);
				short id = idValue;
				float xValue = ByteUtil.getFloatFromByteArray(msg, c);
				float x = xValue;
				float yValue = ByteUtil.getFloatFromByteArray(msg, c);
				float y = yValue;

				mobTP(id, x, y);
			}
		});
		receiverRefMap.put(CODE_mobTP, receiverMap.get(60));

		receiverMap.put(CODE_pstream, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// The counted data bytes come before the single id byte, and the handler takes id
				// first.
				int dataCount = ByteUtil.getShortFromByteArray(msg, c);
				byte[] data = new byte[dataCount];
				for(int i = 0; i < dataCount; i++) {
					byte dataItem = ByteUtil.getByteFromByteArray(msg, c);
					data[i] = dataItem;
				}
				byte idValue = ByteUtil.getByteFromByteArray(msg, c);
				byte id = idValue;

				pstream(id, data);
			}
		});
		receiverRefMap.put(CODE_pstream, receiverMap.get(61));

		receiverMap.put(CODE_card, new Receiver() {
			public void decode(byte[] msg) throws FloodsException {
				Cursor c = new Cursor(4);
				// Two bytes, data then id, passed to the handler in reverse order.
				byte dataValue = ByteUtil.getByteFromByteArray(msg, c);
				byte data = dataValue;
				byte idValue = ByteUtil.getByteFromByteArray(msg, c);
				byte id = idValue;

				card(id, data);
			}
		});
		// After this final registration both tables hold a Receiver for every code from 0 to 62,
		// which filter and cancelFilter depend on when they copy across all 63 slots.
		receiverRefMap.put(CODE_card, receiverMap.get(62));

	}
}
