/*
 * Runs the in-game scene: create() loads it one stage per call and returns a progress fraction,
 * and render() then draws each frame while also draining the network event queue and updating the
 * HUD. The SGUI held in ui builds the HUD widgets in its create() and moves the floating name tags
 * every frame. Control, StatFrame, Target, ChatAndTime and Info keep HUD state that the renderer,
 * the dialogs and the input controller all read and change. Adding to an actor, loot, effect,
 * emitter or tag list links the new node next to a sentinel in constant time, and removal splices
 * its neighbours together, so passes can unlink nodes while they walk them. render() reads zGraph,
 * gMap and the player's animation, which only the loading stages set.
 */
package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.CESoundHandler;
import net.ce.Chunk;
import net.ce.ClassMapper;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Location;
import net.ce.Log;
import net.ce.Map;
import net.ce.MapCltDecoder;
import net.ce.MapCmpDecoder;
import net.ce.common.HeightMapZone;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Browsable;
import net.ce.gfx.ExtLoader;
import net.ce.gfx.Extension3D;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.GDecal;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.ce.gfx.GProgress;
import net.ce.gfx.GTelex;
import net.ce.gfx.GTexture;
import net.ce.gfx.HidableObj3D;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PaddedIcons;
import net.britenix.CallBack;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.FileLineReader;
import net.britenix.util.StringUtil;
import net.britenix.util.struct.SmallArray;
import net.valrofen.common.CSTE;
import net.valrofen.common.Equipment;
import net.valrofen.common.GameActor;
import net.valrofen.common.InventoryItem;
import net.valrofen.common.ItemAction;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SkillCfg;
import net.valrofen.gui.AdvDialog;
import net.valrofen.gui.ClanDialog;
import net.valrofen.gui.MenuDialog;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.gui.SlotBar;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Conf;
import net.valrofen.util.GameHelper;
import net.valrofen.util.InputManager;
import net.valrofen.util.LootArray;
import net.valrofen.util.Movement;
import net.valrofen.util.SocialInitiator;
import net.valrofen.util.SoundHandler;
import net.valrofen.util.VoIP;

/**
 * In-game scene: loads the map, the player and mobs, the ambiance and effects, and sets up input.
 * Scene that draws one game frame as a fixed series of shader passes; each pass sets `step` first,
 * and most lists are sentinel-linked, so loops stop at the node whose next link is null.
 * Game scene holding the in-game HUD: chat field, timer, target and the on-screen controls.
 */
public class GameSpot extends S3DScene {
	/**
	 * Shared input controller, created by initController and read statically by dialogs, buttons
	 * and the renderer; dispose only clears its link back to the game, so the object stays
	 * reachable through this field.
	 */
	public static GameInputController ioCtrller;

	/**
	 * Head of the floating name-tag list; the true argument makes the constructor also create the
	 * tail node, so an empty list is head then tail, and walks end at the node whose next is null.
	 */
	public final InfoStamp stamps = new InfoStamp(true);
	public int score;
	public GTelex telex;
	/**
	 * Announcement banner built in ui.create; annouce, warn and stackAnnouce move it to the zoomed
	 * centre, a third of the zoom height higher, before each message.
	 */
	public GAnnounce annouce;
	/**
	 * While true, every ui.render sends the client back to the character hall in register mode,
	 * with the character's skin reset to 0.
	 */
	public boolean restat = false;
	/**
	 * Wall-clock time taken at the start of each render. checkAlive compares it with the current
	 * time, loot expiry and the spell-cast timeout are measured against it, and move() uses its
	 * last digits as splash jitter.
	 */
	public long lastRendered;
	/**
	 * Clan invitation dialog; its displayed flag follows every show call, so other code can tell
	 * whether it is open.
	 */
	public JoinClanDlg joinClan;

	/**
	 * Travel confirmation dialog; goToSpawn fills in its map and spawn ids before showing it.
	 */
	MapDlg mapDlg;

	/**
	 * The local player's actor, set in loading stage 1; initCam reads its location, so it must be
	 * set before super.create runs in stage 9.
	 */
	MutableActorInfo pInfo;
	public BattleScore battle;
	FileHandle s;
	/**
	 * Objects that have a game action. add2Actionables appends them before the tail sentinel, so
	 * walks see them in insertion order; the ACTION pass, the mini map and the inventory sell
	 * check all walk this list.
	 */
	public Anim3D.ActionnableSentinel actionnableActors = new Anim3D.ActionnableSentinel(true);
	public Target target;
	public Info infoBar;
	public Label.LabelStyle hitStyle, xpStyle, healStyle, uiStyle, uiRedStyle, worldStyle;
	public Label.LabelStyle stampStyle;
	public final Control controls = new Control();
	/**
	 * Loading progress returned by create(). The switch casts loading * 10 to int, so .1f, .2f,
	 * .3f and .9f pick stages 1, 2, 3 and 9, and 1 means loading is finished.
	 */
	float loading = 0.f;
	/**
	 * Created by the Target constructor, so anything that reads it (ChatAndTime places its www
	 * button from statFrame.y) must run after target is built.
	 */
	StatFrame statFrame;
	public BrowsableDialog deathDlg;
	public ChatAndTime chatAnTime;
	/**
	 * Map geometry, collisions and zone links; initMap fills it in loading stage 1, and it is
	 * queried for shadows, spell lines, walkables and the mini map.
	 */
	public ClientMap gMap;
	/**
	 * HUD layer passed as the underlying layer of every dialog; on touch devices it also holds the
	 * attack and auto-select buttons and their frames.
	 */
	public GLayer gui;

	/**
	 * Ground marker shown while the player runs to a clicked point; loaded in loading stage 9 and
	 * disposed with the scene.
	 */
	public static Obj3D moveCross;
	public static Obj3D selectedCircle;
	/**
	 * Default weather whose run does nothing; weather(false) switches back to it, and render calls
	 * run only while running is false.
	 */
	public static final Weather sunny = new Weather() {
		@Override
		public void run() {
		}
	};
	/**
	 * Receives the lights, sounds, emitters and animations that ExtLoader finds for a map mesh.
	 * initLevel calls setObj with each mesh before registerIfNeeded, so obj is the mesh those
	 * registrations attach to.
	 */
	private final ExtLoader.ExtRegister registrar = new ExtLoader.ExtRegister() {
		public Obj3D obj;
		// Vertical lift added to each effect player an emitter schedules; set through setYoffset.
		private float yOffset;

		// Emitters registered here schedule their players into fxPlayers, which the FX pass draws
		// with the alphaNL shader; count is overridden to do nothing.
		@Override
		public void registerEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy) {
			FXEmitter fxe = new FXEmitter(fx, obj, numOfPlayer, delay, antropy) {
				@Override
				protected void schedulePlayer(Fx3D.FXPlayer fxp) {
					fxp.anim.y += yOffset;
					GameSpot.this.addFxPlayer(fxp);
				}
				@Override
				protected void count() {
				}
			};
			GameSpot.this.registerEmitter(fxe);
		}
		// Places the animation on the current mesh and starts it at frame 0. Boned ones go to
		// extraBoned, drawn under the bone shader, and the rest go to extra, drawn in the EXTANIM
		// pass.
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
		// Types 0 and 4, and any unknown type, replace the ambiance with a single light. Types 2,
		// 3, 5 and 6 create their multi-light ambiance and a 16-slot light array only while
		// ambiance is null, then add one light per call. Later calls cast the existing ambiance to
		// the same kind, so one map uses only one multi-light type.
		@Override
		public void registerAmbiance(byte lightType, float x, float y, float z) {
			switch (lightType) {
			case 4:
				ambiance = new StickAmbiance(x, y, z);
				break;
			case 0:
				ambiance = new FireAmbiance(x, y, z);
				break;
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
		// Attaches a positional sound of range r to the source object, which keeps it in sndSrc.
		@Override
		public void registerSound(Obj3D src, String name, float r) {
			CESoundHandler.CESound ceSnd = new CESoundHandler.CESound(name, r);
			src.sndSrc = ceSnd;
		}
		@Override
		public void setYoffset(float yOffset) {
			this.yOffset = yOffset;
		}
		// Loads a sound under the given id into the shared sound handler.
		@Override
		public void registerDynaSound(String name, byte id) {
			CharacterHall.soundHandler.loadDyna(id, name);
		}
		// Same as registerEmitter, but the players go to fxFirePlayers and are drawn with the fire
		// shader.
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
	/**
	 * Scratch vector reused for every projection into clip space; after prj, a point with both x
	 * and y inside (-1, 1) counts as on screen.
	 */
	private Vector3 scope = new Vector3();

	public short[] tarIds = new short[5];
	public byte[] tarTypes = new byte[5];
	public SmallArray multipleTargetAttack = new SmallArray((byte) 5);
	/**
	 * Sends an attack packet at tar from the player's current position; it reads tar, which
	 * attack() sets first.
	 */
	public final CallBack attackCB = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			Anim3D playerAnim = Client.instance.getPlayerInfo().anim;
			Client.instance.attack(playerAnim.x, playerAnim.z, playerAnim.y, playerAnim.rotation, tar.id, tar.type);
			return false;
		}
	};
	/**
	 * Handed to lockRun when the attack animation starts. When the animation ends the lock is
	 * lifted, and the player goes back to idle (frame 0) if no move key is held or smoothly back
	 * to running (5) otherwise, unless the player has died meanwhile.
	 */
	public final CallBack attackCallBack = new CallBack() {
		@Override
		public boolean doWhenEnded() {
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
	/**
	 * Looping ambient sound, played every frame in the WEATHER pass; it stays NONE unless stage 9
	 * finds only a loop track for the map.
	 */
	public LoopingSnd loopingSnd = LoopingSnd.NONE;
	/**
	 * Script context, built on first use by getPH and reused for every hot item.
	 */
	public ValrofenHandler psCtxt = null;
	/**
	 * Item actions by item id; ids from the length on are hot item scripts (see triggerItem).
	 * Items 1 (health potion), 2 (experience potion), 6 (moon stone) and 9 (power-up) are used
	 * from the inventory; 3 (clan), 4 (inventory slot), 5 (experience boost) and 7 (drop boost)
	 * are shop purchases that the server acknowledges.
	 */
	public ItemAction[] itemAtions = { null, new ItemUse() {
		@Override
		public boolean doIt(byte slotIdx) {
			// healed, and the stock decreased, when the server answers hp
			boolean taken = controls.useHPPotz(slotIdx);
			if (taken)
				Client.instance.useItem(slotIdx);
			return taken;
		}
	}, new ItemUse() {
		// Sends the use itself and lowers the stock at once, unlike the health potion, which waits
		// for the server; refused within one second of the last one.
		@Override
		public boolean doIt(byte slotIdx) {
			return controls.useXPPotz(slotIdx);
		}
	}, new Purchase() {
		// Forwards the clan name and cost to the social link; the clan exists only once the server
		// creates it.
		@Override
		public boolean doIt(String name, long cost) {
			Client.instance.socialPlug.createClan(name, cost);
			return true;
		}
	}, new Purchase() {
		// Adds an inventory slot, then rebuilds the bar so the new slot appears.
		@Override
		public boolean doIt(String name, long cost) {
			Client.instance.character.addSlot();
			controls.rebuildInventory();
			return true;
		}
	}, new Purchase() {
		// Sets the xp boost counter that StatFrame shows in its premium row.
		@Override
		public boolean doIt(String name, long cost) {
			Client.instance.character.xpBoost = CSTE.TEN;
			return true;
		}
	}, new ItemUse() {
		@Override
		public boolean doIt(byte slotIdx) {
			// the weapon is enhanced, and the stock decreased, when the server answers enhance
			boolean taken = controls.useMoonStone(slotIdx);
			if (taken)
				Client.instance.useItem(slotIdx);
			return taken;
		}
	}, new Purchase() {
		@Override
		public boolean doIt(String name, long cost) {
			Client.instance.character.dropBoost = CSTE.TEN;
			return true;
		}
	}, null, new ItemUse() {
		// Turns on the power-up, which makes refreshStats multiply defence and attack by 1.2 and
		// shows its icon, then tells the server.
		@Override
		public boolean doIt(byte slotIdx) {
			// the stock decreases when the server answers used
			statFrame.powerUp();
			Client.instance.useItem(slotIdx);
			return true;
		}
	} };
	/**
	 * One chain per zone: the first node holds the zone's own meshes and each following node the
	 * meshes of one linked zone, so passes that walk the chain draw the current zone and its
	 * neighbours.
	 */
	ZoneGraph[] zGraph;
	/**
	 * One byte per map, parsed from the water asset label; a non-zero value is the water height at
	 * which move() spawns splash effects.
	 */
	public byte[] waterMaps;
	public Anim3D[] mobTemplates;
	/**
	 * Actor being attacked; attack() sets it before sending the attack.
	 */
	public ClientActor tar;
	long delay;
	Music music;
	/**
	 * Value returned by ExtLoader.load for the map's .ext file; the mini map derives its rotation
	 * count from it.
	 */
	public int mapOrientCorrectness;
	public Weather weather = sunny;
	InputMultiplexer im;

	/**
	 * Expiry data for up to 15 loots, keyed by the loot animation's id; the LOOTS pass drops
	 * entries whose time has run out.
	 */
	public final LootArray lootRefs = new LootArray(15);
	/**
	 * One decal shared by every loot; its texture and size are set for each loot, and the size is
	 * restored after each draw.
	 */
	private static final GDecal decal = new GDecal(3, 3, null, false, true, false);

	/**
	 * Installed in hidder at the start of each frame; each call returns the hidder for the next
	 * object, so hiding state is chained across the LEVEL pass.
	 */
	private final Obj3D.Hidder HIDDER_ON = new Obj3D.Hidder() {
		@Override
		public Obj3D.Hidder isHidden(G3DScene.GameCam cam, Obj3D that) {
			return that.isHidingCam(hidder, cam);
		}
	};

	public static Obj3D.Hidder hidder;
	/**
	 * Loot overlays, refilled each frame in the LOOTS pass and emptied again in the LOOTS_DECAL
	 * pass.
	 */
	public Anim3D lootDecals = Anim3D.createOverlayLinkedList();

	/**
	 * While false, render skips loots, ephemerals, actionables, mobs and players, and only
	 * switches to the bone shader.
	 */
	public boolean initCompleted;
	/**
	 * Actionable object in reach, recomputed every frame in the ACTION pass, where the last one in
	 * range wins; attack() and showBuyDlg act on it instead of fighting.
	 */
	public Obj3D pendingActionnable;

	/**
	 * Zone index into zGraph, used by every level pass and by getWalkablesForZone; starts at 1.
	 */
	byte currentZone = 1;

	public Anim3D.AnimSentinel mobs = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel loots = new Anim3D.AnimSentinel(true);
	/**
	 * Bewitched players in sight are added here during the PLAYERS pass and unlinked again in the
	 * HALO pass, so the list is empty between frames.
	 */
	public Anim3D halos = Anim3D.getHaloLinkList();
	public Obj3D ephemerals =  Obj3D.getLinkList();
	/**
	 * Debug markers: a plain null-terminated list that add2Debug grows at the front.
	 */
	public Obj3D debugs =  null;

	/**
	 * One list per effect pass; render drains each list with its own shader, so the list an effect
	 * is added to decides how it is drawn.
	 */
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
	/**
	 * Pass currently running; checkAlive reports it when a frame takes too long.
	 */
	private STEP step;
	public static Texture ghost;
	Obj3D ground;
	
	private final static Location tmpLoc = new Location();
	/**
	 * Actors that can be targeted; findNearest and auto-selection walk this list.
	 */
	public Anim3D.SelectableSentinel selectableActors = new Anim3D.SelectableSentinel(true);
	/**
	 * True while a BuyDialog is open, so attack() does not ask for the same shop again.
	 */
	public boolean lookigShop = false;
	
	public byte numOfTarget;
	float d;
	/**
	 * Caches of the walkable and road meshes of the current zone and its linked zones; filled on
	 * first use and emptied only by clearWalkables.
	 */
	public List<Obj3D> walkables = new ArrayList<>(100);
	public List<Obj3D> road = new ArrayList<>(100);

    /**
     * Indexed by byte 14 of a script's emitter data: 0 fire, 1 discard, 2 electric, 3 default, 4
     * early and 5 magic.
     */
    public Fx3D.FXPlayerSentinel[] shaderPlays = { fxFirePlayers, fxDiscardPlayers, fxElectricPlayers, fxPlayers,
            fxEarlyPlayers, fxMagicPlayers };
	public final TextureRegion fillHP = new TextureRegion(Client.bloodBar, 0, 0, Client.bloodBar.getWidth(),
			Client.bloodBar.getHeight());
	/**
	 * One-pixel-wide strip that is stretched to draw empty bars.
	 */
	public final TextureRegion emptyBAR = new TextureRegion(Client.hpBarTexture, 1, 0, 1, 3);

	/**
	 * Turned on by notifyChallenge for challenge 1 of map 4; StatFrame then draws animated drag
	 * arrows on Android touch devices.
	 */
	public static boolean tutoMode = false;
	public final static I18N.Counter challengeCounter = new I18N.Counter();
	public final TextureRegion fillXP = new TextureRegion(
			Client.hpBarTexture, 2, 0, 5, 1);

    /**
     * Base of the travel dialog; setMap builds the question from the map's label, and the confirm
     * action reads mapId and spawnId.
     */
    public abstract class MapDlg extends BrowsableDialog {
        byte mapId, spawnId;

        public MapDlg(int x, int y, GUI container, GLayer underLayer, String choice1, String choice2, String msg) {
            super(x, y, container, underLayer, choice1, choice2, msg);
        }

        public void setMap(byte id) {
            mapId = id;
            setMsg(I18N.getGUILabel("gui.msg.goto") + I18N.getAssetLabel("game.map." + id));
        }

        public void setSpawnSpot(byte sid) {
            spawnId = sid;

        }

    }

	public abstract class JoinClanDlg extends BrowsableDialog {
		public boolean displayed;

		public JoinClanDlg(int x, int y, GUI container, GLayer underLayer, String guiLabel) {
			super(x, y, container, underLayer, guiLabel);
		}

		public JoinClanDlg(int x, int y, SGUI container, GLayer underLayer, String choice1, String choice2, String msg) {
			super(x, y, container, underLayer, choice1, choice2, msg);
		}

		/**
		 * Keeps displayed in step with the real visibility on every show and hide.
		 */
		@Override
		public void show(boolean b, GameInputController imputCtrller) {
			super.show(b, imputCtrller);
			displayed = b;
		}
	}

	/**
	 * HUD root sized to the zoomed screen; its create builds every widget, and its render places
	 * the name tags before drawing.
	 */
	public SGUI ui = new SGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false) {
		private byte rebornIn = 5;
		final Vector3 v3 = new Vector3();

		// Order matters here. Label styles come first because Info, Target and the tags use them;
		// Target comes before ChatAndTime because it creates statFrame; the direction pad comes
		// before ChatAndTime because the party list is placed from it; and the bars are built
		// before currentSlotBar is set.
		@Override
		public void create() {
			skin.getFont("default-font").setScale(1.f);

			stampStyle = skin.getStyle("fixedlen", Label.LabelStyle.class);
			hitStyle = skin.getStyle("hit", Label.LabelStyle.class);
			healStyle = skin.getStyle("heal", Label.LabelStyle.class);
			xpStyle = skin.getStyle("xp", Label.LabelStyle.class);
			uiStyle = skin.getStyle("default", Label.LabelStyle.class);
			uiRedStyle = skin.getStyle("uiRed", Label.LabelStyle.class);
			worldStyle = skin.getStyle("world", Label.LabelStyle.class);

			annouce = new GAnnounce(true, worldStyle, 4, this);
			annouce.setBold();
			infoBar = new Info("", uiStyle);
			infoBar.x = getLeftOverScan();
			infoBar.y = getBottomOverScan() + 8;
			target = new Target();
			// Shows the pushed texture while controls.nearArrow is set, so the button signals that
			// an action object is in reach.
			controls.attackButton = new Button(new TextureRegion(Client.buttonAttackTexture), new TextureRegion(Client.buttonAttackPushedTexture)) {

				@Override
				public void draw(SpriteBatch batch, float alpha) {
					if (controls.nearArrow)
						batch.draw(Client.buttonAttackPushedTexture, x, y, controls.attackButton.width, controls.attackButton.height);
					else super.draw(batch, 1f);
				}
			};

			controls.autoSelection = new Button(new TextureRegion(Client.buttonAutoSelTexture), new TextureRegion(Client.buttonAutoSelPushedTexture)) {

				@Override
				public void draw(SpriteBatch batch, float alpha) {
					super.draw(batch, 1f);
				}
			};
			controls.autoSelection.setClickListener(new ClickListener() {
				public void click(Actor actor, float x, float y) {
					ioCtrller.autoSelect();
				}
			});
			controls.attackButton.setClickListener(new ClickListener() {
				public void click(Actor actor, float x, float y) {
					ioCtrller.attack();
				}
			});

			// Both buttons sit at the bottom right: auto-select against the edge and attack one
			// button width further left. With a width of 800, buttons 100 wide and no overscan,
			// auto-select is at x 695 and attack at 595.
			controls.autoSelection.x = Client.instance.width - controls.autoSelection.width + getRightOverScan() - 5;
			controls.autoSelection.y = getBottomOverScan();
			controls.attackButton.x = Client.instance.width - 2 * controls.attackButton.width + getRightOverScan() - 5;
			controls.attackButton.y = getBottomOverScan();
			// hit returns null so touches pass through the pad picture; the controller reads the
			// pad area itself.
			controls.dirPad = new Actor() {

				@Override
				public Actor hit(float x, float y) {
					return null;
				}

				@Override
				public void draw(SpriteBatch batch, float alpha) {
					batch.draw(Client.dirpadTexture, x, y);
				}
			};
			controls.dirPad.width = Client.dirpadTexture.getWidth();
			controls.dirPad.height = Client.dirpadTexture.getHeight();
			controls.dirPad.x = Client.instance.width - controls.dirPad.width + getRightOverScan() + 3;
			controls.dirPad.y = getBottomOverScan() + controls.autoSelection.height;

			// Frames drawn around the two buttons, 23 pixels smaller than the buttons.
			GFrame autoSelFrame = new GFrame((int) controls.autoSelection.x, (int) controls.autoSelection.y, (int) controls.autoSelection.width - 23, (int) controls.autoSelection.height - 23,
					true);
			GFrame attackFrame = new GFrame((int) controls.attackButton.x, (int) controls.attackButton.y, (int) controls.attackButton.width - 23, (int) controls.attackButton.height - 23, true);

			chatAnTime = new ChatAndTime(skin);

			controls.miniMap = new MiniMap();

			// On TV and console builds the buttons and the pad are left out, and the mini map
			// moves to the right edge at height 50.
			if (!tv && !GUI.ouya) {
				gui = new GLayer(controls.autoSelection, controls.attackButton, target, autoSelFrame, attackFrame);
				gui.attach(this);

				((MiniMap) controls.miniMap).x = controls.dirPad.x;
				controls.miniMap.y = controls.dirPad.y;

				addActor(controls.dirPad);
			} else {
				gui = new GLayer(target);
				gui.attach(this);

				((MiniMap) controls.miniMap).x =
						Client.instance.getZoomWidth() - GUI.getLeftOverScan();

				controls.miniMap.y = 50;
			}

			addActor(controls.miniMap);

			// The timer is added for game types 2 and above, and the team score only for type 3.
			if (Client.instance.currentGame.info.i18nType >= 2)
				addActor(chatAnTime.timer);
			if (Client.instance.currentGame.info.i18nType == 3) {
				battle = new BattleScore();
				addActor(battle);
			}

			// Map 11 gets no telex, chat field or chat buttons. The telex shows 4 lines on
			// high-density screens taller than 600, 5 on other tall screens, and 3 otherwise.
			if (Client.instance.currentGame.info.i18nMap != 11) {
				if (Client.instance.getZoomHeight() > 600) {
					if (hd)
						telex = new GTelex(chatAnTime.x, chatAnTime.y + GUI.getFLFSize(), width - chatAnTime.x, 4, 4, this);
					else
						telex = new GTelex(chatAnTime.x, chatAnTime.y + GUI.getFLFSize(), width - chatAnTime.x, 5, 5, this);
				} else
					telex = new GTelex(chatAnTime.x, chatAnTime.y + GUI.getFLFSize(), width - chatAnTime.x, 3, 3, this);

				addActor(telex);
				addActor(chatAnTime);
				telex.showMin();

				addActor(chatAnTime.chat);
				addActor(chatAnTime.menu);
				addActor(chatAnTime.www);
				addActor(chatAnTime.msg);
			}

			// The first choice label starts blank; the countdown in draw fills it.
			deathDlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), this,
					gui, "             ", I18N.getGUILabel("gui.button.no"), I18N.getGUILabel("gui.msg.respwan")) {
				long hourOfDeath;
				byte t;
				boolean respawnLock = false;

				@Override
				protected void do2ndChoice() {

				}

				@Override
				protected void do1stChoice() {
					// Ignored while the countdown runs or respawn is locked; setting t back to 5
					// blocks repeated clicks until the next death.
					if (t > 0 || respawnLock) return;

					// Respawning clears the jewel and rejoins the last saved map and spawn spot.
					Client.instance.character.jewel = 0;
					statFrame.refreshStats();

					Client.instance.joinGame(Client.instance.character.lastMap, Client.instance.character.lastSpawn);
					t = 5;
				}

				@Override
				public void draw(SpriteBatch batch, float alpha) {
					super.draw(batch, alpha);

					// In type 3 games that have a result, the dialog closes itself and respawn is
					// locked.
					if (Client.instance.currentGame.info.i18nType == 3 && Client.instance.gameResult != 0) {
						respawnLock = true;
						show(false, ic);
					} else {
						respawnLock = false;
						if (hourOfDeath != 0) {
							// t counts the whole seconds left out of 5: 2300 ms after death gives
							// 5 - 2 = 3. At zero, hourOfDeath is cleared, which stops the
							// countdown, and the button reads respawn.
							t = (byte) (5 - ((System.currentTimeMillis() - hourOfDeath) / 1000));
							if (t <= 0) {
								hourOfDeath = 0;
								choice1.setText(I18N.getGUILabel("gui.button.respawn"));
							} else
								choice1.setText("" + t);
						}
					}
				}

				@Override
				protected void onShow() {
					hourOfDeath = System.currentTimeMillis();
					t = 5;
					super.onShow();
				}
			};
			deathDlg.monoChoice = true;

			// Both answers send the guild request with code 3, Y to accept and N to refuse, then
			// close the dialog and clear the invitation flag.
			joinClan = new JoinClanDlg(Client.instance.getXCenter(), Client.instance.getYCenter(), this,
					gui, I18N.getGUILabel("gui.button.accept"), I18N.getGUILabel("gui.button.refuse"), I18N.getGUILabel("gui.msg.clan.join")) {
				@Override
				protected void do2ndChoice() {
					Client.instance.guild("N", (byte) 3);
					joinClan.show(false, ic);
					Client.instance.invited = false;
				}

				@Override
				protected void do1stChoice() {
					Client.instance.guild("Y", (byte) 3);
					joinClan.show(false, ic);
					Client.instance.invited = false;
				}
			};

			mapDlg = new MapDlg(Client.instance.getXCenter(), Client.instance.getYCenter(), this,
					gui, I18N.getGUILabel("gui.button.ok"), I18N.getGUILabel("gui.button.no"), "") {
				@Override
				protected void do2ndChoice() {
					show(false, ic);
				}

				@Override
				protected void do1stChoice() {
					// The choice is saved as the last map and spawn, so a later respawn returns
					// there.
					Client.instance.character.lastMap = mapId;
					Client.instance.character.lastSpawn = spawnId;
					Client.instance.joinGame(mapId, spawnId);
				}
			};

			// The skill bar exists only when the character has skill points; the inventory bar
			// always exists and starts selected.
			buildInventoryBar();
			buildSkillBar();

			controls.currentSlotBar = controls.inventorySlotBar;
			controls.linkAllBars();
			Client.instance.character.setEquipmentsFromLocations();
			controls.currentSlotBar.attach2UI(this, true);

			addActor(infoBar);
		}

