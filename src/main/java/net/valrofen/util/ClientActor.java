/*
 * Client-side base for drawn actors: the local player, remote peers and mobs. Each frame, act()
 * runs the step for the current action, moves through the subclass doMove() and Movement, applies
 * fall or jump height, then animates and renders the Anim3D. Buffs live in three parallel arrays
 * (buff ids, buffDuration in milliseconds, buffPts) that the add and cancel methods grow or shrink
 * together, index for index. Some buff ids have their own visual effect (bubble, ice, poison,
 * statue, cage); it is created on add, reset or checkBuff and undone in cancelBuff. An actor needs
 * anim and mvt set before act(), reset() or the buff methods run.
 */
package net.valrofen.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;

import java.util.Objects;
import java.util.logging.Level;

import net.ce.ClientMap;
import net.ce.Log;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Extension3D;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.britenix.TimeCallBack;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.CSTE;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SkillCfg;

public abstract class ClientActor extends ActorInfo{

	/**
	 * Per-actor hook called with a time in milliseconds; NOTHING is the no-op default held by
	 * instanceChecker.
	 */
	public static interface INST_CHECK{
		public static final INST_CHECK NOTHING = new INST_CHECK() {
			@Override
			public void doIt(long time) {}
		};
		public void doIt(long time);
	}
	
	public static class Context
	{
		public boolean flag;
		public Anim3D anim;
		public Fx3D.FXPlayer fx;
		public FXEmitter emit;
		public Obj3D obj;
		public Texture t;
		public Object data;
		public long value;
	}
	
	/**
	 * Ten scratch contexts, all created up front; no method in this class reads them.
	 */
	public Context[] ctxt = new Context[]{
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context()
	};
	
	public enum ActorAction{IDLE, MOVE, SKILL, ATTACK, DEAD}
	
	public Anim3D anim;
	public Movement mvt;
	public ActorAction action = ActorAction.MOVE;
	public Color playerColor = Color.WHITE;
	public byte lvl;
	
	public float maxHP;
	
	public TimeCallBack sync = TimeCallBack.DO_NOTHING;
	public CallBack cb = null;
	public float jump;
	public float jumpFloor;	
	public float jumpTime;
	
	public float fall;
	
	public Obj3D store;
	public Obj3D cage;
	
	//Buff
	public Fx3D.FXPlayer poison;
	public Fx3D.FXPlayer bubble;
	public Fx3D.FXPlayer ice;
	public FXEmitter smoke;
	
	public byte f = 0;
	
	/**
	 * Long.MAX_VALUE keeps CHECK_DEATH_IN_INSTANCE idle, because time minus it is negative, so the
	 * 3000 ms test cannot pass until a real hide time is stored.
	 */
	public long instanceHideTime = Long.MAX_VALUE;
	
	public GameSpot.InfoStamp stamp;
	
	public final IGShop shop = new IGShop();
	public long shieldTime;
	/**
	 * Original texture, saved once by backUpTexture before statue or ice swaps anim.texture, and
	 * put back when either effect is removed.
	 */
	public Texture normalTexture = null;	
	public boolean statue = false;
	public INST_CHECK instanceChecker = INST_CHECK.NOTHING;
	
	// Once hidden for more than 3 seconds, unlinks the animation from its neighbours
	public final INST_CHECK CHECK_DEATH_IN_INSTANCE = new INST_CHECK() {
		@Override
		public void doIt(long time) {
			if(time - instanceHideTime > 3000L)
			{
				anim.nextAnim.previousAnim = anim.previousAnim;
				anim.previousAnim.nextAnim = anim.nextAnim;
			}
		}
	};

	/**
	 * Advances anim along mvt for one frame; a true result makes move() snap the height to the map
	 * collider.
	 */
	public abstract boolean doMove(ClientMap gMap, float delta, G3DScene.ShaderCtxt shader);
	
	public abstract void skill();
	
	public abstract void idle();
	
	public ClientActor(String user, short model, short skin, short id, float health, float speed, byte lvl, float maxHP, String clan, byte rank) {
		super(user, model, skin, id, health, speed, lvl, maxHP, clan, rank);
	}

