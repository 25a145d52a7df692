/*
 * Collects game-wide constants that any implementing class can read unqualified: login result
 * codes, game types, animation ids, slot and skill types, clan actions and acknowledgements,
 * distances and millisecond timers. It also inherits everything in TYPES, and its object constants
 * are single instances built once.
 */
package net.valrofen.common;

import net.ce.common.TYPES;

public interface CSTE extends TYPES {

	String ALL = "<ALL>";
	String DEFAULT = "<DEFAULT>";
	float ICY = 0.95f, ICY2 = 0.8f;
	/**
	 * Sentinel value: every ActorInfo constructor writes it into toX to mark that no move is
	 * pending.
	 */
	float NO_MOVE = -999;
	byte NOWHERE = -1;
	/**
	 * A zero-length array has no elements to change, so this one instance can be shared wherever
	 * an empty int array is needed.
	 */
	int[] EMPTY_INT = {};
	char PASSWORD_CHAR = '*', SPACE_CHAR = ' ';

	String SASKROLL = "Saskroll";

	byte BONUS_HP = 5, ZERO = 0, ONE = 1, TWO = 2, THREE = 3, FOUR = 4, FIVE = 5, SIX = 6, SEVEN = 7, EIGHT = 8, NINE = 9, TEN = 10;
	byte TWELVE = 12, ELEVEN = 11, TWENTY = 20, FOURTY = 40, HUNDRED = 100;
	byte SPAWN = 2;
	byte UNKNOWN = -1;

	byte GAME_TYPE_TRADE_ZONE = 0, GAME_TYPE_PVE = 1, GAME_TYPE_DUNGEON = 2, GAME_TYPE_BATTLE = 3;

	/**
	 * The login result codes are not in numeric order. Success is 9, and 4, 6 and 7 are not
	 * assigned here.
	 */
	byte CODE_BUSY = 8;
	byte CODE_QUARANTINE = 10;
	byte CODE_OK = 9;
	byte CODE_INVALID_ACCOUNT = 0;
	byte CODE_INVALID_PASSWD = 2;
	byte CODE_UNKNOWN_ACCOUNT = 1;
	byte CODE_BANNED_ACCOUNT = 3;
	byte CODE_MAX_NUM_OF_PEER_EXCEEDED = 5;
	byte CODE_UNKNOWN = -1;

	byte FEMALE = 0, MALE = 1;// player gender

	byte INPROGRESS = 0, COMPLETED = 100;
	byte LOST = 2, WON = 1;

	int MAX_NUM_OF_SKILL_IN_GAME = 30;

	byte TEAM_RED = 1, TEAM_BLUE = 0;

	byte ANNOUCE_FAIL = 0, ANNOUCE_DROP = 1, ANNOUCE_UNLOCK = 2, ANNOUCE_WINNER = 3;

	byte ANIM_IDLE = 0, ANIM_WALK = 1, ANIM_DEATH = 2, ANIM_HIT = 3, ANIM_SPELL = 4, ANIM_RUN = 5, ANIM_ATTACK = 6, ANIM_SPECIAL_ATTACK = 7, ANIM_INVOKE = 8, ANIM_DASH = 7,
			ANIM_SPECIAL_SPELL = 9;

	/**
	 * 3600000 ms is 60 × 60 × 1000, which is one hour.
	 */
	long ONE_HOUR_IN_MS = 3600000, RADIUM_DELAY = 0;
	short WEAPON = 0, ARMOR = 1, BOOT = 2;

	byte IN = 0, OUT = 1;
	short PUBLIC_SALE = -1;
	byte MAX_PARTY_SIZE = 3;

	byte SLOT_TYPE_SKILL = 0, SLOT_TYPE_ITEM = 1, SLOT_TYPE_ACTION = 2, SLOT_TYPE_SPECIAL = 4, SLOT_TYPE_EQUIPMENT = 3;

	/**
	 * This is one shared Equipment built with id -1, so every user sees the same object.
	 */
	Equipment UNEQUIPED = new Equipment((short) -1);
	/**
	 * These delays are in milliseconds: 3000 is 3 s of rest, and 15000 is 15 s for a party
	 * request.
	 */
	long REST_TIME_MS = 3000, PARTY_REQUEST_TO = 15000l, SOCIAL_MSG_TIME = 8000l, POTZ_DELAY = 1000l;
	int VOICE_MSG_TIME = 4000;

