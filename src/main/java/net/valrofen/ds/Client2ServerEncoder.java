/*
 * Builds the binary frames a client sends to the server, with one public method per message kind,
 * each writing into the backing array of a ByteBuffer the caller supplies. Every method follows
 * the same path: it starts at array index 2, writes its message id as a short literal, and appends
 * its fields through ByteUtil, passing the running index idx into each call and taking the new one
 * back. It then hands the final idx to ByteUtil.setShortToLeadBytes and sets the buffer limit to
 * idx. A decoder must read fields in exactly the write order, which often differs from the
 * parameter order. Nothing here checks the frame size against the array's capacity.
 */
package net.valrofen.ds;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.britenix.util.ByteUtil;

/**
 * Stateless encoder: each method reads only its arguments, writes only into the buffer it is
 * given, and returns that same buffer.
 */
public class Client2ServerEncoder {
	/**
	 * Shared instance that can serve every caller, because the encoder holds no per-call fields.
	 * Two threads must still not encode into the same ByteBuffer at once, since both would write
	 * from index 2 of one array.
	 */
	public static final Client2ServerEncoder instance = new Client2ServerEncoder();

	/**
	 * Message ids 0 through 37, one per encode method, in the same order as the methods. Each
	 * method writes its id as a literal instead of reading these fields, so changing a value here
	 * does not change what goes on the wire; each field and its literal have to be kept equal by
	 * hand.
	 */
	public static short MSGID_handshake = 0;
	public static short MSGID_authenticate = 1;
	public static short MSGID_register = 2;
	public static short MSGID_character = 3;
	public static short MSGID_join = 4;
	public static short MSGID_goTo = 5;
	public static short MSGID_redirect = 6;
	public static short MSGID_ping = 7;
	public static short MSGID_playerOff = 8;
	public static short MSGID_authenticateUserByGateway = 9;
	public static short MSGID_changePassword = 10;
	public static short MSGID_addCredit = 11;
	public static short MSGID_purchaseItem = 12;
	public static short MSGID_quarantine = 13;
	public static short MSGID_disco = 14;
	public static short MSGID_move = 15;
	public static short MSGID_stop = 16;
	public static short MSGID_fixLocation = 17;
	public static short MSGID_casting = 18;
	public static short MSGID_spellCasted = 19;
	public static short MSGID_dash = 20;
	public static short MSGID_attack = 21;
	public static short MSGID_attackAll = 22;
	public static short MSGID_say = 23;
	public static short MSGID_lvlup = 24;
	public static short MSGID_learn = 25;
	public static short MSGID_useItem = 26;
	public static short MSGID_forSale = 27;
	public static short MSGID_lookSale = 28;
	public static short MSGID_buy = 29;
	public static short MSGID_partyAnswer = 30;
	public static short MSGID_partyRequest = 31;
	public static short MSGID_disband = 32;
	public static short MSGID_leaveClan = 33;
	public static short MSGID_guild = 34;
	public static short MSGID_dropItem = 35;
	public static short MSGID_doGameAction = 36;
	public static short MSGID_trash = 37;

