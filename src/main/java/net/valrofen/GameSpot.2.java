package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.CESoundHandler;
import net.ce.Chunk;
import net.ce.ClassMapper;
import net.ce.ClientMap;
import net.ce.I18N;
import net.ce.Log;
import net.ce.Map;
import net.ce.MapCltDecoder;
import net.ce.MapCmpDecoder;
import net.ce.common.HeightMapZone;
import net.ce.gfx.Anim3D;
import net.ce.gfx.ExtLoader;
import net.ce.gfx.Extension3D;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.britenix.floods.FloodsException;
import net.britenix.util.FileLineReader;
import net.britenix.util.struct.SmallArray;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.gui.S3DScene;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Conf;
import net.valrofen.util.GameHelper;
import net.valrofen.util.InputManager;
import net.valrofen.util.Movement;

/*
 * In-game scene: loads the map, the player and mobs, the ambiance and effects, and sets up input.
 */
public class GameSpot extends S3DScene {
	class ZoneGraph {
		ZoneGraph next;
		Obj3D objs = new Obj3D();
		Obj3D objAlphas = new Obj3D();
		Obj3D objWalkable = new Obj3D();
		Obj3D objAlphaWalkable = new Obj3D();
		Obj3D objAlphaDiscarded = new Obj3D();
		Obj3D objAlphaDiscardedNL = new Obj3D();

