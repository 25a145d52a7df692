/*
 * Runs the game client: it is the libGDX application listener, the network peer channel and a
 * shared holder of textures and session state reached through the static instance. The constructor
 * chooses the install directory and creates a first NetPlug; create() then opens the INIT_SPOT
 * scene. Scene changes are either done at once by goSpot or queued in fwdSpot, and render()
 * applies a queued change before it draws the current scene or a loading bar. Most game actions
 * encode a message with Client2ServerEncoder into a pooled buffer and pass it to sendMsg, which
 * queues it on the NetPlug only while upstream sending is enabled. Stat keeps rune buff effects on
 * the displayed stats so that each one can be undone.
 */
package net.valrofen;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.DEVICE;
import net.ce.ForwardToken;
import net.ce.GUI;
import net.ce.GameInfo;
import net.ce.I18N;
import net.ce.Log;
import net.ce.MsgBuffer;
import net.ce.PeerChannel;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Fx3D;
import net.ce.gfx.GScene;
import net.ce.gfx.GTexture;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.britenix.floods.FloodsException;
import net.valrofen.common.Account;
import net.valrofen.common.StatInfo;
import net.valrofen.ds.Client2ServerEncoder;
import net.valrofen.gui.LoadingUI;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Conf;
import net.valrofen.util.GameHelper;
import net.valrofen.util.InputManager;
import net.valrofen.util.Movement;

/**
 * Extends PeerChannel, which supplies the inherited socket and key fields used below.
 */
public class Client extends PeerChannel<Client> implements ApplicationListener {
	public static boolean trailer = false;
	/**
	 * Set at the end of the constructor; static methods and inner classes reach the live client
	 * through it.
	 */
	public static Client instance;
	/**
	 * A scene requested here is only opened by the next render() call, so code on other threads
	 * can ask for a scene change without touching the GL context.
	 */
	public Spot fwdSpot;
	private GScene spot;
	private GameSpot gameSpot;
	public Game currentGame;
	public float screenResRatioX;
	public float screenResRatioY;
	public final Stat stat = new Stat();
	public static String release = "11";
	public static boolean launching = true;
	/**
	 * Set by joinGame so that repeated join requests send only one message while it stays true.
	 */
	public boolean joining = false;;
	public LoadingUI loading;
	public String user;
	public String pass;
	public volatile boolean inBlue;
	public volatile boolean invited;
	public volatile byte application = (byte) 0;
	public volatile String blue = "0";
	public volatile String red = "0";
	public volatile byte gameResult = (byte) 0;
	public volatile String stepCacheStr;
	public net.valrofen.common.Character character;
	public boolean characterModified;
	public InputMultiplexer multiplexer = new InputMultiplexer();
	public SkillHelper skillHelper = null;
	public Social socialPlug = SocialPlug.NONE;
	public Account account = new Account();
	public static String updateServer = SPLUG.ASSET_SERV;
	public static Texture del;
	public static Texture enter;
	public static Texture upcase;
	static Texture learn;
	public static Texture link;
	public static Texture buddyPtTexture;
	public static Texture interestPtTexture;
	public static Texture pointTexture;
	public static Texture staminaBar;
	public static Texture hpBarTexture;
	public static Texture card;
	public static Texture cardWon;
	public static Texture cardLost;
	public static Texture msg;
	public static Texture msgPressed;
	public static Texture clan;
	public static Texture excla;
	public static Texture repair;
	public static Texture victory;
	public static Texture tuto;
	public static Texture lvup;
	public static Texture chat;
	public static Texture chatPressed;
	public static Texture speak;
	public static Texture speakPressed;
	public static Texture dice;

	public static Texture credit;
	public static Texture lock;
	public static Texture stat_ata;
	public static Texture stat_def;
	public static Texture stat_spe;
	public static Texture stat_gem;