	long SHIELD_TIME = 5000l;

	short SUMMON_MODEL_ID = -1;

	int MAX_ITEM_PER_SLOT = 99;

	// skill

	byte SKILL_MAX_LVL = 10, SP_LVL_GAP = 5;

	byte MAX_SALE_SIZE = 2;
	byte LIGHT_FIRE = 0, LIGHT_FIRE_MULTI = 2, LIGHT_FIRE_MULTI_ZONE = 3, LIGHT_HARD_FIRE = 5, LIGHT_FALLOW = 4, LIGHT_MULTI_TORCH = 6;
	int SLOT_ID = 0, INV_ID = 1;
	int PARTY_SIZE = 3;

	// PLAYER STAT:
	short STAT_BASE = 50;

	short SKILL_MAX_DIST_DEFAULT = 35;

	byte LIGHT_CLEAN = 1;

	byte LESS_ONE = -1, LESS_TWO = -2;

	float MAX_ATTACK_DIST = 8.5f, SELECT_DIST = 50;
	/**
	 * The first two entries equal MAX_ATTACK_DIST (8.5) and the third equals
	 * SKILL_MAX_DIST_DEFAULT (35).
	 */
	float[] ATTACK_DIST = { 8.5f, 8.5f, 35 };
	float MAX_TARGET_DIST = 52.5f;
	int CARD_PRICE = 10;
	float JAIL_ATTACK_WEAK_K = 5.0f;
	byte SPEED_MOVE_RATIO = 3;
	
	int AOE_MAX_TARGET = 5, AOE_RADIUS = 16, AOE_RADIUS_BIG = 25;
	byte SKILL_TARGET_MONO = 0, SKILL_TARGET_MULTI = 1;

	byte SKILL_TYPE_ATTACK = 0, SKILL_TYPE_HEALTH = 1, SKILL_TYPE_SPECIAL = 2, SKILL_TYPE_ITEM = 3;

	// BUFF STAT

	short BUFF_BASE = 30, BUFF_BASE_WEAK = 8, BUFF_BASE_INTER = 20;
	/**
	 * The concatenation is done at compile time, so CLAN_EMPTY is "<>".
	 */
	String CLAN_CHAR_CLOSE = ">", CLAN_CHAR_OPEN = "<", CLAN_EMPTY = CLAN_CHAR_OPEN + CLAN_CHAR_CLOSE;

	byte EMPTY_BYTE[] = {};

	float STAMINA_COST_LOW = 0.20f, STAMINA_COST_HIGH = 0.25f;
	short EMPTY_SHORT[] = {};

	String CLAN_ACCEPT = "Y", CLAN_DECLINE = "N";
	short FOURTEEN = 14;
	
	float NO_DROP[][]={};

	byte CRAFT_STACK = 5;

	byte CLAN_INVIT = 0, CLAN_KICK = 1, CLAN_LEAD = 2, CLAN_RESPONSE = 3;
	/**
	 * The acknowledgements are negative (-1 to -9), while the clan action codes above run from 0
	 * to 3, so the two sets never collide in a byte.
	 */
	byte CLAN_ACK_PLAYER_NOT_IN_GUILD = -1, CLAN_ACK_PLAYER_ALREADY_IN_GUILD = -2, CLAN_ACK_PLAYER_ALREADY_LEAD = -3, CLAN_ACK_CANNOT_KICK_MASTER = -4, CLAN_ACK_DECLINE = -5,
			CLAN_ACK_PLAYER_NOT_FOUND = -6, CLAN_ACK_ACCEPT = -7, CLAN_ACK_KICK = -8, CLAN_ACK_PROMOTION = -9;
	
	byte CONTACT_LIST_SIZE=5;
	
	Sale CLOSE_SALE = new Sale((byte)-1);
	
	byte JOIN_ACK_FULL = 0, JOIN_ACK_HETEROGEN_INSTANCE = 1;
	
	byte PLAYER_GHOST = 1, PLAYER_LEAVE=0;
	
	byte CLAN_SOCIAL_GOODBYE=0, CLAN_SOCIAL_NOTIF=1, CLAN_SOCIAL_NORMAL=2;

	byte ARENA_SCORE = 15;
	byte TEXT_MAX_LEN = 50;
	byte STATUS_BAN = 0, STATUS_NEUTRAL = 1, STATUS_VIP = 2;
	
}
