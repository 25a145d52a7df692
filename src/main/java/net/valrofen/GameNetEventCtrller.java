/*
 * Turns server messages into changes on the client for the GameSpot given at construction. Each
 * nested GameEvent subclass holds the data of one message and applies it in process() to actors,
 * animations, FX, inventory and dialogs. Damage, heals and buffs are often deferred to a CallBack
 * that runs when an animation or FX ends, and they go through the shared helpers hit, heal, hitAll
 * and endCast. Move, attack and HP events come from fixed pools of ten and return themselves to
 * their pool once done. XPEvents that arrive while a level-up is pending are pushed onto a
 * sentinel-headed list: the leveling flag is set by XPEvent and cleared by UPEvent.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.ce.I18N;
import net.ce.Location;
import net.ce.Log;
import net.ce.Loot;
import net.ce.gfx.Anim3D;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D.FXPlayer;
import net.ce.gfx.Fx3D.FXPlayerSentinel;
import net.ce.gfx.Obj3D;
import net.ce.gfx.Obj3D.TYPE;
import net.britenix.CallBack;
import net.britenix.TimeCallBack;
import net.britenix.util.struct.FastBoundedQueue;
import net.britenix.util.struct.FixObjectPool;
import net.valrofen.Client.GameLifeCycle;
import net.valrofen.GameSpot.InfoStamp;
import net.valrofen.GameSpot.ValrofenHandler;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.CSTE;
import net.valrofen.common.Equipment;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.SkillCfg;
import net.valrofen.common.Sync;
import net.valrofen.gui.MenuDialog;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientActor.ActorAction;
import net.valrofen.util.GHelp;
import net.valrofen.util.InputManager;
import net.valrofen.util.LootArray.LootData;

public class GameNetEventCtrller {
	/**
	 * Stateless shared callback whose doWhenEnded does nothing except return false.
	 */
	private static final CallBack voidCallBack = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			return false;
		}
	};

	/**
	 * Card dialog built by showCardTable. CardEvent forwards every card message except the opening
	 * one to it, so it must exist before such a message arrives.
	 */
	CardDlg dlg;

	/**
	 * Bounded queue of pending events, capacity 50.
	 */
	protected FastBoundedQueue<GameEvent> events = new FastBoundedQueue<GameEvent>(50);
	/**
	 * Ten reusable ActorMoveTo instances. ActorMoveTo.process puts its instance back here as its
	 * last step, so a pooled event must not be read after processing.
	 */
	public final FixObjectPool<ActorMoveTo> moveEventPool = new FixObjectPool<ActorMoveTo>(10) {
		@Override
		protected ActorMoveTo newInstance() {
			return new ActorMoveTo();
		}
	};
	/**
	 * Ten reusable Attack instances. Each one returns itself through one of its HitCallBack
	 * policies, sometimes only after an attack animation ends.
	 */
	public final FixObjectPool<Attack> attackEventPool = new FixObjectPool<Attack>(10) {
		@Override
		protected Attack newInstance() {
			return new Attack();
		}
	};
	/**
	 * Ten reusable HPEvent instances; HPEvent.process puts itself back here at the end of every
	 * run.
	 */
	public final FixObjectPool<HPEvent> hpEventPool = new FixObjectPool<HPEvent>(10) {
		@Override
		protected HPEvent newInstance() {
			return new HPEvent();
		}
	};
	/**
	 * Empty sentinel that heads a singly linked list of deferred events, chained through
	 * GameEvent.next.
	 */
	GameEvent postponedEvents = new GameEventSentinel();

	/**
	 * Set when an XPEvent triggers Client.levelUp and cleared by UPEvent. While it is set,
	 * incoming XPEvents are deferred instead of applied.
	 */
	private boolean leveling;
	GameSpot game;

	public GameNetEventCtrller(GameSpot game) { this.game = game; }

	/**
	 * Pushes at the front, so the list runs newest first: postponing A then B gives sentinel -> B
	 * -> A. The event's own next link is overwritten.
	 */
	private void postPoned(GameEvent evt) {
		evt.next = postponedEvents.next;
		postponedEvents.next = evt;
	}

	/**
	 * Makes the zone announce, the slot bar choice and the challenge notice happen only on the
	 * local player's first shield-granting location fix.
	 */
	private boolean firstLocFix = true;

	/**
	 * Snaps a player to server coordinates: server y goes to anim.z, and the height comes from the
	 * map collision at (x, y), starting from the current anim.y rather than from the z argument.
	 */
	private void fixPlayerLoc(short id, float x, float y, float z) {
		Log.log("Location fixed for player " + id, Level.INFO);
		ClientActor ca = game.getPlayer(id);
		// A shieldTime of -1 is set by initPlayer, so the first fix after a join starts the shield
		// timer and shows the shield on the stamp.
		if (ca.shieldTime == -1) {
			ca.shieldTime = System.currentTimeMillis();
			ca.stamp.shield = true;

			if (ca == Client.instance.getPlayerInfo() && firstLocFix) {
				firstLocFix = false;
				game.annouce(I18N.getGUILabel("msg.zone." + Client.instance.currentGame.info.i18nType));
				// Zone type 0 selects the inventory slot bar; any other type selects the skill
				// bar.
				if (Client.instance.currentGame.info.i18nType == 0) {
					game.controls.selectSlotbar(game.controls.inventorySlotBar);
				} else {
					game.controls.selectSlotbar(game.controls.skillSlotBar);
				}

				// A result of -1 means no active challenge, which notifyChallenge ignores.
				byte currChallenge = Client.instance.character.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
				notifyChallenge(currChallenge);
			}

		}
		ca.anim.x = x;
		ca.anim.z = y;
		ca.anim.y = game.gMap.zCollides(x, y, ca.anim.y);

		// Stops any running movement and leaves the actor IDLE after the snap.
		Client.instance.currentGame.players[id].stop();
		game.getPlayer(id).action = ActorAction.IDLE;
	}

	/**
	 * Shows two lines of challenge text, built from the device name, the current map and the
	 * challenge index. An index of -1 shows nothing.
	 */
	public void notifyChallenge(byte currChallenge) {
		short map = (short) Client.instance.currentGame.info.i18nMap;
		if (currChallenge != -1) {
			String dev = Client.instance.getDevice().toString();
			game.infoBar.notifyChallenge(I18N.get1stChallengeLine(dev, map, currChallenge),
					I18N.get2ndChallengeLine(dev, map, currChallenge));
		}
	}

	/**
	 * Unlocks the local player's current slot bar, calling done() first when it is the inventory
	 * bar. Only when postCast is false is the caster returned to IDLE with animation 0, because a
	 * post-cast caster is released by the lockRun callback in doSkill.
	 */
	private void endCast(ClientActor caster, boolean postCast) {
		if (caster != null) {
			if (caster.anim == game.getPlayer()) {
				if (game.controls.currentSlotBar == game.controls.inventorySlotBar) {
					game.controls.currentSlotBar.done();
				}
				game.controls.currentSlotBar.lock = false;
			}
			if (!postCast) {
				caster.action = ActorAction.IDLE;
				caster.anim.smoothRun(0, true);
			}
		}
	}

	/**
	 * Resolves each target from the parallel type and id arrays; the loop length comes from types.
	 * A failure on one index is logged and the loop moves on, so a single bad entry does not
	 * cancel the remaining hits.
	 */
	private void hitAll(ClientActor hiter, byte[] types, short[] ids, short[] hits, boolean[] deaths) {
		for (int i = 0; i < types.length; i++) {
			try {
				ClientActor actor = Client.instance.getActorInfo(types[i], ids[i]);
				if (actor != null) {
					hit(hiter, actor, hits[i], 0, deaths[i]);
				}
			} catch (Exception e) {
				Log.log("Hit all issue ", e, Level.WARNING);
			}
		}
	}

	/**
	 * Works on already resolved actors and skips entries whose hit is zero or negative. The loop
	 * length comes from hits, so target and deaths must be at least as long.
	 */
	private void hitAll(ClientActor hiter, ClientActor[] target, short[] hits, boolean[] deaths) {
		for (int i = 0; i < hits.length; i++) {
			if (hits[i] > 0) {
				hit(hiter, target[i], hits[i], 0, deaths[i]);
			}
		}
	}

	/**
	 * Adds pts to health with no upper bound against maxHP, then shows the heal on the target's
	 * stamp.
	 */
	public void heal(ClientActor healer, ClientActor target, short pts) {
		target.health += pts;
		target.stamp.heal(target, healer, pts, 0);
	}

	/**
	 * Builds a new dialog on each call. The second choice sends game action 61 and sets atTable;
	 * the first choice only closes the dialog and clears atTable.
	 */
	private void showCardTable() {
		dlg = new CardDlg(game, Client.instance.getXCenter(), Client.instance.getYCenter(),
				game.ui, game.gui, I18N.getGUILabel("gui.button.close"), I18N.getGUILabel("gui.button.beat"),
				I18N.getGUILabel("gui.dlg.card")) {

			@Override
			protected void do2ndChoice() {
				show(false, GameSpot.ioCtrller);
				Client.instance.doGameAction((byte) 61);
				GameNetEventCtrller.this.atTable = true;
			}

			@Override
			protected void do1stChoice() {
				show(false, GameSpot.ioCtrller);
				GameNetEventCtrller.this.atTable = false;
			}
		};
		dlg.show(true, game.ioCtrller);
	}

	/**
	 * Once true, a later opening CardEvent skips the rules help and opens the table directly.
	 */
	boolean atTable = false;

	/**
	 * idx advances only when a loot is created, so the n-th loot not already in lootRefs takes
	 * loc[n]. Loots already known are left untouched.
	 */
	private void initAllLoots(Loot[] lootSet, Location... loc) {
		int idx = 0;
		for (Loot loot : lootSet) {
			if (game.lootRefs.get(loot.id) == null) {
				Anim3D lootMob = CharacterHall.lootTemplate.getNewLightWeightInstance();

				// Texture choice: num 0 uses the equipment texture, negative num the gem icon, and
				// positive num uses the HD texture for itemId 0 or the regular texture otherwise.
				// For example num 3 with itemId 7 gives allItems[7].
				if (loot.num == 0) {
					lootMob.texture = CharacterHall.allEquipments[loot.itemId];
				} else if (loot.num < 0) {
					lootMob.texture = Client.gemicon;
				} else if (loot.itemId == 0) {
					lootMob.texture = CharacterHall.allItemsHD[loot.itemId];
				} else {
					lootMob.texture = CharacterHall.allItems[loot.itemId];
				}
				lootMob.id = loot.id;
				lootMob.type = TYPE.THING;
				lootMob.setFromServer2Client(loc[idx]);
				// A positive collider code c selects collider c - 1 for the ground height; with no
				// collider the loot is placed at height 100.
				short c = (short) game.gMap.getCollider(lootMob.x, lootMob.z);
				float h;
				if (c > 0) {
					h = game.gMap.collides(c - 1, lootMob.x, lootMob.y, lootMob.z);
				} else {
					h = 100;
				}

				lootMob.y = h;

				game.lootRefs.set(loot.id, lootMob);
				// Stores the spawn time as now minus the time the loot has already lived, so its
				// age continues from the server's count.
				game.lootRefs.setData(loot.id, System.currentTimeMillis() - loot.liveTimeInMS, (short) loot.itemId,
						loot.num, loot.meta);
				game.add2Loots(lootMob);
				lootMob.run(0, true);
				idx++;
			}
		}
	}

	/**
	 * Snaps a peer only when its known location is more than 7 units from the reported point. A
	 * peer 5 units off keeps its smooth movement.
	 */
	private void fixPeerLocationIfNeeded(ClientActor attacker, float x, float y) {
		if (attacker.location.get2DDistance(x, y) > 7) {
			fixPlayerLoc(attacker.id, x, y, attacker.anim.z);
		}
	}

	/**
	 * Detaches and unregisters the actor's linked object, clears its buffs and, for the local
	 * player, unpins the skill helper.
	 */
	private void cleanActor(ClientActor actor) {
		Obj3D o = actor.anim.getLinkObj();
		if (o != null) {
			game.removeFromEphemerals(o);
		}
		actor.anim.removeLinkedObj();
		actor.removeAllBuff();
		if (actor == Client.instance.getPlayerInfo()) {
			Client.instance.skillHelper.unpin();
		}
	}

	/**
	 * Returns early for zero points, a missing target or animation, or health already at zero or
	 * below, so repeated hits or deaths on a dead actor change nothing. When death is true, the
	 * death path runs whatever pts holds.
	 */
	public void hit(final ClientActor hiter, final ClientActor target, final short pts, float delay, boolean death) {
		if (pts == 0 || target == null || target.anim == null || target.health <= 0) {
			return;
		}

		if (death) {
			// A death on an actor whose off flag is 2 only lowers the flag to 1; health, action
			// and animation stay as they are.
			if (target.anim.off == 2) {
				target.anim.off = 1;
				// actor is select but was dead
			} else if (target.action != ActorAction.DEAD) {

				target.health = 0;
				cleanActor(target);
				// Type 0 is a player; the (short)(byte) cast keeps the sign-extended low 8 bits of
				// the id, so id 300 is passed as 44.
				if (target.type == 0) {
					game.death((short) (byte) target.id);

				}

				target.action = ActorAction.DEAD;
				target.anim.lock = false;
				// Type 2 is a mob. When the local player lands the kill, dropBoost drops by one
				// but not below 0.
				if (target.type == 2) {
					if (hiter == Client.instance.getPlayerInfo()) {
						Client.instance.character.dropBoost = (byte) Math.max(Client.instance.character.dropBoost - 1, 0);

						// A kill counts toward the challenge when the mob's user matches the
						// counter's target. The progress byte gains 100 / howMany, truncated: with
						// howMany 4, each kill adds 25.
						if (game.challengeCounter.what != null && game.challengeCounter.what.equals(target.user)) {
							game.challengeCounter.count++;
							game.annouce(I18N.getCountString(game.challengeCounter));
							byte currChallenge = Client.instance.character
									.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
							if (currChallenge != -1) {
								byte[] bs = Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap];
								float f = bs[currChallenge];
								bs[currChallenge] = (byte) (f + (100f / game.challengeCounter.howMany));
							}
						}

					}

					// Records when the mob died, takes it out of the selectable list when it is
					// linked there, and deselects it if it is the current target.
					target.instanceHideTime = System.currentTimeMillis();
					if (target.anim != null && target.anim.nextSelectableObj != null) {
						game.removeFromSelectableActors(target.anim);
					}
					if (game.target.info != null && game.target.info.anim == target.anim) {
						game.target.selectNone();
					}
				}

				// Plays death animation 2 locked. When it ends, the actor is frozen on that
				// animation's last pose and its buffs are cleared once more.
				target.anim.lockRun(2, new CallBack() {
					@Override
					public boolean doWhenEnded() {
						target.anim.setPose(target.anim.getLastPose((byte) 2));

						target.removeAllBuff();
						return false;
					}
				});

			}
		} else {
			// A non-fatal hit subtracts pts, switches a mob that is not casting to MOVE, plays
			// animation 3 and shows the damage on the stamp with the given delay.
			target.health -= pts;
			if (target.type == 2 && target.action != ActorAction.SKILL) {
				target.action = ActorAction.MOVE;
			}

			target.anim.weakRun(3, 0);

			target.stamp.hit(target, hiter, pts, delay);
		}

	}

	/**
	 * Registers the peer in the players array under info.id, gives it a stamp and adds it to the
	 * player and selectable lists. shieldTime -1 makes the next fixPlayerLoc grant the shield.
	 * Only living players get their movement state applied.
	 */
	private ClientActor initPlayer(ActorInfo info) {
		ClientActor ca = ClientActor.getPeerFrom(info, game);

		Client.instance.currentGame.players[info.id] = ca;
		ca.stamp = game.new InfoStamp(ca.user, ca, game.ui);
		ca.shieldTime = -1;
		game.addStamp(ca.stamp);
		game.addPlayer(ca);
		game.add2SelectableActors(ca.anim);

		if (ca.health > 0) {
			initMove(info, ca);
		}
		return ca;
	}

	/**
	 * Reuses mobs[info.id] when it exists and the id is below mobNum, resetting it from info;
	 * otherwise it builds a new mob from the type's template and stores it. New mobs in zones of
	 * type 2 or more get the per-instance death check.
	 */
	private ClientActor initMob(final MutableActorInfo info) {
		ClientActor mobActor = Client.instance.currentGame.mobs[info.id];
		Anim3D mob;
		if (mobActor != null && info.id < Client.instance.currentGame.mobNum) {
			mobActor = Client.instance.currentGame.mobs[info.id];
			mob = mobActor.anim;
			mob.previousAnim = null;
			mobActor.reset(info, game);
		} else {
			mob = game.mobTemplates[info.mobTypeId].getNewLightWeightInstance();

			// Shadows are turned off when the mob type has no shadow blob (zero or below) but the
			// template had shadows on.
			if (Client.instance.currentGame.mobTypes[info.mobTypeId].shadowBlob <= 0
					&& mob.shadowPolicy == Anim3D.SHADOW_ON) {
				mob.shadowPolicy = Anim3D.SHADOW_OFF;
			}

			mob.indiced = game.mobTemplates[info.mobTypeId].indiced;
			mob.fix = game.mobTemplates[info.mobTypeId].fix;
			mobActor = Client.instance.currentGame.mobTypes[info.mobTypeId].getNewInstance(info, mob, game);

			Client.instance.currentGame.mobs[info.id] = mobActor;
			if (Client.instance.currentGame.info.i18nType >= 2) {
				mobActor.instanceChecker = mobActor.CHECK_DEATH_IN_INSTANCE;
			}

		}

		// off 0 means the mob is not yet in the selectable list, so it is linked afresh and marked
		// 1. Otherwise it is marked 2, which hit() treats as a selected mob that was dead.
		if (info.spawned && mobActor.selectable) {
			if (mob.off == 0) {
				mob.nextSelectableObj = null;
				mob.previousSelectableObj = null;
				game.add2SelectableActors(mob);
				mob.off = 1;
			} else {
				mob.off = 2;
			}

		}

		// A null nextAnim means the mob is not linked into the mob list yet, so it is added only
		// once.
		if (info.spawned && mob.nextAnim == null) {
			game.add2Mobs(mob);
		}

		initMove(info, mobActor);

		return mobActor;
	}

	/**
	 * A rot or defaultAnim of 0 means no value was sent, and toX -999 means no destination, which
	 * gives an idle actor on animation 0. A negative toX carries an animation index: -3 plays
	 * animation 3 once. A positive toX starts a walk with animation 5, but only when the actor has
	 * more than five animations.
	 */
	private void initMove(MutableActorInfo info, ClientActor actor) {
		if (info.rot != 0) {
			actor.anim.rotation = info.rot;
		}

		if (info.defaultAnim != 0) {
			actor.anim.run(info.defaultAnim);
			actor.stop();

		}

		if (info.toX != -999) {
			if (info.toX < 0) {
				actor.stop();
				actor.anim.lock = false;
				actor.anim.run((byte) (Math.abs(info.toX)), false);
				actor.action = ActorAction.IDLE;

			} else if (actor.anim.getAnimCount() > 5) {
				actor.mvt.setEndPoint(info.toX, info.toY);
				actor.anim.run(5);
				game.move(info.toX, info.toY, actor);
				actor.action = ActorAction.MOVE;
			}
		} else {
			actor.anim.run(0);
			actor.stop();
		}
	}

	/**
	 * Base event for skill results. process releases the caster through endCast only when pts >=
	 * 0, for rune 1, or for rune 12 with pts -2; otherwise the caster is left as it is. Subclasses
	 * use scheduleFX and doSkill to play the effect before applying its result.
	 */
	class EndCast extends GameEvent {
		byte lvl;
		short pts;
		ClientActor target;
		byte runeId;
		ClientActor caster;
		boolean postCast;

		public EndCast(short pts, byte lvl, ClientActor target, ClientActor caster, byte runeId,
				boolean postCast) {
			super();

			this.lvl = lvl;
			this.pts = pts;
			this.target = target;
			this.caster = caster;
			this.runeId = runeId;
			this.postCast = postCast;
		}

		public EndCast(ClientActor caster) {
			super();

			this.caster = caster;
		}

		@Override
		public void process() {
			if (pts >= 0 || (runeId == 1) || (runeId == 12 && pts == -2)) {
				endCast(caster, postCast);
			}

		}

		/**
		 * Override this method to schedule FX. Default just aims the target
		 * 
		 * @param callback callback to set for the last FX player spawned
		 */
		protected void scheduleFX(CallBack callback) {
			game.addFxPlayer(runeId, caster.anim, target.anim, callback);
		}

		/**
		 * Play skill effect on target with server side application callback at end
		 * 
		 * @return false if no FX will be played
		 */
		protected boolean doSkill(final CallBack callback) {
			// With a null target the result is true but nothing is scheduled, so neither the
			// callback nor a caller's !ret fallback runs. A null caster with a target returns
			// false, so the caller applies the effect at once.
			boolean ret = true;

			if (target != null) {
				if (caster != null) {
					caster.anim.rotateToIfNotSelf(target.anim);

					// For post-cast, the caster first plays locked animation 4; the FX, and with
					// it the effect, starts only when that animation ends, and the caster is then
					// set to MOVE.
					if (postCast) {
						caster.action = ActorAction.SKILL;
						caster.anim.lockRun(4, new CallBack() {
							@Override
							public boolean doWhenEnded() {
								scheduleFX(callback);
								caster.anim.lock = false;
								caster.action = ActorAction.MOVE;
								return false;
							}
						});

					} else {
						scheduleFX(callback);

					}
				} else {
					ret = false;
				}
			}

			return ret;
		}

	}

	/**
	 * Teleport: rune 5 FX on the caster itself, then a snap to (x, y). pts stays 0, so
	 * super.process releases the caster to IDLE first.
	 */
	class TPEvent extends EndCast {
		float x;
		float y;
		byte height;

		public TPEvent(ClientActor caster, float x, float y, byte height) {
			super(caster);
			this.runeId = 5;
			this.target = caster;
			this.x = x;
			this.y = y;
			this.height = height;
		}

		@Override
		public void process() {
			super.process();

			game.addFxPlayer(runeId, caster.anim, target.anim, null);

			fixPlayerLoc(caster.id, x, y, height);
		}
	}

	/**
	 * The FX comes from the shader play list chosen by fxs[runeId + 1]. The damage lands when the
	 * FX ends, or at once when doSkill returns false.
	 */
	class HitTarget extends EndCast {
		boolean death;

		public HitTarget(short pts, byte lvl, ClientActor target, ClientActor caster, byte runeId,
				boolean postCast, boolean death) {
			super(pts, lvl, target, caster, runeId, postCast);

			this.death = death;
		}

		@Override
		protected void scheduleFX(CallBack effect) {
			FXPlayerSentinel fxps = game.shaderPlays
					[CharacterHall.fxs[runeId + 1].shaderPlayType];
			game.addFxPlayer(fxps, runeId, caster.anim, target.anim, effect);
		}

		@Override
		public void process() {
			super.process();

			boolean ret = doSkill(new CallBack() {
				@Override
				public boolean doWhenEnded() {
					hit(caster, target, pts, 0, death);
					return false;
				}
			});

			if (!ret) {
				hit(caster, target, pts, 0, death);
			}
		}
	}

	/**
	 * Applies weapon and armor; Equipment.getModel gives the extension slot that each id occupies
	 * on the actor's model.
	 */
	public class EquipSwitch extends GameEvent {
		public ClientActor player;
		public short weaponId;
		public short armorId;
		public boolean bewitched;

		public EquipSwitch(ClientActor ca, short wid, short aid, boolean bewitched) {
			player = ca;
			weaponId = wid;
			armorId = aid;
			this.bewitched = bewitched;
		}

		@Override
		void process() {
			doItFor(weaponId);
			doItFor(armorId);
		}

		/**
		 * The UNEQUIPED id only hides the slot. Any other id disposes the extension already there,
		 * attaches the new mesh for the player's model, shows it and copies the bewitched flag.
		 */
		private void doItFor(short equipId) {
			final short model = Equipment.getModel(equipId);
			if (equipId == CSTE.UNEQUIPED.id) {
				player.anim.showExtension(model, false);
			} else {
				if ((player.extensionExists(model))) {
					player.anim.disposeExtension(model);
				}

				Obj3D o = CharacterHall.getEquipmentObj(player.model, equipId);
				player.anim.setExtension(model, o);
				player.anim.showExtension(model, true);
				player.bewitched = bewitched;
			}
		}
	}

	/**
	 * Sets the enhancement percent of the equipped weapon. The equipment's stats are removed
	 * before the change and added back after it, so the derived stats include the new value. At
	 * 100 the player becomes bewitched and a sound plays.
	 */
	class EnhanceEvent extends GameEvent {
		short pts;

		public EnhanceEvent(short pts) {
			super();

			this.pts = pts;
		}

		@Override
		void process() {
			Equipment e = Client.instance.character.getEquipment((short) 0);
			Client.instance.character.removeStatForEquipment(e);
			// Keeps the low 8 bits of pts; values 0 to 100 are unchanged.
			byte percent = (byte) pts;
			Client.instance.character.inventories[Client.instance.character.equipmentLocations[0]].meta =
					percent;
			game.controls.inventorySlotBar.slots[Client.instance.character.getWeaponSlot()].meta = percent;
			StringBuilder sb = new StringBuilder();
			sb.append(" ");
			sb.append(percent);
			sb.append('%');
			// The short text, for example " 42%", is first shown as a warning, then announced
			// again with the enhance label prefixed.
			game.annouce.warn(Client.radioactive, sb.toString());
			sb.insert(0, I18N.getGUILabel("msg.enhance"));
			game.annouce(sb.toString());
			game.controls.decreaseMoonStoneStock();
			ClientActor p = Client.instance.getPlayerInfo();
			Client.instance.character.addStatForEquipment(e);
			game.statFrame.refreshStats();
			if (percent == 100) {
				p.bewitched = true;

				CharacterHall.soundHandler.radioactive.play();
			}
		}
	}

	/**
	 * Forces a mob animation: ext -2 keeps the mob's position and leaves the animation unlocked.
	 * Any other ext moves the mob to (x, y) and locks the animation, and ext >= 0 also plays
	 * dynamic sound ext from the mob.
	 */
	class MobAnimEvent extends GameEvent {
		boolean loop;
		float x;
		float y;
		ClientActor mob;
		byte anim;
		byte ext;

		public MobAnimEvent(float x, float y, boolean loop, ClientActor mob, byte anim, byte ext) {
			this.loop = loop;
			this.x = x;
			this.y = y;
			this.mob = mob;
			this.anim = anim;
			this.ext = ext;
		}

		@Override
		void process() {
			if (ext != -2) {
				mob.anim.x = x;
				mob.anim.z = y;
			}
			// The lock is released so that run() can start the new animation, then set again so
			// that later runs do not replace it.
			mob.anim.lock = false;
			mob.stop();
			mob.anim.run(anim, loop);
			mob.anim.lock = true;
			if (ext >= 0) {
				CharacterHall.soundHandler.dyna(ext).playFromSource(mob.anim);
			} else if (ext == -2) {
				mob.anim.lock = false;

			}

		}
	}

	/**
	 * The payload is placed on the shared handler before dispatch; the sign of id chooses between
	 * the hotClasses and hotScripts tables.
	 */
	class PSEvent extends GameEvent {
		byte[] data;
		byte id;

		public PSEvent(byte id, byte[] data) {
			super();

			this.data = data;
			this.id = id;
		}

		@Override
		void process() {
			ValrofenHandler ph = game.getPH();
			ph.data = data;
			if (id < 0) {
				CharacterHall.hotClasses[id].call();
			} else {
				CharacterHall.hotScripts[id].execute(ph);
			}
		}
	}

	/**
	 * Moves a mob instantly. The height comes from the map, and the mob turns toward the point it
	 * left, then stops in IDLE.
	 */
	class MobTP extends GameEvent {

		float x;

		float y;

		ClientActor mob;

		public MobTP(ClientActor actor, float x, float y) {
			super();

			this.x = x;
			this.y = y;
			this.mob = actor;
		}

		@Override
		void process() {

			float oldX = mob.anim.x;
			float oldY = mob.anim.z;

			mob.anim.x = x;
			mob.anim.z = y;
			mob.anim.y = game.gMap.zCollides(x, y, mob.anim.y);
			mob.anim.rotateTo(oldX, oldY);
			mob.stop();
			mob.action = ActorAction.IDLE;
		}
	}

	/**
	 * Built with new rather than taken from the pool; its process only snaps the player and does
	 * not return the instance to moveEventPool.
	 */
	class PlayerIsAt extends ActorMoveTo {
		public PlayerIsAt(final short id, final float x, final float y, final byte height) {
			super(id, (byte) 0, x, y);
			this.height = height;
		}

		@Override
		public void process() {
			fixPlayerLoc(id, x, y, height);
		}
	}

	/**
	 * Without quarantine the game is closed through its life cycle. With quarantine, input is
	 * detached and upstream traffic is inhibited while the game stays open.
	 */
	public class Kicked extends GameEvent {
		boolean quarantine;

		public Kicked(final boolean quarantine) {
			super();
			this.quarantine = quarantine;
		}

		@Override
		void process() {
			if (!quarantine) {
				Client.instance.currentGame.lifeCycle = GameLifeCycle.close;
			} else {
				InputManager.remove(game.im, GameSpot.ioCtrller);
				Client.instance.inhibateUpStream();

			}
		}
	}

	/**
	 * A caster that is not locked plays animation 7, and the damage lands when it ends, followed
	 * by a return to IDLE. A locked caster deals the damage at once with no animation.
	 */
	class HitHardTarget extends GameEvent {
		short score;
		boolean death;
		ClientActor target;
		ClientActor caster;

		public HitHardTarget(ClientActor target, ClientActor caster, short score, boolean death) {
			super();

			this.death = death;
			this.target = target;
			this.caster = caster;
			this.score = score;
		}

		@Override
		public void process() {
			caster.anim.rotateToIfNotSelf(target.anim);
			if (!caster.anim.lock) {
				caster.anim.scheduledRun(7, new CallBack() {
					@Override
					public boolean doWhenEnded() {
						hit(caster, target, score, 0, death);
						caster.action = ActorAction.IDLE;
						caster.anim.smoothRun(0, true);
						return false;
					}
				});
			} else {
				hit(caster, target, score, 0, death);
			}

		}
	}

	/**
	 * For the local player with pts >= 0, a potion FX plays and hpCB applies the heal when it
	 * ends. Otherwise a negative pts raises health by its size (-20 adds 20) and a positive one
	 * heals. The event then goes back to its pool.
	 */
	class HPEvent extends GameEvent {
		ClientActor player;
		short pts;

		public void set(ClientActor player, short pts) {
			this.player = player;
			this.pts = pts;
		}

		public HPEvent() {
			super();
		}

		@Override
		void process() {
			if (Client.instance.getPlayerInfo().id == player.id && pts >= 0) {
				FXPlayer fxPlayer = CharacterHall.hpFX.createPlayer(player.anim, player.anim);
				hpPts = pts;
				game.addFxPlayer(fxPlayer);
				fxPlayer.callback = hpCB;

			} else {
				if (pts < 0) {
					player.health -= pts;

				} else {
					heal(player, player, pts);

				}
			}
			hpEventPool.add(this);
		}
	}

	/**
	 * Amount for the pending potion heal: written when the FX starts and read by hpCB when it
	 * ends.
	 */
	private static short hpPts;
	/**
	 * Shared end action of the potion FX: it lowers the potion stock and heals the local player by
	 * hpPts.
	 */
	private final CallBack hpCB = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			game.controls.decreaseHPotzStock();
			ClientActor player = Client.instance.getPlayerInfo();
			heal(player, player, hpPts);
			return false;
		}
	};

	class UsedEvent extends GameEvent {
		byte slot;

		public UsedEvent(byte slot) {
			super();

			this.slot = slot;
		}

		@Override
		void process() {
			game.controls.used(slot);
		}
	}

	/**
	 * Attack animation with no damage: a sound picked by the attacker's model, then locked
	 * animation 6, then IDLE with looping animation 0. A null attacker is ignored.
	 */
	class AirAttackEvent extends GameEvent {
		ClientActor attacker;

		public AirAttackEvent(ClientActor attacker) {
			super();

			this.attacker = attacker;
		}

		@Override
		public void process() {
			if (attacker != null) {
				attacker.action = ActorAction.ATTACK;
				CharacterHall.soundHandler.attacks[attacker.model].playFromSource(attacker.anim);
				attacker.anim.lockRun(6, new CallBack() {
					@Override
					public boolean doWhenEnded() {
						attacker.anim.lock = false;
						attacker.action = ActorAction.IDLE;
						attacker.anim.run(0, true);
						return false;
					}
				});
			}
		}
	}

	/**
	 * Plays animation 1 once on the mob.
	 */
	class HideMobEvent extends GameEvent {
		short id;

		public HideMobEvent(short id) {
			super();

			this.id = id;
		}

		@Override
		public void process() {
			ClientActor ca = Client.instance.getMobInfo(id);
			ca.anim.run(1, false);
		}
	}

	/**
	 * A CallBack with an extra entry that Attack.process calls at once to apply the hits.
	 */
	public interface HitCallBack extends CallBack {
		public void hitTarget(final ClientActor hiter, final ClientActor target[], short hits[], boolean deaths[]);
	}

	/**
	 * End action of a mob attack animation: a smooth return to animation 0 with the mob set to
	 * MOVE.
	 */
	class MobAttackCB implements CallBack {
		ClientActor attacker;

		public MobAttackCB(ClientActor attacker) {
			this.attacker = attacker;
		}

		@Override
		public boolean doWhenEnded() {
			attacker.anim.smoothRun(0, true);
			attacker.action = ActorAction.MOVE;
			return false;
		}
	}

	/**
	 * The mob plays locked cast animation 4, and all listed targets are hit when it ends.
	 */
	class EarthQuakeEvent extends GameEvent {
		private short attackerId;
		private byte attackerType;
		private short[] score;
		private short[] targets;
		private byte[] types;
		private boolean[] death;
		private float x;
		private float y;

		public EarthQuakeEvent(float x, float y, short attackerId, byte attackerType, short[] score, short[] targetIds,
				byte[] tTypes, boolean[] deaths) {
			super();

			this.attackerId = attackerId;
			this.attackerType = attackerType;
			this.score = score;
			this.targets = targetIds;
			this.types = tTypes;
			this.death = deaths;
			this.x = x;
			this.y = y;
		}

		@Override
		void process() {
			final ClientActor mob = Client.instance.getMobInfo(attackerId);
			mob.action = ActorAction.SKILL;
			mob.anim.lockRun(4, new CallBack() {
				@Override
				public boolean doWhenEnded() {
					mob.anim.lock = false;
					mob.action = ActorAction.MOVE;
					hitAll(mob, types, targets, score, death);
					// shake the camera only when the player is close to the quake
					if (Client.instance.getPlayerInfo().anim.getClient2DDistance(x, y) < 25) {
						game.getCam().toss();
						CharacterHall.soundHandler.earthquake.playFromSource(mob.anim);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Pooled attack. Each set overload picks the HitCallBack policy that applies the hits and
	 * decides when the event returns to the pool. target holds at most five actors, and each set
	 * fills only the first targetIds.length entries.
	 */
	class Attack extends GameEvent {

		ClientActor attacker;
		private HitCallBack targetPolicyCB;

		float x, y;
		short[] pts;
		final ClientActor[] target = new ClientActor[5];
		boolean[] deaths;

		public Attack() {
			super();
		}

		/**
		 * Area wave: the attacker is kept only when it resolves to the local player, otherwise it
		 * stays null, so process plays no animation and aoeWaveCB applies the hits at once.
		 */
		public void set(short attackerId, byte attackerType, short[] dammages, short[] targetIds, byte[] typeIds,
				boolean[] deaths) {
			this.pts = dammages;
			this.attacker = null;
			ClientActor hitter;

			hitter = Client.instance.getActorInfo(attackerType, attackerId);
			if (hitter == Client.instance.getPlayerInfo()) {
				this.attacker = Client.instance.getPlayerInfo();
			}

			for (int i = 0; i < targetIds.length; i++) {
				target[i] = Client.instance.getActorInfo(typeIds[i], targetIds[i]);
			}
			this.deaths = deaths;
			targetPolicyCB = aoeWaveCB;
		}

		/**
		 * Several targets from a known attacker at (x, y), handled by attackMultipleTargetCB.
		 */
		public void set(short[] dammages, short[] targetIds, byte[] typeIds, ClientActor attacker, float x, float y,
				boolean[] deaths) {
			this.pts = dammages;
			this.attacker = attacker;

			for (int i = 0; i < targetIds.length; i++) {
				target[i] = Client.instance.getActorInfo(typeIds[i], targetIds[i]);
			}

			this.x = x;
			this.y = y;
			this.deaths = deaths;
			targetPolicyCB = attackMultipleTargetCB;
		}

		/**
		 * One-element arrays reused by the single-target set to avoid allocation; their content is
		 * overwritten on every call.
		 */
		final private short[] oneTargetHit = new short[] { 0 };
		private final boolean[] oneTargetHP = new boolean[] { true };

		/**
		 * True exactly for a non-mob peer attacker other than the local player, the case where
		 * process hands targetPolicyCB to lockRun. That callback's doWhenEnded then returns the
		 * event to the pool, so hitTarget must not return it as well.
		 */
		private boolean returnedByAnimCallBack() {
			return attacker != null && attacker.type != 2 && attacker != Client.instance.getPlayerInfo();
		}

		/**
		 * Single target: pts and deaths point at the shared one-element arrays.
		 */
		public void set(short dammages, ClientActor target, ClientActor attacker, float x, float y, boolean death) {
			this.pts = oneTargetHit;
			this.pts[0] = dammages;
			this.attacker = attacker;
			this.target[0] = target;

			this.x = x;
			this.y = y;
			this.deaths = oneTargetHP;
			this.deaths[0] = death;
			targetPolicyCB = attackOneTargetCB;
		}

		private final HitCallBack attackOneTargetCB = new HitCallBack() {
			@Override
			public boolean doWhenEnded() {
				attacker.anim.lock = false;
				attacker.action = ActorAction.IDLE;
				attacker.anim.run(0, true);
				attackEventPool.add(Attack.this);
				return false;
			}

			@Override
			public void hitTarget(ClientActor hiter, ClientActor targets[], short hits[], boolean deaths[]) {
				// Only the first hit decides; in single-target use hits has one entry, so the FX
				// loop runs once.
				if (hits[0] > 0) {
					hit(attacker, target[0], pts[0], 0, deaths[0]);
					if (hiter != Client.instance.getPlayerInfo()) {
						FXPlayer fxp;
						for (int j = 0; j < hits.length; j++) {
							// For a peer player attacker, model 1 adds a blood FX on the target
							// after a 0.1 delay, and model 0 sends an arrow FX from the attacker
							// when one is created.
							if (hiter.anim != null && hiter.anim.type == TYPE.PLAYER && targets[j].anim != null) {
								if (hiter.model == 1) {
									fxp = CharacterHall.bloodFX.createPlayer(targets[j].anim, targets[j].anim);
									fxp.setDelay(0.1f);
									game.addFxPlayer(fxp);
								} else if (hiter.model == 0) {
									fxp = CharacterHall.arrowFX.createPlayer(hiter.anim, targets[j].anim);
									if (fxp != null) {
										game.addFxPlayer(game.fxFirePlayers, fxp);
									}
								}
							}
						}
					}

				}
				if (!returnedByAnimCallBack()) {
					attackEventPool.add(Attack.this);
				}
			}
		};

		/**
		 * Both entries apply every hit and return the event to the pool.
		 */
		private final HitCallBack aoeWaveCB = new HitCallBack() {
			@Override
			public boolean doWhenEnded() {
				hitAll(attacker, target, pts, deaths);
				attackEventPool.add(Attack.this);
				return false;

			}

			@Override
			public void hitTarget(ClientActor hiter, ClientActor targets[], short hits[], boolean deaths[]) {
				hitAll(attacker, targets, hits, deaths);
				attackEventPool.add(Attack.this);
			}
		};

		/**
		 * Like the single-target policy but hits every target through hitAll; doWhenEnded also
		 * restores the attacker's idle state.
		 */
		private final HitCallBack attackMultipleTargetCB = new HitCallBack() {
			@Override
			public boolean doWhenEnded() {
				attacker.anim.lock = false;
				attacker.action = ActorAction.IDLE;
				attacker.anim.run(0, true);
				attackEventPool.add(Attack.this);
				return false;

			}

			@Override
			public void hitTarget(ClientActor hiter, ClientActor targets[], short hits[], boolean deaths[]) {
				hitAll(attacker, targets, hits, deaths);
				if (!returnedByAnimCallBack()) {
					attackEventPool.add(Attack.this);
				}
			}
		};

		/**
		 * A mob attacker walks to (x, y), faces the first target and plays animation 6 with
		 * MobAttackCB. A peer attacker is resynced if it is far off, faces the first target and
		 * plays locked animation 6 with the policy callback. The local player and a null attacker
		 * get no animation here. The hits are applied at once in every case.
		 */
		@Override
		public void process() {
			if (attacker != null) {
				if (attacker.type == 2) {
					attacker.action = ActorAction.SKILL;
					game.move(x, y, attacker);
					attacker.anim.rotateToIfNotSelf(target[0].anim);
					attacker.anim.scheduledRun(6, new MobAttackCB(attacker));
				} else if (attacker != Client.instance.getPlayerInfo()) {
					fixPeerLocationIfNeeded(attacker, x, y);
					attacker.anim.rotateTo(target[0].anim.x, target[0].anim.z);
					attacker.action = ActorAction.ATTACK;

					CharacterHall.soundHandler.attacks[attacker.model].playFromSource(attacker.anim);
					attacker.anim.lockRun(6, targetPolicyCB);
				}
			}
			targetPolicyCB.hitTarget(attacker, target, pts, deaths);
		}
	}

	/**
	 * Pooled move. Type 0 moves a player and type 2 a mob; any other type does nothing but still
	 * returns to the pool.
	 */
	class ActorMoveTo extends GameEvent {
		short id;
		float x, y, fromX, fromY;

		byte type;
		byte height;

		public void set(short id, byte type, float fromX, float fromY, float x, float y, byte height) {
			this.x = x;
			this.y = y;
			this.fromX = fromX;
			this.fromY = fromY;
			this.type = type;
			this.height = height;
			this.id = id;
		}

		public void set(short id, byte type, float x, float y) {
			this.x = x;
			this.y = y;
			this.type = type;
			this.id = id;
		}

		public ActorMoveTo(short id, byte type, float fromX, float fromY, float x, float y, byte height) {
			set(id, type, fromX, fromY, x, y, height);
		}

		protected ActorMoveTo(final short id, final byte type, final float x, final float y) {
			set(id, type, x, y);
		}

		public ActorMoveTo() {
			super();
		}

		@Override
		public void process() {

			switch (type) {
			case 0:
				ClientActor actor = game.getPlayer(id);
				actor.action = ActorAction.MOVE;
				actor.anim.lock = false;
				game.move(x, y, actor);
				break;

			case 2:
				ClientActor mobActor = game.getMob(id);
				if (mobActor != null) {
					// Snaps the mob to the reported start point when it is more than 10 units from
					// its displayed position: dx 6 and dy 8 give exactly 10, so there is no snap.
					float dx = fromX - mobActor.anim.x;
					float dy = fromY - mobActor.anim.z;
					if (Math.sqrt(dx * dx + dy * dy) > 10) {
						mobActor.anim.x = fromX;
						mobActor.anim.z = fromY;
						mobActor.action = ActorAction.MOVE;
					}
					if (mobActor.action != ActorAction.SKILL) {
						mobActor.action = ActorAction.MOVE;
						// Both destination coordinates are shifted by 2.6. A height of -99 resets
						// the rotation to 0.
						game.move(x - 2.5f - 0.1f, y - 2.5f - 0.1f, mobActor);
						if (height == -99) {
							mobActor.anim.rotation = 0;
						}
						// Since the action was just set to MOVE, animation 5 with a random start
						// frame runs only if game.move changed the action.
						if (mobActor.action != ActorAction.MOVE) {
							mobActor.anim.run(5);
							mobActor.anim.setRandFrame();
						}
					}
				}
				break;
			}
			moveEventPool.add(this);

		}
	}

	/**
	 * Appends the clan name to the dialog's current message and shows it. An invitation that
	 * arrives while the dialog is displayed is ignored.
	 */
	class JoinClanEvent extends GameEvent {
		String clan;

		public JoinClanEvent(String clan) {
			super();

			this.clan = clan;
		}

		@Override
		void process() {
			if (!game.joinClan.displayed) {
				game.joinClan.setMsg(game.joinClan.getMsg() + " " + clan);
				game.joinClan.show(true, GameSpot.ioCtrller);
			}

		}
	}

	/**
	 * A rank >= 0 updates membership on the actor and its stamp, and also on the character for the
	 * local player; an empty clan name for the local player posts a goodbye to the social feed. A
	 * negative rank is an acknowledgement code: -7, -8 and -9 post to the social feed, and the
	 * others announce "gui.msg.clan.ack." plus the absolute value, so -3 gives gui.msg.clan.ack.3.
	 */
	class ClanEvent extends GameEvent {
		byte rank;
		String clan;
		ClientActor player;

		public ClanEvent(ClientActor player, String clan, byte rank) {
			super();

			this.rank = rank;
			this.clan = clan;
			this.player = player;
		}

		@Override
		void process() {

			if (rank >= 0) {
				if (player == Client.instance.getPlayerInfo()) {
					if (clan.length() == 0) {
						Client.instance.socialPlug.kick(player.user, I18N.getGUILabel("gui.msg.clan.goodbye"));
					}
					Client.instance.character.guild = clan;
					Client.instance.character.rank = rank;
				}
				player.rank = rank;
				player.guild = clan;
				player.stamp.setClan(clan);
			} else {
				if (rank != -7 && rank != -8 && rank != -9) {
					game.annouce(I18N.getGUILabel("gui.msg.clan.ack." + Math.abs(rank)));
				}
				// Social feed
				if (rank == -7) {
					Client.instance.socialPlug.joinClan(player.user, I18N.getGUILabel("gui.msg.clan.welcome"));
				} else if (rank == -8) {
					Client.instance.socialPlug.kick(player.user, I18N.getGUILabel("gui.msg.clan.kick"));
				} else if (rank == -9) {
					Client.instance.socialPlug.promotion(player.user, I18N.getGUILabel("gui.msg.clan.lead"));
				}
			}
		}
	}

	/**
	 * Dispatches to the action stored at itemAtions[itemID] with the extra text and the token.
	 */
	class PurchaseEvent extends GameEvent {
		short itemID;
		String extra;
		long token;

		public PurchaseEvent(short itemId, String extra, long token) {
			this.itemID = itemId;
			this.extra = extra;
			this.token = token;
		}

		@Override
		void process() {
			game.itemAtions[itemID].doIt(extra, token);
		}

	}

	public class EchoEvent extends GameEvent {
		ClientActor talker;
		String text;

		public EchoEvent(ClientActor talker, String text) {
			super();

			this.talker = talker;
			this.text = text;
		}

		@Override
		void process() {
			// In a telex narrower than 500, text longer than 25 characters is split into its first
			// 25 characters and the rest, giving two lines at most.
			if (game.telex.width < 500 && text.length() > 25) {
				game.telex.add(text.substring(0, 25), talker.user);
				game.telex.add(text.substring(25, text.length()), talker.user);
			} else {
				game.telex.add(text, talker.user);
			}

			// The speech bubble appears only when the talker's stamp has a positive x.
			if (((InfoStamp) talker.stamp).x > 0) {
				talker.stamp.say(text);
			}
		}

	}

	/**
	 * Built with pts 0, so processing only ends the cast and returns the caster to IDLE.
	 */
	public class SkillAbortEvent extends EndCast {
		public SkillAbortEvent(ClientActor caster) {
			super(caster);
		}
	}

	/**
	 * Moves the actor to (x, y) only when it is more than 2 units away, taking the height from a
	 * positive collider code. It then applies the rotation and plays animation 4.
	 */
	public class MeetEvent extends GameEvent {
		float x, y, rotation;
		ClientActor actor;

		public MeetEvent(final float x, final float y, float rotation, final ClientActor actor) {
			super();

			this.x = x;
			this.y = y;
			this.rotation = rotation;
			this.actor = actor;
		}

		@Override
		void process() {
			if (actor.anim.getClient2DDistance(x, y) > 2f) {
				actor.anim.x = x;
				actor.anim.z = y;
				byte col = game.gMap.getCollider(x, y);
				if (col > 0)
					actor.anim.y = game.gMap.collides(col - 1, x, actor.anim.y, y);
			}
			actor.anim.rotation = rotation;
			actor.anim.smoothRun(4, true);
		}
	}

	public class CastEvent extends GameEvent {
		float rotation;
		ClientActor actor;

		public CastEvent(final float rotation, final ClientActor actor) {
			super();

			this.rotation = rotation;
			this.actor = actor;
		}

		/**
		 * Players always take the rotation and SKILL. For other actors a nonzero rotation only
		 * turns them and leaves their action, while rotation 0 sets SKILL without turning.
		 */
		@Override
		void process() {
			if (actor.type == 0) {
				actor.anim.rotation = rotation;
				actor.action = ActorAction.SKILL;
			} else {
				if (rotation != 0) {
					actor.anim.rotation = rotation;
				} else {
					actor.action = ActorAction.SKILL;
				}
			}
			actor.anim.smoothRun(4, true);
		}
	}

	public class DashEvent extends GameEvent {
		float x, y;
		ClientActor actor;

		public DashEvent(float x, float y, ClientActor actor) {
			this.x = x;
			this.y = y;
			this.actor = actor;
		}

		@Override
		void process() {

			// The speed is doubled around the game.move call and restored before process returns,
			// so only what game.move reads during that call sees the doubled value.
			actor.stop();
			final Anim3D playerAnim = actor.anim;

			final float ospeed = actor.speed;
			actor.speed *= 2;
			if (actor.model == 1) { // male
				CharacterHall.soundHandler.dashM.playFromSource(actor.anim);
			} else {
				CharacterHall.soundHandler.dashF.playFromSource(actor.anim);
			}
			actor.action = ActorAction.MOVE;

			actor.anim.lock = false;
			game.move(x, y, actor);

			// Locked dash animation 7; when it ends, the actor stops, is unlocked and goes on in
			// MOVE with looping animation 5.
			playerAnim.lockRun(7, new CallBack() {
				@Override
				public boolean doWhenEnded() {
					actor.stop();
					playerAnim.lock = false;
					actor.action = ActorAction.MOVE;
					playerAnim.run(5, true);
					return false;
				}
			});
			actor.speed = ospeed;
		}
	}

	/**
	 * Adds XP to the local character. A negative pts marks a completed challenge, with
	 * gameChallenge naming the challenge's map.
	 */
	public class XPEvent extends GameEvent {
		int pts;
		byte gameChallenge;

		public XPEvent(int pts) {
			super();

			this.pts = pts;
		}

		public XPEvent(int pts, byte lvl) {
			super();
			this.gameChallenge = lvl;
			this.pts = pts;
		}

		@Override
		void process() {

			if (pts < 0) {

				// pts is negated in place, so a deferred event processed again skips this
				// challenge branch and only adds XP.
				pts = -pts;
				game.annouce(I18N.getGUILabel("gui.msg.challenge"));
				// Challenge value 4 while in tutorial mode ends the tutorial.
				if (gameChallenge == 4 && GameSpot.tutoMode) {
					GameSpot.tutoMode = false;
				}
				if (gameChallenge != Client.instance.currentGame.info.i18nMap) {
					Client.instance.character.nextChallenge((short) gameChallenge);
				} else {
					byte cid =
							Client.instance.character.nextChallenge((short) Client.instance.currentGame.info.i18nMap);
					// When no further challenge exists on the current map (-1), the counter is
					// reset; otherwise the next challenge is shown.
					if (cid == -1) {
						game.challengeCounter.reset();
					} else {
						notifyChallenge(cid);
					}
				}
			}
			if (!leveling) {

				Client.instance.character.xp += pts;
				Client.instance.getPlayerInfo().stamp.xp(pts);

				// A true result from refreshStats starts a level-up, and every XPEvent until the
				// matching UPEvent is deferred.
				if (game.statFrame.refreshStats()) {
					leveling = true;

					Client.instance.levelUp();
				}

			} else {
				postPoned(this);
			}
		}
	}

	/**
	 * For the local player, each gained level subtracts the current threshold from XP, recomputes
	 * the stats and the next threshold and raises the level, adding one skill point whenever the
	 * character level is a multiple of 5. Peers only add lvl. maxHP grows by 5 once per event,
	 * however many levels were gained.
	 */
	public class UPEvent extends GameEvent {
		ClientActor leveler;
		byte lvl;

		public UPEvent(byte lvl, ClientActor leveler) {
			super();

			this.leveler = leveler;
			this.lvl = lvl;
		}

		@Override
		void process() {

			if (leveler == Client.instance.getPlayerInfo()) {
				for (int i = 0; i < lvl; i++) {
					Client.instance.character.xp -= game.statFrame.nextLvl;
					Client.instance.stat.stats.restat(Client.instance.character);
					game.statFrame.computeNextLvlXP();
					game.statFrame.refreshStats();

					leveler.lvl++;
					if (Client.instance.character.lvl % 5 == 0) {
						Client.instance.character.sp++;
					}
				}
			} else {
				leveler.lvl += lvl;
			}
			leveler.maxHP += 5;
			// Chains three upFX plays: the first at -45, and its onNextPlay spawns a second at -65
			// and hooks itself on again. The third's end callback shows the stamp's level-up when
			// the actor is in view and restores the saved texture.
			FXPlayer lvlUpPlayer = CharacterHall.upFX.createPlayer(leveler.anim, leveler.anim);
			game.addFxPlayer(lvlUpPlayer.setRot(-45));
			lvlUpPlayer.onNextPlay = new CallBack() {
				Texture t;
				boolean first = true;

				@Override
				public boolean doWhenEnded() {
					// Saves the texture only while it is not already the shine texture, so the
					// second run keeps the original.
					if (leveler.anim.texture != CharacterHall.shine) {
						t = leveler.anim.texture;
					}
					leveler.anim.texture = CharacterHall.shine;
					FXPlayer lvlUpPlayer = CharacterHall.upFX.createPlayer(leveler.anim, leveler.anim);
					game.addFxPlayer(lvlUpPlayer.setRot(-65).setDelay(0.01f));
					if (first) {
						lvlUpPlayer.onNextPlay = this;
						first = false;
					} else {
						lvlUpPlayer.callback = new CallBack() {

							@Override
							public boolean doWhenEnded() {
								if (leveler.anim.isInView)
									leveler.stamp.up();
								leveler.anim.texture = t;
								return false;
							}
						};
					}
					return false;
				}
			};
			CharacterHall.soundHandler.up.playFromSource(leveler.anim);
			// Releases the XPEvent deferral that was started by the level-up.
			leveling = false;

		}
	}

	public class CardEvent extends GameEvent {
		byte id;
		byte data;

		public CardEvent(byte id, byte data) {
			super();

			this.id = id;
			this.data = data;
		}

		/**
		 * With no free inventory slot the message is only announced. An opening message (id 0)
		 * with no card game running starts one, showing the rules help first unless atTable is
		 * set. Every other message goes to the dialog.
		 */
		@Override
		void process() {
			if (!Client.instance.character.atLeastOneFreeSlot()) {
				game.annouce(I18N.getAssetLabel("msg.announce.0"));
			} else if (id == 0 && !CardDlg.inGame) {
				CardDlg.inGame = true;
				if (!atTable) {
					GHelp help =
							new GHelp((int) (Client.instance.getZoomWidth() / 2), (int) (Client.instance.getZoomHeight() / 2),
									game.ui, game.gui, "OK", I18N.getGUILabel("gui.card.rule")) {
								@Override
								protected void doButton() {
									show(false, GameSpot.ioCtrller);
									showCardTable();
									GameNetEventCtrller.this.atTable = true;

								}
							};
					help.show(true, GameSpot.ioCtrller);
				} else {
					showCardTable();
				}

			} else {
				dlg.notify(id, data);
			}

		}
	}

	public class Announce extends GameEvent {
		String msg;

		public Announce(String msg) {
			super();
			this.msg = msg;
		}

		@Override
		void process() {
			game.annouce(msg);
		}

	}

	public class MobInfoEvent extends GameEvent {
		MutableActorInfo info;

		public MobInfoEvent(MutableActorInfo actor) {
			super();

			this.info = actor;
		}

		@Override
		void process() {
			initMob(info);
		}
	}

	/**
	 * Skill 12 adds a sticky emitter on the target and heals by score when the FX ends; any other
	 * skill deals score as damage at the FX end.
	 */
	public class Effect extends GameEvent {
		ClientActor caster;
		ClientActor target;
		byte skill;
		short score;
		boolean death;

		public Effect(ClientActor caster, byte skill, short score, ClientActor info, boolean death) {
			super();

			this.caster = caster;

			target = info;
			this.skill = skill;
			this.score = score;
			this.death = death;
		}

		@Override
		void process() {
			if (target != null && skill == 12) {
				FXEmitter fxe = new FXEmitter(CharacterHall.middleFX, target.anim, (byte) 5, 0.01f, 0.3f) {

					@Override
					protected void schedulePlayer(FXPlayer fxp) {
						fxp.setSticky(Effect.this.target.anim);
						game.addFxPlayer(fxp);
					}
				};
				game.registerEmitter(fxe);
			}
			game.addFxPlayerQuiet(skill, target.anim, target.anim, new CallBack() {

				@Override
				public boolean doWhenEnded() {
					if (skill == 12) {
						heal(caster, target, score);
					} else {
						hit(caster, target, score, 0, death);
					}
					return false;
				}
			});
		}
	}

	public class LootPickingEvent extends GameEvent {
		short lootId;
		short by;

		public LootPickingEvent(final short id, final short pid) {
			super();
			this.lootId = id;
			this.by = pid;
		}

		public LootPickingEvent() {
		}

		/**
		 * Removes the loot's model and reference if it is still shown. Only the picker's own
		 * client updates its inventory from the loot data.
		 */
		@Override
		void process() {
			Anim3D anim = game.lootRefs.get(lootId);

			if (anim != null) {
				CharacterHall.soundHandler.pick.playFromSource(anim);
				game.detachFromList(anim);
				game.lootRefs.remove(lootId);
			}

			if (by == Client.instance.playerId) {

				LootData data = game.lootRefs.getData(lootId);
				byte c;
				// A counter of 0 is equipment, stored as slot type 3 with its meta. A nonzero
				// return c means the bar had no room, and the pick is postponed.
				if (data.counter == 0) {
					// no stack its equipment
					c = game.controls.inventorySlotBar.addToBarIfEmptySlot(data.itemId, (byte) 3, data.meta);
					if (c > 0) {
						game.controls.postPonePick(data.itemId, (byte) 3, data.meta, c);
					}
				} else if (data.counter < 0) {
					// A negative counter is gems: subtracting -15 adds 15.
					Client.instance.character.gems -= data.counter;
					game.statFrame.refreshStats();
				} else {
					c = game.controls.inventorySlotBar.addToBar(data.itemId, (byte) 1, data.counter);

					if (c > 0) {
						game.controls.postPonePick(data.itemId, (byte) 1, data.meta, c);
					}

					// Picked items that match the challenge target set the count from the whole
					// inventory, and progress gains 100 / howMany, so with howMany 5 each pick
					// adds 20.
					if (game.challengeCounter.what != null) {
						if (game.challengeCounter.what.equals(I18N.getAssetLabel("item." + data.itemId))) {
							game.challengeCounter.count = Client.instance.character.countItem(data.itemId);
							game.annouce(I18N.getCountString(game.challengeCounter));
							byte currChallenge = Client.instance.character
									.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
							if (currChallenge != -1) {
								byte[] bs = Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap];
								float f = bs[currChallenge];
								bs[currChallenge] = (byte) (f + (100f / game.challengeCounter.howMany));
							}
						}
					}
				}
			}
		}
	}

	public class StopEvent extends GameEvent {
		ClientActor actor;
		float x, y, height;

		public StopEvent(ClientActor actor, float x, float y, byte height) {
			super();

			this.actor = actor;
			this.x = x;
			this.y = y;
			this.height = height;
		}

		@Override
		void process() {

			// Stops the actor. A peer more than 30 units from the reported point is also moved
			// there, keeping its rotation.
			actor.stop();
			if (Client.instance.getPlayerInfo() != actor && actor.location.get2DDistance(x, y) > 30) {
				game.move(x, y, actor, actor.anim.rotation);
			}
		}
	}

	/**
	 * Rune-specific skill results; process applies an effect only for positive pts, rune 1, or
	 * rune 12 with pts -2.
	 */
	class SpecialSkill extends EndCast {
		boolean death;

		public SpecialSkill(short pts, byte lvl, ClientActor target, ClientActor caster, byte runeId,
				boolean postCast, boolean death) {
			super(pts, lvl, target, caster, runeId, postCast);

			this.death = death;
		}

		@Override
		protected void scheduleFX(CallBack effect) {
			// Runes 8 and 2 have no FX, so the effect runs at once. Rune 1 plays two FX, the
			// second delayed and turned 180 and carrying the effect. Rune 9 adds a sticky bubble
			// emitter, and rune 12 a sticky middle emitter. Any other rune uses the skill helper's
			// FX or, if it has none, the default.
			if (runeId == 8 || runeId == 2) {
				effect.doWhenEnded();
			} else
			if (runeId == 1) {
				game.addFxPlayer(game.fxPlayers, CharacterHall.fxs[2].createPlayer(target.anim, target.anim));
				game.addFxPlayer(game.fxPlayers,
						CharacterHall.fxs[2].createPlayer(target.anim, target.anim).setDelay(0.1f)
								.setRot(180),
						effect);
			} else if (runeId == 9) {
				game.addFxPlayer(game.fxEarlyPlayers, runeId, caster.anim, target.anim, effect);
				FXEmitter fxe = new FXEmitter(CharacterHall.bubbleFX, target.anim, (byte) 10, 0.1f, 0.8f) {

					@Override
					protected void schedulePlayer(FXPlayer fxp) {
						game.addFxPlayer(game.fxDiscardPlayers, fxp);
					}
				};
				fxe.sticky = true;
				game.registerEmitter(fxe);
			} else if (runeId == 12) {
				FXEmitter fxe = new FXEmitter(CharacterHall.middleFX, target.anim, (byte) 5, 0.01f, 0.5f) {

					@Override
					protected void schedulePlayer(FXPlayer fxp) {
						fxp.setSticky(SpecialSkill.this.target.anim);
						game.addFxPlayer(fxp);
					}
				};
				game.registerEmitter(fxe);
				game.addFxPlayer(game.fxPlayers, runeId, caster.anim, target.anim, effect);
			} else if (!Client.instance.skillHelper.doSpecialFX(game, runeId, caster, target, effect)) {
				super.scheduleFX(effect);
			}
		}

		@Override
		public void process() {

			Log.log("Special skill " + runeId + " casted on " + target.user + " with force " + pts, Level.INFO);
			super.process();

			if (pts > 0 || runeId == 1 || runeId == 12 && pts == -2) {
				switch (runeId) {
				// Tries to resurrect with pts as a byte; when that returns false, the rune is
				// added as a buff instead.
				case 12:
					boolean ret = doSkill(new CallBack() {

						@Override
						public boolean doWhenEnded() {
							if (!target.resurrect((byte) pts)) {
								target.addBuff(runeId, pts);
							}
							return false;
						}
					});

					if (!ret && !target.resurrect((byte) pts)) {
						target.addBuff(runeId, pts);
					}
					break;
				// Heals by the absolute value of pts; only a positive pts also removes the
				// target's last buff.
				case 1:
					ret = doSkill(new CallBack() {

						@Override
						public boolean doWhenEnded() {
							heal(caster, target, (short) Math.abs(pts));
							if (pts > 0) {
								target.removeLastBuff();
							}
							return true;
						}
					});

					if (!ret) {
						heal(caster, target, (short) Math.abs(pts));
						if (pts > 0) {
							target.removeLastBuff();
						}
					}
					break;
				// A timed buff applied at once, with no FX.
				case 3:
					target.addTimeBuff(runeId, pts, lvl);
					break;

				case 2:
					toAttackBuff();
					break;
				// FX with no callback; the damage, scaled to the level by SkillCfg, and the buff
				// are applied at once.
				case 9:
					doSkill(null);

					hit(caster, target, SkillCfg.getLeveledValue(pts, lvl), 0, death);
					target.addBuff(runeId, pts);
					break;
				case 10:
					if (!doSkill(new CallBack() {

						@Override
						public boolean doWhenEnded() {
							target.addTimeBuff(runeId, pts, lvl);
							return false;
						}
					})) {
						target.addTimeBuff(runeId, pts, lvl);
					}
					break;
				case 7:
					changeSpeed(pts, false);

					break;

				// The first application cages the target, pins input if the target is the local
				// player and sets a timed buff; a mob caster plays animation 4 and stops in IDLE.
				// A target already under rune 11 only has its timer updated.
				case 11:
					if (target != null && caster != null) {
						caster.anim.rotateToIfNotSelf(target.anim);
						target.stop();
						if (!target.isAlreadyBuffed((byte) 11)) {
							target.addCage(game);
							if (target == Client.instance.getPlayerInfo()) {
								GameSpot.ioCtrller.pin();
							}
							if (caster.type == 2) {
								caster.anim.run(4);
								caster.stop();
								caster.action = ActorAction.IDLE;
							} else {
								caster.action = ActorAction.MOVE;
							}
							target.addTimeBuff(runeId, pts, lvl);
						} else {
							target.uptTimeBuff(runeId, pts, lvl);
						}
					}

					break;
				default:
					ret = doSkill(new CallBack() {

						@Override
						public boolean doWhenEnded() {
							Client.instance.skillHelper.doSpecialSkill(caster, target, pts, runeId, lvl);
							return false;
						}
					});

					if (!ret) {
						Client.instance.skillHelper.doSpecialSkill(caster, target, pts, runeId, lvl);
					}
					break;
				}
			}
		}

		private void changeSpeed(final short force, final boolean timed) {
			boolean ret = doSkill(new CallBack() {

				@Override
				public boolean doWhenEnded() {
					slowDown(force, timed);
					return false;
				}
			});

			if (!ret) {
				slowDown(force, timed);
			}
		}

		/**
		 * Lowers speed by force percent, truncated to a short: speed 120 and force 25 give a delta
		 * of 30, leaving 90. The buff records that delta, timed or not.
		 */
		private void slowDown(final short force, final boolean timed) {
			float percent = force / 100f;
			final short delta1 = (short) (target.speed * percent);
			target.speed -= delta1;
			target.stop();

			if (timed) {
				target.addTimeBuff(runeId, delta1, lvl);
			} else {
				target.addBuff(runeId, delta1);
			}
			game.statFrame.refreshStats();
		}

		/**
		 * Damage and buff land together when the FX ends, or at once when no FX plays.
		 */
		private void toAttackBuff() {
			boolean ret = doSkill(new CallBack() {

				@Override
				public boolean doWhenEnded() {
					hit(caster, target, pts, 0, death);

					target.addBuff(runeId, pts);
					return false;
				}
			});

			if (!ret) {
				hit(caster, target, pts, 0, death);
				target.addBuff(runeId, pts);
			}
		}
	}

	/**
	 * Area hit: electric FX and rune sound on the caster, then every listed target is hit when the
	 * FX ends. pts is 0, so endCast always releases the caster.
	 */
	@Deprecated
	class HitAllTarget extends EndCast {

		int cpt = 0;
		byte[] tTypes;
		short[] tTIds;
		short[] hits;
		boolean[] deaths;

		public HitAllTarget(ClientActor target, ClientActor caster, byte runeId,
				short[] tIds, byte[] tTypes, short[] hits,
				boolean postCast, boolean[] deaths) {
			super((short) 0, (byte) 0, target, caster, runeId, postCast);
			this.tTypes = tTypes;
			this.tTIds = tIds;
			this.hits = hits;
			this.deaths = deaths;
		}

		@Override
		protected void scheduleFX(CallBack effect) {
			game.addFxPlayer(game.fxElectricPlayers, runeId, caster.anim, caster.anim, effect);
		}

		@Override
		public void process() {
			super.process();
			CharacterHall.soundHandler.fxSounds[runeId + 1].playFromSource(caster.anim);
			boolean ret = doSkill(new CallBack() {

				@Override
				public boolean doWhenEnded() {
					hitAll(caster, tTypes, tTIds, hits, deaths);
					return false;
				}
			});

			if (!ret) {
				hitAll(caster, tTypes, tTIds, hits, deaths);
			}
		}
	}

	class HealTarget extends EndCast {

		public HealTarget(short pts, byte lvl, ClientActor target, ClientActor caster, byte runeId,
				boolean postCast) {
			super(pts, lvl, target, caster, runeId, postCast);
		}

		@Override
		public void process() {
			super.process();

			// Heals when the FX ends; with a null caster no FX plays and the heal is immediate.
			if (target != null) {
				if (caster != null) {
					game.addFxPlayer(runeId, caster.anim, target.anim, new CallBack() {
						@Override
						public boolean doWhenEnded() {
							heal(caster, target, pts);
							return false;
						}
					});
				} else {
					heal(caster, target, pts);
				}
			}
		}
	}

	class SpecialSpell extends GameEvent {
		ClientActor caster;

		boolean[] deaths;
		byte[] tType;

		short[] score;
		short[] targetId;
		byte skillType;

		public SpecialSpell(ClientActor casterInfo, byte skillId, short[] targetId, byte[] tType, short[] scores,
				boolean[] deathFlags) {
			super();
			this.caster = casterInfo;
			this.deaths = deathFlags;
			this.tType = tType;
			this.score = scores;
			this.targetId = targetId;
			skillType = skillId;
		}

		@Override
		public void process() {
			// The lock is released before scheduling and set again afterward; the end callbacks
			// release it and return the caster to animation 0.
			caster.anim.lock = false;
			// Skill type 0 plays animation 9, then a wave FX and sound, and hits the targets. Any
			// other type plays animation 4, then a comet on each target whose end adds an electric
			// FX and sound. The hits land right after the comets are spawned, not when they end.
			if (skillType == 0) {
				caster.anim.scheduledRun(9, new CallBack() {

					@Override
					public boolean doWhenEnded() {
						System.out.println("cb for" + caster.id);
						FXPlayer fxp = CharacterHall.waveFX.createPlayer(caster.anim, caster.anim);
						game.addFxPlayer(game.fxDiscardPlayers, fxp);
						CharacterHall.soundHandler.energy.playFromSource(caster.anim);
						ClientActor[] target = new ClientActor[targetId.length];
						for (int i = 0; i < targetId.length; i++) {
							target[i] = Client.instance.getActorInfo(tType[i], targetId[i]);
						}
						hitAll(caster, target, score, deaths);
						caster.anim.lock = false;
						caster.anim.run(0, true);
						return false;
					}
				});
			} else {
				caster.anim.scheduledRun(4, new CallBack() {
					@Override
					public boolean doWhenEnded() {

						ClientActor[] target = new ClientActor[targetId.length];
						final GameSpot game = Client.instance.getGameSpot();
						for (int i = 0; i < targetId.length; i++) {
							target[i] = Client.instance.getActorInfo(tType[i], targetId[i]);

							final Anim3D anim = target[i].anim;
							FXPlayer fxp =
									CharacterHall.cometFX.createPlayer(anim, anim);
							game.addFxPlayer(game.fxBonePlayers, fxp, new CallBack() {
								@Override
								public boolean doWhenEnded() {
									FXPlayer fxp = CharacterHall.fxs[5].createPlayer(anim, anim);
									game.addFxPlayer(game.fxElectricPlayers, fxp);
									CharacterHall.soundHandler.fxSounds[5].playFromSource(caster.anim);
									return false;
								}
							});

						}

						hitAll(caster, target, score, deaths);

						caster.anim.lock = false;
						caster.anim.run(0, true);
						return false;
					}

				});
			}

			caster.anim.lock = true;
		}
	}

	public class PlayerUnJoinEvent extends GameEvent {

		ClientActor ca;

		public PlayerUnJoinEvent(ClientActor ca) {
			this.ca = ca;
		}

		/**
		 * Removes the leaving player's stamp, list entries, buffs and target selection. Its linked
		 * object is disposed when it is the cage, or when its shop is open; a shop object is also
		 * removed from the actionables if it is the store. An open buy dialog on this seller is
		 * cleared.
		 */
		@Override
		void process() {
			Log.log(ca.user + " has unjoined", Level.INFO);
			game.removeStamp(ca.stamp);
			game.removePlayer(ca);
			ca.removeAllBuff();
			game.removeFromSelectableActors(ca.anim);
			if (ca == game.target.info) {
				game.target.selectNone();
			}
			Obj3D lo = ca.anim.getLinkObj();
			if (ca.cage != null) {
				if (lo == ca.cage) {
					game.removeFromEphemerals(lo);
					lo.disposeMesh();
				}
			}

			if (ca.shop.open) {
				if (BuyDialog.currentSeller == ca.id) {
					BuyDialog.currentSeller = -1;
				}
				Obj3D obj = ca.anim.getLinkObj();
				if (obj != null) {
					if (obj == ca.store) {
						game.removeFromActionables(obj);
					}
					obj.disposeMesh();

				}
			}

			Client.instance.removePlayer(ca);
			Log.log(ca.user + " is out", Level.INFO);
		}
	}

	public class PlayerJoinEvent extends GameEvent {
		ActorInfo info;

		public PlayerJoinEvent(ActorInfo info) {
			super();

			this.info = info;
		}

		@Override
		void process() {
			Log.log("Player joined " + info.user, Level.INFO);
			initPlayer(info);
			Log.log("done for " + info.user, Level.INFO);
		}
	}

	/**
	 * Restores the mob to full health with no FX.
	 */
	class Regen extends GameEvent {
		ClientActor mob;

		public Regen(ClientActor mob) {
			super();

			this.mob = mob;
		}

		@Override
		void process() {
			mob.health = mob.maxHP;
		}
	}

	class GatherEvent extends GameEvent {
		short playerId;
		byte itemId;
		byte quty;
		short mobId;

		public GatherEvent(final byte itemID, final byte quty, final short mobId, short playerId) {
			super();
			this.playerId = playerId;
			this.itemId = itemID;
			this.quty = quty;
			this.mobId = mobId;
		}

		@Override
		void process() {
			// For the gatherer, the asset label "craft.<itemId>" must parse as a byte or
			// Byte.valueOf throws. If autoCraft succeeds, 4 units are removed from the found slot
			// and one crafted item is added; otherwise the gathered amount is added. Every client
			// then plays animation 1 once on the source mob.
			if (Client.instance.getPlayerInfo().id == playerId) {
				Client.instance.character.storeInInventory((byte) 1, (short) itemId, quty, (byte) 0,
						false);

				byte slotIdx;
				byte target = Byte.valueOf(I18N.getAssetLabel("craft." + itemId));

				if (Client.instance.character.autoCraft(itemId, (byte) 1, (byte) 5, target)) {
					slotIdx = game.controls.inventorySlotBar.findItemSlotIdx(itemId, quty);
					game.controls.inventorySlotBar.remove(slotIdx, (byte) 4);
					game.controls.inventorySlotBar.addToBar((short) target, (byte) 1);
				} else {
					game.controls.inventorySlotBar.addToBar((short) itemId, (byte) 1, quty);
				}
			}

			ClientActor ra = Client.instance.getMobInfo(mobId);

			ra.anim.run(1, false);
		}

	}

	public class SaleEvent extends GameEvent {

		SaleSummary saleSummary;
		Sale[] sales;

		public SaleEvent(SaleSummary sale) {
			this.saleSummary = sale;
		}

		public SaleEvent(Sale[] sales) {
			this.sales = sales;
		}

		@Override
		void process() {
			// A full list replaces the shop of the first sale's seller and opens the buy dialog; a
			// single summary is added to the seller's shop with slot -1.
			if (this.sales != null) {
				ClientActor seller = Client.instance.getPlayerInfo(sales[0].sellerId);
				seller.uptShop(sales);

				game.controls.showBuyDlg(seller.id);
			} else {
				ClientActor seller = Client.instance.getPlayerInfo(saleSummary.sellerId);
				seller.add2Shop((byte) -1, saleSummary.toSale());
			}
		}
	}

	public class BuyEvent extends GameEvent {

		short sellerId;
		short buyerId;
		byte quantity;
		byte slotIdx;

		public BuyEvent(final short sellerId, final short buyerId, final byte quantity, final byte slotIdx) {
			this.sellerId = sellerId;
			this.buyerId = buyerId;
			this.quantity = quantity;
			this.slotIdx = slotIdx;
		}

		@Override
		void process() {
			// The seller's stock is always reduced. Only the local seller or the local buyer gets
			// the sold or bought notice.
			ClientActor seller = Client.instance.getPlayerInfo(sellerId);
			Sale sale = seller.shop.buy((short) slotIdx, quantity);
			if (seller == Client.instance.getPlayerInfo()) {
				game.controls.sold(sale, quantity);
			} else if (buyerId == Client.instance.getPlayerInfo().id) {
				game.controls.bought(sale, quantity);
			}
		}
	}

	public class GroupEvent extends GameEvent {
		String host;
		short pId;

		public GroupEvent(final String initiator, final short pId) {
			this.host = initiator;
			this.pId = pId;
		}

		@Override
		void process() {
			// Party invitation: accepting calls partyAccept with the sender's id and name, and
			// both choices clear the pending invite flag.
			BrowsableDialog o = new BrowsableDialog(Client.instance.width / 2, Client.instance.height / 2, game.ui, game.gui,
					I18N.getGUILabel("gui.button.accept"), I18N.getGUILabel("gui.button.refuse"), host + " "
							+ I18N.getGUILabel("gui.msg.party")) {

				@Override
				protected void do2ndChoice() {
					Client.instance.invited = false;
					show(false, GameSpot.ioCtrller);
				}

				@Override
				protected void do1stChoice() {
					Client.instance.invited = false;
					show(false, GameSpot.ioCtrller);
					Client.instance.partyAccept(GroupEvent.this.pId, GroupEvent.this.host);

				}
			};
			o.show(true, GameSpot.ioCtrller);
		}
	}

	public class JoinGroupEvent extends GameEvent {

		private final List<String> beforeList = new ArrayList<String>(2);
		private byte countBefore, countAfter, countSame;
		private String outsider;
		short[] ids;
		String[] members;

		public JoinGroupEvent(final String[] members, final short[] ids) {
			this.ids = ids;
			this.members = members;
		}

		@Override
		void process() {
			countBefore = game.chatAnTime.countTeamMate();
			if (game.chatAnTime.teamMate1 != null) {
				beforeList.add(game.chatAnTime.teamMate1.user);
			}
			if (game.chatAnTime.teamMate2 != null) {
				beforeList.add(game.chatAnTime.teamMate2.user);
			}

			game.chatAnTime.teamMate1 = null;
			game.chatAnTime.teamMate2 = null;
			for (int j = 0; j < members.length; j++) {
				if (!members[j].equals(Client.instance.getPlayerInfo().user) && members[j].length() > 0) {
					add2TeamMate(members[j], ids[j]);
				}
			}
			countAfter = game.chatAnTime.countTeamMate();

			if (game.chatAnTime.teamMate1 != null) {
				if (beforeList.contains(game.chatAnTime.teamMate1.user)) {
					countSame++;
				} else {
					outsider = game.chatAnTime.teamMate1.user;
				}
			}
			if (game.chatAnTime.teamMate2 != null) {
				if (beforeList.contains(game.chatAnTime.teamMate2.user)) {
					countSame++;
				} else {
					outsider = game.chatAnTime.teamMate2.user;
				}
			}
			// When nobody new appears, the outsider is the first former mate, the one named when a
			// member leaves.
			if (outsider == null && beforeList.size() > 0) {
				outsider = beforeList.get(0);
			}

			displayBandAnnounce();
			MenuDialog.lastPartyRequest = 0;
		}

		private void displayBandAnnounce() {
			if (countBefore == 2 && countAfter >= 1 && countSame == 0 || countAfter == 2 && countBefore == 0) {
				game.annouce(I18N.getGUILabel("msg.youJoinTheGroup"));
			} else if (countBefore == 2 && countAfter == 1 && countSame == 1 || countBefore == 1 && countAfter == 0) {
				game.annouce(outsider + ' ' + I18N.getGUILabel("msg.memberIsNowDisbanded"));
			} else if (countBefore == 1 && countAfter == 2 && countSame == 1) {
				game.annouce(outsider + ' ' + I18N.getGUILabel("msg.memberIsNowGrouped"));
			} else if (countBefore == 0 && countAfter == 1) {
				game.annouce(I18N.getGUILabel("msg.youAreGroupWith") + ' ' + outsider);
			}
		}

		/**
		 * Fills teamMate1, then teamMate2; any further member is dropped.
		 */
		private void add2TeamMate(final String usr, final short id) {
			if (game.chatAnTime.teamMate1 == null) {
				game.chatAnTime.teamMate1 = game.new TeamMate(usr, id);
			} else if (game.chatAnTime.teamMate2 == null) {
				game.chatAnTime.teamMate2 = game.new TeamMate(usr, id);
			}
		}
	}

	public class LootSpawnedEvent extends GameEvent {
		short owner;
		byte type;
		Location[] around;
		Loot[] loots;

		public LootSpawnedEvent(final Loot[] loots, final Location[] loc, final short owner, final byte type) {
			super();

			this.owner = owner;
			this.type = type;
			around = loc;
			this.loots = loots;

		}

		@Override
		void process() {
			// Type 0 means the owner is a player whose cast ends with this drop.
			if (type == 0) {
				endCast(Client.instance.getActorInfo((byte) 0, owner), false);
			}

			GameNetEventCtrller.this.initAllLoots(loots, around);
		}
	}

	/**
	 * Base of every event; next links deferred events in the postponed list.
	 */
	static abstract class GameEvent {
		GameEvent next;

		abstract void process();
	}

	/**
	 * Empty head node of the postponed list.
	 */
	class GameEventSentinel extends GameEvent {
		@Override
		void process() {
		}
	}

	class ZoneChanged extends GameEvent {
		Sync[] syncs;
		MutableActorInfo[] mobInfos;
		ActorInfo[] pInfos;
		Loot[] loots;
		Location[] locations;
		SaleSummary[] market;
		long sTime;

		public ZoneChanged(final SaleSummary[] sales, final MutableActorInfo[] minfos, final ActorInfo[] pinfos,
				final Loot[] loots, final Location[] lootLocs, final Sync[] syncs, final long sTime) {
			super();
			this.syncs = syncs;

			this.mobInfos = minfos;
			this.pInfos = pinfos;
			this.loots = loots;
			this.locations = lootLocs;
			this.market = sales;
			this.sTime = sTime;
		}

		/**
		 * Rebuilds the scene: stamps, selectables, mobs and the player list are cleared, then
		 * players and mobs are re-created. initMob still reads the old mob array, so the new one
		 * is installed only after every mob has been built.
		 */
		@Override
		public void process() {
			Log.log("Player is entering new zone ", Level.INFO);
			// Indexed by mob id with 100 spare slots above mobNum.
			ClientActor[] mobsArray = new ClientActor[Client.instance.currentGame.mobNum + 100];
			game.removeAllStamps();
			game.getPlayer().nextSelectableObj = null;
			game.clearSelectablesAndMobs();
			// Points the player list head at its tail sentinel, which empties it.
			game.players.nextAnim = game.players.lastSentinel;
			for (ActorInfo pInfo : pInfos) {
				initPlayer(pInfo);
			}

			ClientActor mobActor;
			for (MutableActorInfo i : mobInfos) {
				mobActor = initMob(i);
				mobsArray[i.id] = mobActor;
			}

			for (int i = 0; i < syncs.length; i++) {
				final ClientActor cma = mobsArray[syncs[i].id];
				final long t = syncs[i].time;
				// Server-minus-client offset, read once per synced mob.
				final long tzd = sTime - System.currentTimeMillis();
				final short frq = (short) (syncs[i].frq * 1000);
				final CallBack CB = new CallBack() {
					@Override
					public boolean doWhenEnded() {
						cma.anim.setPose(cma.anim.getLastPose((byte) cma.anim.animIdx));
						return false;
					}
				};
				// alternate between the two first animations on the server-synchronized period
				cma.sync = new TimeCallBack() {

					@Override
					public boolean doWhenEnded(long artificialTime) {
						int curAnimIdx = cma.anim.getAnimIdx();
						// Alternates between animations 0 and 1 every frq milliseconds. With frq
						// 2000, an adjusted elapsed time of 5000 gives 2 % 2 = 0 and 7000 gives 3
						// % 2 = 1.
						int anim = (short) (((artificialTime - t + tzd) / frq) % 2);

						if (anim != curAnimIdx) {
							cma.anim.lockRun(anim, CB);
						}
						return false;
					}
				};

			}

			initAllLoots(loots, locations);
			// A mob target missing from the new zone is deselected; player targets are kept.
			if (game.target.info != null) {
				switch (game.target.info.type) {
				case 0:
					break;

				case 2:
					if (mobsArray[game.target.info.id] == null) {
						game.target.selectNone();
					}
					break;

				default:
					break;
				}
			}

			Client.instance.currentGame.mobs = mobsArray;

			// After the reset, the local player is added back to the stamps, the player list and
			// the selectables, and then the spot is marked ready.
			Client.instance.fixClientLocation();

			ClientActor playerInfo = Client.instance.getPlayerInfo();
			game.addStamp(playerInfo.stamp);
			game.addPlayer(playerInfo);
			game.add2SelectableActors(playerInfo.anim);

			((GameSpot) Client.instance.spot()).initCompleted = true;
			((GameSpot) Client.instance.spot()).enableCtrller();

			// Market entries whose seller is not in the zone are skipped.
			for (int i = 0; i < market.length; i++) {
				ClientActor seller = Client.instance.getPlayerInfo(market[i].sellerId);
				if (seller != null) {
					seller.add2Shop((byte) -1, market[i].toSale());
				}
			}
		}
	}

	public class PlayerKilled extends GameEvent {
		short[] players;

		public PlayerKilled(final short[] ids) {
			super();

			players = ids;
		}

		@Override
		void process() {
			// Kills each listed player that has an animation: health is set to zero, the actor is
			// cleaned and marked dead, a fall height is recorded on fall ground, and death
			// animation 2 plays. Unlike hit, the off flag is not checked.
			for (int i = 0; i < players.length; i++) {
				final ClientActor ca = Client.instance.getPlayerInfo(players[i]);
				if (ca != null && ca.anim != null) {
					ca.health = 0;

					cleanActor(ca);
					if (game.gMap.isFall(ca.anim.x, ca.anim.z)) {
						ca.fall = ca.anim.y;
					}
					game.death((short) (byte) ca.id);

					ca.action = ActorAction.DEAD;
					ca.anim.lock = false;
					ca.anim.lockRun(2, new CallBack() {
						@Override
						public boolean doWhenEnded() {
							ca.anim.setPose(ca.anim.getLastPose((byte) 2));
							ca.removeAllBuff();
							return false;
						}
					});
				}

			}
		}
	}

	class BombingEvent extends GameEvent {
		short lootId;
		byte[] tTypes;
		short[] tTIds;
		short[] hits;
		boolean[] deaths;
		short ownerId;

		public BombingEvent(short[] tIds, byte[] tTypes, short[] hits, boolean[] deaths, short lootId, short ownerId) {
			super();

			this.lootId = lootId;
			this.tTypes = tTypes;
			this.tTIds = tIds;
			this.hits = hits;
			this.deaths = deaths;
			this.ownerId = ownerId;
		}

		@Override
		void process() {
			// Only a loot whose itemId is 0 is consumed here, with sound 6 and electric FX 4 at
			// its place.
			final Anim3D anim = game.lootRefs.get(lootId);
			if (anim != null) {
				LootData ld = game.lootRefs.getData(lootId);
				if (ld != null && ld.itemId == 0) {
					game.detachFromList(anim);
					game.lootRefs.remove(lootId);
					CharacterHall.soundHandler.fxSounds[6].playFromSource(anim);
					game.addFxPlayer(game.fxElectricPlayers, (byte) 4, anim, anim, null);
				}
			}

			ClientActor owner = null;
			for (int i = 0; i < tTIds.length; i++) {
				final ClientActor ca = Client.instance.getActorInfo(tTypes[i], tTIds[i]);
				if (ca != null && ca.anim != null) {
					// Each target that has an animation starts jump state 2 from its current
					// height.
					ca.jump = 2;
					ca.jumpFloor = ca.anim.y;
					ca.jumpTime = 0;
				}
			}

			// An owner id of -1 leaves the hitter null.
			if (ownerId != -1) {
				owner = Client.instance.getPlayerInfo(ownerId);
			}

			hitAll(owner, tTypes, tTIds, hits, deaths);
		}
	}
}