	public static Texture bg;
	public static Texture space;
	public static Texture cardS;
	public static Texture cardEmpty;
	public static Texture book;
	public static Texture power;
	public static ParticleEffect perfectEffect;
	public static ParticleEffect reloadEffect;

	public static Texture bloodBorder;
	public static Texture bloodBar;
	public static Texture radioactive;
	public static Texture radioactive2;
	public static Texture fillTexture;

	public static Texture dragRight;
	public static Texture dragUp;

	public static Texture buttonOkTexture;
	public static Texture buttonKoTexture;
	public static Texture buttonAttackTexture;
	public static Texture buttonAutoSelTexture;
	public static Texture buttonLeftTexture;
	public static Texture buttonRightTexture;
	public static Texture buttonUpTexture;
	public static Texture buttonDownTexture;
	public static Texture buttonFastLeftTexture;
	public static Texture buttonFastRightTexture;

	public static Texture buttonFastLeftBDTexture;
	public static Texture buttonFastRightBDTexture;
	public static Texture buttonAttackPushedTexture;
	public static Texture buttonAutoSelPushedTexture;

	public static Texture buttonLeftPushedTexture;
	public static Texture buttonRightPushedTexture;
	public static Texture buttonUpPushedTexture;
	public static Texture buttonDownPushedTexture;

	public static Texture buttonPlugBD;
	public static Texture buttonResetTexture;
	public static Texture buttonResetPushedTexture;
	public static Texture dirpadTexture;
	public static Texture shieldBright;
	public static Texture failure;
	public static Texture boneHead;
	public static Texture buttonPlug;
	public static Texture arrow;
	public static Texture vip;
	public static Texture gemicon;

	public static Texture bar;
	public static Texture buble;

	/**
	 * Starts empty so that code iterating over it before loading has nothing to visit.
	 */
	public static Texture[] actionIcons = new Texture[0];

	public static File dexCache;
	public static File dexOutputDirr;
	public static File sdpath;
	
	public static CallBack intent;
	
	/**
	 * Each rune id indexes one slot in buffScores1 and one in statModifiers. A modifier stores the
	 * amount it applied, so voidStat can reverse exactly that amount later.
	 */
	public static final class Stat {
		public StatInfo stats;

		public static interface StatModifier {
			void voidStat();

			void addStat(short score);
		}

		/**
		 * Holds the amount applied per rune id, read back by voidStat. Ids must be in 0..29, or
		 * the array access throws.
		 */
		public final short[] buffScores1 = new short[30];
		public final StatModifier[] statModifiers = new StatModifier[buffScores1.length];

		/**
		 * Field initializers run before this body, so nothing2Void already exists when every slot
		 * is filled with it. Only ids 7, 8, 9, 11 and 15 are then given real modifiers.
		 */
		public Stat() {
			for (int i = 0; i < statModifiers.length; i++) {
				statModifiers[i] = nothing2Void;
			}

			// rune ids whose buffs alter the displayed stats
			statModifiers[7] = new StatModifier() {
				@Override
				public void voidStat() {
					stats.speed += buffScores1[7];
				}

				@Override
				public void addStat(short score) {
					final short pts;
					buffScores1[7] = (pts = score);
					stats.speed -= score;
				}
			};

			statModifiers[8] = new StatModifier() {

				@Override
				public void voidStat() {
					stats.def -= buffScores1[8];
				}

				@Override
				public void addStat(short score) {
					// Integer halving that truncates: a score of 7 gives 350 / 100 = 3 defence
					// points.
					short pts = (short) (score * 50 / 100);
					buffScores1[8] = pts;
					stats.def += pts;
				}
			};

			statModifiers[11] = new StatModifier() {

				@Override
				public void voidStat() {
					stats.magic += buffScores1[11];
				}

				@Override
				public void addStat(short score) {
					// A proportional cut: magic 40 with a score of 2 gives 40 * 2 / 5 = 16, so
					// magic drops to 24. The value is truncated to short.
					short pts = (short) (stats.magic * score / 5.f);
					buffScores1[11] = pts;
					stats.magic -= pts;
				}
			};

			statModifiers[9] = new StatModifier() {

				@Override
				public void voidStat() {
					stats.def += buffScores1[9];
				}

				@Override
				public void addStat(short score) {
					// Same halving as rune 8, but defence is lowered here, and voidStat raises it
					// back by the stored amount.
					short pts = (short) (score * 50 / 100);
					buffScores1[9] = pts;
					stats.def -= pts;
				}
			};

			statModifiers[15] = new StatModifier() {

				@Override
				public void voidStat() {
					stats.magic += buffScores1[15];
				}

				@Override
				public void addStat(short score) {
					// A percentage cut: magic 40 with a score of 25 gives 10 points removed.
					final short pts = (short) (stats.magic * score / 100.f);
					buffScores1[15] = pts;
					stats.magic -= pts;
				}
			};
		}