	// -------------------------------------------------------------------------
	// encode methods
	// -------------------------------------------------------------------------
	public ByteBuffer handshake(ByteBuffer buffer, short keyId) {
		// array() only works for a buffer with an accessible backing array; a direct or read-only
		// ByteBuffer makes it throw. Writing starts at array index 2 whatever the buffer's
		// position or arrayOffset is, leaving the first two bytes for the header that is written
		// last. With two-byte shorts, idx goes 2, then 4 after id 0, then 6 after keyId, so the
		// frame is 6 bytes and the limit becomes 6.
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 0, response, idx);
		idx = ByteUtil.addShort2ByteArray(keyId, response, idx);
		// The header can only be written after every field, because its value is the final idx,
		// which is the whole frame length including the two header bytes. The short cast wraps any
		// frame longer than 32767 bytes to a negative value.
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}

	public ByteBuffer authenticate(ByteBuffer buffer, String login, long passnum) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 1, response, idx);
		// The login length goes out as a single byte of String.length(), so it counts chars rather
		// than encoded bytes, read back unsigned. Above 255 it loses high bits. A null login
		// throws NullPointerException here, after the id has been written.
		response[idx++] = (byte) login.length();
		idx = ByteUtil.addString2ByteArray(login, response, idx);
		// passnum is a fixed-width long placed right after the login, so a decoder finds its
		// offset only through the length byte written above.
		idx = ByteUtil.addLong2ByteArray(passnum, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}

	public ByteBuffer register(ByteBuffer buffer, String login, byte[] password, int chksum) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 2, response, idx);
		// The checksum goes out before the login, not in parameter order. The password is raw
		// bytes with a short count, whereas login uses a one-byte char count. An empty password
		// writes a count of 0 and no bytes. A null login or password throws NullPointerException
		// after the id and checksum are already written.
		idx = ByteUtil.addInt2ByteArray(chksum, response, idx);
		response[idx++] = (byte) login.length();
		idx = ByteUtil.addString2ByteArray(login, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) password.length, response, idx);
		for (byte b : password)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}

	/**
	 * Serialises a whole character record, then the clazz byte. Every array is sent as a short
	 * count followed by its elements. challenges is an array of rows, so each row also carries its
	 * own short count: rows of lengths 2 and 0 write 2, then 2 and two bytes, then 0. Any null
	 * array, row, inventory entry, guild or lastKnownLocation throws NullPointerException partway
	 * through, leaving the array half written and the limit unchanged.
	 */
	public ByteBuffer character(ByteBuffer buffer, net.valrofen.common.Character character, byte clazz) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 3, response, idx);
		idx = ByteUtil.addShort2ByteArray((short)character.challenges.length, response, idx);
		for(int i=0,j=character.challenges.length;i<j;i++){
			idx = ByteUtil.addShort2ByteArray((short)character.challenges[i].length, response, idx);
			for(int k=0,l=character.challenges[i].length;k<l;k++)
				idx = ByteUtil.addByte2ByteArray(character.challenges[i][k], response, idx);
		}
		idx = ByteUtil.addByte2ByteArray(character.dropBoost, response, idx);
		idx = ByteUtil.addShort2ByteArray((short)character.equipmentLocations.length, response, idx);
		for(int i=0,j=character.equipmentLocations.length;i<j;i++)
			idx = ByteUtil.addByte2ByteArray(character.equipmentLocations[i], response, idx);
		idx = ByteUtil.addInt2ByteArray(character.gems, response, idx);
		// The guild name gets the same one-byte char-count prefix as the login in authenticate, so
		// a name over 255 chars wraps the prefix.
		response[idx++] = (byte) character.guild.length();
		idx = ByteUtil.addString2ByteArray(character.guild, response, idx);
		idx = ByteUtil.addFloat2ByteArray(character.health, response, idx);
		idx = ByteUtil.addShort2ByteArray((short)character.inventories.length, response, idx);
		for(int i=0,j=character.inventories.length;i<j;i++){
			// Each inventory entry is a fixed group of byte count, short id, byte type and byte
			// meta, with no count of its own; only the entry total written above frames the list.
			idx = ByteUtil.addByte2ByteArray(character.inventories[i].itemCount, response, idx);
			idx = ByteUtil.addShort2ByteArray(character.inventories[i].itemId, response, idx);
			idx = ByteUtil.addByte2ByteArray(character.inventories[i].itemType, response, idx);
			idx = ByteUtil.addByte2ByteArray(character.inventories[i].meta, response, idx);
		}
		idx = ByteUtil.addShort2ByteArray(character.jewel, response, idx);
		// The location goes out with rotation first and then x, y, z, not in coordinate order.
		idx = ByteUtil.addFloat2ByteArray(character.lastKnownLocation.rotation, response, idx);
		idx = ByteUtil.addFloat2ByteArray(character.lastKnownLocation.x, response, idx);
		idx = ByteUtil.addFloat2ByteArray(character.lastKnownLocation.y, response, idx);
		idx = ByteUtil.addFloat2ByteArray(character.lastKnownLocation.z, response, idx);
		idx = ByteUtil.addByte2ByteArray(character.lastMap, response, idx);
		idx = ByteUtil.addByte2ByteArray(character.lastSpawn, response, idx);
		idx = ByteUtil.addByte2ByteArray(character.lvl, response, idx);
		idx = ByteUtil.addFloat2ByteArray(character.mental, response, idx);
		idx = ByteUtil.addShort2ByteArray(character.model, response, idx);
		idx = ByteUtil.addShort2ByteArray(character.pvp, response, idx);
		idx = ByteUtil.addByte2ByteArray(character.rank, response, idx);
		idx = ByteUtil.addShort2ByteArray((short)character.skillPts.length, response, idx);
		for(int i=0,j=character.skillPts.length;i<j;i++)
			idx = ByteUtil.addByte2ByteArray(character.skillPts[i], response, idx);
		idx = ByteUtil.addShort2ByteArray((short)character.skills.length, response, idx);
		for(int i=0,j=character.skills.length;i<j;i++)
			idx = ByteUtil.addByte2ByteArray(character.skills[i], response, idx);
		idx = ByteUtil.addShort2ByteArray(character.skin, response, idx);
		idx = ByteUtil.addByte2ByteArray(character.sp, response, idx);
		idx = ByteUtil.addByte2ByteArray(character.speciality, response, idx);
		idx = ByteUtil.addFloat2ByteArray(character.speed, response, idx);
		idx = ByteUtil.addByte2ByteArray(character.talent, response, idx);
		idx = ByteUtil.addShort2ByteArray((short)character.talents.length, response, idx);
		for(int i=0,j=character.talents.length;i<j;i++)
			idx = ByteUtil.addByte2ByteArray(character.talents[i], response, idx);
		idx = ByteUtil.addInt2ByteArray(character.xp, response, idx);
		idx = ByteUtil.addByte2ByteArray(character.xpBoost, response, idx);
		// clazz comes from the parameter, not from the character, and is always the last byte of
		// the frame.
		idx = ByteUtil.addByte2ByteArray(clazz, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}

	/**
	 * Two single bytes after the id; with two-byte shorts the frame is 2 + 2 + 1 + 1 = 6 bytes.
	 */
	public ByteBuffer join(ByteBuffer buffer, byte mapid, byte spawnid) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 4, response, idx);
		idx = ByteUtil.addByte2ByteArray(mapid, response, idx);
		idx = ByteUtil.addByte2ByteArray(spawnid, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Same shape as join, minus the map byte, so the frame is one byte shorter.
	 */
	public ByteBuffer goTo(ByteBuffer buffer, byte spawnid) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 5, response, idx);
		idx = ByteUtil.addByte2ByteArray(spawnid, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Id-only message: with no payload the frame is just header and id, so idx ends at 4 with
	 * two-byte shorts. ping, fixLocation, lvlup, disband and leaveClan have the same shape.
	 */
	public ByteBuffer redirect(ByteBuffer buffer) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 6, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer ping(ByteBuffer buffer) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 7, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer playerOff(ByteBuffer buffer, byte code) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 8, response, idx);
		// code is one byte, written unchanged, so a negative byte passes through as is.
		idx = ByteUtil.addByte2ByteArray(code, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Here login arrives as bytes with a short count, unlike the String with a one-byte char count
	 * in authenticate, so its prefix stays correct up to 32767 bytes. A decoder must read chksum,
	 * login, passnum, pongChkStr and withData in that order; the checksum comes before the login
	 * even though it follows it in the signature.
	 */
	public ByteBuffer authenticateUserByGateway(ByteBuffer buffer, byte[] login, int chksum, long passnum, long pongChkStr, boolean withData) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 9, response, idx);
		idx = ByteUtil.addInt2ByteArray(chksum, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) login.length, response, idx);
		for(byte b:login)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addLong2ByteArray(passnum, response, idx);
		idx = ByteUtil.addLong2ByteArray(pongChkStr, response, idx);
		idx = ByteUtil.addBoolean2ByteArray(withData, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Wire order is chkSum, pass, passnum, user, usrChkSum. The password checksum comes before its
	 * bytes while the user checksum comes after its bytes, so a decoder must pair them by this
	 * layout, not by the argument list.
	 */
	public ByteBuffer changePassword(ByteBuffer buffer, byte[] user, int usrChkSum, byte[] pass, int chkSum, long passnum) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 10, response, idx);
		idx = ByteUtil.addInt2ByteArray(chkSum, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) pass.length, response, idx);
		for(byte b:pass)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addLong2ByteArray(passnum, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) user.length, response, idx);
		for(byte b:user)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addInt2ByteArray(usrChkSum, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Wire order is cChkSum, credit, user, usrChkSum, usrNum. As in changePassword, the first
	 * checksum precedes its bytes and the user checksum follows the user bytes.
	 */
	public ByteBuffer addCredit(ByteBuffer buffer, byte[] user, int usrChkSum, byte[] credit, int cChkSum, long usrNum) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 11, response, idx);
		idx = ByteUtil.addInt2ByteArray(cChkSum, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) credit.length, response, idx);
		for(byte b:credit)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) user.length, response, idx);
		for(byte b:user)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addInt2ByteArray(usrChkSum, response, idx);
		idx = ByteUtil.addLong2ByteArray(usrNum, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * The eleven values besides the buffer go out in a different order from the signature:
	 * eChkSum, extra, iChkSum, itemId, pChkSum, passNum, price, token, user, usrChkSum,
	 * usrPassNum. Each byte array carries a short count, so empty arrays still cost their two-byte
	 * count. A null array throws NullPointerException after the earlier fields are written.
	 */
	public ByteBuffer purchaseItem(ByteBuffer buffer, byte[] user, int usrChkSum, long usrPassNum, byte[] itemId, int iChkSum, byte[] price, int pChkSum, long passNum, byte[] extra, int eChkSum, long token) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 12, response, idx);
		idx = ByteUtil.addInt2ByteArray(eChkSum, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) extra.length, response, idx);
		for(byte b:extra)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addInt2ByteArray(iChkSum, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) itemId.length, response, idx);
		for(byte b:itemId)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addInt2ByteArray(pChkSum, response, idx);
		idx = ByteUtil.addLong2ByteArray(passNum, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) price.length, response, idx);
		for(byte b:price)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addLong2ByteArray(token, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) user.length, response, idx);
		for(byte b:user)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addInt2ByteArray(usrChkSum, response, idx);
		idx = ByteUtil.addLong2ByteArray(usrPassNum, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer quarantine(ByteBuffer buffer, boolean state) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 13, response, idx);
		// The flag's width and encoding are whatever addBoolean2ByteArray writes;
		// authenticateUserByGateway and partyAnswer use the same call.
		idx = ByteUtil.addBoolean2ByteArray(state, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * user is a String with a one-byte char-count prefix, unlike the byte-array users in
	 * changePassword and addCredit, so a name over 255 chars wraps the prefix.
	 */
	public ByteBuffer disco(ByteBuffer buffer, String user) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 14, response, idx);
		response[idx++] = (byte) user.length();
		idx = ByteUtil.addString2ByteArray(user, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Values go out as height, toX, toY, x, y, not in parameter order, so a decoder reading in
	 * parameter order would assign every value to the wrong field. With four-byte floats and
	 * two-byte shorts the frame ends at 4 + 5 × 4 = 24.
	 */
	public ByteBuffer move(ByteBuffer buffer, float x, float y, float toX, float toY, float height) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 15, response, idx);
		idx = ByteUtil.addFloat2ByteArray(height, response, idx);
		idx = ByteUtil.addFloat2ByteArray(toX, response, idx);
		idx = ByteUtil.addFloat2ByteArray(toY, response, idx);
		idx = ByteUtil.addFloat2ByteArray(x, response, idx);
		idx = ByteUtil.addFloat2ByteArray(y, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Wire order is height, x, y, keeping the height-first layout of move.
	 */
	public ByteBuffer stop(ByteBuffer buffer, float x, float y, float height) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 16, response, idx);
		idx = ByteUtil.addFloat2ByteArray(height, response, idx);
		idx = ByteUtil.addFloat2ByteArray(x, response, idx);
		idx = ByteUtil.addFloat2ByteArray(y, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer fixLocation(ByteBuffer buffer) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 17, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer casting(ByteBuffer buffer, float x, float y, float z, float rotation) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 18, response, idx);
		// rotation precedes x, y, z, the same arrangement as the location block in character.
		idx = ByteUtil.addFloat2ByteArray(rotation, response, idx);
		idx = ByteUtil.addFloat2ByteArray(x, response, idx);
		idx = ByteUtil.addFloat2ByteArray(y, response, idx);
		idx = ByteUtil.addFloat2ByteArray(z, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * The fields are written in reverse of the parameter list: score, skill, tType, target.
	 */
	public ByteBuffer spellCasted(ByteBuffer buffer, short target, byte tType, byte skill, float score) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 19, response, idx);
		idx = ByteUtil.addFloat2ByteArray(score, response, idx);
		idx = ByteUtil.addByte2ByteArray(skill, response, idx);
		idx = ByteUtil.addByte2ByteArray(tType, response, idx);
		idx = ByteUtil.addShort2ByteArray(target, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Same layout as move, with h in the height slot: h, toX, toY, x, y.
	 */
	public ByteBuffer dash(ByteBuffer buffer, float x, float y, float h, float toX, float toY) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 20, response, idx);
		idx = ByteUtil.addFloat2ByteArray(h, response, idx);
		idx = ByteUtil.addFloat2ByteArray(toX, response, idx);
		idx = ByteUtil.addFloat2ByteArray(toY, response, idx);
		idx = ByteUtil.addFloat2ByteArray(x, response, idx);
		idx = ByteUtil.addFloat2ByteArray(y, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Wire order is rotation, tType, target, x, y, z, so the target pair sits between rotation and
	 * the position.
	 */
	public ByteBuffer attack(ByteBuffer buffer, float x, float y, float z, float rotation, short target, byte tType) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 21, response, idx);
		idx = ByteUtil.addFloat2ByteArray(rotation, response, idx);
		idx = ByteUtil.addByte2ByteArray(tType, response, idx);
		idx = ByteUtil.addShort2ByteArray(target, response, idx);
		idx = ByteUtil.addFloat2ByteArray(x, response, idx);
		idx = ByteUtil.addFloat2ByteArray(y, response, idx);
		idx = ByteUtil.addFloat2ByteArray(z, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * tType and target go out as two separately counted arrays, types first, and their lengths are
	 * never compared, so a decoder cannot assume they match. With one target the payload is
	 * rotation, count 1, one byte, count 1, one short, then x, y, z.
	 */
	public ByteBuffer attackAll(ByteBuffer buffer, float x, float y, float z, float rotation, short[] target, byte[] tType) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 22, response, idx);
		idx = ByteUtil.addFloat2ByteArray(rotation, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) tType.length, response, idx);
		for(byte b:tType)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) target.length, response, idx);
		for(short b:target)
			idx = ByteUtil.addShort2ByteArray(b, response, idx);
		idx = ByteUtil.addFloat2ByteArray(x, response, idx);
		idx = ByteUtil.addFloat2ByteArray(y, response, idx);
		idx = ByteUtil.addFloat2ByteArray(z, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer say(ByteBuffer buffer, String text) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 23, response, idx);
		// One-byte char count, read back unsigned, so text over 255 chars wraps the prefix.
		response[idx++] = (byte) text.length();
		idx = ByteUtil.addString2ByteArray(text, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer lvlup(ByteBuffer buffer) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 24, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Two independently counted byte arrays, id then lvl, with no check that their lengths match:
	 * id {3, 5} and lvl {1} write counts 2 and 1.
	 */
	public ByteBuffer learn(ByteBuffer buffer, byte[] id, byte[] lvl) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 25, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) id.length, response, idx);
		for(byte b:id)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		idx = ByteUtil.addShort2ByteArray((short) lvl.length, response, idx);
		for(byte b:lvl)
			idx = ByteUtil.addByte2ByteArray(b, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer useItem(ByteBuffer buffer, byte slotIdx) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 26, response, idx);
		idx = ByteUtil.addByte2ByteArray(slotIdx, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * The price is written first as an int, then quantity, then slotIdx, reversing the parameter
	 * order.
	 */
	public ByteBuffer forSale(ByteBuffer buffer, byte slotIdx, byte quantity, int price) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 27, response, idx);
		idx = ByteUtil.addInt2ByteArray(price, response, idx);
		idx = ByteUtil.addByte2ByteArray(quantity, response, idx);
		idx = ByteUtil.addByte2ByteArray(slotIdx, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer lookSale(ByteBuffer buffer, short sellerId) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 28, response, idx);
		// sellerId is a short written as is; the frame is 6 bytes with two-byte shorts.
		idx = ByteUtil.addShort2ByteArray(sellerId, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * Wire order is quty, sellerId, slotIdx, so the short seller id sits between the two bytes.
	 */
	public ByteBuffer buy(ByteBuffer buffer, short sellerId, byte quty, byte slotIdx) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 29, response, idx);
		idx = ByteUtil.addByte2ByteArray(quty, response, idx);
		idx = ByteUtil.addShort2ByteArray(sellerId, response, idx);
		idx = ByteUtil.addByte2ByteArray(slotIdx, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * A null initiator throws NullPointerException only after answer and host have been written;
	 * initiator is last, behind its one-byte char count.
	 */
	public ByteBuffer partyAnswer(ByteBuffer buffer, boolean answer, short host, String initiator) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 30, response, idx);
		idx = ByteUtil.addBoolean2ByteArray(answer, response, idx);
		idx = ByteUtil.addShort2ByteArray(host, response, idx);
		response[idx++] = (byte) initiator.length();
		idx = ByteUtil.addString2ByteArray(initiator, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer partyRequest(ByteBuffer buffer, short target) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 31, response, idx);
		idx = ByteUtil.addShort2ByteArray(target, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer disband(ByteBuffer buffer) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 32, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer leaveClan(ByteBuffer buffer) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 33, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * action follows the account string, so a decoder finds it only through the length byte. An
	 * account over 255 chars wraps that byte and shifts where action appears to start.
	 */
	public ByteBuffer guild(ByteBuffer buffer, String account, byte action) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 34, response, idx);
		response[idx++] = (byte) account.length();
		idx = ByteUtil.addString2ByteArray(account, response, idx);
		idx = ByteUtil.addByte2ByteArray(action, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer dropItem(ByteBuffer buffer, byte invIdx) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 35, response, idx);
		// invIdx is a single byte, so only indexes that fit in a byte can be sent.
		idx = ByteUtil.addByte2ByteArray(invIdx, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	public ByteBuffer doGameAction(ByteBuffer buffer, byte id) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 36, response, idx);
		idx = ByteUtil.addByte2ByteArray(id, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
	
	/**
	 * qty is written before slot, the reverse of the parameter order.
	 */
	public ByteBuffer trash(ByteBuffer buffer, byte slot, byte qty) {
		byte[] response = buffer.array();
		int idx = 2;
		idx = ByteUtil.addShort2ByteArray((short) 37, response, idx);
		idx = ByteUtil.addByte2ByteArray(qty, response, idx);
		idx = ByteUtil.addByte2ByteArray(slot, response, idx);
		ByteUtil.setShortToLeadBytes((short) idx, response);
		((Buffer) buffer).limit(idx);
		return buffer;
	}
}