		public ZoneGraph() {
		}
	}
	public static GameInputController ioCtrller;
	public static Obj3D moveCross;
	public static Obj3D selectedCircle;
	public static final Weather sunny = new Weather() {
		@Override
		public void run() {
		}
	};
	private final ExtLoader.ExtRegister registrar = new ExtLoader.ExtRegister() {
		public Obj3D obj;
		private float yOffset;

		@Override
		public void registerEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy) {
			// The emitter takes the current obj at creation, so setObj must be called before
			// registering.
			FXEmitter fxe = new FXEmitter(fx, obj, numOfPlayer, delay, antropy) {
				@Override
				protected void schedulePlayer(Fx3D.FXPlayer fxp) {
					// yOffset is read when a player is scheduled, not when the emitter is made. A
					// later setYoffset call therefore moves players from every emitter built by
					// this registrar.
					fxp.anim.y += yOffset;
					GameSpot.this.addFxPlayer(fxp);
				}
				@Override
				protected void count() {
				}
			};
			GameSpot.this.registerEmitter(fxe);
		}
		@Override
		public void registerAnim(Anim3D anim, boolean useBone) {
			anim.translateFrom(obj);
			anim.alpha = 2;
			anim.lock = false;
			anim.run(0, true);
			if (useBone) {
				add2AnimList(extraBoned, anim);
			} else {
				add2AnimList(extra, anim);
			}
		}
		@Override
		public Obj3D getObj() {
			return obj;
		}
		@Override
		public void setObj(Obj3D obj) {
			this.obj = obj;
		}
		@Override
		public void registerAmbiance(byte lightType, float x, float y, float z) {
			switch (lightType) {
			// Types 0, 4 and any unknown type replace the whole ambiance with a single light.
			case 4:
				ambiance = new StickAmbiance(x, y, z);
				break;
			case 0:
				ambiance = new FireAmbiance(x, y, z);
				break;
			// Types 2, 3, 5 and 6 gather lights into one multi-light ambiance, made on its first
			// light along with the 16-slot lights array. All such lights for a map must share one
			// type, and no single-light type may come first, or the cast below throws
			// ClassCastException.
			case 2: {
				if (ambiance == null) {
					ambiance = new FireMultiAmbiance();
					lights = new PerspectiveCamera[16];
				}
				G3DScene.FireMultiAmbiance amb = (G3DScene.FireMultiAmbiance) ambiance;
				amb.addLight(x, y, z);
				break;
			}
			case 3: {
				if (ambiance == null) {
					ambiance = new FireMultiAmbianceZone();
					lights = new PerspectiveCamera[16];
				}
				G3DScene.FireMultiAmbianceZone ambz = (G3DScene.FireMultiAmbianceZone) ambiance;
				ambz.addLight(x, y, z);
				break;
			}
			case 5: {
				if (ambiance == null) {
					ambiance = new HardFireAmbiance();
					lights = new PerspectiveCamera[16];
				}
				G3DScene.HardFireAmbiance ambi = (G3DScene.HardFireAmbiance) ambiance;
				ambi.addLight(x, y, z);
				break;
			}
			case 6: {
				if (ambiance == null) {
					ambiance = new TorchAmbienceZone();
					lights = new PerspectiveCamera[16];
				}
				G3DScene.TorchAmbienceZone ambis = (G3DScene.TorchAmbienceZone) ambiance;
				ambis.addLight(x, y, z);
				break;
			}
			default:
				ambiance = new CleanAmbiance(x, y, z);
				break;
			}
		}
		@Override
		public void registerSound(Obj3D src, String name, float r) {
			CESoundHandler.CESound ceSnd = new CESoundHandler.CESound(name, r);
			src.sndSrc = ceSnd;
		}
		@Override
		public void setYoffset(float yOffset) {
			this.yOffset = yOffset;
		}
		@Override
		public void registerDynaSound(String name, byte id) {
			CharacterHall.soundHandler.loadDyna(id, name);
		}
		@Override
		public void registerFireEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy) {
			FXEmitter fxe = new FXEmitter(fx, obj, numOfPlayer, delay, antropy) {
				@Override
				protected void schedulePlayer(Fx3D.FXPlayer fxp) {
					fxp.anim.y += yOffset;
					GameSpot.this.addFxPlayer(fxFirePlayers, fxp);
				}
				@Override
				protected void count() {
				}
			};
			GameSpot.this.registerEmitter(fxe);
		}
	};
	private Vector3 scope = new Vector3();

	public short[] tarIds = new short[5];
	public byte[] tarTypes = new byte[5];
	public SmallArray multipleTargetAttack = new SmallArray((byte) 5);
	public final CallBack attackCB = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			Anim3D playerAnim = Client.instance.getPlayerInfo().anim;
			// Coordinates are passed as x, z, y. tar must be set before this runs.
			Client.instance.attack(playerAnim.x, playerAnim.z, playerAnim.y, playerAnim.rotation, tar.id, tar.type);
			return false;
		}
	};
	public final CallBack attackCallBack = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			// When the attack animation ends, a living player returns to idle, or to moving if a
			// move key is still held. A dead player is left as is.
			if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.DEAD) {
				if (ioCtrller.isNotMoveKeyPushed()) {
					Client.instance.getPlayerInfo().anim.lock = false;
					Client.instance.getPlayerInfo().action = ClientActor.ActorAction.IDLE;
					Client.instance.getPlayerInfo().anim.run(0, true);
				} else {
					Client.instance.getPlayerInfo().anim.lock = false;
					Client.instance.getPlayerInfo().action = ClientActor.ActorAction.MOVE;
					Client.instance.getPlayerInfo().anim.smoothRun(5, true);
				}
			}
			return false;
		}
	};
	public Anim3D.AnimSentinel extra = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel extraBoned = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel players = new Anim3D.AnimSentinel(true);
	public Fx3D.FXPlayerSentinel fxPlayers = new Fx3D().new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxEarlyPlayers = new Fx3D().new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxFirePlayers = new Fx3D().new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxMagicPlayers = new Fx3D().new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxElectricPlayers = new Fx3D().new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxDiscardPlayers = new Fx3D().new FXPlayerSentinel(true);
	public LoopingSnd loopingSnd = LoopingSnd.NONE;
	public ValrofenHandler psCtxt = null;
	public Fx3D.FXPlayerSentinel[] shaderPlays = { fxFirePlayers, fxDiscardPlayers, fxElectricPlayers, fxPlayers, fxEarlyPlayers,
			fxMagicPlayers };
	ZoneGraph[] zGraph;
	public byte[] waterMaps;
	public Anim3D[] mobTemplates;
	public ClientActor tar;
	float loading = 0;
	long delay;
	private void outOfMenu() {
		ioCtrller.clear();
		ioCtrller.menuMode(false);
	}
	Music music;
	public ClientMap gMap;
	public int mapOrientCorrectness;

	MutableActorInfo pInfo;
	private void startMusic(FileHandle fh) {
		music = Gdx.audio.newMusic(fh);
		music.setLooping(true);
		music.setVolume(CESoundHandler.masterVolume);
		music.play();
	}
	private void initMobTemplates() throws IOException {
		mobTemplates = new Anim3D[Client.instance.currentGame.mobTypes.length];
		for (int i = 0; i < Client.instance.currentGame.mobTypes.length; i++) {
			mobTemplates[i] = GameHelper.getMob(Client.instance.currentGame.mobTypes[i]);
		}
		// 100 slots beyond the initial mob count. For example, mobNum 20 gives 120 slots.
		Client.instance.currentGame.mobs = new ClientActor[Client.instance.currentGame.mobNum + 100];
	}
	private void initMap() {
		// One 10240-byte buffer is reused for the .cmp and then the .clt file.
		ByteBuffer bb = ByteBuffer.wrap(new byte[10240]);
		gMap = new ClientMap();
		try {
			Map.readMapPartFile(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".cmp").read(), bb);
			byte[] buff = bb.array();
			MapCmpDecoder mapCmpDecoder = new MapCmpDecoder() {
				@Override
				protected void zoneAndColisions(ClassMapper[] colliders, int width, Chunk[][] map, byte[][] zoneLinks,
						HeightMapZone[] maps) throws FloodsException {
					try {
						gMap.loadCommon(colliders, width, map, zoneLinks, maps);
					} catch (Exception e) {
						throw new FloodsException("Unable to load map", e);
					}
				}
				@Override
				public byte getMsgSize() {
					return 2;
				}
			};
			mapCmpDecoder.decode(buff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Map.readMapPartFile(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".clt").read(), bb);
			FileHandle ext = CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".ext");
			// mapOrientCorrectness stays at its previous value, initially 0, when the map has no
			// .ext file.
			if (ext.exists()) {
				mapOrientCorrectness = ExtLoader.load(ext);
			}
			byte[] buff = bb.array();
			MapCltDecoder mapCltDecoder = new MapCltDecoder() {
				@Override
				protected void meshes(ClassMapper[] meshes, short[][] meshZone) {
					gMap.loadClient(meshes, meshZone);
				}
				@Override
				public byte getMsgSize() {
					return 2;
				}
			};
			mapCltDecoder.decode(buff);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void initInSceneUIElements() throws FileNotFoundException {
		Anim3D players = this.players.nextAnim;
		// Stops before the last node, the one whose nextAnim is null, so that node is never made
		// selectable.
		while (players.nextAnim != null) {
			add2SelectableActors(players);
			players = players.nextAnim;
		}

		moveCross = GameHelper.loadUIObj("move");
		moveCross.scale = 2;
		moveCross.alpha = 1;

		selectedCircle = GameHelper.loadUIObj("selected");
		selectedCircle.scale = 2;
		selectedCircle.alpha = 1;
	}
	private void initLevel() {
		Obj3D[] meshObjs = gMap.meshes;
		int meshCount = meshObjs.length;
		for (int i = 0; i < meshCount; i++) {
			Obj3D obj = meshObjs[i];
			obj.transform(obj.x, obj.z, obj.y, obj.rotation, obj.scale);
			if (obj.isActionable()) {
				add2Actionables(obj);
			}
			try {
				registrar.setObj(obj);
				ExtLoader.registerIfNeeded(obj, registrar, obj.getMapExtId());
			} catch (IOException e) {
				Log.log("Missing map extension", e, Level.WARNING);
			}
		}
		zGraph = new ZoneGraph[gMap.meshZone.length];
		byte zoneId = 0;
		short[][] zoneArr = gMap.meshZone;
		int zoneCount = zoneArr.length;
		// zGraph[i] heads a chain: the zone's own node, then one new node per linked zone, in link
		// order.
		for (int i = 0; i < zoneCount; i++) {
			short[] meshIds = zoneArr[i];
			ZoneGraph zg = createGraphNode(meshIds);
			zGraph[zoneId] = zg;
			byte[] linkedZones = gMap.getLinkedZone(zoneId);
			if (linkedZones != null) {
				for (byte lz : linkedZones) {
					zg.next = createGraphNode(gMap.meshZone[lz]);
					zg = zg.next;
				}
			}
			zoneId++;
		}
	}
	private ZoneGraph createGraphNode(short[] meshIds) {
		ZoneGraph zg = null;
		if (meshIds != null) {
			zg = new ZoneGraph();
			// Each list head is an empty Obj3D. Meshes are appended through nextObj.
			Obj3D currO = zg.objs;
			Obj3D currAlpha = zg.objAlphas;
			Obj3D currWalk = zg.objWalkable;
			Obj3D currAlphaWalk = zg.objAlphaWalkable;
			Obj3D currAlphaDiscarded = zg.objAlphaDiscarded;
			Obj3D currAlphaDiscardedNL = zg.objAlphaDiscardedNL;
			// selectable is tested before alpha, so walkable meshes go to a walkable list whatever
			// their alpha. Actionable meshes are left out of every list.
			for (short meshId : meshIds) {
				Obj3D obj = gMap.meshes[meshId];
				if (!obj.isActionable()) {
					if ((obj.selectable % 10) == 1) {
						currWalk.nextObj = obj;
						currWalk = obj;
					} else if ((obj.selectable % 10) == 2) {
						currAlphaWalk.nextObj = obj;
						currAlphaWalk = obj;
					} else if (obj.alpha == 1) {
						currAlpha.nextObj = obj;
						currAlpha = obj;
					} else if (obj.alpha == 6) {
						currAlphaDiscarded.nextObj = obj;
						currAlphaDiscarded = obj;
						// After sorting, the list rather than alpha marks the mesh as discarded.
						obj.alpha = 0;
					} else if (obj.alpha == 8) {
						currAlphaDiscardedNL.nextObj = obj;
						currAlphaDiscardedNL = obj;
						obj.alpha = 0;
					} else {
						currO.nextObj = obj;
						currO = obj;
					}
				}
			}
		}
		return zg;
	}
	private void initPlayerAnim() throws IOException {
		ClientActor p = Client.instance.currentGame.players[Client.instance.playerId];
		// Models in row 0 are scaled to .6 and those in row 1 to 1. Row 1 must be at least as long
		// as row 0.
		for (int i = 0; i < CharacterHall.charactersModels[0].length; i++) {
			CharacterHall.charactersModels[0][i].resize(.6f);
			CharacterHall.charactersModels[1][i].resize(1);
		}
		// Even equipment slots are scaled to .8 and odd slots to 1. The bound check covers an
		// odd-length array.
		for (int i = 0; i < CharacterHall.allEquipmentObjs.length; i += 2) {
			if (CharacterHall.allEquipmentObjs[i] != null) {
				CharacterHall.allEquipmentObjs[i].resize(.8f);
			}
			if (i + 1 < CharacterHall.allEquipmentObjs.length && CharacterHall.allEquipmentObjs[i + 1] != null) {
				CharacterHall.allEquipmentObjs[i + 1].resize(1);
			}
		}
		p.anim = GameHelper.getCharacter(p);
		p.anim.id = p.id;
		p.anim.type = Obj3D.TYPE.PLAYER;

		p.anim.run(0);
		p.action = ClientActor.ActorAction.IDLE;
		p.mvt = new Movement(p);
		addPlayer(p);

		// extension slot 0 holds the weapon, slot 1 the armor
		p.anim.addExtension(new Extension3D[] { null, null });
		if (Client.instance.isWeaponEquipped()) {
			// The weapon is chosen by skin and deep-cloned from the shared table. The armor is
			// looked up by id.
			p.anim.setExtension((short) 0, CharacterHall.allEquipmentObjs[Client.instance.character.equipments[0].skin].deepClone());
			p.anim.showExtension(0, true);
		} else {
			p.anim.showExtension(0, false);
		}
		if (Client.instance.isArmorEquipped()) {
			Obj3D eo = CharacterHall.getEquipmentObj(p.model, Client.instance.character.equipments[1].id);
			p.anim.setExtension((short) 1, eo);
			p.anim.showExtension(1, true);
		} else {
			p.anim.showExtension(1, false);
		}
		CESoundHandler.setAuditor(p.anim);
	}
	public Anim3D addPlayer(ClientActor p) {
		// Inserts right after the head node. This needs players.nextAnim to be non-null.
		p.anim.nextAnim = players.nextAnim;
		p.anim.previousAnim = players;
		players.nextAnim.previousAnim = p.anim;
		players.nextAnim = p.anim;
		return p.anim;
	}
	public Anim3D removePlayer(ClientActor p) {
		// Unlinks from both neighbours. The removed anim keeps its own links.
		p.anim.nextAnim.previousAnim = p.anim.previousAnim;
		p.anim.previousAnim.nextAnim = p.anim.nextAnim;
		return p.anim;
	}
	@Override
	protected void initCam() {
		this.cam = new G3DScene.GameCam(70, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		// Uses pInfo, which stage 1 sets. The map's 2D y becomes the world z.
		cam.init(39.4f, 20, 34.39f, new Vector3(pInfo.location.x, 0, pInfo.location.y));
		light.position.set(cam.position);
	}

	public GameSpot() {
	}

	public GameSpot(InputMultiplexer im) {
		this.im = im;
		im.addProcessor(ui);

	}
	public void enableCtrller() {
		InputManager.add(im, ioCtrller);
	}
	public Weather weather = sunny;
	public void weather(boolean rain) {
		if (rain) {
			// Every rain call builds a new Weather. Clear weather reuses the shared sunny
			// instance.
			weather = new Weather(CharacterHall.soundHandler.rain, this, CharacterHall.rainFX, Client.instance.getPlayerInfo().anim, (byte) 15,
					0.012f, 10);
		} else {
			weather = sunny;
		}
	}
	@Override
	protected void initController() {
		ioCtrller = new GameInputController(this);
	}
	InputMultiplexer im;
	@Override
	public float create() throws IOException {
		if (loading != 1) {
			// Parsed only once. A label such as "3,7" gives {3, 7}. Each entry must fit a byte, or
			// Byte.parseByte throws.
			if (waterMaps == null) {
				String[] ws = I18N.getAssetLabel("water").split(",");
				waterMaps = new byte[ws.length];
				for (int j = 0; j < ws.length; j++) {
					waterMaps[j] = Byte.parseByte(ws[j]);
				}
			}
			// The game is reported not ready on every call until stage 9 sets it ready again.
			Client.instance.setGameReady(false);
			// Each call runs one loading stage and returns the new progress. The case is progress
			// times ten, truncated: .1 gives 1, .2 gives 2, .3 gives 3, .9 gives 9. Stages 4 to 8
			// do not exist, so progress jumps from .3 to .9.
			switch ((int) (loading * 10)) {
			case 0: // Loading map
				GameInputController.pin = false;
				Log.startTimer();
				loading = .1f;
				String mapName = I18N.getAssetLabel("game.map." + Client.instance.currentGame.info.i18nMap);
				Client.instance.loading.setMsg(mapName);
				break;
			case 1:
				pInfo = Client.instance.currentGame.players[Client.instance.playerId];
				im.addProcessor(ui);
				initMap();
				loading = .2f;
				Log.time("init map");
				break;
			case 2: // Load current player
				initPlayerAnim();
				short playerId = pInfo.id;
				buildPlayerStamp(playerId);
				Log.time("init player");
				initMobTemplates();
				Client.instance.currentGame.initMobsAvatars();
				loading = .3f;
				Log.time("init mobs");
				break;
			case 3:
				initLevel();
				Log.time("init level");
				loading = .9f;
				break;
			case 9:
				initInSceneUIElements();
				// cam is first used below, after super.create().
				super.create();
				cam.initZones(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".cam").readString().split("\n"));
				cam.setLastPosition(GameHelper.getPosition(getCurrentPlayer().anim));
				// Game type 3 switches the camera to arena mode.
				if (Client.instance.currentGame.info.i18nType == 3) {
					getCam().arena();
				}
				loading = 1;
				try {
					// The track is looked up in this order: map_X.mp3, then map_X_link.mp3, then
					// map_X_loop.mp3. The link file's content names the asset to play. A loop file
					// selects the looping pond sound instead of music.
					FileHandle fh = CE.getAssetFileHandle("map_" + Client.instance.currentGame.info.i18nMap + ".mp3");
					if (!fh.exists()) {
						fh = CE.getAssetFileHandle("map_" + Client.instance.currentGame.info.i18nMap + "_link.mp3");
						if (!fh.exists()) {
							if (CE.getAssetFileHandle("map_" + Client.instance.currentGame.info.i18nMap + "_loop.mp3").file().exists()) {
								loopingSnd = new LoopingSnd(CharacterHall.soundHandler.pond, 9);
								loopingSnd.t = 8;
							} else {
								Log.log("No sound track for map " + Client.instance.currentGame.info.i18nMap, Level.WARNING);
							}
						} else {
							String link = FileLineReader.readContent(fh.file().getAbsolutePath());
							fh = CE.getAssetFileHandle(link);
							startMusic(fh);
						}
					} else {
						startMusic(fh);
					}
				} catch (Exception e) {
					Log.log("Unable to load sound track", e, Level.WARNING);
				}
				Log.time("init ui");
				Client.instance.setGameReady(true);
				break;
			default:
				break;
			}
		}
		return loading;
	}

}