		public final StatModifier nothing2Void = new StatModifier() {
			@Override
			public void voidStat() {
			}

			@Override
			public void addStat(short score) {
			}
		};

		/**
		 * Refreshes the stat frame after the change, so getGameSpot() must be non-null; in
		 * practice this only works while the GAME scene is active.
		 */
		public void voidStatEffect(byte runeId) {
			statModifiers[runeId].voidStat();
			instance.getGameSpot().statFrame.refreshStats();
		}

		public void addStatEffect(short score, byte runeId) {
			statModifiers[runeId].addStat(score);
			instance.getGameSpot().statFrame.refreshStats();
		}
	}

	/**
	 * Runs dispose() first so that static caches left by an earlier client are cleared. It can do
	 * this before netPlug exists, because dispose checks for null and any exception is swallowed.
	 */
	public Client(int androidWidth, int androidHeight) throws IOException, FloodsException {
		launching = true;
		try {
			dispose();
		} catch (Exception e1) {
		}

		GUI.initZoomAndOverscan(androidWidth, androidHeight);

		if (GUI.android)
			Log.setLogWriter(new Log.LogWriter() {
				@Override
				public void write(String msg, Exception e, Level lvl) {
					Gdx.app.log(lvl.toString(), msg, e);
				}

				@Override
				public void write(String msg, Level lvl) {
					Gdx.app.log(lvl.toString(), msg);
				}
			});

		// Defaults to the relative "valrofen" folder. On Android phones (not Ouya or TV) it
		// prefers the first entry of the colon-separated SECONDARY_STORAGE list, if that folder
		// can be created and written. Otherwise it falls back to the static sdpath, when that was
		// set.
		String home = "valrofen";
		if (GUI.android && !GUI.ouya && !GUI.tv) {
			String ss = System.getenv().get("SECONDARY_STORAGE");
			if (ss != null)
				try {
					String fs = ss.split(":")[0];
					File f = new File(fs + File.separator + "Android" + File.separator + "data" + File.separator + "net.valrofen.client" + File.separator + "files");
					f.mkdirs();
					f.mkdir();
					if (f.exists() && f.canWrite()) {
						home = f.getAbsolutePath();
						sdpath = null;
					}
				} catch (Exception e1) {
				}
			if (sdpath != null) {
				home = sdpath.getAbsolutePath();
			}

		}
		System.out.println("Install directory is " + home);

		CE.setHome(home);
		// This NetPlug is not started here; connect() later replaces it with one bound to the game
		// server.
		netPlug = new NetPlug((byte) 2);

		width = androidWidth;
		height = androidHeight;

		instance = this;
	}

	public GameSpot getGameSpot() {
		return gameSpot;
	}

	public int width;
	public int height;
	public NetPlug netPlug;

	/**
	 * Returns the visible width when zoom is on. With ZOOM_RATIO 0.5 and width 1920 the result is
	 * 960.
	 */
	public float getZoomWidth() {
		return GUI.zoom ? width * (1 - GUI.ZOOM_RATIO) : width;
	}