	/**
	 * Copies from a full ActorInfo; location is assigned by reference, so this actor and info
	 * share the same location object.
	 */
	protected ClientActor(ActorInfo info)
	{
		super(info.user, info.model, info.skin, info.id, info.health, info.speed, info.lvl, info.maxHP, info.guild, info.rank);
		
		id = info.id;
		// maxHP is taken from info.maxHP, the same value passed to super.
		maxHP = info.maxHP;
		location = info.location;
		fix = info.fix;
		maxHeight = info.maxHeight;
	}

	/**
	 * Mob-type constructor: it passes 0 as maxHP and an empty clan to super, then uses the type's
	 * health as maxHP.
	 */
	protected ClientActor(InitMobTypeInfo info)
	{
		super(info.user, info.model, info.skin, info.id, info.health, info.speed, info.lvl, 0f, "", (byte)0);
		id = info.id;
		maxHP = info.health;
		selectable = info.selectable;
		lvl = info.lvl;
		fix = info.fix;
		maxHeight = info.maxHeight;
		shadowBlob = info.shadowBlob;
	}
	
	/**
	 * Per-instance mob constructor: it calls the no-argument super constructor, so only the fields
	 * listed here are set, and the buff arrays are the same arrays as in info.
	 */
	protected ClientActor(MutableActorInfo info)
	{
		buffs = info.buffs;
		buffDuration = info.buffDuration;
		buffPts = info.buffPts;
		health = info.health;
		fix = info.fix;
		maxHeight = info.maxHeight;
		shadowBlob = info.shadowBlob;	
		speed = info.speed;
		location = info.location;
		id = info.id;
		spawned = info.spawned;
	}

	public void stop()
	{
		mvt.state = Movement.MvtState.STOP;
	}
	
	/**
	 * Treats this actor as the mob-type template. The new ClientMob takes its per-instance state
	 * (position, health, buffs, spawned) from info, and its skin, maxHP, fix, height, shadow blob,
	 * user name and selectable flag from this. The location's y is the ground-plane coordinate and
	 * goes to anim.z, while its z becomes the height anim.y.
	 */
	public ClientActor getNewInstance(MutableActorInfo info, Anim3D anim, GameSpot spot)
	{
		ClientActor clt = new ClientMob(info);
		clt.anim = anim;
		clt.skin = skin;
		anim.x = info.location.x;
		anim.y = info.location.z;
		anim.z = info.location.y;
		anim.rotation = info.location.rotation;
		clt.mvt = new Movement(clt);
		anim.id = info.id;
		clt.lvl = Client.instance.getMobTypeInfo(info.mobTypeId).lvl;
		clt.type = 2;
		clt.maxHP = maxHP;
		clt.fix = fix;
		// Points for buff id 7 arrive as a percentage of speed and are turned into an absolute
		// amount: speed 4 and 50 points give 2. info.buffPts is changed in place and the new mob
		// holds that same array, so it sees the converted value that cancelBuff later adds back to
		// speed.
		for(int i = 0 ; i < info.buffPts.length ; i++)
		{
			if(info.buffs[i] == 7)
			{
				info.buffPts[i] = (short)(info.speed * info.buffPts[i] / 100f);
			}
		}
		clt.maxHeight = maxHeight;
		clt.shadowBlob = shadowBlob;
		// The stamp is an inner class of the given spot, so a null spot throws
		// NullPointerException here, before anything is registered.
		clt.stamp = Objects.requireNonNull(spot).new InfoStamp(user, clt, spot.ui);
		clt.user = user;
		spot.addStamp(clt.stamp);
		clt.selectable = selectable;
		clt.spawned = info.spawned;
		return clt;
	}
	
	public static ClientActor getLocalFrom(ActorInfo player)
	{
		Log.log("Building local player", Level.INFO);
		ClientPlayer ret = new ClientPlayer(player);
		// The double cast keeps only the low 8 bits of the id, sign-extended: id 130 becomes -126.
		Client.instance.playerId = (short)(byte)player.id;
		ret.lvl = player.lvl;
		return ret;
	}
	