		// Stores the builder so controls.rebuildSkills can recreate the bar after the skills
		// change.
		private void buildSkillBar() {
			controls.skillBarBuilder = new CallBack() {
				@Override
				public boolean doWhenEnded() {
					controls.skillSlotBar = new SkillLauncherBar(CharacterHall.iconCatalog, (byte) Client.instance.getSkillSlotsSize()) {

						@Override
						public void done() {
						}

						@Override
						public void drawWhenSelected(SpriteBatch g) {
							super.drawWhenSelected(g);
							// The label position is computed on the first draw, while skillLabelX
							// is still -1, and kept afterwards.
							if (skillLabelX == -1) {
								skillLabelX = activeActionFrame.width - GUI.FIT2DENSITY_15 + GUI.getLeftOverScan();
								skillLabelY = scoreOffset + getBottomOverScan() + y;
							}
							uiStyle.font.draw(g, "+" + firstSlot.number, skillLabelX, skillLabelY);
							g.setColor(1, 1, 1, 1);
						}
					};
					controls.skillSlotBar.addAllToBar((byte) 0, Client.instance.character.skills, Client.instance.character.skillPts);
					return false;
				}
			};

			if (Client.instance.character.getSkillPts() > 0)
				controls.skillBarBuilder.doWhenEnded();
		}