	public float getZoomHeight() {
		return GUI.zoom ? height * (1 - GUI.ZOOM_RATIO) : height;
	}

	/**
	 * Reverses the zoom scaling: with ratio 0.5, a size of 960 becomes 1920.
	 */
	public int getNoZoomSize(int s) {
		return GUI.zoom ? (int) (s / (1 - GUI.ZOOM_RATIO)) : s;
	}

	public void setCursorImage(Pixmap pixmap, int xHotspot, int yHotspot) {
	}

	@Override
	public void create() {
		I18N.init("valrofen");
		System.out.println("valrofen client v011");
		GUI.initDensity();
		// Large, very dense Android screens get a zoom ratio of 0.5 and the overscan is reset for
		// them.
		if (GUI.android && width > 1024 && GUI.density > 3) {
			GUI.ZOOM_RATIO = (float) .5;
			GUI.setOverscan(false, true, width, height);
		}

		try {
			Anim3D.initAnimCtx();
		} catch (FileNotFoundException e) {
			Log.log("Unable to setup anim ctx", Level.WARNING);
		}
		if (!GUI.android) {
			Pixmap pm = GUI.loadPixmap("pointer");
			setCursorImage(pm, 0, 0);
			pm.dispose();
		}

		goSpot(Spot.INIT_SPOT);

		loading = new LoadingUI(width, height, false);
		Gdx.app.setLogLevel(Application.LOG_NONE);

		// Ratios against a 480x320 reference layout, so a width of 960 gives 0.5.
		screenResRatioX = 480f / instance.width;
		screenResRatioY = 320f / instance.height;

		// Clears static leftovers so that the login scene and loading UI start fresh on a
		// relaunch.
		LoginSpot.upter = null;
		LoadingUI.map = null;
	}

	public static enum GameLifeCycle {
		started, ended, close;
	}

	public class Game {
		public GameInfo info;
		GameLifeCycle lifeCycle;
		public float timeLimit;

		short mobNum;
		ClientActor[] mobTypes;
		volatile ClientActor[] mobs;
		public GTexture mobsAvatars[];
		long startTime;
		public float duration;
		long lastActiveTime;

		/**
		 * Sizes the array by the largest skin id, so avatars are indexed directly by skin. Skins
		 * 3, 1, 3 give a length of 4 and load textures for 3 and 1 once each. With no mob types
		 * the array has length 1.
		 */
		public void initMobsAvatars() {
			int m = 0;
			for (int j = 0; j < mobTypes.length; j++) {
				m = Math.max(mobTypes[j].skin, m);
			}
			mobsAvatars = new GTexture[m + 1];
			for (int i = 0; i < mobTypes.length; i++) {
				if (mobsAvatars[mobTypes[i].skin] == null) {
					GTexture t = CE.getGAssetTexture("mob" + (int) mobTypes[i].skin + "_avatar", false);
					mobsAvatars[mobTypes[i].skin] = t;
				}
			}
		}

		public void dismissEvents() {
		}

		/**
		 * Player ids index this array directly, so ids must be below 100.
		 */
		final ClientActor[] players = new ClientActor[100];

		public Game(GameInfo info) {
			this.info = info;
		}

	}

	public enum Spot {
		INIT_SPOT, LOGIN, HALL, HIDDENHALL, MALL, GAME, SHOP, BLACKHOLE, OPTIONS;
	}

	/**
	 * Disposes each effect on its own, so a failure on one does not stop the rest.
	 */
	private static void tryDeepDispose(Fx3D... fxs) {
		if (fxs != null)
			for (int i = 0; i < fxs.length; i++) {
				try {
					fxs[i].dispose();
				} catch (Exception e) {
				}
			}
	}