	/**
	 * Builds a remote player with its character model and two extension slots. Slot 0 comes from
	 * allEquipmentObjs, deep-cloned, and slot 1 from getEquipmentObj for the model; each is shown
	 * only when equipped. Then reset() places the peer and applies its buffs.
	 */
	public static ClientActor getPeerFrom(ActorInfo player, GameSpot game)
	{
		ClientActor ret = new ClientPeerPlayer(player);
		ret.anim = GameHelper.getCharacter(ret);
		ret.bewitched = player.bewitched;
		ret.anim.id = player.id;
		ret.anim.type = Obj3D.TYPE.PLAYER;
		ret.anim.addExtension(new Extension3D[]{null,null});
		boolean equipped1 = ret.equipment != CSTE.UNEQUIPED.id;
		if(equipped1)
			ret.anim.setExtension((short)0, CharacterHall.allEquipmentObjs[ret.equipment].deepClone());
		ret.anim.showExtension(0, equipped1);
		boolean equipped2 = ret.equipment2 != CSTE.UNEQUIPED.id;
		if(equipped2)
		{
			Obj3D eo = CharacterHall.getEquipmentObj(ret.model, (short) ret.equipment2);
			ret.anim.setExtension((short)1, eo);
		}
		ret.anim.showExtension(1, equipped2);
		// mvt must exist before reset(), because a statue buff there calls stop(), which writes
		// mvt.state.
		ret.mvt = new Movement(ret);
		ret.reset(player, game);
		// A living peer idles on animation 0 in IDLE; a dead one calls doCallBackIfAny, unlocks,
		// switches to animation 2 and has health clamped to 0.
		if(ret.health > 0){
			ret.anim.run(0);
			ret.action = ActorAction.IDLE;
		}
		else{
			ret.anim.doCallBackIfAny();
			ret.anim.lock = false;
			ret.anim.run(2, false);
			ret.health = 0;
		}
		return ret;
	}

	/**
	 * Slots 0 to mobs.length-1 hold one ClientMob per type, followed by GameHelper.creatureActors.
	 * The array has 11 spare slots: fewer creature actors leave null tail slots, and more make
	 * arraycopy throw IndexOutOfBoundsException.
	 */
	public static ClientActor[] getFrom(InitMobTypeInfo[] mobs) {
		int limit = 10 + 1;
		ClientActor[] ret = new ClientActor[mobs.length + limit];
		for(int idx = 0 ; idx < mobs.length ; idx ++)
			ret[idx] = new ClientMob(mobs[idx]);
		System.arraycopy(GameHelper.creatureActors, 0, ret, mobs.length, GameHelper.creatureActors.length);
		return ret;
	}
	
	/**
	 * One frame for this actor: action decides whether to move or force a stop, then fall or jump
	 * sets anim.y, then the anim is animated and rendered.
	 */
	public void act(G3DScene.ShaderCtxt shader, float delta, ClientMap map, boolean isInView)
	{
		anim.isInView = isInView;
		switch (action) {
		case MOVE:
			move(map, delta, shader);
			break;
		case SKILL:
			// SKILL and ATTACK both halt a movement that has not ended, so the actor stands still
			// while acting.
			if(mvt.state != Movement.MvtState.END)
				stop();
			break;
		case ATTACK:
			if(mvt.state != Movement.MvtState.END)
				mvt.state = Movement.MvtState.STOP;
			break;
		case IDLE:
			break;
		case DEAD:
			break;
		default:
			break;
		}
		// A nonzero fall takes priority over jumping. It drops 0.5 per frame until it reaches -10
		// or below and is used directly as anim.y; from -1 it reaches -10 after 18 frames.
		if(fall != 0){
			if(fall>-10)
				fall-=0.5;
			anim.y = fall;
		}
		else if(jump != 0){
			anim.y = jumpFloor;
			anim.y += jump;
			if(jump > 0.3f)
				jump-=Gdx.graphics.getDeltaTime()*13f;
			else{
				jump = 0;
				anim.y = jumpFloor;
			}
		}
		// Off-screen actors with no forced animation still pass through animateStickAndRender and
		// forceCB, bracketed by inhibates() and disinhibates(); visible or forced ones call
		// forceDisplay() first.
		if(!isInView && !anim.forceAnim)
		{
			anim.inhibates();
			anim.animateStickAndRender(shader);
			anim.forceCB();
			anim.disinhibates();
		}
		else
		{
			anim.forceDisplay();
			anim.animateStickAndRender(shader);
		}
	}
	
