package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.Location;
import net.ce.gfx.Anim3D;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.GDecal;
import net.ce.gfx.HidableObj3D;
import net.ce.gfx.Obj3D;
import net.valrofen.gui.S3DScene;
import net.valrofen.util.ClientActor;
import net.valrofen.util.LootArray;
import net.valrofen.util.Movement;
import net.valrofen.util.SocialInitiator;

/**
 * Scene that draws one game frame as a fixed series of shader passes; each pass sets `step` first,
 * and most lists are sentinel-linked, so loops stop at the node whose next link is null.
 */
public class GameSpot extends S3DScene {

	public static GameInputController ioCtrller;

	/**
	 * Per-zone object lists; zones chain through `next`, and the level and transparent passes walk
	 * the whole chain from the current zone.
	 */
	class ZoneGraph {
		ZoneGraph next;
		Obj3D objs = new Obj3D();
		Obj3D objAlphas = new Obj3D();
		Obj3D objWalkable = new Obj3D();
		Obj3D objAlphaWalkable = new Obj3D();
		Obj3D objAlphaDiscarded = new Obj3D();
		Obj3D objAlphaDiscardedNL = new Obj3D();

		public ZoneGraph() {}
	}

	public final LootArray lootRefs = new LootArray(15);

	public Info infoBar;
	public Target target;
	public ChatAndTime chatAnTime;
	private static final GDecal decal = new GDecal(3, 3, null, false, true, false);


	public static Obj3D selectedCircle, moveCross;

	public final Control controls = new Control();

	private final Obj3D.Hidder HIDDER_ON = new Obj3D.Hidder() {
		@Override
		public Obj3D.Hidder isHidden(G3DScene.GameCam cam, Obj3D that) {
			return that.isHidingCam(hidder, cam);
		}
	};

	public static Obj3D.Hidder hidder;

	public ClientMap gMap;

	public long lastRendered;
	public Anim3D lootDecals = Anim3D.createOverlayLinkedList();

	public boolean initCompleted;
	public Obj3D pendingActionnable;

	public Weather weather = GameSpot.sunny;

	byte currentZone = 1;

	public Anim3D.AnimSentinel mobs = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel loots = new Anim3D.AnimSentinel(true);
	private enum STEP {SOCIAL, EXTANIM, EXTBANIM, INIT, ALPHA_WALKABLES, DISCARDED_ALPHA, DISCARDED_ALPHA_NL, WALKABLES, POSTPONED_EVENTS, EVENTS, SHADOW, HOOK, MOBS, PLAYERS, LOOTS, LOOTS_DECAL, LEVEL, ACTION, SELECTION, FX, FX_BONE, FX_MAGIC, FX_FIRE, FX_BLOOM, FXE, TRANSPARENT, UI, EPHEEMER, WEATHER, FX_ICE, FX_BORDER, ELECTRO, HALO, FX_DISCARD};
	public Anim3D.AnimSentinel extra = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel extraBoned = new Anim3D.AnimSentinel(true);
	ZoneGraph[] zGraph;
	public Anim3D.AnimSentinel players =  new Anim3D.AnimSentinel(true);
	public Anim3D.ActionnableSentinel actionnableActors = new Anim3D.ActionnableSentinel(true);
	public Anim3D halos = Anim3D.getHaloLinkList();
	public Obj3D ephemerals =  Obj3D.getLinkList();
	public Obj3D debugs =  null;

	public Fx3D.FXPlayerSentinel fxPlayers = (new Fx3D()).new FXPlayerSentinel(true),
		fxBonePlayers = (new Fx3D()).new FXPlayerSentinel(true),
		fxEarlyPlayers = (new Fx3D()).new FXPlayerSentinel(true),
		fxFirePlayers = (new Fx3D()).new FXPlayerSentinel(true),
		fxMagicPlayers = (new Fx3D()).new FXPlayerSentinel(true),
		fxElectricPlayers = (new Fx3D()).new FXPlayerSentinel(true),
		fxIcePlayers = (new Fx3D()).new FXPlayerSentinel(true),
		fxDiscardPlayers = (new Fx3D()).new FXPlayerSentinel(true),
		fxBloomPlayers = (new Fx3D()).new FXPlayerSentinel(true),
		fxBorderPlayers = (new Fx3D()).new FXPlayerSentinel(true);