	@Override
	public void dispose() {
		// Nulls every static CharacterHall cache and resets initialized, so the next hall scene
		// reloads them.
		CharacterHall.charactersModels = null;
		CharacterHall.afks = null;
		CharacterHall.carpet = null;
		CharacterHall.charactersSkulls = null;
		CharacterHall.allRunes = null;
		CharacterHall.allRunesHD = null;
		CharacterHall.allItems = null;
		CharacterHall.allItemsHD = null;
		CharacterHall.allEquipments = null;
		CharacterHall.allEquipmentsHD = null;
		CharacterHall.allEquipmentObjs = null;
		CharacterHall.initialized = false;

		CharacterHall.avatars = null;
		CharacterHall.lootTemplate = null;
		CharacterHall.shine = null;

		CharacterHall.fxs = null;
		CharacterHall.upFX = null;
		CharacterHall.rainFX = null;
		CharacterHall.bloodFX = null;
		CharacterHall.pyroFX = null;
		CharacterHall.hpFX = null;
		CharacterHall.splashFX = null;
		CharacterHall.arrowFX = null;
		CharacterHall.cometFX = null;
		CharacterHall.bubbleFX = null;
		CharacterHall.middleFX = null;

		// Each resource release below is wrapped on its own, so one failure still lets the rest
		// run.
		Fx3D.disposeCache();
		try {
			if (LoadingUI.map != null)
				LoadingUI.map.dispose();
		} catch (Exception e) {
		}

		LoadingUI.map = null;
		GUI.disposeShared();

		try {
			Anim3D.disposeAnimCtx();
		} catch (Exception e) {
		}

		try {
			if (CharacterHall.soundHandler != null)
				CharacterHall.soundHandler.disposeAll();
		} catch (Exception e) {
		}

		// Queues an exit message through exitWriter rather than writer, and only while the network
		// thread is alive. It skips the upStreamEnabled check that sendMsg makes.
		try {
			if (netPlug != null && netPlug.isAlive()) {
				MsgBuffer<Client> msg = netPlug.bufferPool.get();
				msg.channel = socket;
				msg.processor = netPlug.exitWriter;
				msg.channelHolder = this;
				netPlug.externalMsg.add(msg);
				netPlug.fireMsgReady();
			}
		} catch (Exception e) {
		}

		if (spot != null) {
			try {
				spot.dispose();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
		// Leaving the app during a game tells the server the player went off.
		if (currentGame != null)
			playerOff((byte) 0);
	}

	@Override
	public void resume() {
	}

	/**
	 * Runs once per frame on the GL thread.
	 */
	@Override
	public void render() {
		try {
			// A queued scene switch also clears every mesh and texture the GL context holds and
			// requests GC before the new scene draws.
			if (fwdSpot != null) {
				goSpot(fwdSpot);
				Mesh.clearAllMeshes(Gdx.app);
				Texture.clearAllTextures(Gdx.app);
				System.gc();
				fwdSpot = null;
			}
			if (spot != null) {
				float progress;
				// create() reports loading progress; the scene only draws itself once that reaches
				// exactly 1.
				if ((progress = spot.create()) == 1) {
					spot.render();
				} else {
					Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
					// The init scene draws itself while loading; every other scene shows the
					// loading bar with its progress instead.
					if (Spot.INIT_SPOT == curspot)
						spot.render();
					else {
						loading.progress(progress);
						loading.render();
					}
				}
			}
		} catch (Exception e) {
			// Any exception during a frame is fatal: the error is logged, resources are released
			// and the app exits.
			Log.log("Fatal error", e, Level.SEVERE);
			e.printStackTrace();
			dispose();
			Gdx.app.exit();
		}
	}

	/**
	 * When upstream sending is off, the message is not queued and nothing is sent. Otherwise the
	 * buffer is bound to this channel and the normal writer, and the network thread is woken.
	 */
	public void sendMsg(MsgBuffer<Client> msg) {
		if (netPlug.upStreamEnabled) {
			msg.channel = socket;
			msg.processor = netPlug.writer;
			msg.channelHolder = this;
			netPlug.externalMsg.add(msg);
			netPlug.fireMsgReady();
		}
	}

	/**
	 * Replaces netPlug with one aimed at the game server and polls every 200 ms. It returns once
	 * the socket connects or the thread dies, without throwing in the second case, so callers
	 * should check isConnected().
	 */
	public void connect() throws Exception {
		netPlug = new NetPlug((byte) 2, InetAddress.getByName(SPLUG.GAME_SERV), SPLUG.GAME_SERV_PORT);
		netPlug.start();

		while (!socket.isConnected() && netPlug.isAlive())
			Thread.sleep(200);
	}

	public int getXZoomCenter() {
		return Math.round(getZoomWidth() / 2);
	}

	public int getYZoomCenter() {
		return Math.round(getZoomHeight() / 2);
	}

	/**
	 * width / 2 is integer division before rounding, so a width of 801 gives 400.
	 */
	public int getXCenter() {
		return Math.round(width / 2);
	}

	public int getYCenter() {
		return Math.round(height / 2);
	}

	Spot curspot;

	/**
	 * Only one scene lives at a time: the old one is disposed before the new one is built, and
	 * input processors are cleared first.
	 */
	public void goSpot(final Spot clientSpot) {
		curspot = clientSpot;
		// Reset so getGameSpot() returns null outside the GAME scene; only the GAME case sets it
		// again.
		gameSpot = null;
		InputManager.clear(multiplexer);

		// Undoes any earlier inhibateUpStream, so each new scene can send messages again.
		netPlug.upStreamEnabled = true;

		if (spot != null) {
			try {
				spot.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				System.gc();
			}
		}

		switch (clientSpot) {
		case INIT_SPOT:
			spot = new InitSpot(multiplexer);
			break;
		case LOGIN:
			spot = new LoginSpot(multiplexer);
			break;
		case OPTIONS:
			spot = new OptionSpot(multiplexer);
			break;
		case HALL:
			spot = new CharacterHall(multiplexer, true);
			break;
		case HIDDENHALL:
			spot = new CharacterHall(multiplexer, false);
			break;
		case BLACKHOLE:
			spot = new BlackHole();
			break;
		case GAME:
			gameSpot = new GameSpot(multiplexer);
			spot = gameSpot;
			break;
		}
	}

	byte[] DEV = new byte[0];

	public byte[] getKey() {
		return key;
	}

	public GScene spot() {
		return spot;
	}

	public void setKey(byte[] readBytes) {
		key = readBytes;
	}

	/**
	 * Queues the LOGIN scene only after the going-off message and a half-second sleep; render()
	 * makes the actual switch.
	 */
	public void logout() {
		LoginSpot.shutdown = true;
		netPlug.logout = true;
		instance.socialPlug.disco();
		instance.playerOff((byte) 0);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		fwdSpot = Spot.LOGIN;
	}

	public MsgBuffer<Client> getMsgBuffer() {
		return netPlug.bufferPool.get();
	}

	public ClientActor getPlayerInfo() {
		return currentGame.players[playerId];
	}

	public void playerMoved(Movement mvt, float z) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.move(msg.buffer, mvt.startPoint.x, mvt.startPoint.y, mvt.endPoint.x, mvt.endPoint.y, z);
		sendMsg(msg);
	}

	public void stop(float x, float y, float z) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.stop(msg.buffer, x, y, z);
		sendMsg(msg);
	}