	public void move(ClientMap gMap, float delta, G3DScene.ShaderCtxt shader)
	{
		if(doMove(gMap, delta, shader))
		{
			// Collider 0 means none at this ground point; other values index collides() from 0
			// through col-1. A result above -8 becomes the new height, and lower values leave
			// anim.y unchanged.
			byte col = gMap.getCollider(anim.x, anim.z);
			if(col>0){
				float c = gMap.collides(col-1, anim.x, anim.y, anim.z);
				if(c>-8){
					anim.y = c;
				}
			}
		}
		// A pending U-turn rotation (-1 means none) is applied once the move has ended, then
		// cleared.
		if(mvt.state == Movement.MvtState.END && mvt.uTurnRotation != -1)
		{
			anim.rotation = mvt.uTurnRotation;
			mvt.uTurnRotation = -1;
		}
		// While running, switch to animation 5 unless 5, 1 or 7 is already playing, so the run is
		// not restarted each frame and the short-move animation 1 chosen at START is kept.
		if(anim.animIdx != 5 && anim.animIdx != 1 && anim.animIdx != 7 && mvt.state == Movement.MvtState.RUN)
		{
			anim.lock = false;
			anim.run(5, true);
		}
	}
	
	/**
	 * Re-adding a buff id first cancels its existing entry along with its effect, so through this
	 * method each id appears once. The new entry is appended with the configured duration. skill
	 * indexes SkillCfg.buffDurations, so it must be a valid non-negative index.
	 */
	public void addBuff(byte skill, short pts)
	{
		for(int i = 0 ; i < buffs.length ; i++)
		{
			if(buffs[i] == skill)
			{
				cancelBuff(i);
				break;
			}
		}

		byte[] newBuffs = new byte[buffs.length + 1];
		int bl = buffs.length;
		System.arraycopy(buffs, 0, newBuffs, 0, bl);
		newBuffs[bl] = skill;
		buffs = newBuffs;

		int[] newBuffsDuration = new int[buffDuration.length + 1];
		System.arraycopy(buffDuration, 0, newBuffsDuration, 0, buffDuration.length);
		newBuffsDuration[buffDuration.length] = SkillCfg.buffDurations[skill];
		buffDuration = newBuffsDuration;

		short[] newBuffForces = new short[buffPts.length + 1];
		System.arraycopy(buffPts, 0, newBuffForces, 0, buffPts.length);
		newBuffForces[buffPts.length] = pts;
		buffPts = newBuffForces;
		// Stat effects are tracked only for the local player.
		if(this == Client.instance.getPlayerInfo())
			Client.instance.stat.addStatEffect(pts, skill);
	}
	
	/**
	 * Unlike addBuff, an existing entry for the same skill is kept, so the id can appear twice;
	 * uptTimeBuff changes an entry in place instead. The duration is the configured one passed
	 * through getLeveledValue with lvl.
	 */
	public void addTimeBuff(byte skill, short force, byte lvl) {
		byte[] newBuffs = new byte[buffs.length + 1];
		int bl = buffs.length;
		System.arraycopy(buffs, 0, newBuffs, 0, bl);
		newBuffs[bl] = skill;
		buffs = newBuffs;
		
		int[] newBuffsDuration = new int[buffDuration.length + 1];
		System.arraycopy(buffDuration, 0, newBuffsDuration, 0, buffDuration.length);
		newBuffsDuration[buffDuration.length] = SkillCfg.getLeveledValue(SkillCfg.buffDurations[skill], lvl);
		buffDuration = newBuffsDuration;
		
		short[] newBuffForces = new short[buffPts.length + 1];
		System.arraycopy(buffPts, 0, newBuffForces, 0, buffPts.length);
		newBuffForces[buffPts.length] = force;
		buffPts = newBuffForces;
		
		if(this == Client.instance.getPlayerInfo())		
			Client.instance.stat.addStatEffect(force, skill);
	}