		// Stores the builder so rebuildInventory can recreate the bar; each run makes a new bar
		// filled from the character's inventory.
		private void buildInventoryBar() {
			controls.inventoryBarBuilder = new CallBack() {
				@Override
				public boolean doWhenEnded() {
					controls.inventorySlotBar = new SkillLauncherBar(CharacterHall.iconCatalog, (byte) Client.instance.character.inventories.length) {
						private boolean dlgDisplayed;

						@Override
						public void useCurrentSlotContent() {
							// Slots with no stock do nothing.
							if (firstSlot.number > 0)
								useCurrentSlotContent(firstSlot.contentId);
						}

						// Equipment, and any item while far inventory mode is on, goes through a
						// use-or-trash dialog unless the slot is locked. Other items of type 1
						// fire straight away, and empty non-equipment slots are skipped.
						private void useItem() {
							if (firstSlot.contentId == 0 && firstSlot.contentType != 3)
								return;

							if (Conf.isInvFarMode() || firstSlot.contentType == 3) {
								if (firstSlot.lock)
									return;

								String lib, act;
								if (firstSlot.contentType == 3) {
									lib = I18N.getGUILabel("gui.msg.wtdw") + I18N.getAssetLabel("equip." + firstSlot.contentId);
									act = I18N.getGUILabel("gui.button.equip");
								} else {
									lib = I18N.getGUILabel("gui.msg.wtdw") + I18N.getAssetLabel("item." + firstSlot.contentId);
									act = I18N.getGUILabel("gui.button.use");
								}

								BrowsableDialog dlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui,
										gui, act, I18N.getGUILabel("gui.button.trash"), lib) {
									@Override
									protected void do1stChoice() {
										useItemOrEquip();
										show(false, ioCtrller);
									}

									@Override
									protected void do2ndChoice() {
										// Trashing sends the drop for the slot and, when the stock
										// is above 1, lowers the local count to 1.
										Client.dropItem(firstSlot.idx);
										if (firstSlot.number > 1) {
											firstSlot.number = 1;
											notifyStockUpdated(firstSlot);
										}
										show(false, ioCtrller);
									}
								};
								dlg.show(true, ioCtrller);
							} else if (firstSlot.contentType == 1) {
								triggerItem(firstSlot.contentId, firstSlot.idx);
							}
						}

						// Equipment needs the character's level and a model it fits. Equipping
						// locks the slot, removes the old piece of the same model (its extension,
						// slot lock and stats), attaches the new mesh, records its slot, adds its
						// stats, refreshes the stat frame and tells the server. Any other content
						// runs its item action.
						private void useItemOrEquip() {
							if (firstSlot.contentType == 3) {
								if (Equipment.getEquipment(firstSlot.contentId).lvl > Client.instance.character.lvl)
									annouce(I18N.getGUILabel("msg.badLvl"));
								else if (Equipment.isEquippable(firstSlot.contentId, Client.instance.character.model)) {
									firstSlot.lock = true;
									// equip !
									short model = Equipment.getModel(firstSlot.contentId);
									Equipment oldEquipment = Client.instance.character.getEquipped(model);
									if (oldEquipment.isNotNone()) {
										Client.instance.getPlayerInfo().anim.disposeExtension(model);
										byte slotId = Client.instance.character.getEquipmentSlotIdx(model);
										slots[slotId].lock = false;
										Client.instance.character.removeStatForEquipment(oldEquipment);
										Client.instance.character.unequip(firstSlot.contentId);
									}

									Obj3D eo = CharacterHall.getEquipmentObj(Client.instance.character.model, firstSlot.contentId);
									Client.instance.getPlayerInfo().anim.setExtension(model, eo);
									Client.instance.getPlayerInfo().anim.showExtension(model, true);
									Equipment newEquip = Client.instance.character.equip(firstSlot.contentId);
									Client.instance.character.setEquipmentLocation(model, firstSlot.idx);
									// The player counts as bewitched when the slot holding the
									// weapon has meta 100; render then draws a halo instead of the
									// weapon.
									Client.instance.getPlayerInfo().bewitched = slots[Client.instance.character.equipmentLocations[0]].meta == 100;

									Client.instance.character.addStatForEquipment(newEquip);
									CharacterHall.soundHandler.tick.play();

									statFrame.refreshStats();
									Client.instance.useItem(firstSlot.idx);
								} else
									annouce(I18N.getGUILabel("msg.badGender"));
							} else
								triggerItem(firstSlot.contentId, firstSlot.idx);
						}

						@Override
						public void useCurrentSlotContent(short contentId) {
							// Blocked in menu mode, on an empty non-equipment slot and while the
							// trade dialog is open.
							if (ioCtrller.MenuMode || (firstSlot.contentId == 0 && firstSlot.contentType != 3) || dlgDisplayed)
								return;

							// trash, use, equip
							// sell
							if (Client.instance.currentGame.info.i18nType == 0) {
								// In type 0 games, an actionable object within 10 units, other
								// than the player's own stall, takes over: a primary target above
								// 60 starts an attack, and any other announces msg.TDFA.
								boolean inSale = Client.instance.getPlayerInfo().shop.open;
								for (Obj3D actacts = actionnableActors.nextActionable; actacts.nextActionable != null; actacts = actacts.nextActionable) {
									if (actacts != Client.instance.getPlayerInfo().store && actacts.getClient2DDistance(Client.instance.getPlayerInfo().anim) < 10) {
										if (actacts.getActionnablePrimayTarget() > 60)
											attack();
										else
											annouce(I18N.getGUILabel("msg.TDFA"));

										return;
									}
								}

								// Locked or empty slots do nothing, and neither does any slot
								// while the player's own shop is open and full.
								if (firstSlot.lock || firstSlot.number <= 0 || (inSale && (firstSlot.lock || !Client.instance.getPlayerInfo().shop.isNotFull())))
									return;

								String lib, actlib;
								if (firstSlot.contentType == 3) {
									lib = I18N.getGUILabel("gui.msg.wtdw") + I18N.getAssetLabel("equip." + firstSlot.contentId);
									actlib = I18N.getGUILabel("gui.button.equip");
								} else {
									lib = I18N.getGUILabel("gui.msg.wtdw") + I18N.getAssetLabel("item." + firstSlot.contentId);
									actlib = I18N.getGUILabel("gui.button.use");
								}

								BrowsableDialog bd = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui,
										gui, actlib, I18N.getGUILabel("gui.button.sale"), lib) {
									@Override
									protected void do2ndChoice() {
										show(false, ioCtrller);
										displayTradeDlg();
									}

									@Override
									protected void do1stChoice() {
										// Far inventory mode is switched off only around the use
										// and restored afterwards.
										boolean lastMod = Conf.isInvFarMode();
										show(false, ioCtrller);
										Conf.setInvMode(false);
										useItemOrEquip();
										Conf.setInvMode(lastMod);
									}
								};
								bd.show(true, ioCtrller);

								return;
							}else {
								useItem();
							}
						}

						// Opens the sell-or-trash dialog for the whole stack; dlgDisplayed blocks
						// other slot use until one of its buttons closes it.
						private void displayTradeDlg() {
							TradeDialog tradeDlg = new TradeDialog(getCurrentIcon(), firstSlot.number, stampStyle, Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
									I18N.getGUILabel("gui.button.cancel"), I18N.getGUILabel("gui.button.sell")) {
								@Override
								protected void do2ndChoice() {
									int price = getPrice();
									byte quty = getQuantity();
									if (trashMode) {
										// The drop goes out as a chat command on the local
										// channel, and the previous channel is restored
										// afterwards.
										boolean lastChannel = Conf.isWorldChat();
										Conf.setChatChannel(false);
										Client.instance.say("!drop@" + firstSlot.idx + ":" + quty);
										// With 5 in the slot and 3 dropped, the count becomes 5 -
										// 3 + 1 = 3.
										firstSlot.number = (byte) (firstSlot.number - quty + 1);
										notifyStockUpdated(firstSlot);
										Conf.setChatChannel(lastChannel);
										dlgDisplayed = false;
										show(false, ioCtrller);
									} else if (price > 0 && quty > 0) {
										// Selling puts the sale in the player's own shop,
										// announces it to the server with -1, and locks the slot
										// until unLockSales frees it when the shop closes.
										InventoryItem ii = Client.instance.character.inventories[firstSlot.idx];

										Sale sale = new Sale(ii, price, Client.instance.getPlayerInfo().id, firstSlot.idx, quty);
										Client.instance.getPlayerInfo().add2Shop(firstSlot.idx, sale);

										Client.instance.forSale(firstSlot.idx, price, quty, (short) -1);
										controls.inventorySlotBar.firstSlot.lock = true;

										dlgDisplayed = false;
										show(false, ioCtrller);
									}
								}

								@Override
								protected void do1stChoice() {
									dlgDisplayed = false;
									show(false, ioCtrller);
								}
							};
							tradeDlg.show(true, ioCtrller);
							dlgDisplayed = true;
						}

						@Override
						public void drawWhenSelected(SpriteBatch g) {
							super.drawWhenSelected(g);
							if (skillLabelX == -1) {
								skillLabelX = activeActionFrame.width - GUI.FIT2DENSITY_15 + getLeftOverScan();
								skillLabelY = scoreOffset + getBottomOverScan() + y;
							}
							uiStyle.font.draw(g, "" + firstSlot.number, skillLabelX, skillLabelY);
						}

						// Keeps the character's inventory model equal to the slot; a count of zero
						// or less clears the item id and type.
						@Override
						public void notifyStockUpdated(PaddedIcons.Slot slot) {
							InventoryItem item = Client.instance.character.inventories[slot.idx];

							item.itemCount = slot.number;
							if (item.itemCount <= 0) {
								item.itemId = 0;
								item.itemType = 0;
							} else {
								item.itemId = slot.contentId;
								item.itemType = (byte) slot.contentType;
							}
						}
					};

					// The slot index follows the inventory array, empty items included. Items
					// currently equipped as model 0 or 1 are locked, so they cannot be used or
					// sold again.
					int idx = 0;
					for (InventoryItem item : Client.instance.character.inventories) {
						if (item.itemCount != 0) {
							controls.inventorySlotBar.setInBar(item.itemId, item.itemType, item.itemCount, idx);
							controls.inventorySlotBar.slots[idx].meta = item.meta;
							if (item.itemType == 3) {
								net.valrofen.common.Character chara = Client.instance.character;
								if (chara.getEquipmentSlotIdx((short) 0) == idx || chara.getEquipmentSlotIdx((short) 1) == idx)
									controls.inventorySlotBar.lock(idx);

							}
						}
						idx++;
					}
					return true;
				}
			};

			controls.inventoryBarBuilder.doWhenEnded();
		}

		// Runs before the HUD is drawn each frame, after the scene render has moved the camera.
		@Override
		public void render() {
			// place the info stamps above their actors on screen
			for (InfoStamp stamp = stamps.next; stamp.next != null; stamp = stamp.next) {
				Anim3D chara = stamp.info.anim;
				final float yOffset = stamp.info.maxHeight;

				// Projects the point maxHeight above the actor to screen pixels.
				v3.set(chara.x, chara.y + yOffset, chara.z);
				GameSpot.this.cam.project(v3);

				// When zoomed, positions are pulled a third of the way to the centre: with a width
				// of 800, x 100 becomes 100 + (400 - 100) / 3 = 200.
				if (zoom) {
					v3.x += (Client.instance.width / 2 - v3.x) / 3f;
					v3.y += (Client.instance.height / 2 - v3.y) / 3f;
				}

				// Tags that fall off the real screen are hidden rather than clamped to its edge.
				if (v3.x > 0 && v3.x < Gdx.graphics.getWidth()
						&& v3.y > 0 && v3.y < Gdx.graphics.getHeight()) {
					// Tags are pulled toward the centre by the square of their distance from it
					// divided by 200, and lifted 30 pixels: a tag 400 pixels right of centre moves
					// 4 pixels left.
					float val = v3.x - (Client.instance.getZoomWidth() / 2);
					float hv = v3.y - (Client.instance.getZoomHeight() / 2);

					if (val > 0)
						stamp.x = v3.x - stamp.halfSize - (float) Math.pow(val / 200, 2);
					else
						stamp.x = v3.x - stamp.halfSize + (float) Math.pow(val / 200, 2);
					if (hv > 0)
						stamp.y = v3.y - (float) Math.pow(hv / 200, 2) + 30;
					else
						stamp.y = v3.y + (float) Math.pow(hv / 200, 2) + 30;

					stamp.x += getXZoomOffset();
					stamp.y += getYZoomOffset();
					stamp.hidden = false;
				} else stamp.hidden = true;
			}

			// The info bar text is rebuilt only after a slot or bar change.
			if (controls.slotChanged) {
				infoBar.setText(controls.currentSlotBar.getInfo(ioCtrller));
				controls.slotChanged = false;
			}
			super.render();

			if (restat) {
				CharacterHall.restatUSR = Client.instance.getPlayerInfo().user;
				CharacterHall.initialized = false;
				Client.instance.character.skin = 0;
				LoginSpot.registerMode = true;

				Client.instance.goSpot(Client.Spot.HALL);
				Client.instance.loading.setMsg(I18N.getGUILabel("gui.msg.loading"));
			}
		}

		// Slot bar used for both the skill bar and the inventory bar; it also draws the casting
		// bar and sends the spell once casting completes.
		class SkillLauncherBar extends SlotBar {
			float castTime, t;
			short percent;
			public long spellSnd;
			final short SCORE_HEIGHT;
			final short SCORE_WIDTH;
			/**
			 * Casting bar position: centred horizontally, a third of the height up, shifted by the
			 * zoom offset.
			 */
			float scoreX = Client.instance.width / 2 - initSW() / 2
					+ getXZoomOffset();
			float scoreY = Client.instance.height / 3 + getYZoomOffset();
			final short HALH_SCORE_WIDTH;
			Label score;
			int scoreOffset;
			public TextureRegion powerBar;

			public SkillLauncherBar(PaddedIcons.IconCatalog
											icons, byte slotNumber) {
				super(icons, slotNumber);
				SCORE_WIDTH = initSW();
				SCORE_HEIGHT = initSH();
				HALH_SCORE_WIDTH = initHSW();

				powerBar = new TextureRegion(
						Client.power, 0, 0, Client.power.getWidth(), Client
						.power.getHeight());
			}

			/**
			 * Bar width is 150 on low-density screens and 250 otherwise; the height (20 or 30) and
			 * half width (75 or 125) follow the same split.
			 */
			private final short initSW() {
				return GUI.isLowDensity() ? (short) 150 : (short) 250;
			}

			private final short initSH() {
				return GUI.isLowDensity() ? (short) 20 : (short) 30;
			}

			private final short initHSW() {
				return (short) (initSW() / 2);
			}

			/**
			 * Creates the percent label and the vertical offset of the slot number, fixed at 21 on
			 * low density and scaled from 17 otherwise.
			 */
			@Override
			protected void init() {
				score = new Label("0 %", skin.getStyle("blood", Label.LabelStyle.class));

				if (GUI.isLowDensity()) scoreOffset = 21;
				else scoreOffset = GUI.fit2Density(17);
			}

			/**
			 * Picks a target before casting. Self-only spells select the player, and spells barred
			 * from mobs move off a mob onto the player. With no target, spells marked self-if-none
			 * pick the player and others the nearest actor within 35. A self target on a spell
			 * barred from self moves to the nearest actor, or to none. rId = contentId - 1 indexes
			 * the SkillCfg tables.
			 */
			@Override
			public void useCurrentSlotContent(short contentId) {
				scored = false;
				castTime = GameActor.getCastTime(Client.instance.getPlayerInfo().speed);
				t = 0;
				byte rId = (byte) (contentId - 1);
				ClientActor pInfo = Client.instance.getPlayerInfo();

				Obj3D nearest = null;

				// self target spell
				int i;
				for (i = 0; i < SkillCfg.onlySelfTarget.length; ++i) {
					if (contentId == SkillCfg.onlySelfTarget[i]) {
						target.select(Client.instance.getPlayerInfo());
						break;
					}
				}
				for (i = 0; i < SkillCfg.noMobTargetAllowed.length; ++i) {
					if (contentId == SkillCfg.noMobTargetAllowed[i] &&
							target.info != null && target.info.anim.type == Obj3D.TYPE.MOB) {
						target.select(Client.instance.getPlayerInfo());
						break;
					}
				}
				if (target.info == null) {
					boolean self = false;
					for (i = 0; i < SkillCfg.selfTargetIfNone.length; ++i) {
						if (contentId == SkillCfg.selfTargetIfNone[i]) {
							nearest = pInfo.anim;
							self = true;
							break;
						}
					}

					if (!self) nearest = findNearest(pInfo.anim, 35);

					if (nearest != null)
						target.select(Client.instance.getActorInfo(GameHelper.convertObjType2ActorType(nearest.type), nearest.id));
				} else if (target.info == Client.instance.getPlayerInfo()) {
					for (i = 0; i < SkillCfg.noSelfTargetAllowed.length; ++i) {
						if (contentId == SkillCfg.noSelfTargetAllowed[i]) {
							nearest = findNearest(pInfo.anim, 35);
							if (nearest != null) {
								target.select(Client.instance.getActorInfo(GameHelper.convertObjType2ActorType(nearest.type), nearest.id));
							} else target.selectNone();
							break;
						}
					}
				}

				// Nothing is cast from an empty slot, while the bar is locked by a cast, or for a
				// statue player.
				if (firstSlot.contentId == 0 || lock || Client.instance.getPlayerInfo().statue) return;
				// The target must be in range for the skill's level and in a line the map allows;
				// skill index 4 skips both checks.
				if ((target.info != null
						&& SkillCfg.distCheckers[rId].isCloseEnoughClientSide(pInfo.anim, target.info.anim, firstSlot.number)
						&& gMap.isSpellAllowed(pInfo.anim.x, pInfo.anim.z, pInfo.anim.y, target.info.anim.x, target.info.anim.z, target.info.anim.y)) || rId == 4) {

					// Refused for teammates when the skill forbids party targets, while the skill
					// is on cooldown, and when the target already has this buff.
					if (chatAnTime.isTeamMate(target.info) && SkillCfg.noPartyTargetAllowed[rId])
						annouce(I18N.getGUILabel("msg.CAT"));
					else if (iconsRef.categories[0].getCoolDown(firstSlot.contentId) != 0f)
						annouce(I18N.getGUILabel("msg.SOCD"));
					else if (target.info.isAlreadyBuffed(rId))
						annouce(I18N.getGUILabel("game.msg.alreadyBuff"));
					else {
						// The player turns toward any target other than itself.
						if (!target.isCurrentPlayer())
							Client.instance.getPlayerInfo().anim.rotateTo(target.info.anim.x, target.info.anim.z);

						// Setting SKILL starts the casting bar in drawWhenSelected; the spell
						// itself is sent only when the bar fills.
						Client.instance.getPlayerInfo().action = ClientActor.ActorAction.SKILL;
						Client.instance.spellCasting(
								Client.instance.getPlayerInfo().anim.x,
								Client.instance.getPlayerInfo().anim.z,
								Client.instance.getPlayerInfo().anim.y,
								Client.instance.getPlayerInfo().anim.rotation);

						Client.instance.getPlayerInfo().anim.smoothRun(4, true);
					}
				} else
					annouce(I18N.getGUILabel("msg.TOOS"));
			}

			/**
			 * Runs each frame while the player casts. Progress grows as t / castTime / 4.5, so a
			 * cast time of 1 takes 4.5 s. Once progress reaches 1, or a score marks the cast done,
			 * the spell is sent once, the bar locks and the cooldown starts. Six seconds after
			 * sending, the lock is released and the player goes back to moving if still alive.
			 */
			@Override
			public void drawWhenSelected(SpriteBatch g) {
				if (firstSlot.contentId != 0) {
					final ClientActor pa = Client.instance.getPlayerInfo();
					if (ClientActor.ActorAction.SKILL == pa.action) {
						float progress = t / castTime / 4.5f;

						if (progress < 1 && !scored) {
							t += Gdx.graphics.getDeltaTime();
							percent = (short) (100 * progress);
							// Shown in steps of ten: progress .47 gives 47, shown as 40 %.
							percent -= percent % 10;
							score.setText(percent + " %");
						} else if (!lock && !pa.stamp.shield) {
							final ClientActor info = target.info;
							if (info != null) {
								final Obj3D obj = target.info.anim;
								if (obj != null) {
									lock = true;
									spellSnd = GameSpot.this.lastRendered;
									Client.reloadEffect.start();
									iconsRef.categories[0].setCoolDown(SkillCfg.curCoolDown, firstSlot.contentId);
									iconsRef.categories[0].registerCoolDownEffect(Client.reloadEffect);
									// The server gets actor kind 2 for mobs and 0 for anything
									// else, plus the progress reached.
									int i = obj.type == Obj3D.TYPE.MOB ? 2 : 0;
									Client.instance.spellCasted(obj.id, firstSlot.idx, (byte) i, progress);
								}
							}
						} else if (GameSpot.this.lastRendered - spellSnd > 6000 && pa.health > 0) {
							lock = false;
							pa.action = ClientActor.ActorAction.MOVE;
						}

						score.x = scoreX + HALH_SCORE_WIDTH - score.getTextBounds().width / 2;
						score.y = scoreY - (SCORE_HEIGHT * 2 + 5);

						// The filled part grows with progress: half done shows half the bar width.
						powerBar.setRegion(0, (int) (16 * progress), (int) (SCORE_WIDTH * progress), 5);

						score.draw(g, 1f);

						g.draw(Client.bar, scoreX - 15, scoreY - GUI.fit2Density(7), SCORE_WIDTH + GUI.fit2Density(30), SCORE_HEIGHT);
						g.draw(powerBar, scoreX, scoreY, powerBar.getRegionWidth(), GUI.fit2Density(5));
					}
				}
			}
		}
	};

	private void outOfMenu() {
		ioCtrller.clear();
		ioCtrller.menuMode(false);
	}

	/**
	 * The music loops at the master volume; the handle is kept so dispose can free it.
	 */
	private void startMusic(FileHandle fh) {
		music = Gdx.audio.newMusic(fh);
		music.setLooping(true);
		music.setVolume(CESoundHandler.masterVolume);
		music.play();
	}

	/**
	 * One template per mob type of the game; the mob table gets 100 spare places beyond the game's
	 * mob count.
	 */
	private void initMobTemplates() throws IOException {
		mobTemplates = new Anim3D[Client.instance.currentGame.mobTypes.length];
		for (int i = 0; i < Client.instance.currentGame.mobTypes.length; i++) {
			mobTemplates[i] = GameHelper.getMob(Client.instance.currentGame.mobTypes[i]);
		}
		Client.instance.currentGame.mobs = new ClientActor[Client.instance.currentGame.mobNum + 100];
	}

	/**
	 * Reads the map in two decodes through the same 10240-byte buffer: the .cmp file gives
	 * colliders, chunks, zone links and height maps to loadCommon, and the .clt file gives meshes
	 * and mesh zones to loadClient. A .ext file, when present, loads mesh extensions and the mini
	 * map orientation. Errors in either part are printed, and loading goes on.
	 */
	private void initMap() {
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

	/**
	 * Every player already in the list, the local one included, becomes selectable, so this runs
	 * after initPlayerAnim.
	 */
	private void initInSceneUIElements() throws FileNotFoundException {
		Anim3D players = this.players.nextAnim;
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

	/**
	 * Each mesh is placed, actionable meshes join the actionable list, and their extensions are
	 * registered through the registrar. Then a graph chain is built for each zone from the zone's
	 * meshes, followed by one node per linked zone; zoneId is a byte, so zone indexes count up to
	 * 127.
	 */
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
		for (int i = 0; i < zoneCount; i++) {
			short[] meshIds = zoneArr[i];
			ZoneGraph zg = createGraphNode(meshIds);
			zGraph[zoneId] = zg;
			byte[] linkedZones = gMap.getLinkedZone(zoneId);
			if (linkedZones != null) {
				for (byte lz : linkedZones) {
					// Linked-zone nodes are new nodes built from the same meshes. The object lists
					// run through each mesh's own nextObj, so building a later node that includes
					// a mesh relinks that mesh.
					zg.next = createGraphNode(gMap.meshZone[lz]);
					zg = zg.next;
				}
			}
			zoneId++;
		}
	}

	/**
	 * Sorts a zone's non-actionable meshes into the six lists: first by the last digit of
	 * selectable (1 walkable, 2 transparent walkable), then by alpha (1 transparent, 6 and 8 the
	 * two discard lists, anything else opaque). Meshes put in a discard list get alpha 0. A null
	 * mesh id array gives a null node.
	 */
	private ZoneGraph createGraphNode(short[] meshIds) {
		ZoneGraph zg = null;
		if (meshIds != null) {
			zg = new ZoneGraph();
			Obj3D currO = zg.objs;
			Obj3D currAlpha = zg.objAlphas;
			Obj3D currWalk = zg.objWalkable;
			Obj3D currAlphaWalk = zg.objAlphaWalkable;
			Obj3D currAlphaDiscarded = zg.objAlphaDiscarded;
			Obj3D currAlphaDiscardedNL = zg.objAlphaDiscardedNL;
			for (short meshId : meshIds) {
				Obj3D obj = gMap.meshes[meshId];
				if (!obj.isActionable()) {
					// selectable 21 gives 21 % 10 = 1, so that mesh is walkable.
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

	/**
	 * Sets the model scales (model set 0 at .6, set 1 at 1, even equipment entries at .8 and odd
	 * ones at 1). It then builds the player's animation, idle at frame 0, with its movement, links
	 * it into the players list, and attaches the equipped weapon and armor. The player's animation
	 * becomes the listening point for positional sound.
	 */
	private void initPlayerAnim() throws IOException {
		ClientActor p = Client.instance.currentGame.players[Client.instance.playerId];
		for (int i = 0; i < CharacterHall.charactersModels[0].length; i++) {
			CharacterHall.charactersModels[0][i].resize(.6f);
			CharacterHall.charactersModels[1][i].resize(1);
		}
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
			// The weapon is a deep clone of the shared object chosen by the equipped weapon's
			// skin.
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

	/**
	 * Inserts right after the head sentinel in constant time and returns the animation.
	 */
	public Anim3D addPlayer(ClientActor p) {
		p.anim.nextAnim = players.nextAnim;
		p.anim.previousAnim = players;
		players.nextAnim.previousAnim = p.anim;
		players.nextAnim = p.anim;
		return p.anim;
	}

	/**
	 * Splices the animation out; its own links are left as they were.
	 */
	public Anim3D removePlayer(ClientActor p) {
		p.anim.nextAnim.previousAnim = p.anim.previousAnim;
		p.anim.previousAnim.nextAnim = p.anim.nextAnim;
		return p.anim;
	}

	/**
	 * Camera with a 70-degree field of view, aimed from the player's saved location at height 0;
	 * the light starts at the camera position.
	 */
	@Override
	protected void initCam() {
		this.cam = new G3DScene.GameCam(70, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		cam.init(39.4f, 20, 34.39f, new Vector3(pInfo.location.x, 0, pInfo.location.y));
		light.position.set(cam.position);
	}

	public GameSpot() {
	}

	/**
	 * The HUD gets input before the controller, which enableCtrller adds later.
	 */
	public GameSpot(InputMultiplexer im) {
		this.im = im;
		im.addProcessor(ui);

	}

	public void enableCtrller() {
		InputManager.add(im, ioCtrller);
	}

	/**
	 * Rain is tied to the player's animation with fixed density values; false returns to the no-op
	 * weather.
	 */
	public void weather(boolean rain) {
		if (rain) {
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

	/**
	 * Each call runs one loading stage and returns the new progress, so the caller keeps calling
	 * until it gets 1; later calls only return 1. The water table is parsed once, and the game is
	 * flagged not ready until the last stage.
	 */
	@Override
	public float create() throws IOException {
		if (loading != 1) {
			if (waterMaps == null) {
				String[] ws = I18N.getAssetLabel("water").split(",");
				waterMaps = new byte[ws.length];
				for (int j = 0; j < ws.length; j++) {
					waterMaps[j] = Byte.parseByte(ws[j]);
				}
			}
			Client.instance.setGameReady(false);
			// Stages 4 to 8 are never selected, so stage 3 jumps straight to .9.
			switch ((int) (loading * 10)) {
			case 0: // Loading map
				// Stage 0 only resets the controller pin, starts the load timer and shows the
				// map's name.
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
				// The player's tag is built right after its animation; mob templates and mob
				// avatars follow.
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
				// In-scene UI objects come first, then the base create, then the camera zones read
				// from the .cam file, one per line. For music, the map's own mp3 is tried first,
				// then a _link.mp3 whose content names the file to play, then a _loop.mp3, which
				// switches to the looping pond sound; failures are only logged.
				initInSceneUIElements();
				super.create();
				cam.initZones(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".cam").readString().split("\n"));
				cam.setLastPosition(GameHelper.getPosition(getCurrentPlayer().anim));
				if (Client.instance.currentGame.info.i18nType == 3) {
					getCam().arena();
				}
				loading = 1;
				try {
					FileHandle fh = CE.getAssetFileHandle("map_" + Client.instance.currentGame.info.i18nMap + ".mp3");
					if (!fh.exists()) {
						fh = CE.getAssetFileHandle("map_" + Client.instance.currentGame.info.i18nMap + "_link.mp3");
						if (!fh.exists()) {
							if (CE.getAssetFileHandle("map_" + Client.instance.currentGame.info.i18nMap + "_loop.mp3").file().exists()) {
								loopingSnd = new LoopingSnd(CharacterHall.soundHandler.pond, 9);
								loopingSnd.elapsed = 8;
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

	/**
	 * Graph node of one zone: six sentinel heads whose lists run through the meshes' nextObj, and
	 * next pointing to the node of the following linked zone.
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

	/**
	 * Render passes, in no particular order; render stores the running one in step for checkAlive.
	 */
	private enum STEP {SOCIAL, EXTANIM, EXTBANIM, INIT, ALPHA_WALKABLES, DISCARDED_ALPHA, DISCARDED_ALPHA_NL, WALKABLES, POSTPONED_EVENTS, EVENTS, SHADOW, HOOK, MOBS, PLAYERS, LOOTS, LOOTS_DECAL, LEVEL, ACTION, SELECTION, FX, FX_BONE, FX_MAGIC, FX_FIRE, FX_BLOOM, FXE, TRANSPARENT, UI, EPHEEMER, WEATHER, FX_ICE, FX_BORDER, ELECTRO, HALO, FX_DISCARD};

	/**
	 * False only on map 2 or map 4 while challenge 1 of that map is below 100 %: on map 2 with
	 * progress 40, the challenge message stays.
	 */
	private boolean isNotInTUto() {
		return (Client.instance.currentGame.info.i18nMap != 2 || Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][1] >= 100) &&
			(Client.instance.currentGame.info.i18nMap != 4 || Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][1] >= 100);
	}

	/**
	 * Inserts after the halo head in constant time.
	 */
	private void add2Bewitched(Anim3D o) {
		o.previousHalo = halos;
		o.nextHalo = halos.nextHalo;
		halos.nextHalo.previousHalo = o;
		halos.nextHalo = o;
	}

	/**
	 * Frame order: sky light, bloom capture, walkables and early effects, network events, shadows,
	 * loots, actionables, mobs and players, halos, opaque level, selection, transparent level,
	 * effect passes, emitters, weather, discarded meshes, bloom output, camera update, and finally
	 * the HUD.
	 */
	@Override
	public void render() {
		// A chat request from the keyboard moves the keyboard focus to the chat field once.
		if (ioCtrller.pcChat) {
			ui.setKeyboardFocus(chatAnTime);
			ioCtrller.pcChat = false;
		}

		lastRendered = System.currentTimeMillis();

		hidder = HIDDER_ON;

		// The danger mark is cleared here and set again by the mob and player passes below.
		Client.instance.getPlayerInfo().stamp.danger = false;
		HidableObj3D.inFrontOfCam = null;

		ambiance.startRenderingLoop();
		step= STEP.INIT;
		super.render();

		setSkyLight();

		Fx3D.bloomHandler.startCapture();

		doSkyBox();

		// Hook script 3 runs before any level geometry is drawn.
		CharacterHall.hotClasses[3].call();

		step = STEP.ALPHA_WALKABLES;
		ZoneGraph zg = zGraph[currentZone];
		ZoneGraph zg2 = zGraph[currentZone];
		shaders.begin(shaders.alphaShader); {
			zg = zg2;
			setAmbiantLight(Client.instance.getPlayerInfo().anim);
			// Covers the current zone and every linked zone node through renderObjs.
			renderObjs(zg.objAlphaWalkable, zg);
		} shaders.end();


		step= STEP.WALKABLES;
		zg = zGraph[currentZone];
		// Walkable meshes use the ambiance's own shader; ice and early effects go right after
		// them, so they are drawn under the later geometry.
		ambiance.beginShader(shaders); {
			renderObjs(zg.objWalkable, zg);
			doFX(shaders.iceShader, STEP.FX_ICE, fxIcePlayers);
			doFX(shaders.alphaNLShader, STEP.FX_ICE, fxEarlyPlayers);
		}

		// Postponed pickups are retried first. Then postponed events are moved one by one into the
		// main queue, each with its next link cut first so queue nodes stay single.
		step =  STEP.POSTPONED_EVENTS;
		controls.checkPostPonedPick();
		// move the postponed events into the event queue
		for (GameNetEventCtrller.GameEvent nxtEvt, evt =  NetPlug.gameNetEvtCtrller.postponedEvents.next; evt != null; evt = nxtEvt) {
			nxtEvt = evt.next;
			NetPlug.gameNetEvtCtrller.events.add(evt);
			evt.next = null;
		}
		step = STEP.EVENTS;
		NetPlug.gameNetEvtCtrller.postponedEvents.next = null;
		// The head is removed in finally, so an event that throws is dropped and the rest still
		// run.
		for (GameNetEventCtrller.GameEvent ge =  NetPlug.gameNetEvtCtrller.events.getFirst(); ge != null;
				 ge =  NetPlug.gameNetEvtCtrller.events.getFirst()) {
			try {
				ge.process();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				NetPlug.gameNetEvtCtrller.events.removeFirst();
			}
		}

		// A challenge message (from starting with .M) stays for 8 s, or until the tutorial
		// challenge is done; social events are processed only while no such message shows.
		if (infoBar.from != null && infoBar.from.startsWith(".M")) {
			if (System.currentTimeMillis() - infoBar.challengeTime > 8000L && isNotInTUto())
				infoBar.challengeNotified();
		} else
			Client.instance.socialPlug.processEvents(this, lastRendered);


		// A social connection attempt older than 8 s is interrupted and the flag cleared.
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

		// Actors with animIdx 2, and those outside shadowed map areas, cast no shadow.
		step = STEP.SHADOW;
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
			// Expired loots are unlinked and forgotten. The others are drawn as a billboard 0.2
			// above the ground; loots using the first HD item texture are drawn higher, at 4x4,
			// and queued for a ring in the next pass.
			for (Anim3D currMob =  loots.nextAnim; currMob.nextAnim != null; currMob = currMob.nextAnim) {
				LootArray.LootData lootData = lootRefs.getData(currMob.id);
				currMob.elapsed = lootData.getElapsed(lastRendered);
				if (lootData.hasExpired(lastRendered)) {
					detachFromList(currMob);
					lootRefs.remove(currMob.id);
				} else {
					float yOff = 0.2f;
					decal.texture = currMob.texture;
					int h = (int) decal.getSizeH();
					int w = (int) decal.getSizeW();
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

			// Ephemeral objects are drawn with the ambiance shader begun just before.
			step = STEP.EPHEEMER;
			for (Obj3D ephemeer = ephemerals.nextObj; ephemeer.nextObj != null; ephemeer = ephemeer.nextObj)
				ephemeer.render(shaders);

			// Objects with a game action within 9.5 units, and objects without one within 8.5
			// units that the player does not own, are drawn with the bright shader, light the
			// attack button and become pendingActionnable; the latter also clear the target.
			// Others are drawn normally if they have an action or are ephemeral, and skipped
			// otherwise.
			step = STEP.ACTION;
			Obj3D actionnable =  actionnableActors.nextActionable;
			pendingActionnable = null;
			shaders.end();
			controls.nearArrow = false;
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
			// Hook script 11 runs before the animated actors.
			CharacterHall.hotClasses[11].call();

			shaders.begin(shaders.boneShader); {
				long now = System.currentTimeMillis();
				ClientActor pl = Client.instance.getPlayerInfo();

				// Each mob is synced, animated and told whether it is on screen. A living,
				// selectable mob on screen within 8.5 units marks the player as in danger.
				step = STEP.MOBS;
				Anim3D currMob = mobs.nextAnim;
				while (currMob.nextAnim != null) {
					ClientActor ca = Client.instance.getMobInfo(currMob.id);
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
					// Sellers with an open shop take their idle pose.
					if(ca.shop.open && !ca.anim.isPosed()){
						ca.anim.setPose(CharacterHall.afks[ca.model][ca.skin]);
					}
					boolean isInSight = Math.abs(scope.x) < 1f && Math.abs(scope.y)< 1f;
					// A bewitched player in sight loses its weapon for this frame and gets a halo;
					// the HALO pass shows the weapon again.
					if(ca.bewitched && ca.anim.extVisibility[0] && isInSight) {
						add2Bewitched(ca.anim);
						ca.anim.showExtension(0, false);
					}
					ca.act(shaders, Gdx.graphics.getDeltaTime(), gMap, isInSight);
					// Only other living players that are not teammates mark danger.
					if(isInSight && !pl.stamp.danger && ca != pl && ca.health > 0 && !chatAnTime.isTeamMate(ca) && ca.anim.getClient2DDistance(pl.anim) < 8.5f)
						pl.stamp.danger = true;
					currPlayer = currPlayer.nextAnim;
					ca.checkBuff();
				}
			}
		} else {
			// Without a complete init, only the bone shader is started, so the extra boned
			// animations still have a shader.
			shaders.end();
			shaders.begin(shaders.boneShader);
		}

		step = STEP.EXTBANIM;
		Anim3D currExtra =  extraBoned.nextAnim;
		renderExtra(currExtra);

		shaders.end();

		// Each halo is drawn, its weapon shown again and the node unlinked, which empties the list
		// for the next frame.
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

		// Opaque meshes of the zone chain; each object passes the hidder on to the next one.
		step = STEP.LEVEL;
		G3DScene.GameCam gcam = getCam();
		for (zg =  zGraph[currentZone];
			 zg != null; zg = zg.next)
			for (Obj3D o =  zg.objs.nextObj; o != null; o = o.nextObj) {
				hidder = hidder.isHidden(gcam, o);
				o.render(shaders);
			}

		// Debug markers are redrawn at their own position each frame.
		for (Obj3D debug = debugs; debug != null; debug = debug.nextObj) {
			debug.translate(debug.x, debug.y, debug.z);
			debug.render(shaders);
		}
		setProjectorLight();
		prepareRendering();

		shaders.end();
		shaders.begin(shaders.ballShader);

		// The ring follows the current target; the move cross shows only while the player runs to
		// a clicked point.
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

		// Transparent meshes of the whole chain are drawn after the opaque ones.
		step  = STEP.TRANSPARENT;
		zg = zGraph[currentZone];


		shaders.end();
		shaders.alphaShader.begin(); {
			for (; zg != null; zg = zg.next)
				for (Obj3D o = zg.objAlphas.nextObj; o != null; o = o.nextObj)
					o.render(shaders);
		} shaders.end();

		// Each effect list gets its own shader; fire and magic scale their time uniform by 100
		// when GUI.isWR() and by 10 otherwise.
		doFX(shaders.alphaNLShader, STEP.FX, fxPlayers);
		doFX(shaders.electricShader, STEP.ELECTRO, fxElectricPlayers);
		doFX(shaders.ballShader, STEP.FX_DISCARD, fxDiscardPlayers);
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

		// Emitters play here. One that reports it is done is unlinked and terminated, while the
		// walk continues through its saved next link.
		step = STEP.FXE;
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
		// Weather is started only while it is not running.
		if(!weather.running)
			weather.run();

		loopingSnd.play();


		// An object standing in front of the camera is drawn again with its own shader.
		if(HidableObj3D.inFrontOfCam != null) {
			shaders.end();
			shaders.begin(shaders.ifocShader);
			HidableObj3D.inFrontOfCam.forceRender(shaders);
		}


		// Discard meshes come last, so they are drawn over what is already there; the NL list goes
		// first.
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

		// Ends the bloom capture begun at the top of the frame.
		Fx3D.bloomHandler.render();


		playerHeight = Client.instance.getPlayerInfo().anim.y;


		// The camera follows the player for the current zone. A steering value of 999 left by
		// computeCam is cleared and turned into a move to the farthest point in the input
		// direction.
		step = STEP.UI;
		cam.computeCam(currentZone, Client.instance.currentGame.players[Client.instance.playerId].anim);
		if(cam.steering == 999) {
			cam.steering = 0;
			Anim3D anim = Client.instance.getPlayerInfo().anim;
			Vector3 v3 = gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x, anim.z, anim.y, ioCtrller.computeDirection(), getCam().angle);
			ioCtrller.moveToLocation(v3, false, false);
		}
		shaders.end();
		ui.render();
	}

	/**
	 * Debug markers are clones of the carpet object placed at the given location and pushed at the
	 * front.
	 */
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
	 * Animations that have not started are skipped. Off-screen ones are still animated and
	 * rendered, but inhibited for that call, so their timing keeps going.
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

	/**
	 * Runs an effect pass with a time scale of 10.
	 */
	private void doFX(ShaderProgram s, STEP  stepFX, Fx3D.FXPlayer fxSentinel) {
		doFX(s, stepFX, fxSentinel, 10);
	}

	/**
	 * Sets the time, origin and height uniforms for each effect player; u_origin takes x, z, y in
	 * that order. A player that reports it is finished is unlinked and released, and the loop then
	 * follows its next link, which unlinking does not change.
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

	public Anim3D getPlayer()
	{
		return getPlayer(Client.instance.playerId).anim;
	}

	/**
	 * For every node of the chain starting at zg, draws the list of the same kind as root; root
	 * must be one of the heads of that first node.
	 */
	private ZoneGraph renderObjs(Obj3D root, ZoneGraph zg) 
	{
		ZoneGraph first = zg;
		while (zg != null)
		{
			// Rendering starts after root, so root itself is not drawn. Each node of zg draws its
			// own list of the same kind as root.
			for (Obj3D o = sameList(first, root, zg).nextObj; o != null; o = o.nextObj)
			{
				o.render(shaders);
			}
			zg = zg.next;
		}
		
		return zg;
	}
	
	/**
	 * Matches root by identity against the first node's heads and returns the same kind from zg;
	 * an unknown root is returned unchanged for every node.
	 */
	private Obj3D sameList(ZoneGraph first, Obj3D root, ZoneGraph zg)
	{
		if (root == first.objAlphaWalkable) return zg.objAlphaWalkable;
		if (root == first.objWalkable) return zg.objWalkable;
		if (root == first.objAlphaDiscarded) return zg.objAlphaDiscarded;
		if (root == first.objAlphaDiscardedNL) return zg.objAlphaDiscardedNL;
		if (root == first.objAlphas) return zg.objAlphas;
		if (root == first.objs) return zg.objs;
		return root;
	}
	
	private void doSkyBox()
	{
	}

	public G3DScene.GameCam getCam() 
	{
		return cam;
	}
	
	/**
	 * Walkable meshes of the zone chain within 35 units of the actor, in a new list on each call.
	 */
	public List<Obj3D> getWalkablesAround(Anim3D anim) 
	{
		getWalkablesForZone();
		
		List<Obj3D> ret = new ArrayList<>(20);
		
		for (int i = 0; i < walkables.size(); i++)
		{
			Obj3D o = walkables.get(i);

			if (o.getClient2DDistance(anim) < 35)
			{
				ret.add(o);
			}
		}
		return ret;
	}

	/**
	 * Fills both caches once, from the current zone and its linked zones; they are not refreshed
	 * when currentZone changes unless clearWalkables empties them first.
	 */
	public List<Obj3D> getWalkablesForZone() 
	{
		if (walkables.size() == 0)
		{
			addAllWalkable4Zone((short) currentZone);
			
			{
				byte[] zones = gMap.getLinkedZone(currentZone);
				if (zones != null)
				for (byte b : zones)
				{
					short zId = b;
					addAllWalkable4Zone(zId);
				}
			}
		}
		
		return walkables;
	}
	
	public List<Obj3D> getRoadForZone() 
	{
		getWalkablesForZone();
		return road;
	}

	/**
	 * selectable 14 gives 4, so that mesh joins the road; last digits other than 1, 2 and 4 are
	 * ignored.
	 */
	private void addAllWalkable4Zone(short zId) 
	{
		short[] mz = gMap.meshZone[zId];
		for (short mId : mz)
		{
			// the last digit of the mesh's selectable value tells walkable (1, 2) from road (4)
			short w = (short) (gMap.meshes[mId].selectable % 10.0f);
			if (w == 1 || w == 2)
			{
				walkables.add(gMap.meshes[mId]);
			}
			else if (w == 4)
			{
				road.add(gMap.meshes[mId]);
			}
		}
	}
	
	/**
	 * Detaches the controller and the event controller from the scene before freeing resources.
	 * Meshes using the shared cage texture free only their mesh, so the texture stays. Each free
	 * is wrapped so one failure does not stop the rest, and hook script 4 runs last.
	 */
	@Override
	public void dispose()
	{
		try
		{
			if (loopingSnd != null)
			{
				loopingSnd.stop();
			}
		}
		catch (Exception e)
		{
		}
		
		if (ioCtrller != null)
		{
			ioCtrller.game = null;
		}
		if (NetPlug.gameNetEvtCtrller != null)
		{
			NetPlug.gameNetEvtCtrller.game = null;
		}
		
		System.gc();

		if (gMap != null && gMap.meshes != null)
		{
			for (Obj3D obj : gMap.meshes)
			{
				if (obj.texture != CharacterHall.cage.texture)
	            {
	                obj.dispose();
	            }
	            else
	            {
	                obj.disposeMesh();
	            }
			}
		}
		
		try
		{
			if (moveCross != null)
			{
				moveCross.dispose();
			}
			if (selectedCircle != null)
			{
				selectedCircle.dispose();
			}
			if (ghost != null)
			{
				ghost.dispose();
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			if (music != null)
			{
				music.dispose();
			}
		}
		catch (Exception e)
		{
		}
		
		
		try
		{
			if (ground != null)
			{
				ground.dispose();
			}
		}
		catch (Exception e)
		{
		}

		GameHelper.mobCache.clear();
		
		try 
		{
			// Only the first length - 11 templates are freed: with 15 mob types, templates 0 to 3.
			int limit = Client.instance.currentGame.mobTypes.length - 10 - 1;
			for (int i = 0; i < limit; i++) 
			{
				Anim3D mob = mobTemplates[i];
				mob.dispose();
			}
		} 
		catch (Exception e) 
		{
		}
		
		ui.dispose();
		super.dispose();
		
		CharacterHall.hotClasses[4].call();
		System.out.println("Correctly disposed");
	}

	/**
	 * First node after the head; walks stop at the node whose nextSelectableObj is null.
	 */
	public Obj3D getSelectableActors()
	{
		return selectableActors.nextSelectableObj;
	}
	
	/**
	 * Moves with no U-turn rotation (-1).
	 */
	public Movement move(float x, float y, ClientActor actor)
	{
		return move(x, y, actor, -1);
	}
	
	/**
	 * Turns the actor toward (x, y) on the ground plane, records the distance and starts the
	 * movement at the actor's speed. Moving first closes the actor's shop, and on water maps it
	 * starts splash effects.
	 */
	public Movement move(float x, float y, final ClientActor actor, float uTurnRot)
	{
		Movement mvt = actor.mvt;

		mvt.dist = actor.anim.rotateTo(x, y); 
		mvt.setPoints(actor.anim.x, actor.anim.z, x, y);
		mvt.startMove(actor.speed);
		mvt.uTurnRotation = uTurnRot;

		// Closing a shop clears the actor as the current seller, unlocks the player's own sale
		// slots, removes the stall from the actionables and shows weapon and armor again.
		if (actor.shop.open)
		{
			if (BuyDialog.currentSeller == actor.id)
			{
				BuyDialog.currentSeller = -1;
			}
			if (actor.id == Client.instance.getPlayerInfo().id)
			{
				controls.unLockSales(actor.shop.getSales());
			}
			((GameSpot) Client.instance.spot()).removeFromActionables(actor.anim.getLinkObj());
			actor.anim.showExtension(0, true);
			if (actor.anim.getExtensions()[1] != null)
			{
				actor.anim.showExtension(1, true);
			}
			actor.shop.close();
		}

		final byte wet = waterMaps[Client.instance.currentGame.info.i18nMap];
		if (wet != 0)
		{
			// The callback creates one splash at the actor, delayed 0.4 s, and gives itself to
			// that splash as its callback; once the actor has stopped or ended, it lowers f
			// instead.
			actor.cb = new CallBack()
			{
				@Override
				public boolean doWhenEnded() 
				{
					if (actor.mvt.state == Movement.MvtState.STOP || actor.mvt.state == Movement.MvtState.END)
					{
						actor.f--;
						return false;
					}
					Fx3D.FXPlayer p = CharacterHall.splashFX.createPlayerFromPool(actor.anim, actor.anim);
					if (p != null)
					{
						p.setDelay(0.4f);
						// The jitter uses integer division: a last digit of 9 gives (9 - 5) / 4 =
						// 1, so x moves by -1, 0 or 1.
						p.anim.x += (lastRendered % 10 - 5) / 4;
						p.anim.y = wet + (lastRendered % 15 - 7) / 6;
						if (actor.anim.y > 2)
						{
							p.anim.z = -9;
						}
						p.setSticky(p.anim);
						p.anim.alpha = 1;
						addFxPlayer(fxBonePlayers, p, actor.cb);
					}
					return false;
				}
			}; 
			
			// f counts running splash chains and is kept under 4: at 3 a move starts a fourth
			// chain, at 4 it starts none.
			if (actor.f < 4)
			{
				actor.f++;
				actor.cb.doWhenEnded();
			}
		}
		
		return mvt;
	}
	
	public ClientActor getPlayer(short pId)
	{
		return Client.instance.currentGame.players[pId];
	}
	
	public ClientActor getMob(short id)
	{
		return Client.instance.currentGame.mobs[id];
	}
	
	public ClientActor getCurrentPlayer()
	{
		return Client.instance.currentGame.players[Client.instance.playerId];
	}

	@Override
	protected SGUI getUI()
	{
		return ui;
	}

	/**
	 * The tag is inserted after the head and added first among the HUD actors, so tags draw under
	 * the rest of the HUD. In type 3 games the player and teammates get the player's side colour,
	 * and everyone else gets the other side's.
	 */
	public void addStamp(InfoStamp stamp) 
	{
		stamp.next = stamps.next;
		stamp.previous = stamps;
		stamps.next.previous = stamp;
		stamps.next = stamp;
		ui.getRoot().addActorAt(0, stamp);
		if (Client.instance.currentGame.info.i18nType == 3)
		{
			if (chatAnTime.isTeamMate(stamp.info) 
					|| Client.instance.getPlayerInfo() == stamp.info)
			{
				if (Client.instance.inBlue)
				{
					stamp.info.playerColor = Color.BLUE;
				}
				else
				{
					stamp.info.playerColor = Color.RED;
				}
			}
			else
			{
				if (Client.instance.inBlue)
				{
					stamp.info.playerColor = Color.RED;
				}
				else
				{
					stamp.info.playerColor = Color.BLUE;
				}
			}
		}
	}
	
	/**
	 * Unlinks the tag and removes it from the HUD; its own links stay, which removeAllStamps
	 * relies on to keep walking.
	 */
	public void removeStamp(InfoStamp stamp) 
	{
		stamp.previous.next = stamp.next;
		stamp.next.previous = stamp.previous;
		ui.removeActor(stamp);
	}

	public void removeAllStamps() 
	{
		InfoStamp s = stamps.next;
		while (s.next != null)
		{
			removeStamp(s);
			s = s.next;
		}	
	}
	
	/**
	 * Inserts after the head in constant time.
	 */
	public void add2SelectableActors(Anim3D mob) 
	{
		mob.nextSelectableObj = selectableActors.nextSelectableObj;
		mob.previousSelectableObj = selectableActors;
		selectableActors.nextSelectableObj.previousSelectableObj = mob;
		selectableActors.nextSelectableObj = mob;
	}
	
	/**
	 * Appends just before the tail sentinel.
	 */
	public void add2Actionables(Obj3D obj) 
	{
		obj.nextActionable = actionnableActors.lastSentinel;
		obj.prevActionable = actionnableActors.lastSentinel.prevActionable;
		actionnableActors.lastSentinel.prevActionable.nextActionable = obj;
		actionnableActors.lastSentinel.prevActionable = obj;
	}
	
	public void removeFromActionables(Obj3D obj) 
	{
		obj.nextActionable.prevActionable = obj.prevActionable;
		obj.prevActionable.nextActionable = obj.nextActionable;
	}
	
	/**
	 * Unlinks the actor, clears both of its links and resets off to 0; the actor must still be
	 * linked.
	 */
	public void removeFromSelectableActors(Anim3D mob) 
	{
		mob.off = 0;
		mob.nextSelectableObj.previousSelectableObj = mob.previousSelectableObj;
		mob.previousSelectableObj.nextSelectableObj = mob.nextSelectableObj;
		mob.nextSelectableObj = null;
		mob.previousSelectableObj = null;
	}

	/**
	 * Only the local player's death stops its sound and movement and opens the respawn dialog.
	 */
	public void death(short id)
	{
		if (id == Client.instance.playerId)
		{
			CESoundHandler.stopLastEmitted();
			Client.instance.getPlayerInfo().stop();
			deathDlg.show(true, ioCtrller);
		}
	}

	/**
	 * Points both heads at their tail sentinels; removed nodes keep their old links.
	 */
	public void clearSelectablesAndMobs() 
	{
		selectableActors.nextSelectableObj = selectableActors.lastSentinel;
		selectableActors.lastSentinel.previousSelectableObj = selectableActors;
		mobs.nextAnim = mobs.lastSentinel;
		mobs.lastSentinel.previousAnim = mobs;
	}	
	
	public void add2Mobs(Anim3D mob)
	{
		add2AnimList(mobs, mob);
	}
	
	/**
	 * Splices the animation out of whichever animation list holds it; its own links are kept.
	 */
	public void detachFromList(Anim3D currMob)
	{
		currMob.previousAnim.nextAnim = currMob.nextAnim;
		currMob.nextAnim.previousAnim = currMob.previousAnim;
	}

	/**
	 * Inserts right after the given head.
	 */
	public void add2AnimList(Anim3D listSentinel, Anim3D mob)
	{
		mob.nextAnim = listSentinel.nextAnim;
		mob.previousAnim = listSentinel;
		listSentinel.nextAnim.previousAnim = mob;
		listSentinel.nextAnim = mob;
	}
	
	public void add2Loots(Anim3D mob)
	{
		add2AnimList(loots, mob);
	}
	
	/**
	 * Inserts after the given head.
	 */
	public void addFxPlayer(Fx3D.FXPlayer sentinel, Fx3D.FXPlayer player)
	{
		sentinel.next.previous = player;
		player.next = sentinel.next;
		player.previous = sentinel;
		sentinel.next = player;
	}

	public void addFxPlayer(Fx3D.FXPlayer sentinel, Fx3D.FXPlayer player, CallBack cb)
	{
		addFxPlayer(sentinel, player);
		player.callback = cb;
	}
	
	/**
	 * Inserts into the default effect list, which the FX pass draws.
	 */
	public void addFxPlayer(Fx3D.FXPlayer player)
	{
		fxPlayers.next.previous = player;
		player.next = fxPlayers.next;
		player.previous = fxPlayers;
		fxPlayers.next = player;
	}
	
	public void addFxPlayer(Fx3D.FXPlayer player, CallBack cb)
	{
		addFxPlayer(player);
		player.callback = cb;
	}
	
	/**
	 * runeId indexes the effect table directly here; the camera is linked so the player can face
	 * it.
	 */
	public Fx3D.FXPlayer addFxPlayer(byte runeId, Anim3D anim, Anim3D anim2)
	{
		Fx3D.FXPlayer player = CharacterHall.fxs[runeId].createPlayer(anim, anim2);
		player.linkCam(cam);
		addFxPlayer(player);
		return player;
	}
	
	/**
	 * Plays the sound and effect at runeId + 1, so rune 3 uses sound 4 and effect 4; the sound
	 * comes from anim2.
	 */
	public Fx3D.FXPlayer addFxPlayer(byte runeId, Anim3D anim, Anim3D anim2, CallBack cb)
	{
		byte skId = (byte) (runeId +1);
		CharacterHall.soundHandler.fxSounds[skId].playFromSource(anim2);
		Fx3D.FXPlayer player = addFxPlayer(skId, anim, anim2);
		player.callback = cb;
		return player;
	}

	/**
	 * Like the callback variant, but into the given list and with the sound coming from anim.
	 */
	public Fx3D.FXPlayer addFxPlayer(Fx3D.FXPlayerSentinel sentinel, byte runeId, Anim3D anim, Anim3D anim2, CallBack cb)
	{
		byte skId = (byte) (runeId +1);
		CharacterHall.soundHandler.fxSounds[skId].playFromSource(anim);
		Fx3D.FXPlayer player = CharacterHall.fxs[skId].createPlayer(anim, anim2);
		player.linkCam(cam);
		addFxPlayer(sentinel, player);
		player.callback = cb;
		return player;
	}
	
	/**
	 * Links an already created player into the given list with its callback.
	 */
	public Fx3D.FXPlayer addFxPlayer(Fx3D.FXPlayerSentinel sentinel, byte runeId, Fx3D.FXPlayer player, Anim3D anim, Anim3D anim2, CallBack cb)
	{
		player.linkCam(cam);
		addFxPlayer(sentinel, player);
		player.callback = cb;
		return player;
	}
	
	/**
	 * Same effect at runeId + 1, without the sound.
	 */
	public Fx3D.FXPlayer addFxPlayerQuiet(byte runeId, Anim3D anim, Anim3D anim2, CallBack cb)
	{
		byte skId = (byte) (runeId +1);
		Fx3D.FXPlayer player = addFxPlayer(skId, anim, anim2);
		player.callback = cb;
		return player;
	}
	
	/**
	 * Gives the player the ghost texture, drawn with alpha 1.
	 */
	public void setGhost(short pid) 
	{
		Client.instance.getPlayerInfo(pid).anim.texture = ghost;
		Client.instance.getPlayerInfo(pid).anim.alpha = 1;
	}

	public void warn(String txt, Texture t) 
	{
		annouce.x = Client.instance.getXZoomCenter();
		annouce.y = Client.instance.getYZoomCenter()+ Client.instance.getZoomHeight()/3f;
		annouce.warn(t, txt);
	}
	
	/**
	 * Replaces the current announcement; stackAnnouce adds one instead.
	 */
	public void annouce(String txt) 
	{
		annouce.x = Client.instance.getXZoomCenter();
		annouce.y = Client.instance.getYZoomCenter()+ Client.instance.getZoomHeight()/3f;
		annouce.addAndReplace(txt);
	}
	
	public void stackAnnouce(String txt) 
	{
		annouce.x = Client.instance.getXZoomCenter();
		annouce.y = Client.instance.getYZoomCenter()+ Client.instance.getZoomHeight()/3f;
		annouce.add(txt, 1);
	}

	/**
	 * The tag starts shielded, and shieldTime -1 makes its first draw end the shield: the current
	 * time plus 1 is never under 5000.
	 */
	public void buildPlayerStamp(short playerId) 
	{
		ClientActor p = Client.instance.currentGame.players[playerId];
		InfoStamp stamp = new InfoStamp(p.user, p, ui);
		stamp.shield = true;
		p.shieldTime = -1;
		addStamp(stamp);
	}

	/**
	 * On map 11, travel is allowed only once mob 0 plays animation 1. A target on the same map
	 * moves the player straight to the spawn spot; another map asks for confirmation, except on
	 * map 2 before its current challenge has moved past 0.
	 */
	public void goToSpawn(short mid, short sid) 
	{
		if (Client.instance.currentGame.info.i18nMap != 11 
			|| Client.instance.getMobInfo((short) 0).anim.animIdx == 1)
		{
			if (Client.instance.currentGame.info.i18nMap == mid)
			{
				Client.instance.goToSpawnSpot(sid);
			}
			else if(Client.instance.currentGame.info.i18nMap != 2
					|| Client.instance.character.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap) != 0)
			{
				mapDlg.setMap((byte) mid);
				mapDlg.setSpawnSpot((byte) sid);
				mapDlg.show(true, ioCtrller);
			}
		}
	}

	/**
	 * Does nothing for a statue, a dead player, or while an attack runs. An object in reach takes
	 * precedence: primary target 0 opens its shop, one below 60 travels, and anything higher runs
	 * that game action.
	 */
	public synchronized void attack() 
	{
		ClientActor player = Client.instance.getPlayerInfo();
		if (player.statue || player.action == ClientActor.ActorAction.DEAD || player.action == ClientActor.ActorAction.ATTACK)
		{
			return;
		}

		if (pendingActionnable != null)
		{
			ioCtrller.keyHistory.pressed = false;
			Client.instance.stop(player.anim.x, player.anim.z, player.anim.y);
			short mid = pendingActionnable.getActionnablePrimayTarget();
			short sid = pendingActionnable.getActionnableSecondaryTarget();
			if (mid == 0)
			{
				if (!lookigShop)
				{
					Client.instance.lookShop(pendingActionnable.id);
				}
			}
			else if (mid < 60)
			{
				goToSpawn(mid, sid);
			}
			else
			{
				Client.instance.doGameAction((byte) mid);
			}
			return;
		}		
			
		final Anim3D playerAnim = player.anim;
		numOfTarget = 0;

		Obj3D anim;
		tmpLoc.x = playerAnim.x;
		tmpLoc.y = playerAnim.y;
		tmpLoc.z = playerAnim.z;

		// The weapon's class picks the attack range from CSTE.ATTACK_DIST.
		final short model = (short) Client.instance.character.equipments[0].clazz;
		
		// The current target is kept if it is another actor, not a teammate, and in range;
		// otherwise the nearest valid actor in range is used.
		if (target.info != null && target.info != Client.instance.getPlayerInfo() 
				&& !chatAnTime.isTeamMate(target.info)
				&& target.info.anim.getClient2DDistance(Client.instance.getPlayerInfo().anim) < CSTE.ATTACK_DIST[model])
		{
			anim = target.info.anim;
		}
		else
		{
			anim = findNearest(playerAnim, CSTE.ATTACK_DIST[model]);
		}
		if (anim != null && !player.stamp.shield)
		{
			// An attack needs and costs 0.2 stamina. Stamina regains 0.1 per second while the stat
			// frame is drawn, so a full bar allows five attacks in a row.
			if (statFrame.stamina < .2f)
			{
				annouce(I18N.getGUILabel("msg.OOS"));
				return;
			}
			
			byte type = GameHelper.convertObjType2ActorType(anim.type);
			
			statFrame.stamina -= .2f;
			
			short actorId = anim.id;
			playerAnim.rotateTo(anim.x, anim.z);
			ioCtrller.selectActor(actorId, anim.type);

			player.action = ClientActor.ActorAction.ATTACK;
			
			CharacterHall.soundHandler.attacks[Client.instance.character.model].play();

			// tar is set before lockRun, so attackCB and the server call address the right actor.
			tar = Client.instance.getActorInfo(type, anim.id);
			playerAnim.lockRun(6, attackCallBack);

			Client.instance.attack(playerAnim.x, playerAnim.z, playerAnim.y, playerAnim.rotation, tar.id, tar.type);
			// Weapon class 1 shows a blood effect shortly after the hit, except on map 11; other
			// classes show an arrow effect.
			if (model != 1)
			{
				if (target != null)
				{
					final Fx3D.FXPlayer fxp = CharacterHall.arrowFX.createPlayer(Client.instance.getPlayerInfo().anim, tar.anim);
					if (fxp != null)
					{
						addFxPlayer(fxFirePlayers, fxp);
					}
				}
			}
			else if (target != null && Client.instance.currentGame.info.i18nMap != 11)
			{
				final Fx3D.FXPlayer fxp = CharacterHall.bloodFX.createPlayer(Client.instance.getPlayerInfo().anim, tar.anim);
				if (fxp != null)
				{
					fxp.setDelay(.1f);
					addFxPlayer(fxPlayers, fxp);
				}
			}
		}
		else if (!ioCtrller.dash)
		{
			// With no target and no dash running, the player dashes: the dash needs and costs 0.25
			// stamina, and goes only if the farthest free point toward the horizon is more than 5
			// units away.
			if (statFrame.stamina < .25f)
			{
				annouce(I18N.getGUILabel("msg.OOS"));
				return;
			}

			player.stop();
			
			Vector3 horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(15), 50);
			float dx = horiz.x - playerAnim.x, dy = horiz.z - playerAnim.z;
			if (Math.sqrt(dx * dx + dy * dy) > 5)
			{
				final float ospeed = player.speed;
				// Speed is doubled while the dash move is set up and restored right after lockRun.
				player.speed *= 2;
				statFrame.stamina -= .25f;
				if (player.model == 1)
				{
					CharacterHall.soundHandler.dashM.play();
				}
				else
				{
					CharacterHall.soundHandler.dashF.play();
				}
				ioCtrller.moveToLocation(horiz, false, true);
				// At the end of the dash the player stops and, unless a move key is held, stands
				// idle; with a key held it runs on toward the horizon.
				playerAnim.lockRun(7, new CallBack() 
				{
					@Override
					public boolean doWhenEnded() 
					{
						player.stop();
						playerAnim.lock = false;
						ioCtrller.dash = false;
						if (ioCtrller.isNotMoveKeyPushed())
						{
							Client.instance.stop(playerAnim.x, playerAnim.z, playerAnim.y);
							player.action = ClientActor.ActorAction.IDLE;
							playerAnim.run(0, true);
						}
						else
						{
							Vector3 horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(100));
							ioCtrller.moveToLocation(horiz, false, false);
							player.action = ClientActor.ActorAction.MOVE;
							playerAnim.run(5, true);
						}
						return false;
					}
				});
				player.speed = ospeed;
			}
		}
	}

	/**
	 * Nearest selectable actor within r on the ground plane that is at most 4 units above or
	 * below, not the player, not a teammate, and alive; null if there is none.
	 */
	private Obj3D findNearest(Anim3D playerAnim, float r) 
	{
		Obj3D nearest = null;
		Obj3D actor = getSelectableActors();
		float near = Float.MAX_VALUE;
		while (actor.nextSelectableObj != null) 
		{
			float d = actor.getClient2DDistance(playerAnim);
			ClientActor a = Client.instance.getActorInfo(actor);
			if (d < r 
				&& Math.abs(actor.y - playerAnim.y) < 4 
				&& actor != playerAnim 
				&& !chatAnTime.isTeamMate(a)
				&& a.health > 0
				&& near > d)
			{
				near = d;
				nearest = actor;
			}
			actor = actor.nextSelectableObj;
		}
		return nearest;
	}

    /**
     * Logs the running pass when no frame has started within the last 3 s.
     */
    @Override
    public void checkAlive(long currentTimeMillis) {
        if (currentTimeMillis - lastRendered > 3000)
            Log.log("Rendering is stuck at step " + step, Level.SEVERE);
    }

    /**
     * Inserts after the emitter head; the FXE pass plays the emitter from the next frame on.
     */
    public void registerEmitter(FXEmitter fxe) {
        fxe.previous = fxEmitts;
        fxe.next = fxEmitts.next;
        fxEmitts.next.previous = fxe;
        fxEmitts.next = fxe;

    }

    public void stopPlayer() {

        Client.instance.getPlayerInfo().stop();
        Client.instance.getPlayerInfo().action = ClientActor.ActorAction.IDLE;
        Client.instance.getPlayerInfo().anim.smoothRun(0, true);
    }

    public void clearWalkables() {
        walkables.clear();
        road.clear();

    }

    /**
     * Splices the object out of the ephemeral list.
     */
    public void removeFromEphemerals(Obj3D cage) {
        cage.nextObj.prevObj = cage.prevObj;
        cage.prevObj.nextObj = cage.nextObj;

    }

    public void add2Ephemerals(Obj3D cage) {
        cage.prevObj = ephemerals;
        cage.nextObj = ephemerals.nextObj;
        ephemerals.nextObj.prevObj = cage;
        ephemerals.nextObj = cage;

    }

    public void hideDeathDlg() {

        deathDlg.show(false, GameSpot.ioCtrller);
    }

    /**
     * The HUD layer is detached while the keyboard is up. done reattaches it and leaves menu mode,
     * except on TV and console builds. Input is limited to 50 characters.
     */
    private Browsable showVK() {
        VKeyBoard kb = new VKeyBoard() {
            @Override
            public void done() {
                super.done();
                if (!(GUI.ouya || GUI.tv))
                    ioCtrller.menuMode(false);
                GameSpot.this.gui.attach(GameSpot.this.ui);
            }

        };

        kb.maxLength = 50;
        GameSpot.ioCtrller.menuMode(true);
        gui.detach(ui);
        VKeyBoard.instance = kb;
        return kb.show(ui, chatAnTime, GameSpot.ioCtrller, true, chatAnTime.chat);

    }

    public ValrofenHandler getPH() {

        if (psCtxt == null)
            psCtxt = new ValrofenHandler(this, Client.instance);

        return psCtxt;

    }

    /**
     * Ids below the action table length (10) run their ItemAction. Larger ids run hot item id - 10
     * with the slot in the context, so id 12 runs hot item 2, and ids past the last hot item do
     * nothing.
     */
    public void triggerItem(int id, byte slot) {

        if (id >= itemAtions.length) {
            ValrofenHandler valrofenHandler = getPH();
            valrofenHandler.slot = slot;
            int c = id - itemAtions.length;
            if (c < CharacterHall.hotItems.length)
                CharacterHall.hotItems[c].execute(valrofenHandler);
        } else
            itemAtions[id].doIt(slot);

    }

    /** An item used from the inventory, never bought in the shop. */
    abstract class ItemUse implements ItemAction {
        @Override
        public boolean doIt(String name, long cost) {
            return false;
        }
    }

    /** A shop purchase, never in the inventory. */
    abstract class Purchase implements ItemAction {
        @Override
        public boolean doIt(byte slotIdx) {
            return false;
        }
    }

    /**
     * Context handed to hot scripts: the scene, the client, a free map for script state, the slot
     * that triggered the script, and a raw data buffer.
     */
    public static class ValrofenHandler {

        public byte[] data;
        public byte slot;
        public HashMap<String, Object> context = new HashMap<String, Object>();
        public GameSpot game;
        public Client client;

        public ValrofenHandler(GameSpot gameSpot, Client instance) {
            game = gameSpot;
            client = instance;

        }

        public void hotClass(int id) throws Exception {
            CharacterHall.hotClasses[id].call();

        }

        /**
         * Reads the emitter from data: byte 0 effect id, 1 actor kind, 2-3 actor id, 4 player
         * count, 5-8 delay, 9-12 entropy, 13 sticky flag and 14 the shaderPlays index, so data
         * needs at least 15 bytes.
         */
        public void registerEmitter() {

            byte fxId = data[0];
            byte actorType = data[1];
            short actorId = ByteUtil.getShortFromByte(data[2], data[3]);
            byte num = data[4];
            float delay = ByteUtil.getFloatFromByte(data[5], data[6], data[7], data[8]);
            float entropy = ByteUtil.getFloatFromByte(data[9], data[10], data[11], data[12]);

            boolean sticky = data[13] != 0 ? true : false;

            byte shaderPlayType = data[14];

            ClientActor actor = Client.instance.getActorInfo(actorType, actorId);
            FXEmitter fxe = new FXEmitter(CharacterHall.fxs[fxId], actor.anim, num, delay, entropy) {
                @Override
                protected void schedulePlayer(Fx3D.FXPlayer fxp) {
                    game.addFxPlayer(game.shaderPlays[shaderPlayType], fxp);

                }
            };
            fxe.sticky = sticky;

            game.registerEmitter(fxe);

        }

        public SoundHandler sound() {
            return CharacterHall.soundHandler;
        }

        public StatFrame stat() {
            return game.statFrame;
        }

        public void debug(Object msg) {
            System.out.println(msg);

        }

    }

    /**
     * Image centred 100 pixels above the screen centre; it ignores touches.
     */
    class Splash extends Actor {
        Texture t;

        public Splash(Texture t) {
            this.t = t;
        }

        @Override
        public void draw(SpriteBatch batch, float parentAlpha) {

            batch.setColor(1, 1, 1, 1.0f);
            batch.draw(t, Client.instance.getXCenter() - (t.getWidth() / 2), Client.instance.getYCenter() + 100);
        }

        @Override
        public Actor hit(float touchX, float touchY) {

            return null;
        }
    }

    /**
     * Team score for type 3 games, drawn next to the timer.
     */
    class BattleScore extends Actor {
        private final BitmapFont f = GUI.skin.getFont("fixedlen-font");

        public BattleScore() {
        }

        /**
         * Adds one point to a side. The side that reaches 15 ends the game, as a win worth 100
         * gems when it is the player's side: blue at 14 with the player in blue gives result 1.
         */
        public void score(boolean isblue) {
            if (isblue) {
                int v = Short.parseShort(Client.instance.blue) + 1;
                if (v == 15) {
                    if (Client.instance.inBlue) {
                        Client.instance.gameResult = 1;
                        Client.instance.character.gems += 100;
                    } else
                        Client.instance.gameResult = 2;
                }
                Client.instance.blue = String.valueOf(v);
            } else {
                int v = Short.parseShort(Client.instance.red) + 1;
                if (v == 15) {
                    if (Client.instance.inBlue)
                        Client.instance.gameResult = 2;
                    else {
                        Client.instance.gameResult = 1;
                        Client.instance.character.gems += 100;
                    }
                }
                Client.instance.red = String.valueOf(v);
            }
        }

        /**
         * Result 0 draws the running score (blue, dash, red) left of the timer; 1 draws the
         * victory image and 2 the failure image, both centred.
         */
        @Override
        public void draw(SpriteBatch batch, float parentAlpha) {
            switch (Client.instance.gameResult) {
            case 0:
                float scoreOffset = chatAnTime.timer.y + GUI.FIT2DENSITY_10;
                f.setColor(Color.BLUE);
                f.draw(batch, Client.instance.blue, chatAnTime.timer.x - 45, scoreOffset);
                f.setColor(1, 1, 1, 1);
                f.draw(batch, "-", chatAnTime.timer.x - 70, scoreOffset);
                f.setColor(Color.RED);
                // The red score moves left by 10 pixels per digit, so it ends before the dash.
                f.draw(batch, Client.instance.red, chatAnTime.timer.x - 80 - Client.instance.red.length() * 10,
                        scoreOffset);
                f.setColor(1, 1, 1, 1);
                break;
            case 1:
                batch.draw(Client.victory, Client.instance.getZoomWidth() / 2f - Client.victory.getWidth() / 2,
                        Client.instance.getZoomHeight() / 2f - Client.victory.getHeight() / 2);
                break;
            case 2:
                batch.draw(Client.failure, Client.instance.getZoomWidth() / 2f - Client.failure.getWidth() / 2,
                        Client.instance.getZoomHeight() / 2f - Client.failure.getHeight() / 2);
                break;
            default:
                break;
            }
        }

        @Override
        public Actor hit(float touchX, float touchY) {
            return null;
        }
    }

    /**
     * Floating tag over an actor: name, clan, health bar, shield or danger mark, sleep mark, and
     * buff or shop icons. It also owns the speech bubble and the rising hit, heal, xp and level-up
     * numbers.
     */
    public class InfoStamp extends Label {

        XPStamp xpStamp;
        protected boolean hidden;
        boolean shield = false;
        boolean danger = false;

        public TextureRegion greyHP = new TextureRegion(Client.hpBarTexture, 1, 0, 1, 3);

        public TextureRegion fillHP = new TextureRegion(Client.bloodBar, 0, 0, Client.bloodBar.getWidth(),
                Client.bloodBar.getHeight());

        public TextureRegion emptyHP = new TextureRegion(Client.bloodBorder, 0, 0, Client.bloodBorder.getWidth(),
                (int) (Client.bloodBorder.getHeight() / 1.5));

        float size = GUI.fit2FLD(80);
        int halfSize = (int) (size / 2);

        private final com.badlogic.gdx.utils.StringBuilder ssb = new com.badlogic.gdx.utils.StringBuilder();

        float sleepTime = 0;

        ClientActor info;

        Label clan;
        float cPos, uPos;

        /**
         * Links itself into the actor's stamp field; the offsets centre the name, clan, shield,
         * danger and sleep images over halfSize.
         */
        public InfoStamp(String user, ClientActor info, GUI ui) {
            super(user, stampStyle);
            this.info = info;
            if (info.guild.length() > 0) {

                ssb.delete(0, ssb.length);
                ssb.append("<").append(info.guild).append(">");
                clan = new Label(ssb.toString(), worldStyle);
                cPos = halfSize - clan.getTextBounds().width / 2;
            }

            uPos = halfSize - getTextBounds().width / 2;

            info.stamp = this;
            blabla = new BlaBla(ui);
            shieldOffset = halfSize - Client.shieldBright.getWidth() / 2;
            dangerOffset = halfSize - Client.excla.getWidth() / 2;

            zzzOffset = halfSize - CharacterHall.fxs[14].animTemplate.texture.getWidth() / 2;
        }

        public InfoStamp() {
            super(GUI.skin);
        }

        float offset;

        /**
         * With true it also creates the tail node, making the empty head-tail pair the stamps list
         * starts with.
         */
        public InfoStamp(boolean first) {
            super(GUI.skin);
            if (first) {
                next = new InfoStamp(false);
                next.previous = this;
            }
        }

        @Override
        public void draw(SpriteBatch batch, float alpha) {

            // Drawn only for actors that have a name, are on screen, and are either the target or
            // a player.
            if (info.user.length() > 0 && !hidden) {
                if (info == target.info || info.anim.type == Obj3D.TYPE.PLAYER) {
                    if (shield) {
                        batch.setColor(1, 1, 1, 0.6f);
                        batch.draw(Client.shieldBright, x + shieldOffset, y + GUI.FIT2DENSITY_40);
                        batch.setColor(1, 1, 1, 1);
                        // The shield shows for 5000 ms after shieldTime; the danger mark shows
                        // only without it.
                        shield = System.currentTimeMillis() - info.shieldTime < 5000;
                    } else if (danger)
                        batch.draw(Client.excla, x + dangerOffset, y + GUI.FIT2DENSITY_40);

                    // The sleep mark climbs 10 pixels per second and restarts every 1.5 s, so it
                    // rises 15 pixels at most.
                    if (info.ctxt[0].flag) {
                        sleepTime += Gdx.graphics.getDeltaTime();
                        if (sleepTime > 1.5f)
                            sleepTime = 0f;
                        batch.draw(CharacterHall.fxs[14].animTemplate.texture, x + zzzOffset,
                                y + GUI.FIT2DENSITY_40 + sleepTime * 10);
                    } else
                        sleepTime = 0;

                    if (info.guild.length() > 0) {
                        clan.x = x + cPos;
                        if (GUI.isLowDensity())
                            clan.y = y + 15;
                        else
                            clan.y = y + 25;
                        clan.draw(batch, alpha);
                        if (info.rank > 0) {
                            batch.draw(Client.boneHead, x - 30, y);

                        }
                    }

                    drawBars(batch, x, y);
                    // x is moved by uPos so the label draws centred, then moved back.
                    x = x + uPos;

                    setColor(info.playerColor);
                    // names starting with '.' and type 2 actors with an upper-case second letter get their own colour
                    if (info.user.charAt(0) == '.')
                        this.setColor(.4f, .8f, .8f, 1f);
                    else if (info.type == 2)
                        if ((byte) info.user.charAt(1) < 'Z' + 1) {
                            this.setColor(.9f, .8f, .2f, 1f);

                        }

                    super.draw(batch, alpha);
                    this.setColor(1, 1, 1, 1);
                    x = x - uPos;

                    // Buff icons stack downward, 35 density pixels apart, right of the tag; shop
                    // icons show in the same place only when there are no buffs.
                    if (info.buffs.length > 0) {
                        batch.setColor(1, 1, 1, .5f);
                        float xD = x + size;
                        for (int i = 0; i < info.buffs.length; i++) {
                            float yD = y - GUI.fit2Density(i * 35);
                            batch.draw(CharacterHall.allRunes[info.buffs[i] + 1], xD, yD);
                        }
                        batch.setColor(1, 1, 1, 1);
                    } else if (info.shop.open) {
                        batch.setColor(1, 1, 1, 1);
                        float xD = x + size;
                        for (int i = 0; i < info.shop.itemCount(); i++) {
                            float yD = y - GUI.fit2Density(i * 35);
                            Sale sale = info.shop.getItemId(i);
                            info.shop.getIconCategory(sale).drawIcon(batch, sale.itemId, xD, yD);
                        }
                        batch.setColor(1, 1, 1, 1);

                    }

                }
            }

        }

        /**
         * The health fill width is the border width times health over max, with health capped at
         * max: width 80 with 30 of 120 gives 20.
         */
        private void drawBars(SpriteBatch batch, float px, float py) {
            batch.draw(greyHP, px, py - 5, emptyHP.getRegionWidth(), emptyHP.getRegionHeight());

            int hp = (int) (emptyHP.getRegionWidth() * (Math.min(info.health, info.maxHP) / info.maxHP));
            fillHP.setRegion(0, 0, hp, emptyHP.getRegionHeight());
            batch.draw(fillHP, px, py - 5, hp, emptyHP.getRegionHeight());
            batch.draw(emptyHP, px, py - 5, emptyHP.getRegionWidth(), emptyHP.getRegionHeight());

        }

        /**
         * Numbers appear only when the player gave or took the hit and the target is in view.
         */
        public void hit(ClientActor target, ClientActor hiter, short dammages, float delay) {

            if ((hiter == Client.instance.getPlayerInfo() || target == Client.instance.getPlayerInfo())
                    && target.anim.isInView)
                new ScoreStamp("-", dammages, hitStyle, delay);

        }

        public void heal(ClientActor target, ClientActor healer, short life, float delay) {

            if ((healer == Client.instance.getPlayerInfo() || target == Client.instance.getPlayerInfo())
                    && target.anim.isInView)
                new ScoreStamp("+", life, healStyle, delay);
        }

        public void up() {
            new UPStamp();
        }

        /**
         * Points gained while a number is showing are added into that number.
         */
        public void xp(int pts) {
            if (xpStamp == null) {
                xpStamp = new XPStamp("+", pts, xpStyle, 0);
            } else
                xpStamp.sum(pts);
        }

        public void say(String text) {
            blabla.add(text);

        }

        public void setHidden() {
            ui.removeActor(this);
        }

        public void setClan(String c) {
            if (clan == null)
                clan = new Label(c, worldStyle);
            clan.setText("<" + c + ">");
            cPos = halfSize - clan.getTextBounds().width / 2;
        }

        BlaBla blabla;

        float shieldOffset, dangerOffset, zzzOffset;
        InfoStamp next;
        InfoStamp previous;

        class BlaBla extends GAnnounce {

            public BlaBla(GUI ui) {
                super(false, uiStyle, 6f, ui);
                InfoStamp.this.offset = InfoStamp.this.getTextBounds().width / 2;
            }

            @Override
            public void draw(SpriteBatch batch, float parentAlpha) {
                x = InfoStamp.this.x + InfoStamp.this.halfSize;
                y = InfoStamp.this.y + GUI.FIT2DENSITY_40;
                super.draw(batch, .75f);
            }
        }

        /**
         * Starts 60 above the tag and drops each frame by the total time since it was created, so
         * it speeds up. It is removed once it is below FIT2DENSITY_20, and xpStamp is then cleared
         * so the next gain makes a new one.
         */
        class XPStamp extends Label {
            float t;
            float halfSize = width / 2;
            short high = 60;

            int pts;
            float delay;

            public XPStamp(String sign, int dammages, LabelStyle style, float delay) {
                super(dammages + " ", style);
                pts = dammages;
                x = InfoStamp.this.x + halfSize;
                y = InfoStamp.this.y + high;
                this.delay = delay;
                ui.addActor(this);

            }

            public void sum(int pts) {
                this.pts += pts;
                setText("+" + this.pts + " XP");

            }

            @Override
            public void draw(SpriteBatch batch, float parentAlpha) {

                t += Gdx.graphics.getDeltaTime();
                x = InfoStamp.this.x + halfSize;
                y = InfoStamp.this.y + high;
                high -= t;
                if (high < GUI.FIT2DENSITY_20) {
                    ui.removeActor(XPStamp.this);
                    xpStamp = null;
                }
                super.draw(batch, parentAlpha);
            }

        }

        /**
         * Waits until t, which runs at 1.5 times real time, passes delay, then rises faster each
         * frame and is removed above 60.
         */
        class ScoreStamp extends Label {
            float t;
            float halfSize;

            short high;
            float delay;

            @Override
            public void draw(SpriteBatch batch, float parentAlpha) {
                t += Gdx.graphics.getDeltaTime() * 1.5f;
                x = InfoStamp.this.x + halfSize;
                y = InfoStamp.this.y + high;
                if (t > delay) {
                    high += t * 1.5f;
                    if (high > 60) {
                        ui.removeActor(this);
                    }
                    super.draw(batch, parentAlpha);
                }
            }

            public ScoreStamp(String sign, short dammages, LabelStyle style, float delay) {
                super(dammages + "", style);
                halfSize = InfoStamp.this.width / 2;
                high = (short) GUI.FIT2DENSITY_20;
                x = InfoStamp.this.x + halfSize;
                y = InfoStamp.this.y + high;
                this.delay = delay;
                ui.addActor(this);

            }

            public ScoreStamp(String text, LabelStyle style, float delay) {
                super(text, style);
                halfSize = InfoStamp.this.width / 2;
                high = (short) GUI.FIT2DENSITY_20;
                x = InfoStamp.this.x + halfSize;
                y = InfoStamp.this.y + high;
                this.delay = delay;
                ui.addActor(this);
            }

        }

        /**
         * Level-up image that rises above the tag in the same way and is removed above 60.
         */
        class UPStamp extends Actor {
            float halfSize;
            float t;
            private float effoff;
            private float effoffY;
            short high;

            @Override
            public void draw(SpriteBatch batch, float parentAlpha) {
                t += Gdx.graphics.getDeltaTime() * 1.5f;

                x = InfoStamp.this.x + halfSize;
                y = InfoStamp.this.y + high;

                high += t * 1.5f;
                if (high > 60) {
                    ui.removeActor(UPStamp.this);
                }

                batch.draw(Client.lvup, x, y);
            }

            public UPStamp() {
                if (GUI.isLowDensity()) {
                    effoff = GUI.FIT2DENSITY_50;
                    effoffY = GUI.FIT2DENSITY_10;
                } else {
                    effoff = GUI.FIT2DENSITY_70;
                    effoffY = GUI.FIT2DENSITY_20;
                }

                high = (short) GUI.FIT2DENSITY_20;
                x = InfoStamp.this.x + halfSize;
                y = InfoStamp.this.y + high;

                ui.addActor(this);
            }

            @Override
            public Actor hit(float touchX, float touchY) {
                return null;
            }
        }
    }

	/**
	 * HUD target panel: name, avatar, health bar with numbers, level bubble and buffs. It also
	 * draws the stat frame every frame.
	 */
	public class Target extends Label implements Socialized {
		public ClientActor info;
		volatile GTexture avatar = CharacterHall.avatar;
		int size = GUI.fit2FLD(80);
		int halfSize = size / 2;
		private final com.badlogic.gdx.utils.StringBuilder sbhp = new com.badlogic.gdx.utils.StringBuilder();
		int avaW;
		int avaH;
		Label hp;
		Label lvl;
		GFrame frame;
		float LVL_OFFSET_Y_1;
		float LVL_OFFSET_Y_2;
		float LVL_OFFSET_X_1;
		float LVL_OFFSET_X_2;
		float AVA_Y;
		float AVA_X;
		float HP_Y;
		public Target() {
			super("", stampStyle);
			// Avatars are shrunk to 65 % on TV and console builds.
			if(!GUI.ouya && !GUI.tv) {
				avaW = (int) avatar.getWidth();
				avaH = (int) avatar.getHeight();
			} else {
				avaW = (int) (avatar.getWidth() * 0.65f);
				avaH = (int) (avatar.getHeight() * 0.65f);
			}
			hp = new Label(GUI.skin);
			lvl = new Label("", uiStyle);
			x = avaW + GUI.FIT2DENSITY_15 
					+ GUI.getLeftOverScan();
			y = Client.instance.height - 14 + GUI.getTopOverScan();
			frame = new GFrame((int) x,
					(int) y, 
					(int) getTextBounds().width, 
					(int) (getTextBounds().height * 2f + GUI.FIT2DENSITY_10),
					true);
			setupFrame();
			// The stat frame is created here, placed from the target panel's y and the avatar
			// width.
			statFrame
					= new StatFrame(0, (int)y - 80 - (avaW - 100), GUI.fit2Density(50), GUI.fit2Density(130));
			LVL_OFFSET_Y_1 = y - frame.height / 2f - Client.buble.getHeight() / 2;
			LVL_OFFSET_Y_2 = LVL_OFFSET_Y_1 + 19f + GUI.fit2Density(5);
			LVL_OFFSET_X_1 = x + frame.width;
			LVL_OFFSET_X_2 = LVL_OFFSET_X_1 + 18f;
			AVA_Y = y - avaH + 15;
			AVA_X = x - avaW - GUI.FIT2DENSITY_15;
			HP_Y = y - GUI.FIT2DENSITY_20;
		}

		@Override
		public Actor hit(float touchX, float touchY) { return null; }

		/**
		 * True when another player is targeted, the party has fewer than two mates, and the target
		 * is not one of them.
		 */
		public boolean canGroup() {
			return isPlayerTargeted() && 
				!target.isCurrentPlayer() &&
				chatAnTime.countTeamMate() < 2 
				&& (chatAnTime.teamMate1 == null ||
						!chatAnTime.teamMate1.user
							.equals(target.info.user))
				&& (chatAnTime.teamMate2 == null ||
						!chatAnTime.teamMate2.user
							.equals(target.info.user));
				
		}

		/**
		 * Leaving a party is possible with at least one mate, outside type 3 games.
		 */
		public boolean canLeaveGroup() {
			return Client.instance.currentGame.info.i18nType != 3 
				&& chatAnTime.countTeamMate() >= 1;
		}

		public boolean isCurrentPlayer() {
			return info.anim == getPlayer();
		}

		public boolean isPlayerTargeted() {
			return info != null && info.type == 0;
		}

		@Override
		public void draw(final SpriteBatch batch, final float parentAlpha) {
			if(info != null) {
				// The selection is dropped when the target is more than 52.5 units away.
				if(info.anim.getClient2DDistance(
						Client.instance.getPlayerInfo()
						.anim) > 52.5f) {
					selectNone();
				} else {
					frame.draw(batch, 0.3f);
					
					Texture t = avatar;
					
					batch.draw(emptyBAR, x, y - GUI.FIT2DENSITY_15,
							Client.bloodBar.getWidth(), 
							Client.bloodBar.getHeight());
					
					short realHP = (short) (int) Math.min(info.health, info.maxHP);
					
					// Fill width: a bar 100 wide with 30 of 120 health gives 100 * 30 / 120 = 25.
					final int hps = (int)(Client.bloodBar.getWidth() * (realHP / info.maxHP));
					fillHP.setRegion(0, 0,
							hps,
							Client.bloodBar.getHeight());
					batch.draw(fillHP, x, y - GUI.FIT2DENSITY_15, hps, Client.bloodBar.getHeight());
					
					if(!GUI.ouya && !GUI.tv)
						batch.draw(t, AVA_X, AVA_Y);
					else batch.draw(t, AVA_X, AVA_Y, avaW, avaH);
					batch.setColor(1, 1, 1, 1);
					batch.draw(Client.buble, LVL_OFFSET_X_1, LVL_OFFSET_Y_1);
					hp.x = x;
					hp.y = HP_Y - GUI.FIT2DENSITY_5;
					sbhp.delete(0, sbhp.length);
					sbhp.append(realHP);
					sbhp.append("/");
					sbhp.append((short) (int) info.maxHP);
					hp.setText(sbhp.toString());
					hp.draw(batch, 0.6f);
					lvl.setText(String.valueOf(info.lvl));
					final float
						lh = lvl.getTextBounds().height / 2,
						lw = lvl.getTextBounds().width / 2;
					lvl.x = LVL_OFFSET_X_2 - lw;
					lvl.y = LVL_OFFSET_Y_2 - lh;
					lvl.draw(batch, 1f);
					if(info.buffs.length > 0) {
						for(int i = 0; i < info.buffs.length; i++)
							batch.draw(CharacterHall.allRunes[info.buffs[i] + 1], 
									x + i * 35, frame.y - frame.height - 50f + GUI.FIT2DENSITY_30);
					}
					super.draw(batch, parentAlpha);
				}
			}
			statFrame.draw(batch, 8f);
		}
		private void setupFrame() {
			frame.width = size + 5;
			frame.height = GUI.FIT2DENSITY_17 * 2f - 15 + GUI.FIT2DENSITY_5;
			frame.x = x  -10;
			frame.y = y + 2 - GUI.FIT2DENSITY_17 * 2f - GUI.FIT2DENSITY_5;
		}
		/**
		 * The previous avatar is freed before the new one is taken, so each use is matched by a
		 * free. Mobs use the game's mob avatars by skin, and players use their social avatar.
		 */
		public void select(ClientActor inf) {
			if(info != null) {
				avatar.free();
			}
			setText(inf.user);
			info = inf;
			if(inf.type == 2)
				avatar = Client.instance.currentGame.mobsAvatars[inf.skin];
			else avatar = Client.instance.socialPlug.getAvatar(info.user);
			avatar.use();
		}
		public void selectNone() {
			if(info != null) avatar.free();
			target.info = null;
		}
		/**
		 * Swaps in an avatar that arrived later, but only if it belongs to the target still
		 * selected.
		 */
		@Override
		public void update(GTexture avatar, String id) {
			if(info != null && info.user.equals(id)) {
				this.avatar.free();
				this.avatar = avatar;
				this.avatar.use();
			}
		}
	}

	/**
	 * Chat input showing the placeholder text abc..., plus the timer label and the web, chat, menu
	 * and message buttons that gamepads browse between.
	 */
	class ChatAndTime extends TextField {
		BrowsableIconButton www, chat, menu, msg;
		Label timer;

		boolean menuDisplayed = false, talking = false;
		final private com.badlogic.gdx.utils.StringBuilder sbInput = new com.badlogic.gdx.utils.StringBuilder();
		String[] members = new String[0];
		boolean noHurryUp = true;
		float partyIdxX = 0, partyIdxY = 0;
		com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
		MenuDialog menuDlg = null;
		TeamMate teamMate1 = null;
		TeamMate teamMate2 = null;

		public ChatAndTime(Skin skin) {
			super(skin);
			setText("abc...");
			// Strips the 6-character placeholder on the first key, then accepts a character only
			// if the text with that character inserted at the cursor is at most 50 characters
			// long.
			setTextFieldFilter(new TextFieldFilter() {
				@Override
				public boolean acceptChar(TextField textField, char c) {
					boolean result = false;
					String t = getText();
					if (t.startsWith("abc...")) {
						setText(t.substring(6, t.length()));
					}
					sbInput.delete(0, sbInput.length);
					sbInput.append(textField.getText());

					if (textField.getCursorPosition() < sbInput.length) {
						sbInput.insert(textField.getCursorPosition(), c);
					} else {
						sbInput.append(c);
					}

					result = sbInput.length <= 50;
					return result;
				}
			});
			// The party list sits at the right of the screen above the direction pad, so the pad
			// must exist first.
			partyIdxX = Client.instance.width - GUI.fit2Density(100) + GUI.getRightOverScan();
			partyIdxY = controls.dirPad.y + controls.dirPad.height;

			timer = new Label(skin);
			// Every gamepad direction from this button leads to the menu button.
			www = new BrowsableIconButton(Client.link) {

				@Override
				public Browsable goUp() {
					return menu;
				}

				@Override
				public Browsable goRight() {
					return menu;
				}

				@Override
				public Browsable goLeft() {
					return menu;
				}

				@Override
				public Browsable goDown() {
					return menu;
				}

				@Override
				public void action() {
					outOfMenu();
					ShopGrid.goWWW(false);
				}

				@Override
				public void selection() {
					outOfMenu();

				}

				@Override
				public void chat() {
					outOfMenu();
				}
			};
			www.x = GUI.getLeftOverScan();
			www.y = statFrame.y - 40f;

			// Right opens the on-screen keyboard; left goes to the message button.
			chat = new BrowsableIconButton(Client.chat) {

				@Override
				public Browsable goUp() {
					return this;
				}

				@Override
				public Browsable goRight() {
					return showVK();
				}

				@Override
				public Browsable goLeft() {
					return msg;
				}

				@Override
				public Browsable goDown() {
					return this;
				}

				@Override
				public void action() {
					outOfMenu();
					chat.click(0, 0);
				}

				@Override
				public void selection() {
					outOfMenu();
				}

				@Override
				public void chat() {
					outOfMenu();
				}

				@Override
				public void click(float x, float y) {
					VKeyBoard.forceHide();
					// With teammates, an empty field starts voice talk only when VoIP is waiting,
					// and otherwise the click is dropped. Without teammates, an empty field
					// announces that voice is for the team only.
					if (countTeamMate() > 0) {
						if (chatAnTime.getText().length() == 0) {
							if (VoIP.instance.state == VoIP.STATE.WAITING) {
								talking = true;
							} else {
								return;
							}
						}
					} else if (chatAnTime.getText().length() == 0) {
						GameSpot.this.annouce(I18N.getGUILabel("msg.voip.teamonly"));
					}
					super.click(x, y);
				}
			};

			menu = new BrowsableIconButton(Client.speak) {

				@Override
				public Browsable goUp() {
					return this;
				}

				@Override
				public Browsable goRight() {
					return msg;
				}

				@Override
				public Browsable goLeft() {
					return www;
				}

				@Override
				public Browsable goDown() {
					return this;
				}

				@Override
				public void action() {
					outOfMenu();
					menu.click(0, 0);
				}

				@Override
				public void selection() {
					outOfMenu();
				}

				@Override
				public void chat() {
					outOfMenu();
				}
			};

			msg = new BrowsableIconButton(Client.msg) {

				@Override
				public Browsable goUp() {
					return chat;
				}

				@Override
				public Browsable goRight() {
					return chat;
				}

				@Override
				public Browsable goLeft() {
					return menu;
				}

				@Override
				public Browsable goDown() {
					return chat;
				}

				@Override
				public void action() {
					outOfMenu();
					msg.click(0, 0);
				}

				@Override
				public void selection() {
					outOfMenu();
				}

				@Override
				public void chat() {
					outOfMenu();
				}
			};

			setTextFieldListener(new TextFieldListener() {
				@Override
				public void keyTyped(TextField textField, char key) {
					// Enter (13) sends the text.
					if ((byte) key == 13) {
						talk();
					}
				}

			});
			// Buttons are laid out from the right edge leftward (menu, then message, then chat),
			// each placed after the total width so far.
			float buttonsWidth = 0;
			float buttonOffset = GUI.fit2Density(14);
			y = Client.instance.height - GUI.fit2Density(18) + GUI.getTopOverScan();
			timer.y = y - GUI.getSFSize() * 3 + (-GUI.FIT2DENSITY_10);
			timer.x = Client.instance.width - GUI.fit2Density(35) + GUI.getRightOverScan();

			buttonsWidth += menu.width;
			menu.x = Client.instance.width - buttonsWidth + GUI.fit2Density(5) + GUI.getRightOverScan();
			menu.y = y - buttonOffset;
			menu.setClickListener(new ClickListener() {

				@Override
				public void click(Actor actor, float x, float y) {
					VKeyBoard.forceHide();
					// The menu dialog is built on each opening; menuDisplayed stops a second one
					// from opening while it shows.
					if (!menuDisplayed) {
						menuDlg = new MenuDialog(uiStyle, Client.instance.getXCenter(),
								Client.instance.getYCenter(), ui, gui) {
							@Override
							protected void do1stChoice() {
								show(false, ioCtrller);
								menuDisplayed = false;
							}

							@Override
							protected void do2ndChoice() {
								// none
							}

							@Override
							public void party() {
								// Requests a party with the target when grouping is allowed;
								// otherwise disbands and forgets both mates.
								if (canGroup) {
									menuDlg.disableParty();
									annouce(target.info.user
											+ " " + I18N.getGUILabel("msg.PR"));
									Client.party(target.info.id);
								} else if (canLeave) {
									annouce(I18N.getGUILabel("msg.disband"));
									MenuDialog.lastPartyRequest = 0;
									Client.disband();
									teamMate1 = null;
									teamMate2 = null;
								}
							}

							@Override
							public void shop() {
								ShopGrid shop = new ShopGrid(uiStyle, Client.instance.getXCenter(),
										Client.instance.getYCenter() + GUI.fit2Density(20), ui, gui,
										I18N.getGUILabel("gui.button.close"), "", "") {

									@Override
									protected void do2ndChoice() {
										// none
									}

									@Override
									protected void do1stChoice() {
										show(false, ic);
										menuDlg.fastShow(menuDlg.shop);
										controls.slotChanged = true;
										ShopGrid.instance = null;
									}

									@Override
									public void chat() {
										show(false, ic);
										menuDlg.fastShow(menuDlg.shop);
									}

									@Override
									public void selection() {
										show(false, ic);
										menuDlg.fastShow(menuDlg.shop);
									}
								};
								menuDlg.fastHide();
								shop.show(true, ic);
							}

							@Override
							public void skills() {
								SkillGrid.instance = new SkillGrid(uiStyle,
										Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
										I18N.getGUILabel("gui.button.save"),
										I18N.getGUILabel("gui.button.cancel"),
										I18N.getGUILabel("gui.msg.availableSP")) {
									// Saving sends the skills only when the points were changed.
									// The bars are then rebuilt, and two next-bar steps go
									// inventory, skills, inventory, which reattaches the rebuilt
									// bars; with no skill bar, both steps do nothing.
									protected void do1stChoice() {
										if (Client.instance.character.sp != (byte) dlgSP) {
											// update skills
											List<SkillButton> skillList = getSkills();
											byte[] skills = new byte[skillList.size()];
											byte[] skillPts = new byte[skillList.size()];
											int idx = 0;
											for (SkillButton sb : skillList) {
												skills[idx] = (byte) sb.runeId;
												skillPts[idx] = sb.lvl;
												idx++;
											}
											Client.instance.character.skills = skills;
											Client.instance.character.skillPts = skillPts;
											controls.rebuildSkills();
											Client.instance.character.sp = (byte) dlgSP;
											Client.instance.learn(skills, skillPts);
											controls.selectNextSlotbar();
											controls.selectNextSlotbar();
										}
										show(false, GameSpot.ioCtrller);
										menuDlg.fastShow(menuDlg.skills);
									}

									protected void do2ndChoice() {
										show(false, GameSpot.ioCtrller);
										menuDlg.fastShow(menuDlg.skills);
									}

									@Override
									public void chat() {
										do2ndChoice();
									}

									@Override
									public void selection() {
										do2ndChoice();
									}

								};
								SkillGrid.instance.show(true, GameSpot.ioCtrller);
								menuDlg.fastHide();
							}

							@Override
							public void guild() {
								// Ranked members get clan management, whose 3rd, 4th and 2nd
								// choices send the typed account with codes 0, 1 and 2; other
								// members only get the leave dialog.
								if (Client.instance.getPlayerInfo().rank > 0) {
									// ranked member, open clan management dialog
									ClanDialog cdlg = new ClanDialog(
											Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
											I18N.getGUILabel("gui.button.close"),
											I18N.getGUILabel("gui.button.clan.lead"),
											I18N.getGUILabel("gui.button.clan.invit"),
											I18N.getGUILabel("gui.button.clan.kick"), "") {

										@Override
										protected void do3rdChoice() {
											if (account.getText().length() > 0) {
												Client.instance.guild(account.getText(), (byte) 0);
											}
										}

										@Override
										protected void do4thChoice() {
											if (account.getText().length() > 0) {
												Client.instance.guild(account.getText(), (byte) 1);
											}
										}

										@Override
										protected void do1stChoice() {
											VKeyBoard.forceHide();
											show(false, ic);
											menuDlg.fastShow(menuDlg.guild);
										}

										@Override
										protected void do2ndChoice() {
											if (account.getText().length() > 0) {
												Client.instance.guild(account.getText(), (byte) 2);
											}
										}
									};
									cdlg.show(true, ic);
									menuDlg.fastHide();
								} else {
									// unranked member, open leave dialog
									BrowsableDialog leaveGuild = new BrowsableDialog(
											Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
											I18N.getGUILabel("gui.button.no"),
											I18N.getGUILabel("gui.button.yes"),
											I18N.getGUILabel("gui.msg.clan.leave")) {

										@Override
										protected void do2ndChoice() {
											Client.instance.leaveClan();
											show(false, ic);
											menuDlg.fastShow(menuDlg.guild);
										}

										@Override
										protected void do1stChoice() {
											show(false, ic);
											menuDlg.fastShow(menuDlg.guild);
										}
									};
									leaveGuild.OPACITY = 1f;
									leaveGuild.show(true, ic);
									menuDlg.fastHide();
								}
							}

							@Override
							public void selection() {
								menuDisplayed = false;
								menuDlg.show(false, GameSpot.ioCtrller);
							}

							@Override
							public void chat() {
								menuDisplayed = false;
								menuDlg.show(false, GameSpot.ioCtrller);
							}

							@Override
							public void advanced() {
								AdvDialog adlg = new AdvDialog(
										worldStyle,
										Client.instance.getXCenter(),
										Client.instance.getYCenter(), ui, gui) {

									@Override
									protected void do1stChoice() {
										show(false, ic);
										lock = false;
										menuDisplayed = false;
									}
								};
								adlg.show(true, GameSpot.ioCtrller);
							}
						};
						menuDisplayed = true;
						menuDlg.OPACITY = 0.9f;
						menuDlg.show(true, GameSpot.ioCtrller);
					}
				}
			});

			buttonsWidth += msg.width;
			msg.x = Client.instance.width - buttonsWidth + GUI.fit2Density(5) + GUI.getRightOverScan();
			msg.y = y - buttonOffset;
			msg.setClickListener(new ClickListener() {
				@Override
				public void click(Actor actor, float x, float y) {
					VKeyBoard.forceHide();
					// Only one recipient grid exists at a time. A recipient starting with < sends
					// to the clan, one starting with @ sends to the party, and anything else is a
					// direct message; the field is cleared either way.
					if (RecipientGrid.instance == null) {
						new RecipientGrid(Client.instance.getXCenter(),
								Client.instance.getYCenter(), ui, gui, I18N.getGUILabel("gui.button.send"),
								I18N.getGUILabel("gui.button.close"), uiStyle, uiStyle) {
							@Override
							protected void do2ndChoice() {
								RecipientGrid.instance.show(false, ioCtrller);
								RecipientGrid.instance = null;
							}

							@Override
							protected void do1stChoice() {
								RecipientGrid.instance.show(false, ioCtrller);
								if (!StringUtil.isEmpty(chatAnTime.getText())) {
									// ---- send chat
									if (RecipientGrid.instance.isAnyoneSelected()) {
										if (RecipientGrid.instance.account.getText().startsWith("<")) {
											// clan
											Client.instance.socialPlug
													.message2Clan(chatAnTime.getText());
										} else if (RecipientGrid.instance.account.getText().startsWith("@")) {
											// tell team
											Client.instance.socialPlug
													.message2Party(
															chatAnTime.getTeamMates(),
															chatAnTime.getText());
										} else {
											// tell
											Client.instance.socialPlug
													.message(chatAnTime.getText(),
															RecipientGrid.instance.account.getText());
										}
									}
								}
								// ---- clear entry
								chatAnTime.setText("");
								RecipientGrid.instance = null;
							}
						};
						RecipientGrid.instance.show(true, GameSpot.ioCtrller);
						Client.instance.socialPlug.getConnectedAccounts();
					}
				}
			});

			buttonsWidth += chat.width;
			chat.x = Client.instance.width - buttonsWidth + GUI.fit2Density(5) + GUI.getRightOverScan();
			chat.y = y - buttonOffset;
			chat.setClickListener(new ClickListener() {
				@Override
				public void click(Actor actor, float x, float y) {
					VKeyBoard.forceHide();
					talk();
				}
			});
			// The field starts 550 density pixels left of the zoom width, but never further left
			// than 260.
			float dxx = Client.instance.getZoomWidth() - GUI.fit2Density(550);
			if (dxx < GUI.fit2Density(260)) {
				x = GUI.fit2Density(260);
			} else {
				x = dxx;
			}
			width = Client.instance.width - x - buttonsWidth + 8 + GUI.getRightOverScan();
			height = GUI.fit2Density(17);
		}

		/**
		 * On Android, a tap clears the placeholder and opens the on-screen keyboard instead of
		 * focusing the field; the method then returns null, so the field never takes the touch
		 * itself.
		 */
		public Actor hit(float x, float y) {
			Actor actor = null;
			if (!GUI.android) {
				actor = super.hit(x, y);
			} else {
				if (x > 0 && x < width && y > 0 && y < height) {
					if (!GameSpot.ioCtrller.MenuMode) {
						if ("abc...".equals(getText())) {
							setText("");
						}
						showVK();
					}
				}
			}
			return actor;
		}

		/**
		 * Reallocates only when the mate count has changed; mate 1 comes first.
		 */
		protected String[] getTeamMates() {
			if (members.length != countTeamMate()) {
				members = new String[countTeamMate()];
			}
			int idx = 0;
			if (teamMate1 != null) {
				members[idx++] = teamMate1.user;
			}
			if (teamMate2 != null) {
				members[idx] = teamMate2.user;
			}
			return members;
		}

		/**
		 * Keyboard focus returns to the pad. An empty field sends the voice chat label when in a
		 * team, and nothing otherwise. Commands starting with ! are handled here: !x,y is replaced
		 * by the player's position before it is sent, while !go and !lock act locally and clear
		 * the field.
		 */
		private void talk() {
			java.lang.String text = getText();
			ui.setKeyboardFocus(controls.getPad());
			// check for voice chat
			if (text.length() == 0) {
				if (chatAnTime.countTeamMate() > 0) {
					text = I18N.getGUILabel("chat.action.voip");
				} else {
					return;
				}
			}
			if (text.charAt(0) == '!') {
				// DEBUG CONTROLS
				if (text.equals("!x,y")) {
					text = (short) (int) Client.instance.getPlayerInfo().anim.x + ","
							+ (short) (int) Client.instance.getPlayerInfo().anim.z;
				} else if (text.equals("!v")) {
					// version
					text = "v1.011 release#" + Client.release;
				} else if (text.startsWith("!go")) {
					int commaIdx = text.indexOf(",");
					try {
						// !go120,45 parses as x 120 and z 45, which becomes the point of interest
						// and starts a walk there; malformed input is ignored.
						float goX = Short.parseShort(text.substring(3, commaIdx));
						float goY = Short.parseShort(text.substring(commaIdx + 1, text.length()));
						ioCtrller.pointOfInterest = new Location();
						ioCtrller.pointOfInterest.x = goX;
						ioCtrller.pointOfInterest.z = goY;
						ioCtrller.goTo(goX, goY);
					} catch (Exception any) {
					}
					setText("");
					return;
				} else if (text.startsWith("!lock")) {
					int spaceIdx = text.indexOf(" ");
					try {
						String usr;
						// Without a name, the current target's name is locked on.
						if (spaceIdx == -1 && target != null && target.info != null) {
							usr = target.info.user;
						} else {
							usr = text.substring(spaceIdx + 1, text.length());
						}
						ioCtrller.pointOfInterest = Client.instance.getPlayerByName(usr).anim;
					} catch (Exception any) {
					}
					setText("");
					return;
				}
			}
			// say
			Client.instance.say(text);
			setText("");
		}

		/**
		 * Remaining time is the duration minus the seconds since the start: 300 with 250.5 elapsed
		 * gives 49.5, shown as 0:49. The first time it drops under a minute, the timer label is
		 * replaced by a red one.
		 */
		public void updateTime() {
			if (Client.instance.currentGame.info.i18nType >= 2) {
				long now = System.currentTimeMillis();
				Client.instance.currentGame.timeLimit = (float) Client.instance.currentGame.duration - (now - Client.instance.currentGame.startTime) / 1000f;
				float secTotal = Math.max(0f, Client.instance.currentGame.timeLimit);
				float min = secTotal / 60f;
				float sec = secTotal % 60f;
				if (noHurryUp && min < 1) {
					// hurry up!
					noHurryUp = false;
					Label newTimer = new Label("", uiRedStyle);
					newTimer.x = timer.x;
					newTimer.y = timer.y;
					timer.remove();
					timer = newTimer;
					ui.addActor(chatAnTime.timer);
				}
				sb.delete(0, sb.length);
				sb.append((int) min).append(":");
				String t = String.valueOf((int) sec);
				// Seconds below 10 get a leading zero, so 7 shows as 07.
				if (t.length() == 1) {
					sb.append("0");
				}
				sb.append(t);
				timer.setText(sb.toString());
			}
		}

		/**
		 * Skipped on map 11. While skill points are unspent, a hint pulses with |cos(ms / 500)|;
		 * then the timer, the party mates and the field are drawn.
		 */
		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
			if (Client.instance.currentGame.info.i18nMap != 11) {
				if (Client.instance.character.sp > 0) {
					// pulsing hint showing the unspent skill points
					final float b = (float) Math
							.abs(Math.cos((System.currentTimeMillis() / 500.0)
									% 360.0));
					batch.setColor(1f, 1f, 1f, b);
					float yp = y + 15f;
					batch.draw(Client.tuto,
							menu.x - 10f,
							yp - Client.tuto.getHeight() - 12f);
					uiStyle.font.setColor(1, 1, 1, b);
					uiStyle.font.draw(batch, (int) Client.instance.character.sp + " PTS",
							menu.x - GUI.fit2Density(30), yp
									- Client.tuto.getHeight()
									- 10f);
					uiStyle.font.setColor(1, 1, 1, 1);
					batch.setColor(1f, 1f, 1f, 1f);
				}

				updateTime();

				if (teamMate1 != null) {
					teamMate1.pos(partyIdxX, partyIdxY + 10f);
					teamMate1.draw(batch, parentAlpha);
				}
				if (teamMate2 != null) {
					teamMate2.pos(partyIdxX, partyIdxY + GUI.getSFSize()
							+ 20f);
					teamMate2.draw(batch, parentAlpha);
				}
				super.draw(batch, 0.6f);
			}
		}

		public void ended() {
			if (Client.instance.currentGame.info.i18nType >= 2)
				ui.removeActor(timer);
		}

		/**
		 * Compares user names, so a mate matches whatever actor currently has that name.
		 */
		public boolean isTeamMate(ClientActor info) {
			return (teamMate1 != null && info.user.equals(teamMate1.user))
					|| (teamMate2 != null && info.user.equals(teamMate2.user));
		}

		/**
		 * Returns 0, 1 or 2.
		 */
		public byte countTeamMate() {
			byte num = 0;
			if (teamMate1 != null)
				num = 1;
			if (teamMate2 != null)
				num++;
			return num;
		}
	}

	class TeamMate {
		Label l2;
		String user;
		short pId;

		public TeamMate(String user, short pId) {
			l2 = new Label(user, GTelex.style);
			this.user = user;
			this.pId = pId;
		}

		/**
		 * A mate who is present is drawn bright with health bars; one who has left, or whose id
		 * now holds someone else, is drawn faded.
		 */
		public void draw(SpriteBatch batch, float parentAlpha) {
			ClientActor mate = Client.instance.getActorInfo((byte) 0, pId);
			// bright with bars while the mate is present, faded otherwise
			if (mate != null && mate.user.equals(user)) {
				mate.stamp.drawBars(batch, l2.x, l2.y);
				l2.setColor(Color.WHITE);
				l2.draw(batch, parentAlpha);
			} else
				l2.draw(batch, 0.5f);
		}

		public void pos(float x, float y) {
			l2.x = x;
			l2.y = y - 5;
		}

	}

	/**
	 * Bottom bar text plus the message or challenge panel with its avatar; from tells which of the
	 * two the panel shows.
	 */
	public class Info extends Label {
		public long challengeTime;
		String from;
		GTexture msgAvatar;
		int posX;
		int posY;
		Label header = new Label("", GUI.skin);
		Label text = new Label("", GUI.skin);
		float chalWidth = 0;
		float chalOffset = 0;
		float chalHeight = 0;

		public Info(CharSequence text, LabelStyle style) {
			super(text, style);
		}

		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {

			batch.setColor(1F, 1F, 1F, 1F);
			// The background runs from the bar's x to the attack button.
			batch.draw(Client.bg, x, y - 5f,
					controls.attackButton.x - x, GUI.FIT2DENSITY_17);
			super.draw(batch, 0.75f);
			if (msgAvatar != null) {
				batch.draw(msgAvatar, posX, posY, msgAvatar.getWidth() / 2,
						msgAvatar.getHeight() / 2);
				batch.draw(Client.radioactive2, text.x, text.y - chalOffset,
						chalWidth, chalHeight);
				header.draw(batch, parentAlpha);
				text.draw(batch, parentAlpha);
			}
		}

		public void cleanMsg() {
			if (msgAvatar != null) {
				msgAvatar.free();
				msgAvatar = null;
			}
		}

		public void challengeNotified() {
			msgAvatar = null;
			from = null;
		}

		/**
		 * The counter shown is scaled by the progress: 20 needed and 35 % done gives 7. from is
		 * set to .M.gritz, so render keeps the panel for 8 s and pauses social events meanwhile.
		 * Two lines double the panel's height offset.
		 */
		public void notifyChallenge(String line1, String line2) {

			I18N.setCounterIfAny(line1, challengeCounter);
			byte currChallenge = Client.instance.character
					.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
			byte p = Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][currChallenge];
			// p is the progress of the challenge in percent
			challengeCounter.count = (short) (challengeCounter.howMany * p / 100f);

			CharacterHall.soundHandler.click.play();
			cleanMsg();
			challengeTime = System.currentTimeMillis();
			from = ".M.gritz";
			header.setText(line1);
			text.setText(line2);
			chalWidth = header.getTextBounds().width;
			float h = header.getTextBounds().height;
			boolean multi = (line2 != null && line2.length() > 0);
			chalOffset = (multi ? h * 2f : h);
			chalHeight = (this.chalOffset + h) * 2f;
			if (!multi)
				chalOffset = chalOffset / 2f;

			msgAvatar = CharacterHall.gritz;
			posX = (int) (Client.instance.width / 2 - (msgAvatar.getWidth() / 2 + Math
					.max(text.getTextBounds().width,
							header.getTextBounds().width)) / 2f);
			posY = Client.instance.height / 4;
			posX += GUI.getXZoomOffset();
			posY += GUI.getYZoomOffset() / 2f;

			header.x = posX + (msgAvatar.getWidth() / 2);
			header.y = posY + (msgAvatar.getHeight() / 3);
			text.x = header.x;
			text.y = header.y - GUI.getFLFSize();

			// Challenge 1 of map 4 switches the tutorial arrows on.
			if (Client.instance.currentGame.info.i18nMap == 4 && currChallenge == 1)
				tutoMode = true;
		}

		/**
		 * Shows a message from a sender with the sender's social avatar; from holds the sender, so
		 * a later update can swap the avatar.
		 */
		public void message(String from, String header, String text) {
			chalWidth = 0;
			this.from = from;
			this.header.setText(header);
			this.text.setText(text);
			msgAvatar = Client.instance.socialPlug.getAvatar(from);
			msgAvatar.use();

			posX = (int) (Client.instance.width / 2 - (msgAvatar.getWidth() / 2 + Math
					.max(this.text.getTextBounds().width,
							this.header.getTextBounds().width)) / 2f);
			posY = Client.instance.height / 4;
			posX += GUI.getXZoomOffset();
			posY += GUI.getYZoomOffset() / 2f;

			this.header.x = posX + (msgAvatar.getWidth() / 2);
			this.header.y = posY + (msgAvatar.getHeight() / 3);

			this.text.x = this.header.x;
			this.text.y = this.header.y - GUI.getFLFSize();

			chalWidth = this.header.getTextBounds().width;
			float h = this.header.getTextBounds().height;
			chalOffset = h * 2f;
			chalHeight = (this.chalOffset + h) * 2f;
		}

		/**
		 * Swaps in an avatar that arrived later, but only when it belongs to the current sender.
		 */
		public void update(GTexture t, String id) {
			if (msgAvatar != null && id.equals(this.from)) {
				msgAvatar.free();
				msgAvatar = t;
				msgAvatar.use();
			}
		}
	}

	/**
	 * Left column with defence, attack, speed and gems, plus the xp and stamina bars and a row of
	 * premium items.
	 */
	public class StatFrame extends GFrame {
		public float ataBonus;
		public float defBonus;
		public double nextLvl;
		public boolean powerUp;
		public float speBonus;
		private float tutoX;
		private float tutoY;
		public int xp;
		public float stamina = 1f;
		public float xOffset = 0;
		public float xOffset2 = 0;
		public float xOffset1 = 0;

		public float defY = 0;
		public float ataY = 0;
		public float speY = 0;
		public float gemY = 0;
		public TextureRegion stamReg = new TextureRegion(Client.staminaBar, 0, 0,
				Client.staminaBar.getWidth(), Client.staminaBar.getHeight());

		/**
		 * The frame keeps 70 % of the given height and sits 140 density pixels lower, plus 15. The
		 * four stat labels step down one font height plus 7 each, from the second row to the
		 * fifth.
		 */
		public StatFrame(int x, int y, int width, int height) {
			super();

			this.height = height * 0.7f;
			this.y = y - GUI.fit2Density(140) + 15;

			def = new Label(GUI.skin);
			ata = new Label(GUI.skin);
			gem = new Label(GUI.skin);
			spe = new Label(GUI.skin);

			int i = (int) (x + GUI.getLeftOverScan());

			def.y = y - (GUI.getFLFSize() + 7) * 2;
			defY = def.y - 10f;
			def.x = i + 43;
			ata.y = y - (GUI.getFLFSize() + 7) * 3;
			ata.x = i + 43;
			ataY = ata.y - 10f;
			spe.y = y - (GUI.getFLFSize() + 7) * 4;
			spe.x = i + 43;
			speY = spe.y - 10f;
			gem.y = y - (GUI.getFLFSize() + 7) * 5;
			gem.x = i + 43;
			gemY = gem.y - 14f;

			xOffset = i + 18;
			xOffset2 = i + 10;
			xOffset1 = i + 2;

			computeNextLvlXP();
			refreshStats();
		}

		/**
		 * Plays the potion sound and recomputes the stats with the 1.2 bonus.
		 */
		public void powerUp() {
			CharacterHall.soundHandler.potz.play();
			powerUp = true;
			refreshStats();
		}

		public void computeNextLvlXP() {
			nextLvl = Client.instance.character.nextlvl();
		}

		/**
		 * @return true when the experience reached the next level
		 */
		public boolean refreshStats() {
			// The xp fraction is capped at 1, and the bar height is the frame height times it:
			// height 91 at half gives 45.
			boolean ret = false;

			double p = Client.instance.character.xp / nextLvl;

			if (p >= 1f) {
				p = 1f;
				ret = true;
			}
			xp = (int) (this.height * p);

			// Base plus equipment stats, times 1.2 with the power-up, then the jewels applied; the
			// labels show the absolute value of the short.
			float defStat = (Client.instance.stat.stats.def + Client.instance.character.equipmentStats.health);
			float attackStat = (Client.instance.stat.stats.magic + Client.instance.character.equipmentStats.mental);

			if (powerUp) {
				defStat *= 1.2f;
				attackStat *= 1.2f;
			}
			attackStat = Client.instance.character.applyJewelsOnStat(
					(short) 12, attackStat);

			defStat = Client.instance.character.applyJewelsOnStat(
					(short) 14, defStat);

			def.setText(
					String.valueOf(
							Math.abs((short) (defBonus + defStat))));
			spe.setText(String.valueOf((short) (Client.instance.stat.stats.speed
					+ Client.instance.character.equipmentStats.speed + speBonus)));
			ata.setText(
					String.valueOf(Math.abs((short) (ataBonus + (attackStat)))));

			gem.setText(String.valueOf(Client.instance.character.gems));

			return ret;

		}

		public short[] items = new short[5];
		private float premItemOffset = 0;
		public Label def;
		public Label ata;
		public Label gem;
		public Label spe;

		/**
		 * The stamina bar fills from the bottom and regains 0.1 per second, so going from empty to
		 * full takes 10 s. Premium icons are laid out left to right from the overscan on each
		 * draw.
		 */
		@Override
		public void draw(SpriteBatch graph, float parentAlpha) {
			premItemOffset = GUI.getLeftOverScan();
			def.draw(graph, 0.7f);
			ata.draw(graph, 0.7f);
			spe.draw(graph, 0.7f);
			gem.draw(graph, 0.7f);
			graph.setColor(1, 1, 1, 0.7f);
			graph.draw(Client.stat_def, xOffset,
					defY);
			graph.draw(Client.stat_ata, xOffset,
					ataY);
			graph.draw(Client.stat_spe, xOffset,
					speY);
			graph.draw(Client.stat_gem, xOffset,
					gemY);
			graph.setColor(1, 1, 1, 1f);
			graph.draw(emptyBAR, xOffset2, y,
					4f,
					this.height);
			graph.draw(fillXP, xOffset2, y,
					4f,
					xp);
			graph.draw(emptyBAR, xOffset1, y,
					7f,
					this.height);

			int diff = (int) (stamina * Client.staminaBar.getHeight());
			stamReg.setRegion(0, Client.staminaBar.getHeight() - diff,
					Client.staminaBar.getWidth(), diff);
			graph.draw(stamReg, xOffset1, y,
					7f,
					diff);

			// stamina slowly regenerates
			stamina = Math.min(1f, stamina
					+ (Gdx.graphics.getDeltaTime() * 0.1f));

			// premium items with their quantity
			if (controls.inventorySlotBar.slots.length > 5) {
				// Inventory slots beyond 5 show as a premium item with their extra count.
				displayPremiumItem(graph, 4,
						controls.inventorySlotBar.slots.length - 5);
			}

			if (Client.instance.character.xpBoost > 0) {
				displayPremiumItem(graph, 5, Client.instance.character.xpBoost);
			}
			if (Client.instance.character.dropBoost > 0) {
				displayPremiumItem(graph, 7,
						Client.instance.character.dropBoost);
			}
			if (powerUp) {
				displayItem(graph, 9);
			}

			// Items stop at the first zero.
			for (int i = 0; i < items.length && items[i] > 0; i++)
				displayItem(graph, items[i]);

			if (Client.instance.character.jewel > 0)
				displayItem(graph, Client.instance.character.jewel);

			// A negative application value shows item 10 with a step count out of 6.
			if (Client.instance.application < 0)
				displayLastItem(graph, 10, -Client.instance.application);

			// tutorial drag item arrow
			if (GUI.android && !GUI.ouya && !GUI.tv) {
				// Tutorial arrows on Android touch builds: a right-moving arrow on the inventory
				// bar until item 1 is selected, and an up-moving arrow on other bars, each looping
				// after 200 pixels at 200 pixels per second.
				if (tutoMode) {
					float QUATERX = controls.currentSlotBar.x + 50;
					float QUATERY = controls.currentSlotBar.y + 50f;
					if (controls.currentSlotBar == controls.inventorySlotBar) {
						if (controls.currentSlotBar.firstSlot.contentType != 1) {
							if (controls.currentSlotBar.firstSlot.contentId != 1) {
								graph.draw(Client.dragRight, tutoX, QUATERY);
								tutoX += Gdx.graphics.getDeltaTime() * 200;
								if (tutoX - QUATERX > 200)
									tutoX = QUATERX;
							}
						}
					} else {
						graph.draw(Client.dragUp, QUATERX, tutoY);
						tutoY += Gdx.graphics.getDeltaTime() * 200;
						if (tutoY - QUATERY > 200)
							tutoY = QUATERY;
					}
				}
			}
		}

		/**
		 * Icons are 36 pixels apart on low density and 66 otherwise.
		 */
		public void displayPremiumItem(SpriteBatch graph, int id, int quty) {
			if (GUI.isLowDensity()) {
				graph.draw(CharacterHall.allItems[id],
						premItemOffset + xOffset1 - 10, y + height);
				GProgress.font.draw(graph, String.valueOf(quty),
						premItemOffset + xOffset1 + 12, y + height + 40);
				premItemOffset += 36;
			} else {
				graph.draw(CharacterHall.allItemsHD[id], premItemOffset - 10, y + height
						- 15);
				GProgress.font.draw(graph, String.valueOf(quty), premItemOffset, y + height
						+ 70);
				premItemOffset += 66;
			}
		}

		public void displayLastItem(SpriteBatch graph, int id, int step) {
			// The step text is cached once, so later step values are not shown.
			if (Client.instance.stepCacheStr == null)
				Client.instance.stepCacheStr = String.valueOf(step);

			if (GUI.isLowDensity()) {
				graph.draw(CharacterHall.allItems[id],
						premItemOffset + xOffset1 - 10, y + height);
				GProgress.font.draw(graph, Client.instance.stepCacheStr,
						premItemOffset + xOffset1 + 12, y + height + 40);
				GProgress.font.draw(graph, "/", premItemOffset + xOffset1 + 17,
						y + height + 40);
				GProgress.font.draw(graph, "6", premItemOffset + xOffset1 + 26,
						y + height + 40);
			} else {
				graph.draw(CharacterHall.allItemsHD[id], premItemOffset - 10, y + height
						- 15);
				GProgress.font.draw(graph, Client.instance.stepCacheStr, premItemOffset, y + height
						+ 70);
				GProgress.font.draw(graph, "/", premItemOffset + 12, y + height + 70);
				GProgress.font.draw(graph, "6", premItemOffset + 26, y + height + 70);
			}
		}

		public void displayItem(SpriteBatch graph, int id) {
			if (GUI.isLowDensity()) {
				graph.draw(CharacterHall.allItems[id],
						premItemOffset + xOffset1 - 10, y + height);
				premItemOffset += 36;
			} else {
				graph.draw(CharacterHall.allItemsHD[id], premItemOffset - 10, y + height
						- 15);
				premItemOffset += 66;
			}
		}
	}
	
	/**
	 * Input-side HUD state: bars, buttons, pad, mini map, potion timings, and a pickup that waits
	 * for room.
	 */
	public class Control {



		public long lastHPotzUsed,lastMoonUsed,lastXPotzUsed;
		
		/**
		 * Slots locked by a potion or moon stone use until the server's answer frees them.
		 */
		public PaddedIcons.Slot lastHPotzSlot=null,lastMoonStoneSlot=null,lastXPotzSlot=null;
		
		public MiniMap miniMap;

		public Actor dirPad;

		public Button attackButton;

		public Button autoSelection;

		public SlotBar inventorySlotBar;

		public SlotBar currentSlotBar;

		public SlotBar skillSlotBar;
		
		private final PickMeLater pickMeLater = new  PickMeLater();

		public CallBack inventoryBarBuilder, skillBarBuilder ;

		/**
		 * slotChanged makes the HUD refresh the info bar; the ACTION pass sets nearArrow each
		 * frame.
		 */
		public boolean slotChanged=true,nearArrow;

		public void selectNextSlotbar(){
			selectSlotbar(currentSlotBar.next);
		}

		public void selectInventoryAndClearSkills(){
			selectSlotbar(inventorySlotBar);
			skillSlotBar = null;
			linkAllBars();
		}
		
		public void selectPreviousSlotbar(){
			selectSlotbar(currentSlotBar.previous);
		}

		/**
		 * A null bar (no second bar) is ignored; otherwise the current bar is detached and the new
		 * one attached.
		 */
		public void selectSlotbar(SlotBar selected){

			if( selected!=null){
				currentSlotBar.attach2UI(ui, false);
				currentSlotBar=selected;
				currentSlotBar.attach2UI(ui, true);
				slotChanged=true;		}	
		}

		/**
		 * True when the pointer is within 70 density pixels of the controller's pad centre.
		 */
		public boolean isInPad(){
			float d1 = ( Gdx.input.getX()-ioCtrller.xCenter );
			float d2 = ( Gdx.input.getY()-ioCtrller.yCenter );
			return Math.sqrt( d1*d1 + d2*d2 ) < GUI.fit2Density( 70 );
		}

		public Actor getPad() {
			return dirPad;
		}

		public float  getPadX() {
			return  dirPad.x;
		}
		/**
		 * Input coordinates start at the top, so the pad's top edge is converted: height 720 with
		 * the pad at y 100 and 200 high gives 420.
		 */
		public float getPadY() {
			return  Gdx.graphics.getHeight() - ( dirPad.y + dirPad.height);
		}

		/**
		 * The two bars form a ring in both directions; without a skill bar, the inventory bar
		 * links to null.
		 */
		void linkAllBars() {
			inventorySlotBar.next =  skillSlotBar;
			inventorySlotBar.previous = skillSlotBar;
			if (skillSlotBar !=null) {
				skillSlotBar.next = inventorySlotBar;
				skillSlotBar.previous = inventorySlotBar;
			}
		}

		public void nextSlot(){
			slotChanged=true;
			currentSlotBar.selectNextSlot();
		}
		public void previousSlot(){
			slotChanged=true;
			currentSlotBar.selectPreviousSlot();
		}

		/**
		 * Called on the server's answer; the slot must still be set from useHPPotz.
		 */
		public void decreaseHPotzStock(){
			lastHPotzSlot.decreaseStock( (byte) 1);
			lastHPotzSlot.lock = false;
			lastHPotzSlot=null;
		}
		public void decreaseMoonStoneStock(){
			lastMoonStoneSlot.decreaseStock( (byte) 1);
			lastMoonStoneSlot.lock = false;
			lastMoonStoneSlot=null;
		}

		/**
		 * One potion per second, so a use 900 ms after the last one is refused. The slot stays
		 * locked until decreaseHPotzStock.
		 */
		public boolean useHPPotz( final byte slotIdx ){
			boolean taken=true;

			final long time = System.currentTimeMillis();
			if( time - lastHPotzUsed > 1000){
				lastHPotzSlot =currentSlotBar.slots[slotIdx];
				lastHPotzSlot.lock=true;
				lastHPotzUsed = time;
				CharacterHall.soundHandler.potz.play();
			}else 				taken=false;
			return taken;
		}

		/**
		 * Sends the use, refreshes the stats and lowers the stock at once, with the same
		 * one-second limit.
		 */
		public boolean useXPPotz( final  byte slotIdx ){

			boolean taken=true;
			final  long time = System.currentTimeMillis();
			if( time - lastXPotzUsed > 1000){

				lastXPotzUsed = time;
				CharacterHall.soundHandler.potz.play();
				Client.instance.useItem(slotIdx);
				statFrame.refreshStats();
				inventorySlotBar.slots[slotIdx].decreaseStock((byte) 1);
			}else 			
				taken=false;

			return taken;
		}

		public boolean useMoonStone(byte slotIdx ){
			boolean taken=true;

			final long time = System.currentTimeMillis();
			// Accepts unless used again in the same millisecond.
			if( time - lastMoonUsed > 0){
				lastMoonStoneSlot =currentSlotBar.slots[slotIdx];
				lastMoonStoneSlot.lock=true;
				lastMoonUsed = time;
				CharacterHall.soundHandler.enhance.play();

			}else 				taken=false;

			return taken;
		}

		/**
		 * Gems drop by price times quantity: 3 at a price of 20 cost 60.
		 */
		public void bought(  Sale sale, byte quantity ) {
			CharacterHall.soundHandler.cash.play();
			final int price = sale.price * quantity;
			Client.instance.character.gems -= price;
			statFrame.refreshStats();
			inventorySlotBar.addToBar( sale.itemId, sale.itemType, quantity);

		}
		
		/**
		 * Gems rise by price times quantity, and the slot's quantity is removed before the bar is
		 * rebuilt.
		 */
		public void sold(  Sale sale, byte quantity ) {
			CharacterHall.soundHandler.cash.play();
			final int price = sale.price * quantity;
			Client.instance.character.gems += price;
			statFrame.refreshStats();
			inventorySlotBar.remove(sale.slotIdx, quantity);
			rebuildInventory();
		}

		public void showBuyDlg( short sellerId ) {
			// Only the seller whose stall is currently in reach opens a buy dialog.
			if(pendingActionnable != null && sellerId == pendingActionnable.id){

				lookigShop=true;

				final BuyDialog buyDlg = new BuyDialog( Client.instance.getPlayerInfo(sellerId).shop.getSales() , stampStyle, Client.instance.getXCenter(),  Client.instance.getYCenter(),  ui,  gui  ){
					@Override
					protected void do2ndChoice() {
						lookigShop=false;
						show( false, ioCtrller);
					}
					@Override
					protected void do1stChoice() {
						lookigShop=false;
						show( false, ioCtrller );

					}
				};

				buyDlg.show( true, ioCtrller );
			}

		}

		/**
		 * Frees the slots of every sale, as when the shop closes on moving.
		 */
		public void unLockSales(Sale[] sales) {

			for( int i=0; i < sales.length; i++)
				inventorySlotBar.slots[sales[i].slotIdx].lock=false;

		}
		/**
		 * Marks the current cast as scored, so the casting bar sends at once.
		 */
		public void score() {
			if(skillSlotBar!=null)
				skillSlotBar.scored=true;
		}


		/**
		 * Rebuilds the skill bar and goes back to the inventory bar.
		 */
		public void rebuildSkills() {
			skillBarBuilder.doWhenEnded();
			if( inventorySlotBar !=currentSlotBar){
				controls.currentSlotBar.attach2UI(ui, false);
				currentSlotBar =inventorySlotBar;
				controls.currentSlotBar.attach2UI(ui, true);
			}
			controls.linkAllBars();

		}

		/**
		 * Rebuilds the inventory bar and always leaves it selected.
		 */
		public void rebuildInventory() {

			if( currentSlotBar == inventorySlotBar)
				currentSlotBar.attach2UI(ui, false);

			inventoryBarBuilder.doWhenEnded();

			controls.linkAllBars();
			currentSlotBar =inventorySlotBar;
			currentSlotBar.attach2UI(ui, true);
			slotChanged=true;
		}

		/**
		 * Lowers the stock of the slot on the current bar by one and unlocks it.
		 */
		public void used(byte slot) {
			controls.currentSlotBar.slots[slot].decreaseStock( (byte) 1);
			controls.currentSlotBar.slots[slot].lock = false;
		}

		public void checkPostPonedPick(){
			
			// Retried each frame: first stacked onto a matching slot, then put in an empty one; it
			// stays pending while both return non-zero.
			if( pickMeLater.todo && pickMeLater.count >0)
				if( 0 == inventorySlotBar.addToBar(pickMeLater.itemId, pickMeLater.type, pickMeLater.count)){
					pickMeLater.todo=false;
				}else if( 0 ==   inventorySlotBar.addToBarIfEmptySlot(pickMeLater.itemId, pickMeLater.type, pickMeLater.meta) )
					pickMeLater.todo=false;
				
		}

		/**
		 * Keeps only the latest pickup; a new one replaces any pending one.
		 */
		public void postPonePick(short itemId, byte slotTypeEquipment, byte meta,byte count) {
			pickMeLater.count=count;
			pickMeLater.todo=true;
			pickMeLater.itemId=itemId;
			pickMeLater.type=slotTypeEquipment;
			pickMeLater.meta = meta;

		}

		class PickMeLater{
			short  itemId;
			byte type;
			byte count;
			byte meta;
			boolean todo=false;
		}
	}

	/**
	 * Draws the collision matrix at 30 % alpha, 2.5 pixels per cell, with the point of interest,
	 * the player, the mates and the travel points on top.
	 */
	class MiniMap extends Actor {

		int[] mapSize;
		int 	numOfRot=0;
		byte[][] map;

		public MiniMap() {}

		@Override
		public Actor hit(float x, float y) {
			return null;
		}

		@Override
		public void draw(SpriteBatch batch, float parentAlpha) {
			if( map==null ){
				map = gMap.getColMatrix();

				mapSize = new int[]{gMap.matrix.length, gMap.matrix[0].length};

				// Rotation count: a value of 3 or more gives value - 3, and a smaller one gives
				// value + 2, so 4 rotates once and 1 rotates three times.
				if( mapOrientCorrectness>=3)
					numOfRot = mapOrientCorrectness-3;
				else
					numOfRot = mapOrientCorrectness+2;

				for( int i =0; i<numOfRot;i++)
					map = gMap.rotateColMatrixLeft(map);
			}


			// Rows go leftward from x and columns upward from y.
			batch.setColor(1, 1, 1, 0.3f);
			for (int i = 0; i < map.length; i++)
				for (int j = 0; j < map[0].length; j++){
					if(map[i][j]>0)
						batch.draw(Client.fillTexture, (int)(x-i*2.5), (int)(y+ j*2.5));
				}

			batch.setColor(0.0f, 1.0f, 0.0f, 1.0f);
			if( ioCtrller.pointOfInterest!=null)
				drawPoint(batch, Client.pointTexture, ioCtrller.pointOfInterest);

			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			drawPoint(batch, Client.pointTexture, Client.instance.getPlayerInfo().anim);
			if(chatAnTime.teamMate1!=null && Client.instance.getPlayerInfo(chatAnTime.teamMate1.pId)!=null)
				drawPoint(batch, Client.buddyPtTexture, Client.instance.getPlayerInfo(chatAnTime.teamMate1.pId).anim);
			if(chatAnTime.teamMate2!=null && Client.instance.getPlayerInfo(chatAnTime.teamMate2.pId)!=null)
				drawPoint(batch, Client.buddyPtTexture, Client.instance.getPlayerInfo(chatAnTime.teamMate2.pId).anim);

			for( Obj3D act = actionnableActors.nextActionable; act.nextActionable!=null; act= act.nextActionable){
				short mid=act.getActionnablePrimayTarget();
				// only targets with an id in 1..59 are marked on the mini map
				if(  mid > 0 && mid < 60 ){
					drawPoint(batch, Client.interestPtTexture, act);
				}

			}
		}

		/**
		 * Converts the location to matrix cells and rotates the point as the matrix was rotated:
		 * each turn maps (x, y) to (size - 1 - y, x), alternating between the two sizes. With 100
		 * by 80 cells, (10, 20) becomes (79, 10) after one turn.
		 */
		private void drawPoint(SpriteBatch batch, Texture t, Location l ) {
			int mapX,mapY;
			mapX = gMap.toMapCoord( l.x );
			mapY = gMap.toMapCoord( l.z );

			// rotate the point the same way the collision matrix was rotated
			for( int i=0; i<numOfRot; i++){
				int x=mapX;
				mapX=mapSize[i%2]-1-mapY;
				mapY=x;
			}
			batch.draw(t, (int) (x-mapX*2.5), (int) (y+mapY*2.5));
		}


	}
}