	public void fixClientLocation() {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.fixLocation(msg.buffer);
		sendMsg(msg);
	}

	public void spellCasting(float x, float y, float z, float rot) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.casting(msg.buffer, x, y, z, rot);
		sendMsg(msg);
	}

	public void spellCasted(short target, byte skill, byte type, float score) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.spellCasted(msg.buffer, target, type, skill, score);
		sendMsg(msg);
	}

	public void attack(float x, float y, float z, float rot, short target, byte type) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.attack(msg.buffer, x, y, z, rot, target, type);
		sendMsg(msg);
	}

	public void attackAll(float x, float y, float z, float rot, short[] targets, byte[] types) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.attackAll(msg.buffer, x, y, z, rot, targets, types);
		sendMsg(msg);
	}

	/**
	 * Any failure, such as no current game or an id out of range, yields null instead of an
	 * exception, unlike getMobInfo and getPlayerInfo.
	 */
	public ClientActor getActorInfo(byte type, short id) {
		ClientActor actor = null;
		try {
			// type 2 designates a mob, anything else a player
			actor = type == 2 ? currentGame.mobs[id] : currentGame.players[id];
		} catch (Exception e) {
		}
		return actor;
	}

	public ClientActor getMobInfo(short id) {
		return currentGame.mobs[id];
	}

	public ClientActor getMobTypeInfo(byte id) {
		return currentGame.mobTypes[id];
	}

	public ClientActor getPlayerInfo(short playerId) {
		return currentGame.players[playerId];
	}

	public boolean isConnected() {
		return netPlug.connected;
	}

	public void say(String text) {
		// With world chat enabled, the text is sent with an "@ll" prefix.
		String s = Conf.isWorldChat() ? "@ll" + text : text;
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.say(msg.buffer, s);
		sendMsg(msg);
	}

	public void playerOff(byte c) {
		MsgBuffer<Client> msg = netPlug.bufferPool.get();
		Client2ServerEncoder.instance.playerOff(msg.buffer, c);
		sendMsg(msg);
	}

	/**
	 * Readiness builds a new event controller bound to the current scene, which must be a GameSpot
	 * or the cast throws.
	 */
	public void setGameReady(boolean ready) {
		if (ready) {
			NetPlug.gameNetEvtCtrller = new GameNetEventCtrller((GameSpot) instance.spot());
			netPlug.ready = true;
		} else
			netPlug.ready = false;
	}

	public void inhibateUpStream() {
		netPlug.upStreamEnabled = false;
	}

	public void enterWorld() {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.redirect(msg.buffer);
		instance.sendMsg(msg);
	}

	/**
	 * Synchronized with the joining flag, so concurrent or repeated calls send a single join
	 * request.
	 */
	public synchronized void joinGame(byte mapId, byte spawnId) {
		if (!joining) {
			joining = true;
			MsgBuffer<Client> msg = instance.getMsgBuffer();
			Client2ServerEncoder.instance.join(msg.buffer, mapId, spawnId);
			instance.sendMsg(msg);
		}
	}

	public void unjoinGame() {

	}

	public void levelUp() {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.lvlup(msg.buffer);
		instance.sendMsg(msg);
	}

	public void filterIncomingMsg() {
		netPlug.decoder.filter((short) 11, (short) 39);
	}

	public int getSkillSlotsSize() {
		return character.skills.length;
	}

	/**
	 * Clears the target selection if it points at this actor, then frees the player slot so
	 * getPlayerByName no longer finds it. It needs an active gameSpot.
	 */
	public void removePlayer(ClientActor ca) {
		if (instance.gameSpot.target.info == ca) {
			instance.gameSpot.target.selectNone();
		}
		ca.anim = null;
		currentGame.players[ca.id] = null;
	}

	public void learn(byte[] skills, byte[] skillPts) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.learn(msg.buffer, skills, skillPts);
		instance.sendMsg(msg);
	}

	public void useItem(byte slotIdx) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.useItem(msg.buffer, slotIdx);
		instance.sendMsg(msg);
	}

	public boolean isWeaponEquipped() {
		return !character.equipments[0].isNone();
	}

	public boolean isArmorEquipped() {
		return !character.equipments[1].isNone();
	}

	public void forSale(byte slotIdx, int price, byte quantity, short playerId) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.forSale(msg.buffer, slotIdx, quantity, price);
		instance.sendMsg(msg);
	}

	/**
	 * Once a forward token is ready, incoming messages are filtered and the BLACKHOLE scene is
	 * queued for the next frame.
	 */
	public void checkForward() {
		ForwardToken ft = netPlug.forwards.getIfReady();
		if (ft != null) {
			filterIncomingMsg();
			fwdSpot = Spot.BLACKHOLE;
		}
	}

	public void lookShop(short sellerId) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.lookSale(msg.buffer, sellerId);
		instance.sendMsg(msg);
	}

	public static void dropItem(byte itemIdx) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.dropItem(msg.buffer, itemIdx);
		instance.sendMsg(msg);
	}

	public static void buy(short sellerId, byte qty, byte slotIdx) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.buy(msg.buffer, sellerId, qty, slotIdx);
		instance.sendMsg(msg);
	}

	public void dash(float toX, float toY) {
		Anim3D me = instance.getPlayerInfo().anim;
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.dash(msg.buffer, me.x, me.z, me.y, toX, toY);
		instance.sendMsg(msg);
	}

	public static void party(short id) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.partyRequest(msg.buffer, id);
		instance.sendMsg(msg);
	}

	public void partyAccept(short pId, String host) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.partyAnswer(msg.buffer, true, pId, host);
		instance.sendMsg(msg);
	}

	public static void disband() {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.disband(msg.buffer);
		instance.sendMsg(msg);
	}

	public ClientActor getActorInfo(Obj3D actor) {
		return getActorInfo(GameHelper.convertObjType2ActorType(actor.type), actor.id);
	}

	public void leaveClan() {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.leaveClan(msg.buffer);
		instance.sendMsg(msg);
	}

	public void guild(CharSequence account, byte action) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.guild(msg.buffer, account.toString(), action);
		instance.sendMsg(msg);
	}

	/**
	 * Ouya is checked before Android, so an Ouya reports TV even though it also runs Android.
	 */
	public DEVICE getDevice() {
		return GUI.ouya ? DEVICE.TV : (GUI.android ? DEVICE.MO : DEVICE.PC);
	}

	public void goToSpawnSpot(short spawn) {
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.goTo(msg.buffer, (byte) spawn);
		instance.sendMsg(msg);
	}

	public void doGameAction(byte id) {
		// Characters for which isNoob() is true get an announcement instead of a request for
		// action ids 60 and above.
		if (instance.character.isNoob() && id >= 60) {
			getGameSpot().annouce(I18N.getAssetLabel("look.at"));
		} else {
			MsgBuffer<Client> msg = instance.getMsgBuffer();
			Client2ServerEncoder.instance.doGameAction(msg.buffer, id);
			instance.sendMsg(msg);
		}
	}

	/**
	 * Scans all 100 slots and returns the first name match, or null if there is none. A null usr
	 * throws.
	 */
	public ClientActor getPlayerByName(String usr) {
		for (int i = 0; i < currentGame.players.length; i++) {
			if (currentGame.players[i] != null && usr.equals(currentGame.players[i].user))
				return currentGame.players[i];
		}
		return null;
	}

	/**
	 * The local inventory changes before the server hears of it, so the display updates at once.
	 */
	public void trash(byte idx, byte quty) {
		instance.character.removeFromInventory(idx, quty);
		
		MsgBuffer<Client> msg = instance.getMsgBuffer();
		Client2ServerEncoder.instance.trash(msg.buffer, idx, quty);
		instance.sendMsg(msg);
	}

	/**
	 * Builds the single sign-on page address from the asset server, the social token and the user
	 * name, joined without encoding.
	 */
	public String getWWW() {
		return "https://" + SPLUG.ASSET_SERV + "/home/sso.html?token=" + SocialPlug.socialToken + "&usr=" + instance.user;
	}

}