	FXEmitter fxEmitts = FXEmitter.getSentinel();

	public LoopingSnd loopingSnd = LoopingSnd.NONE;
	private Vector3 scope = new Vector3();
	private STEP step;


	/**
	 * True unless the map is 2 or 4 and that map's challenge entry [1] is still below 100.
	 */
	private boolean isNotInTUto() {
		return (Client.instance.currentGame.info.i18nMap != 2 || Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][1] >= 100) &&
			(Client.instance.currentGame.info.i18nMap != 4 || Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][1] >= 100);
	}

	/**
	 * Inserts o right after the `halos` head; the halo pass unlinks every entry after drawing it,
	 * so the list is rebuilt each frame.
	 */
	private void add2Bewitched(Anim3D o) {
		o.previousHalo = halos;
		o.nextHalo = halos.nextHalo;
		halos.nextHalo.previousHalo = o;
		halos.nextHalo = o;
	}

	@Override
	public void render() {
		if (ioCtrller.pcChat) {
			ui.setKeyboardFocus(chatAnTime);
			ioCtrller.pcChat = false;
		}

		lastRendered = System.currentTimeMillis();

		// Reset each frame because the level pass replaces `hidder` with whatever each object's
		// `isHidden` returns.
		hidder = HIDDER_ON;

		// Cleared every frame; only the mob and player passes set it again, for a hostile actor in
		// sight within 8.5 units.
		Client.instance.getPlayerInfo().stamp.danger = false;
		HidableObj3D.inFrontOfCam = null;

		ambiance.startRenderingLoop();
		step= STEP.INIT;
		super.render();

		setSkyLight();

		Fx3D.bloomHandler.startCapture();

		doSkyBox();

		CharacterHall.hotClasses[3].call();

		step = STEP.ALPHA_WALKABLES;
		ZoneGraph zg = zGraph[currentZone];
		ZoneGraph zg2 = zGraph[currentZone];
		shaders.begin(shaders.alphaShader); {
			zg = zg2;
			setAmbiantLight(Client.instance.getPlayerInfo().anim);
			renderObjs(zg.objAlphaWalkable, zg);
		} shaders.end();


		step= STEP.WALKABLES;
		zg = zGraph[currentZone];
		ambiance.beginShader(shaders); {
			renderObjs(zg.objWalkable, zg);
			doFX(shaders.iceShader, STEP.FX_ICE, fxIcePlayers);
			doFX(shaders.alphaNLShader, STEP.FX_ICE, fxEarlyPlayers);
		}

		step =  STEP.POSTPONED_EVENTS;
		controls.checkPostPonedPick();
		// move the postponed events into the event queue
		for (GameNetEventCtrller.GameEvent nxtEvt, evt =  NetPlug.gameNetEvtCtrller.postponedEvents.next; evt != null; evt = nxtEvt) {
			nxtEvt = evt.next;
			NetPlug.gameNetEvtCtrller.events.add(evt);
			evt.next = null;
		}
		step = STEP.EVENTS;
		// The head is emptied only after every postponed event has moved to `events`.
		NetPlug.gameNetEvtCtrller.postponedEvents.next = null;
		for (GameNetEventCtrller.GameEvent ge =  NetPlug.gameNetEvtCtrller.events.getFirst(); ge != null;
				 ge =  NetPlug.gameNetEvtCtrller.events.getFirst()) {
			try {
				ge.process();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Removal sits in `finally` so an event that throws is still dropped, rather than
				// being fetched again by `getFirst` forever.
				NetPlug.gameNetEvtCtrller.events.removeFirst();
			}
		}

		if (infoBar.from != null && infoBar.from.startsWith(".M")) {
			if (System.currentTimeMillis() - infoBar.challengeTime > 8000L && isNotInTUto())
				infoBar.challengeNotified();
		} else
			Client.instance.socialPlug.processEvents(this, lastRendered);


		// A social connection attempt older than 8 s is abandoned.
		if(SocialInitiator.connecting && (System.currentTimeMillis() - SocialPlug.lastConAttempt) > 8000L) {
			try {
				SocialInitiator.initiator.interrupt();
			}catch(Exception e){}
			try {
				SocialInitiator.connecting = false;
			}catch(Exception e){}
		}

		setProjectorLight();

		prepareRendering();

		step = STEP.SHADOW;
		// Actors with `animIdx` 2 or standing outside shadowed map cells cast no shadow.
		for (Anim3D currPlayer =  players.nextAnim; currPlayer.nextAnim != null; currPlayer = currPlayer.nextAnim)
			if(currPlayer.animIdx != 2 &&gMap.isShadowed(currPlayer.x, currPlayer.z, currPlayer.y))
				currPlayer.renderShadow(shaders);

		for (Anim3D currMob =  mobs.nextAnim; currMob.nextAnim != null; currMob = currMob.nextAnim)
			if(currMob.animIdx != 2 &&gMap.isShadowed(currMob.x, currMob.z, currMob.y))
				currMob.renderShadow(shaders);

		if(initCompleted){
			shaders.end();
			shaders.begin(shaders.ballShader);
			step = STEP.LOOTS;
			for (Anim3D currMob =  loots.nextAnim; currMob.nextAnim != null; currMob = currMob.nextAnim) {
				LootArray.LootData lootData = lootRefs.getData(currMob.id);
				currMob.elapsed = lootData.getElapsed(lastRendered);
				if (lootData.hasExpired(lastRendered)) {
					detachFromList(currMob);
					lootRefs.remove(currMob.id);
				} else {
					float yOff = 0.2f;
					decal.texture = currMob.texture;
					// The shared static decal's size is saved here and restored after drawing, so
					// the 4x4 enlargement below never carries over to the next loot.
					int h = (int) decal.getSizeH();
					int w = (int) decal.getSizeW();
					// Loot with this texture is also queued for the circle pass and drawn 1.2
					// above its position at size 4 instead of 0.2.
					if (currMob.texture == CharacterHall.allItemsHD[0]) {
						currMob.previousDecalOverlay = lootDecals;
						currMob.nextDecalOverlay = lootDecals.nextDecalOverlay;
						lootDecals.nextDecalOverlay.previousDecalOverlay = currMob;
						lootDecals.nextDecalOverlay = currMob;
						yOff = 1.2f;
						decal.setSize(4, 4);
					}
					decal.setPosition(currMob.x, currMob.y + yOff, currMob.z);
					decal.lookAt(cam);
					decal.render(shaders.ballShader, 0);
					decal.setSize(h, w);
				}
			}

			shaders.end();
			shaders.begin(shaders.healShader);
			step = STEP.LOOTS_DECAL;
			// The successor is saved before unlinking; the list ends up empty, so only loots
			// queued again next frame get a circle.
			for (Anim3D next, anim = lootDecals.nextDecalOverlay; anim.nextDecalOverlay != null; anim = next) {
				shaders.current.setUniformf("u_time", anim.elapsed);
				selectedCircle.transform(anim, 0, 2.5f);
				selectedCircle.render(shaders);
				next = anim.nextDecalOverlay;
				// each decal is unlinked once drawn
				anim.nextDecalOverlay.previousDecalOverlay = anim.previousDecalOverlay;
				anim.previousDecalOverlay.nextDecalOverlay = anim.nextDecalOverlay;
			}
			shaders.end();
			ambiance.beginShader(shaders);

			step = STEP.EPHEEMER;
			for (Obj3D ephemeer = ephemerals.nextObj; ephemeer.nextObj != null; ephemeer = ephemeer.nextObj)
				ephemeer.render(shaders);

			step = STEP.ACTION;
			Obj3D actionnable =  actionnableActors.nextActionable;
			pendingActionnable = null;
			shaders.end();
			controls.nearArrow = false;
			// Each highlighted actionnable overwrites `pendingActionnable`, so the last match in
			// list order wins.
			for (; actionnable.nextActionable != null; actionnable = actionnable.nextActionable)
				if(actionnable.hasGameAction()) {
					if (actionnable.get3DDistance(Client.instance.getPlayerInfo().anim) < 9.5f) {
						shaders.begin(shaders.brightShader);
						prepareRendering();
						controls.nearArrow = true;
						actionnable.render(shaders);
						shaders.end();
						pendingActionnable = actionnable;
					} else
						actionnable.render(shaders);
				} else if(actionnable.get3DDistance(Client.instance.getPlayerInfo().anim) < 8.5f && actionnable.owner !=Client.instance.getPlayerInfo().anim ) {
				target.selectNone();
				shaders.begin(shaders.brightShader);
				controls.nearArrow = true;
				prepareRendering();
				actionnable.render(shaders);
				shaders.end();
				pendingActionnable = actionnable;
			} else if(actionnable.isEphemeer())
				actionnable.render(shaders);



			step = STEP.HOOK;
			CharacterHall.hotClasses[11].call();

			shaders.begin(shaders.boneShader); {
				long now = System.currentTimeMillis();
				ClientActor pl = Client.instance.getPlayerInfo();

				step = STEP.MOBS;
				Anim3D currMob = mobs.nextAnim;
				while (currMob.nextAnim != null) {
					// The id keeps only its low 8 bits, sign-extended: 300 gives 44, and 200 gives
					// -56.
					ClientActor ca = Client.instance.getMobInfo((short) (byte) currMob.id);
					scope.set(ca.anim.x, ca.anim.y, ca.anim.z);
					// projected into clip space: in sight when inside [-1, 1]
					scope = scope.prj(cam.combined);
					ca.sync.doWhenEnded(now);
					ca.act(shaders, Gdx.graphics.getDeltaTime(), gMap, Math.abs(scope.x) < 1f && Math.abs(scope.y)< 1f);
					if(Math.abs(scope.x) < 1f && Math.abs(scope.y)< 1f && !pl.stamp.danger && ca.health > 0 && ca.selectable && ca.anim.getClient2DDistance(pl.anim) < 8.5f)
						pl.stamp.danger = true;
					currMob = currMob.nextAnim;
					ca.checkBuff();
					ca.instanceChecker.doIt(now);
				}

				step = STEP.PLAYERS;
				Anim3D currPlayer =  players.nextAnim;
				while (currPlayer.nextAnim != null) {
					ClientActor ca = Client.instance.getPlayerInfo((short) (byte) currPlayer.id);
					scope.set(ca.anim.x, ca.anim.y, ca.anim.z);
					scope = scope.prj(cam.combined);
					if(ca.shop.open && !ca.anim.isPosed()){
						ca.anim.setPose(CharacterHall.afks[ca.model][ca.skin]);
					}
					boolean isInSight = Math.abs(scope.x) < 1f && Math.abs(scope.y)< 1f;
					// A bewitched player in sight is queued for a halo and has extension 0 hidden
					// for the bone pass; the halo pass shows it again.
					if(ca.bewitched && ca.anim.extVisibility[0] && isInSight) {
						add2Bewitched(ca.anim);
						ca.anim.showExtension(0, false);
					}
					ca.act(shaders, Gdx.graphics.getDeltaTime(), gMap, isInSight);
					if(isInSight && !pl.stamp.danger && ca != pl && ca.health > 0 && !chatAnTime.isTeamMate(ca) && ca.anim.getClient2DDistance(pl.anim) < 8.5f)
						pl.stamp.danger = true;
					currPlayer = currPlayer.nextAnim;
					ca.checkBuff();
				}
			}
		} else {
			shaders.end();
			shaders.begin(shaders.boneShader);
		}

		step = STEP.EXTBANIM;
		Anim3D currExtra =  extraBoned.nextAnim;
		renderExtra(currExtra);

		shaders.end();

		step = STEP.HALO;
		shaders.begin(shaders.haloShader);
			for (Anim3D next, halo = halos.nextHalo; halo.nextHalo != null; halo = next) {
				halo.renderHalo(shaders);
				halo.showExtension(0, true);
				next = halo.nextHalo;
				halo.previousHalo.nextHalo = halo.nextHalo;
				halo.nextHalo.previousHalo = halo.previousHalo;
			}
		shaders.end();

		ambiance.beginShader(shaders);

		setAmbiantLight(Client.instance.getPlayerInfo().anim);
		prepareRendering();

		step = STEP.LEVEL;
		G3DScene.GameCam gcam = getCam();
		for (zg =  zGraph[currentZone];
			 zg != null; zg = zg.next)
			for (Obj3D o =  zg.objs.nextObj; o != null; o = o.nextObj) {
				// Each object's hiding check returns the hider used for the next object, so the
				// state carries along the draw order.
				hidder = hidder.isHidden(gcam, o);
				o.render(shaders);
			}

		// Unlike the sentinel lists, `debugs` is a plain null-terminated list, and `add2Debug`
		// prepends to it.
		for (Obj3D debug = debugs; debug != null; debug = debug.nextObj) {
			debug.translate(debug.x, debug.y, debug.z);
			debug.render(shaders);
		}
		setProjectorLight();
		prepareRendering();

		shaders.end();
		shaders.begin(shaders.ballShader);

		step = STEP.SELECTION;
		if((target.info != null) && target.info.anim != null){
			selectedCircle.translate(target.info.anim.x, target.info.anim.y, target.info.anim.z);
			selectedCircle.render(shaders);
		}

		if(Client.instance.getPlayerInfo().mvt.state == Movement.MvtState.RUN && Client.instance.getPlayerInfo().mvt.clickedTarget) {
			moveCross.render(shaders);
		}

		setProjectorLight();
		prepareRendering();

		step  = STEP.TRANSPARENT;
		zg = zGraph[currentZone];


		shaders.end();
		shaders.alphaShader.begin(); {
			for (; zg != null; zg = zg.next)
				for (Obj3D o = zg.objAlphas.nextObj; o != null; o = o.nextObj)
					o.render(shaders);
		} shaders.end();

		doFX(shaders.alphaNLShader, STEP.FX, fxPlayers);
		doFX(shaders.electricShader, STEP.ELECTRO, fxElectricPlayers);
		doFX(shaders.ballShader, STEP.FX_DISCARD, fxDiscardPlayers);
		// Fire and magic effects advance time 100 times per elapsed unit when `GUI.isWR()` holds,
		// and 10 times otherwise.
		doFX(shaders.fireShader, STEP.FX_FIRE, fxFirePlayers, GUI.isWR() ? 100 : 10);
		doFX(shaders.magicShader, STEP.FX_MAGIC, fxMagicPlayers, GUI.isWR() ? 100 : 10);
		doFX(shaders.bloomShader,STEP.FX_BLOOM, fxBloomPlayers);
		doFX(shaders.borderShader, STEP.FX_BORDER, fxBorderPlayers);

		shaders.begin(shaders.alphaNLShader);

		step = STEP.EXTANIM;
		currExtra =  extra.nextAnim;
		renderExtra(currExtra);

		shaders.end();


		shaders.begin(shaders.projTexShader);

		step = STEP.FXE;
		// `play` returns true once an emitter is finished; it is unlinked and terminated, and the
		// walk continues through its still-intact `next`.
		for (FXEmitter fxe =  fxEmitts.next; fxe.next != null; fxe = fxe.next) {
			if (fxe.play(Gdx.graphics.getDeltaTime())) {
				fxe.next.previous = fxe.previous;
				fxe.previous.next = fxe.next;
				fxe.terminate();
			}
		}

		setAmbiantLight(Client.instance.getPlayerInfo().anim);
		prepareRendering();

		step = STEP.WEATHER;
		if(!weather.running)
			weather.run();

		loopingSnd.play();


		// Drawn last with its own shader, and only for an object flagged during this frame.
		if(HidableObj3D.inFrontOfCam != null) {
			shaders.end();
			shaders.begin(shaders.ifocShader);
			HidableObj3D.inFrontOfCam.forceRender(shaders);
		}


		step = STEP.DISCARDED_ALPHA_NL;
		zg = zGraph[currentZone];
		shaders.end();
		shaders.begin(shaders.alphaNLShader); {
			renderObjs(zg.objAlphaDiscardedNL, zg);
		}

		step = STEP.DISCARDED_ALPHA;
		zg = zGraph[currentZone];
		shaders.end();
		shaders.begin(shaders.alphaShader);
		{
			renderObjs(zg.objAlphaDiscarded, zg);
		}

		doFX(shaders.boneFXShader, STEP.FX_BONE, fxBonePlayers);

		Fx3D.bloomHandler.render();


		playerHeight = Client.instance.getPlayerInfo().anim.y;


		step = STEP.UI;
		cam.computeCam(currentZone, Client.instance.currentGame.players[Client.instance.playerId].anim);
		// 999 is consumed here as a one-shot request: it is reset to 0 and the player is sent
		// toward the farthest point in the input direction relative to the camera angle.
		if(cam.steering == 999) {
			cam.steering = 0;
			Anim3D anim = Client.instance.getPlayerInfo().anim;
			Vector3 v3 = gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x, anim.z, anim.y, ioCtrller.computeDirection(), getCam().angle);
			ioCtrller.moveToLocation(v3, false, false);
		}
		shaders.end();
		ui.render();
	}

	public void add2Debug(Location loc) {
		Obj3D debug = CharacterHall.carpet.clone();
		debug.setFrom(loc);
		if(debugs == null)
			debugs = debug;
		else {
			debug.nextObj =  debugs;
			debugs = debug;
		}
	}

	/**
	 * Extras that are not started are skipped; out-of-sight ones are still animated and rendered,
	 * but between `inhibates` and `disinhibates`.
	 */
	private void renderExtra(Anim3D currExtra) {
		for (;
			 currExtra.nextAnim != null; currExtra = currExtra.nextAnim) {
			scope.set(currExtra.x, currExtra.y, currExtra.z);
			scope = scope.prj(cam.combined);
			boolean isOutOfSight = Math.abs(scope.x) > 1f || Math.abs(scope.y) > 1f;
			if(currExtra.isStarted())
				if(isOutOfSight) {
					currExtra.inhibates();
					currExtra.animateAndTransform();
					currExtra.render(shaders);
					currExtra.disinhibates();
				} else {
					currExtra.animateAndTransform();
					currExtra.render(shaders);
				}
		}
	}

	private void doFX(ShaderProgram s, STEP  stepFX, Fx3D.FXPlayer fxSentinel) {
		doFX(s, stepFX, fxSentinel, 10);
	}

	/**
	 * tStep scales elapsed time into `u_time`, for example 0.5 * 10 = 5; `u_origin` is passed in
	 * x, z, y order; players whose `play` returns true are unlinked and released.
	 */
	private void doFX(ShaderProgram s, STEP  stepFX, Fx3D.FXPlayer fxSentinel, float tStep) {
		shaders.begin(s); {
			prepareRendering();
			step = stepFX;
			for (Fx3D.FXPlayer fxp =  fxSentinel.next;
				 fxp.next != null; fxp = fxp.next) {
				s.setUniformf("u_time", fxp.elapsed * tStep);
				s.setUniformf("u_origin", fxp.anim.x, fxp.anim.z, fxp.anim.y);
				s.setUniformf("u_h", fxp.anim.y);
				fxp.anim.alpha = 2;
				if (fxp.play(shaders)) {
					fxp.next.previous = fxp.previous;
					fxp.previous.next = fxp.next;
					fxp.released();
				}
			}
		} shaders.end();
	}


}