	/**
	 * Runs once per frame. It creates a missing effect for ids 8, 7, 2 or 3; otherwise, including
	 * when that effect already exists, it hands the id to skillHelper.addBuff. It then counts the
	 * duration down and cancels the entry once it drops below 0.
	 */
	public void checkBuff() {
		for(int i = 0 ; i < buffs.length ; i++)
		{
			if(buffs[i] == 8 && bubble == null)
			{
				addBubble();
			}
			else if(buffs[i] == 7 && ice == null)
			{
				addIce();
			}
			else if(buffs[i] == 2 && poison == null)
			{
				addPoison();
			}
			else if(buffs[i] == 3 && !statue)
			{
				setStatue();
			}
			else
				Client.instance.skillHelper.addBuff(this, buffs[i]);
			// The cast truncates, so a 16.7 ms frame takes 16 off the duration.
			buffDuration[i] -= (int)(Gdx.graphics.getDeltaTime() * 1000);
			if(buffDuration[i] < 0 )
				cancelBuff(i);
		}
	}

	/**
	 * Saves only the first texture, so when statue and ice overlap, the saved one is still the
	 * actor's own.
	 */
	private void backUpTexture() {
		if(normalTexture == null)
			normalTexture = anim.texture;
	}
	
	/**
	 * Stops movement, freezes the anim and swaps in the fxs[4] texture; the local player's input
	 * is also pinned until removeStatue.
	 */
	private void setStatue() {
		stop();
		statue = true;
		anim.frozen = true;
		if(this == Client.instance.getPlayerInfo())
			GameSpot.ioCtrller.pin();
		backUpTexture();
		anim.texture = CharacterHall.fxs[4].animTemplate.texture;
	}

	private void removeStatue() {
		statue = false;
		anim.frozen = false;
		if(this == Client.instance.getPlayerInfo())
			GameSpot.ioCtrller.unpin();
		anim.texture = normalTexture;
		// Back in MOVE, act() resumes calling move().
		action = ActorAction.MOVE;
	}	
	
	/**
	 * Creates a player from fxs[9] on anim, links it to the spot camera and adds it to the bloom
	 * list.
	 */
	public void addBubble() {
		Fx3D.FXPlayer p = CharacterHall.fxs[9].createPlayer(anim, anim);
		GameSpot spot = Client.instance.getGameSpot();
		p.linkCam(spot.getCam());
		bubble = p;
		spot.addFxPlayer(spot.fxBloomPlayers, p);
	}

	/**
	 * Builds two parts: a border player on the anim, and an emitter from fxs[3] whose players go
	 * to the spot's general list. Both are kept in fields so removePoison can detach them.
	 */
	private void addPoison() {
		final GameSpot game = Client.instance.getGameSpot();
		Fx3D.FXPlayer p = Fx3D.createBorderPlayer(anim);
		FXEmitter fe = new FXEmitter(CharacterHall.fxs[3], anim, (byte)-1, 0.25f, 0.1f) {
			@Override
			protected void schedulePlayer(Fx3D.FXPlayer fxp) {
				game.addFxPlayer(fxp);
			}
		};
		smoke = fe;
		game.registerEmitter(fe);
		p.linkCam(game.getCam());
		game.addFxPlayer(game.fxBorderPlayers, p);
		poison = p;
	}

	/**
	 * Builds an ice field over the walkable cells around anim; the anim itself takes the fxs[8]
	 * texture until removeIce.
	 */
	private void addIce() {
		final GameSpot game = Client.instance.getGameSpot();
		Fx3D.FXPlayer p = Fx3D.createIceFieldPlayer(game.getWalkablesAround(anim), anim, CharacterHall.fxs[8].animTemplate.texture);
		backUpTexture();
		anim.texture = CharacterHall.fxs[8].animTemplate.texture;
		game.addFxPlayer(game.fxIcePlayers, p);
		ice = p;
	}

	/**
	 * Removes entry i from the three arrays and undoes its effect, chosen by id. buffs and
	 * buffDuration shrink first, but buffPts shrinks only after the effect switch, because id 7
	 * adds buffPts[i] back to speed. i must be a valid index.
	 */
	private void cancelBuff(int i) {
		Log.log("Cancelling buff", Level.INFO);
		byte rid = buffs[i];
		byte[] n = new byte[buffs.length - 1];
		System.arraycopy(buffs, 0, n, 0, i);
		System.arraycopy(buffs, i + 1, n, i, (buffs.length - i - 1));
		buffs = n;
		int[] d = new int[buffDuration.length - 1];
		System.arraycopy(buffDuration, 0, d, 0, i);
		System.arraycopy(buffDuration, i + 1, d, i, (buffDuration.length - i - 1));
		buffDuration = d;
			
		if(this == Client.instance.getPlayerInfo())
			Client.instance.stat.voidStatEffect(rid);
		if(rid == 8)
		{
			removeBubble();
		}
		else if(rid == 7){
			removeIce();
			speed += buffPts[i];
		}
		else if(rid == 2)
		{
			removePoison();
		}
		else if(rid == 3)
		{
			removeStatue();
		}
		else if(rid == 11)
		{
			GameSpot game = (GameSpot)Client.instance.spot();
			if(anim.getLinkObj() != null)
			{			
				game.removeFromEphemerals(anim.getLinkObj());
				anim.removeLinkedObj();
			}
			if(this == Client.instance.getPlayerInfo())
				GameSpot.ioCtrller.unpin();
		}
		else
		{
			Client.instance.skillHelper.cancelBuff(this, rid);
		}
		short[] n2 = new short[buffPts.length - 1];
		System.arraycopy(buffPts, 0, n2, 0, i);
		System.arraycopy(buffPts, i + 1, n2, i, buffPts.length - i - 1);
		buffPts = n2;
		Log.log("done", Level.INFO);
	}

	private void removeBubble() {
		if(bubble != null)
		{
			bubble.detach();			
			bubble = null;
		}
	}

	/**
	 * Restores the saved texture and sets alpha to 0, and does so only while an ice effect exists.
	 */
	private void removeIce() {
		if(ice != null)
		{
			ice.detach();
			ice = null;
			anim.texture = normalTexture;
			anim.alpha = 0;
		}
	}

	private void removePoison() {
		if(poison != null)
		{
			anim.alpha = 0;
			poison.detach();
			smoke.detach();
			smoke = null;
			poison = null;
		}
	}

	/**
	 * Cancels the newest entry; does nothing when there are no buffs.
	 */
	public void removeLastBuff() {
		if(buffs.length > 0)
			cancelBuff(buffs.length-1);
	}

	/**
	 * Resyncs from server info. It sets health and speed, places the anim at the collider height
	 * and takes over info's buff arrays. It then applies an effect for each id, and id 7 subtracts
	 * its points from speed, which cancelBuff adds back. It ends idle on animation 0.
	 */
	public void reset(MutableActorInfo info, GameSpot game)
	{
		health = info.health;
		speed = info.speed;
		anim.x = info.location.x;
		anim.y = info.location.z;
		anim.z = info.location.y;
		// Unlike move(), any collider result is used here, with no -8 floor.
		byte col = game.gMap.getCollider(anim.x, anim.z);
		if(col != 0){
			anim.y = game.gMap.collides(col-1, anim.x, anim.y, anim.z);
		}
		anim.lock = false;
		buffs = info.buffs;
		buffDuration = info.buffDuration;
		buffPts = info.buffPts;
		for(int i = 0 ; i < buffs.length ; i++)
		{
			if(buffs[i] == 8)
				addBubble();
			else if(buffs[i] == 7){
				speed -= buffPts[i];
				addIce();
			}
			else if(buffs[i] == 2)
				addPoison();
			else if(buffs[i] == 11)
				addCage(game);
			else if(buffs[i] == 3)
				setStatue();
			else
				Client.instance.skillHelper.addBuff(this, buffs[i]);
		}
		action = ActorAction.IDLE;
		anim.run(0, true);
		spawned = info.spawned;
	}
	
	/**
	 * Clears all entries at once without going through cancelBuff, so per-entry steps such as
	 * voidStatEffect or the speed restore do not run. Bubble, ice and poison are detached, and
	 * skillHelper clears the rest.
	 */
	public void removeAllBuff() {
		buffs = CSTE.EMPTY_BYTE;
		buffDuration = CSTE.EMPTY_INT;
		buffPts = CSTE.EMPTY_SHORT;
		this.removeBubble();
		this.removeIce();
		this.removePoison();
		Client.instance.skillHelper.removeAll(this);
	}

	/**
	 * Stops and idles in the AFK pose for this model and skin, and hides both extensions. It links
	 * a carpet object, cloned once and reused on later calls, that is ephemeral, owned by anim and
	 * added to the actionables.
	 */
	public void setAFK() {
		this.stop();
		action = ActorAction.IDLE;
		anim.setPose(CharacterHall.afks[this.model][skin]);
		if(store == null)
		{
			store = CharacterHall.carpet.clone();
			store.alpha = 1;		
		}
		anim.setLinkedObj(store);
		store.setEphemeer(true);
		store.owner = anim;
		anim.showExtension(0, false);
		anim.showExtension(1, false);
		Client.instance.getGameSpot().add2Actionables(store);
	}

	/**
	 * The cage is cloned and sized only on the first call; later calls relink the same object and
	 * add it to the ephemerals again.
	 */
	public void addCage(GameSpot game) {
		if(cage == null)
		{
			cage = CharacterHall.cage.clone();	
			Vector3 v1 = anim.getBB().getMax();
			Vector3 v2 = anim.getBB().getCenter();
			v1 = v1.add(v2).div(2f);
			float d = (float) Math.pow(v1.x*v1.x + v1.y*v1.y + v1.z*v1.z, 0);
			cage.resize(1.5f * d);
		}
		anim.setLinkedObj(cage);
		Client.instance.getGameSpot().add2Ephemerals(cage);
	}

	/**
	 * setAFK runs only while shop.open is false, so the actor sits on its carpet when selling
	 * starts.
	 */
	public void add2Shop(byte slotIdx, Sale sale) {
		if(!shop.open)
			setAFK();
		shop.sell(slotIdx,sale);
	}

	public void uptShop(Sale[] sales) {
		this.shop.upt(sales);
	}

	public boolean isAlreadyBuffed(byte runeId) {
		for(byte buffId : buffs)
			if(buffId == runeId)
				return true;
		return false;
	}

	/**
	 * Only lvl -2 revives: health rises by a quarter of maxHP (maxHP 200 adds 50), the actor
	 * idles, and the local player's death dialog is hidden. Any other lvl changes nothing and
	 * returns false.
	 */
	public boolean resurrect(byte lvl)
	{
		boolean revived = false;
		if(lvl == -2){
			health += maxHP * .25F;	
			anim.lock = false;
			anim.run(0, true);
			action = ActorAction.IDLE;
			if(Client.instance.getPlayerInfo() == this)
				Client.instance.getGameSpot().hideDeathDlg();
			revived = true;
		}
		return revived;
	}

	public boolean extensionExists(short idx) {
		return anim.extensionExists(idx);
	}

	/**
	 * Refreshes the duration and force of the first entry with this skill. If there is no such
	 * entry it does nothing, so it never adds a buff.
	 */
	public void uptTimeBuff(byte skill, short force, byte lvl) {
		for(int i = 0 ; i < buffs.length ; i++)
		{
			if(buffs[i] == skill)
			{
				buffDuration[i] = SkillCfg.getLeveledValue(SkillCfg.buffDurations[skill], lvl);
				buffPts[i] = force;
				if(this == Client.instance.getPlayerInfo())		
					Client.instance.stat.addStatEffect(force, skill);
				break;
			}
		}
	}

}
