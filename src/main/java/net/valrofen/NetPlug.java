/*
 * Connects the game client to its server over a non-blocking socket channel and turns each decoded
 * server message into client state changes or queued game events. The two-argument constructor
 * builds the buffer pool, writers and a reader whose decode hands raw arrays to an anonymous
 * Server2ClientDecoder, then opens a selector and starts the connect. processSK either finishes
 * the connect and switches the channel to reads, or reads and decodes incoming data, disconnecting
 * when that fails. Most decoder callbacks create an event from the shared static gameNetEvtCtrller
 * and append it to its events queue; login callbacks instead update the LoginSpot and
 * Client.instance, and startGame blocks until another thread sets ready.
 */
package net.valrofen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.logging.Level;

import net.ce.BufferPool;
import net.ce.CE;
import net.ce.ForwardToken;
import net.ce.GameInfo;
import net.ce.I18N;
import net.ce.Location;
import net.ce.Log;
import net.ce.Loot;
import net.ce.MsgBuffer;
import net.ce.NIOPlug;
import net.ce.PeerChannel;
import net.britenix.CallBack;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.LoginFailedException;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.StatInfo;
import net.valrofen.common.Sync;
import net.valrofen.ds.Server2ClientDecoder;
import net.valrofen.gui.Disconnectable;
import net.valrofen.gui.ForwardGUI;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Movement;

/**
 * Socket, input buffer, key and game state all live on the Client.instance singleton, so the plug
 * works on that shared object rather than holding its own connection fields.
 */
public class NetPlug extends NIOPlug<Client> {

    /**
     * Created by initDecoder, which only the connecting constructor calls; with the one-argument
     * constructor it stays null.
     */
    Server2ClientDecoder decoder;

    /**
     * 0x10 is the standard IP type-of-service low-delay bit.
     */
    protected static final int IPTOS_LOWDELAY = 0x10;
    /**
     * Reported to the decoder through its getMsgSize override.
     */
    public static final short MSG_SIZE_LENGTH = 2;
    /**
     * Static and shared: nearly every callback dereferences it to build and enqueue events, and
     * joinAck is the only callback that checks it for null first, so it has to be assigned before
     * in-game messages are decoded.
     */
    public static GameNetEventCtrller gameNetEvtCtrller;
    /**
     * Reset to 0 by finish when the connection attempt fails.
     */
    public static long conlastattempt = 0L;
    /**
     * Volatile because another thread sets it while startGame polls it every 500 ms; startGame
     * clears it again afterwards, so the next game start waits for a fresh signal.
     */
    volatile boolean ready;
    /**
     * sndFwd adds an entry here for each game id it receives.
     */
    ForwardToken.ForwardHandler forwards = new ForwardToken.ForwardHandler();
    public boolean upStreamEnabled = true;
    protected int timeOut = 5000;
    /**
     * When true, doOnDisconnect still closes the socket but does not tell the current spot it was
     * disconnected.
     */
    protected boolean logout = false;
    protected InetAddress hostAddress;
    protected int port;
    /**
     * Set to true in ackKey, before the login spot is entered.
     */
    public boolean connected;
    ExitWriter exitWriter;
    ScheduledMsgWriter writer;

    protected MsgReader serverReader;

    /**
     * Builds only the buffer pool; no selector, reader, decoder or socket is created, so processSK
     * and establishConnection cannot work on an instance made this way.
     */
    public NetPlug(byte msgSizeLen) {
        super();
        // Same pool settings as the connecting constructor; the 20480 also matches the socket
        // buffer size passed in establishConnection.
        bufferPool = new BufferPool<Client>(msgSizeLen, 20480, 1, 3, 20);
    }

    /**
     * Order matters: the reader and decoder must exist before any data can be read, and the
     * selector must be open before establishConnection registers the socket with it.
     */
    public NetPlug(byte msgSizeLen, InetAddress host, int port) throws IOException, FloodsException {
        super();
        this.hostAddress = host;
        this.port = port;
        connected = false;
        bufferPool = new BufferPool<Client>(msgSizeLen, 20480, 1, 3, 20);
        exitWriter = new ExitWriter();
        // The anonymous writer overrides discard with an empty body, so a discarded message is
        // simply dropped.
        writer = new ScheduledMsgWriter() {
            @Override
            public void discard(MsgBuffer<Client> msg) {
            }
        };
        serverReader = new MsgReader() {
            @Override
            protected void decode(byte[] array) throws FloodsException {
                try {
                    // Hands the whole framed payload to the decoder, which dispatches to one of
                    // the callbacks defined in initDecoder.
                    decoder.decode(array);
                } catch (NullPointerException npe) {
                    // A NullPointerException raised while decoding is rethrown only when a game is
                    // running; while currentGame is null it is swallowed and that message has no
                    // further effect.
                    if (Client.instance.currentGame != null) throw npe;
                }
            }
        };
        // Must come before the selector and connect so that the first readable event already has a
        // decoder.
        initDecoder();
        selector = SelectorProvider.provider().openSelector();
        establishConnection();
    }

    private void initDecoder() throws FloodsException {
        // Each override maps one server message to client work; apart from the login and startGame
        // handlers they mostly build an event object and queue it for the game loop instead of
        // changing game objects on the network thread.
        decoder = new Server2ClientDecoder() {

            @Override
            protected void setKey(byte[] key, long id) {
                // The key is kept in memory first, so it remains usable even if writing it to disk
                // fails.
                Client.instance.key = key;
                // save key to disk
                File f = CE.getAssetFileHandle(LoginSpot.getKeyFile()).file();
                try {
                    // Writes the raw key bytes, replacing whatever the key file held; an exception
                    // here is only printed, and the id is still written below.
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(key);
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The id is stored as decimal text in a separate file, e.g. 42 is written as the
                // characters "42".
                CE.getAssetFileHandle(LoginSpot.getKeyIdFile()).writeString(String.valueOf(id), false);
            }

            @Override
            protected void ackKey(long checkStr) throws FloodsException {
                // Assumes the current spot is the LoginSpot; any other spot makes the cast throw.
                LoginSpot spot = (LoginSpot) Client.instance.spot();
                Client.instance.checkStr = checkStr;
                try {
                    // connected is set before enter, so it stays true even when enter fails; that
                    // failure is rewrapped as a FloodsException with an empty message.
                    connected = true;
                    spot.enter(checkStr);
                } catch (Exception e) {
                    throw new FloodsException("", e);
                }
            }

            @Override
            protected void character(net.valrofen.common.Character character) {
                LoginSpot spot = (LoginSpot) Client.instance.spot();
                Client.instance.character = character;
                // Moves the login screen to its success state once the character data has arrived.
                spot.uiState = LoginSpot.LoginState.SUCCESS;
            }

            @Override
            protected void loginError(byte code) throws LoginFailedException {
                LoginSpot spot = (LoginSpot) Client.instance.spot();
                // Codes 0, 1, 2, 3, 5 and 10 get specific labels; any other value, such as 4,
                // falls to the default message.
                switch (code) {
                    case 0:
                        spot.popup(I18N.getGUILabel("errmsg.account.exists"));
                        break;
                    case 1:// unknown
                        spot.popup(I18N.getGUILabel("errmsg.account.unknown"));
                        break;
                    case 2:// bad password
                        spot.popup(I18N.getGUILabel("errmsg.password.bad"));
                        break;
                    case 3:// banned
                        spot.popup(I18N.getGUILabel("errmsg.account.ban"));
                        break;
                    case 5:
                        spot.popup(I18N.getGUILabel("errmsg.server.full"));
                        break;
                    case 10:
                        spot.popup(I18N.getGUILabel("errmsg.server.close"));
                        break;
                    default:
                        spot.popup(I18N.getGUILabel("errmsg.default"));
                }
                // Every path marks the login as failed and throws, so the caller of the decoder
                // sees LoginFailedException after the popup is shown.
                spot.uiState = LoginSpot.LoginState.FAIL;
                throw new LoginFailedException();
            }

            @Override
            protected void skills(short[] skills, short credits) {
                // Replaces the account balance outright, unlike credits(), which adds a delta.
                Client.instance.account.credits = credits;
            }

            @Override
            protected void playerJoined(short gameId, ActorInfo player) throws FloodsException {
                // PlayerJoinEvent is an inner class of the controller, so it is created through
                // the shared instance and queued rather than applied directly.
                GameNetEventCtrller.PlayerJoinEvent pje = gameNetEvtCtrller.new PlayerJoinEvent(player);
                gameNetEvtCtrller.events.add(pje);
            }

            @Override
            protected void startGame(short gameId, byte mapId, byte gType, ActorInfo player, StatInfo stat, InitMobTypeInfo[] mobTypes,
                    short numOfMobs, byte tlm, final short elapsed) throws FloodsException {
                Log.log("Spawn player " + player.id + " in game " + gameId, Level.INFO);
                GameInfo gi = new GameInfo((byte) gameId, mapId, gType, (byte) 1, (byte) 1);
                Client.instance.currentGame = Client.instance.new Game(gi);
                Client.instance.joining = false;
                // elapsed is in seconds and time in milliseconds: a game already 30 s old gets
                // startTime = time - 30000.
                Client.instance.currentGame.startTime = time - elapsed * 1000;
                // Type 3 is the one zoneState treats as a red/blue scored game; resetting
                // application to 0 lets joinAck show its waiting announcement again.
                if (gi.i18nType == 3) {
                    Client.instance.application = 0;
                }
                // tlm is in minutes: 15 gives a timeLimit of 900, and duration starts from the
                // same value.
                Client.instance.currentGame.timeLimit = tlm * 60;
                Client.instance.currentGame.duration = Client.instance.currentGame.timeLimit;
                Client.instance.playerId = player.id;
                Client.instance.currentGame.lifeCycle = Client.GameLifeCycle.started;
                Client.instance.stat.stats = stat;
                Client.instance.character.equipmentStats.clearStats();
                // Polls every 100 ms until a spot with a GUI exists; this blocks the decoding
                // thread, so no further server messages are processed meanwhile.
                while (Client.instance.spot() == null || Client.instance.spot().getGUI() == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                ((ForwardGUI) Client.instance.spot().getGUI()).setForward(new CallBack() {
                    @Override
                    public boolean doWhenEnded() {
                        Client.instance.currentGame.players[player.id] = ClientActor.getLocalFrom(player);
                        Client.instance.currentGame.players[player.id].bewitched = player.bewitched;
                        Client.instance.currentGame.mobTypes = ClientActor.getFrom(mobTypes);
                        Client.instance.currentGame.mobNum = numOfMobs;
                        return false;
                    }
                }, Client.Spot.GAME);
                // Second wait: decoding stays blocked until another thread flags ready, after
                // which the decoder filter is cancelled and the player's current animated position
                // is reported through playerMoved.
                while (!ready) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                decoder.cancelFilter();
                Client.instance.playerMoved(
                        new Movement(Client.instance.getPlayerInfo().anim.x, Client.instance.getPlayerInfo().anim.y),
                        Client.instance.getPlayerInfo().anim.z);
                // Cleared so that the next startGame waits for a new ready signal.
                ready = false;
            }

            @Override
            protected void remoteLoginOK(long chkstr, long pongNum, short credit) throws FloodsException {
            }

            @Override
            protected void remoteLoginKO(byte code) throws FloodsException {
            }

            @Override
            protected void playerMoved(short pId, float fromX, float fromY, float x, float y, byte height) throws FloodsException {
                // Move events come from a pool and are reused; the type byte 0 marks a player,
                // while mobMoved below uses 2 for a mob.
                final GameNetEventCtrller.ActorMoveTo event = gameNetEvtCtrller.moveEventPool.getInstance();
                event.set(pId, (byte) 0, fromX, fromY, x, y, height);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void mobMoved(short id, short fromx, short fromy, byte h, final float x, final float y) throws FloodsException {
                // Mob start coordinates arrive as shorts and are widened to floats by set.
                final GameNetEventCtrller.ActorMoveTo event = gameNetEvtCtrller.moveEventPool.getInstance();
                event.set(id, (byte) 2, fromx, fromy, x, y, h);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void setPlayerLocation(short pId, float x, float y, byte height) throws FloodsException {
                // Unlike moves, location fixes are freshly allocated rather than taken from the
                // pool.
                GameNetEventCtrller.PlayerIsAt event = gameNetEvtCtrller.new PlayerIsAt(pId, x, y, height);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void spell(final byte skill, final byte type, final short score, byte lvl, final short caster, byte cType, final short target, byte tType,
                    boolean postCast, final boolean death) throws FloodsException {
                GameNetEventCtrller.GameEvent event = null;
                // Caster and target are resolved by their type bytes before the event is chosen,
                // so both lookups run whatever the spell type.
                ClientActor casterInfo = Client.instance.getActorInfo(cType, caster);
                ClientActor targetInfo = Client.instance.getActorInfo(tType, target);
                // type 0 becomes a hit, 1 a heal and 2 a special skill; heals carry no death flag.
                switch (type) {
                    case 0:
                        event = gameNetEvtCtrller.new HitTarget(score, lvl, targetInfo, casterInfo, skill, postCast, death);
                        break;
                    case 1:
                        event = gameNetEvtCtrller.new HealTarget(score, lvl, targetInfo, casterInfo, skill, postCast);
                        break;
                    case 2:
                        event = gameNetEvtCtrller.new SpecialSkill(score, lvl, targetInfo, casterInfo, skill, postCast, death);
                        break;
                    default:
                }
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void spellAborted(final short playerId) throws FloodsException {
                gameNetEvtCtrller.events.add(gameNetEvtCtrller.new SkillAbortEvent(Client.instance.getPlayerInfo(playerId)));
            }

            @Override
            @Deprecated
            protected void spellZone(final byte skill, final byte type, final short caster, byte cType, final short mainTarget, byte mtType,
                    final short[] targets, byte[] tTypes, short[] hits, boolean postCast, final boolean[] deaths) throws FloodsException {
                GameNetEventCtrller.GameEvent event = null;
                ClientActor casterInfo = Client.instance.getActorInfo(cType, caster);
                ClientActor targetInfo = Client.instance.getActorInfo(mtType, mainTarget);
                switch (type) {
                    case 0:
                        event = gameNetEvtCtrller.new HitAllTarget(targetInfo, casterInfo, skill, targets, tTypes, hits, postCast, deaths);
                        break;
                    default:
                }
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void echo(short playerId, final String text) throws FloodsException {
                // Echo text is attached to the resolved player, not to the raw id.
                gameNetEvtCtrller.events.add(gameNetEvtCtrller.new EchoEvent(Client.instance.getPlayerInfo(playerId), text));
            }

            @Override
            protected void stop(short playerId, float x, float y, byte height) throws FloodsException {
                gameNetEvtCtrller.events.add(gameNetEvtCtrller.new StopEvent(Client.instance.getPlayerInfo(playerId), x, y, height));
            }

            @Override
            protected void casting(final float rotation, final short playerId, byte type) throws FloodsException {
                gameNetEvtCtrller.events.add(gameNetEvtCtrller.new CastEvent(rotation, Client.instance.getActorInfo(type, playerId)));
            }

            @Override
            protected void mobInfo(MutableActorInfo infos) throws FloodsException {
                gameNetEvtCtrller.events.add(gameNetEvtCtrller.new MobInfoEvent(infos));
            }

            @Override
            protected void joinAck(byte status) throws FloodsException {
                // joining is cleared for every status, even when no controller exists.
                Client.instance.joining = false;
                // Without a controller the whole status handling is skipped, including the update
                // of application below.
                if (gameNetEvtCtrller != null) {
                    if (status == 0) {
                        GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(I18N.getGUILabel("msg.ack.full"));
                        gameNetEvtCtrller.events.add(event);
                    } else if (status == 1) {
                        GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(I18N.getGUILabel("msg.ack.heterogen"));
                        gameNetEvtCtrller.events.add(event);
                    } else if (status > 5) {
                        GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(I18N.getGUILabel("msg.ack.lvl") + status);
                        gameNetEvtCtrller.events.add(event);
                    } else {
                        // Statuses 2 to 5, and negative bytes, land here; the wait message appears
                        // only for the first such reply, since application is then set to the
                        // status.
                        if (Client.instance.application == 0) {
                            GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(I18N.getGUILabel("msg.ack.wait"));
                            gameNetEvtCtrller.events.add(event);
                        }
                        Client.instance.application = status;
                        Client.instance.stepCacheStr = null;
                    }
                }
            }

            @Override
            protected void announce(byte code, byte[] param) throws FloodsException {
                // An empty param announces to everyone; otherwise its first two bytes form a
                // player id and only that player sees it. The label key is built from the code,
                // e.g. code 7 looks up "msg.announce.7".
                if (param.length == 0 || ByteUtil.getShortFromByte(param[0], param[1]) == Client.instance.getPlayerInfo().id) {
                    GameNetEventCtrller.Announce event = gameNetEvtCtrller.new Announce(I18N.getAssetLabel("msg.announce." + code));
                    gameNetEvtCtrller.events.add(event);
                }
            }

            @Override
            protected void kick(boolean quarantine) throws FloodsException {
                GameNetEventCtrller.Kicked event = gameNetEvtCtrller.new Kicked(quarantine);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void effect(final short casterId, final byte casterType, final byte skill, final byte type, final short target, final byte tType,
                    final short score, final boolean death) throws FloodsException {
                ClientActor targetInfo = Client.instance.getActorInfo(tType, target);
                ClientActor casterInfo = Client.instance.getActorInfo(casterType, casterId);
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new Effect(casterInfo, skill, score, targetInfo, death);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void objPickedUp(byte id, short pid) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new LootPickingEvent((short) id, pid);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void objSpawned(Loot[] loots, Location[] loc, short owner, byte type) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new LootSpawnedEvent(loots, loc, owner, type);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void xp(int pts, byte lvl) throws FloodsException {
                GameNetEventCtrller.GameEvent event;
                // Negative points are passed raw together with the level; zero or positive points
                // go through getXP.
                if (pts < 0) {
                    event = gameNetEvtCtrller.new XPEvent(pts, lvl);
                } else {
                    // Each boost charge doubles one gain and is consumed: 50 points with 3 charges
                    // become getXP(lvl, 100) and leave 2 charges. A gain of 0 also uses up a
                    // charge.
                    if (Client.instance.character.xpBoost > 0) {
                        event = gameNetEvtCtrller.new XPEvent(Client.instance.character.getXP(lvl, pts * 2));
                        Client.instance.character.xpBoost--;
                    } else {
                        event = gameNetEvtCtrller.new XPEvent(Client.instance.character.getXP(lvl, pts));
                    }
                }
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void lvlup(short pid, byte lvl) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new UPEvent(lvl, Client.instance.getPlayerInfo(pid));
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void airAttack(final short attackerId) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new AirAttackEvent(Client.instance.getPlayerInfo(attackerId));
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void playerUnjoined(final short playerId) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new PlayerUnJoinEvent(Client.instance.getPlayerInfo(playerId));
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void zoneState(final SaleSummary[] sales, MutableActorInfo[] mInfos, ActorInfo[] pInfos, Loot[] lInfos, Location[] locations,
                    String[] pMembers, short[] pIds, Sync[] syncs, long sTime, byte bScore, byte rScore, boolean inBlue) throws FloodsException {
                if (Client.instance.currentGame.info.i18nType == 3) {
                    Client.instance.red = Byte.toString(rScore);
                    Client.instance.blue = Byte.toString(bScore);
                    Client.instance.inBlue = inBlue;
                    Client.instance.gameResult = 0;
                }
                if (pMembers.length > 0) {
                    GameNetEventCtrller.JoinGroupEvent event = gameNetEvtCtrller.new JoinGroupEvent(pMembers, pIds);
                    gameNetEvtCtrller.events.add(event);
                }
                final GameNetEventCtrller.ZoneChanged event = gameNetEvtCtrller.new ZoneChanged(sales, mInfos, pInfos, lInfos, locations, syncs, sTime);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void regen(short mobId) throws FloodsException {
                final GameNetEventCtrller.Regen event = gameNetEvtCtrller.new Regen(Client.instance.getMobInfo(mobId));
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void attack(byte attackerType, final short attackerId, final short targetId, byte tType, final short score, float x, float y,
                    final boolean death) throws FloodsException {
                final GameNetEventCtrller.Attack event = gameNetEvtCtrller.attackEventPool.getInstance();
                event.set(score, Client.instance.getActorInfo(tType, targetId), Client.instance.getActorInfo(attackerType, attackerId), x, y, death);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void attackAll(byte attackerType, short attackerId, short[] targetIds, byte[] tTypes, short[] score, float x, float y,
                    boolean[] deaths) throws FloodsException {
                final GameNetEventCtrller.Attack event = gameNetEvtCtrller.attackEventPool.getInstance();
                event.set(attackerId, attackerType, score, targetIds, tTypes, deaths);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void hp(short pid, short pts) throws FloodsException {
                GameNetEventCtrller.HPEvent e = gameNetEvtCtrller.hpEventPool.getInstance();
                e.set(Client.instance.getPlayerInfo(pid), pts);
                gameNetEvtCtrller.events.add(e);
            }

            @Override
            protected void equip(short pid, short weaponId, short armorId, boolean bewitched) throws FloodsException {
                GameNetEventCtrller.EquipSwitch e = gameNetEvtCtrller.new EquipSwitch(Client.instance.getPlayerInfo(pid), weaponId, armorId, bewitched);
                gameNetEvtCtrller.events.add(e);
            }

            @Override
            protected void tp(short pId, float x, float y, byte h) throws FloodsException {
                GameNetEventCtrller.TPEvent e = gameNetEvtCtrller.new TPEvent(Client.instance.getPlayerInfo(pId), x, y, h);
                gameNetEvtCtrller.events.add(e);
            }

            @Override
            protected void killPlayers(short[] ids) throws FloodsException {
                GameNetEventCtrller.PlayerKilled e = gameNetEvtCtrller.new PlayerKilled(ids);
                gameNetEvtCtrller.events.add(e);
            }

            @Override
            protected void sndFwd(short gameId) throws FloodsException {
                // Registers a forward token for this game id in the shared forward handler.
                forwards.create(gameId);
            }

            @Override
            protected void party(String[] members, short[] ids) throws FloodsException {
                GameNetEventCtrller.JoinGroupEvent e = gameNetEvtCtrller.new JoinGroupEvent(members, ids);
                gameNetEvtCtrller.events.add(e);
            }

            @Override
            protected void partyRequest(String initiator, short pId) throws FloodsException {
                // Party invites are dropped while invited is set; this handler does not set it,
                // while clanRequest does.
                if (!Client.instance.invited) {
                    GameNetEventCtrller.GroupEvent e = gameNetEvtCtrller.new GroupEvent(initiator, pId);
                    gameNetEvtCtrller.events.add(e);
                }
            }

            @Override
            protected void forSale(final SaleSummary sale) throws FloodsException {
                GameNetEventCtrller.SaleEvent e = gameNetEvtCtrller.new SaleEvent(sale);
                gameNetEvtCtrller.events.add(e);
            }

            @Override
            protected void saleInfo(Sale[] sales) throws FloodsException {
                GameNetEventCtrller.SaleEvent e = gameNetEvtCtrller.new SaleEvent(sales);
                gameNetEvtCtrller.events.add(e);
            }

            @Override
            protected void bought(short sellerId, short buyerId, byte quantity, byte slotIdx) throws FloodsException {
                GameNetEventCtrller.BuyEvent e = gameNetEvtCtrller.new BuyEvent(sellerId, buyerId, quantity, slotIdx);
                gameNetEvtCtrller.events.add(e);
            }

            @Override
            public byte getMsgSize() {
                // Tells the decoder how many bytes make up each message's size prefix.
                return MSG_SIZE_LENGTH;
            }

            @Override
            protected void dash(short pId, float toX, float toY) throws FloodsException {
                // the local player's own dash is not replayed
                if (Client.instance.getPlayerInfo().id != pId) {
                    gameNetEvtCtrller.events.add(gameNetEvtCtrller.new DashEvent(toX, toY, Client.instance.getActorInfo((byte) 0, pId)));
                }
            }

            @Override
            protected void meet(float rotation, short mobId, float x, float y) throws FloodsException {
                gameNetEvtCtrller.events.add(gameNetEvtCtrller.new MeetEvent(x, y, rotation, Client.instance.getActorInfo((byte) 2, mobId)));
            }

            @Override
            protected void bombing(short[] target, byte[] tType, short[] hits, boolean[] deaths, short lootId, short ownerId)
                    throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new BombingEvent(target, tType, hits, deaths, lootId, ownerId);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void enhance(short pts) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new EnhanceEvent(pts);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void updateClan(short playerId, String clan, byte rank) throws FloodsException {
                ClientActor info = Client.instance.getPlayerInfo(playerId);
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new ClanEvent(info, clan, rank);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void clanRequest(final String clan) throws FloodsException {
                if (!Client.instance.invited) {
                    // Set before queuing so that later clan or party requests are ignored while
                    // this invite is pending.
                    Client.instance.invited = true;
                    GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new JoinClanEvent(clan);
                    gameNetEvtCtrller.events.add(event);
                }
            }

            @Override
            protected void purchaseACK(short itemID, String extra, long token) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new PurchaseEvent(itemID, extra, token);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void remoteLoginWithDataOK(long chkstr, long pongNum, short credits, String clan, byte rank) throws FloodsException {
            }

            @Override
            protected void mobAnim(float x, float y, boolean loop, short mobId, byte animId, byte sndExtId) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new MobAnimEvent(x, y, loop, Client.instance.getMobInfo(mobId), animId, sndExtId);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void earthQuake(byte attackerType, short attackerId, short[] targetIds, byte[] tTypes, short[] score, float x, float y,
                    boolean[] deaths) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new EarthQuakeEvent(x, y, attackerId, attackerType, score, targetIds, tTypes, deaths);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void gather(byte item, byte quty, short mobId, short playerId) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new GatherEvent(item, quty, mobId, playerId);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void used(byte slot) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new UsedEvent(slot);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void notifyScore(boolean blue) throws FloodsException {
                // Applied directly to the battle view on the decoding thread instead of going
                // through the event queue.
                Client.instance.getGameSpot().battle.score(blue);
            }

            @Override
            protected void notifyScoreAndHide(boolean blue, short id) throws FloodsException {
                Client.instance.getGameSpot().battle.score(blue);
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new HideMobEvent(id);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void specialAttack(short mobId, short targetId, byte tType, short score, boolean death) throws FloodsException {
                ClientActor casterInfo = Client.instance.getActorInfo((byte) 2, mobId);
                ClientActor targetInfo = Client.instance.getActorInfo(tType, targetId);
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new HitHardTarget(targetInfo, casterInfo, score, death);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void specialSpell(short mobId, byte skillId, final short[] targetId, byte[] tType, short[] score, boolean[] deaths)
                    throws FloodsException {
                ClientActor casterInfo = Client.instance.getActorInfo((byte) 2, mobId);
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new SpecialSpell(casterInfo, skillId, targetId, tType, score, deaths);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void mobTP(short id, float x, float y) throws FloodsException {
                ClientActor casterInfo = Client.instance.getActorInfo((byte) 2, id);
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new MobTP(casterInfo, x, y);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void credits(short amount) throws FloodsException {
                // Adds the delta to the balance, e.g. -20 lowers it by 20; the shop is asked to
                // refresh only while it is displayed.
                Client.instance.account.credits += amount;
                if (ShopGrid.displayed) {
                    ShopGrid.refresh = true;
                }
            }

            @Override
            protected void pstream(byte id, byte[] data) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new PSEvent(id, data);
                gameNetEvtCtrller.events.add(event);
            }

            @Override
            protected void card(byte id, byte data) throws FloodsException {
                GameNetEventCtrller.GameEvent event = gameNetEvtCtrller.new CardEvent(id, data);
                gameNetEvtCtrller.events.add(event);
            }
        };
    }

    @Override
    protected void processSK() throws FloodsException, IOException {
        // Readable: success is set only when process returns true; returning false or throwing
        // IOException leaves it false, and the finally block then disconnects the client.
        if (sk.isReadable()) {
            boolean success = false;
            try {
                if (serverReader.process(Client.instance.bufferGameIN)) {
                    success = true;
                    // The return still runs the finally block, but with success true no disconnect
                    // happens.
                    return;
                }
            } catch (IOException e) {
                // disconnected
            } finally {
                if (!success) {
                    disconnect(Client.instance);
                }
            }
        } else if (sk.isConnectable()) {
            // Connectable: the non-blocking connect started in establishConnection has completed
            // or failed, and finish settles which.
            finish(sk);
        }
    }

    private void finish(SelectionKey sk) throws IOException {
        try {
            // finishConnect throws if the connection was refused; registering again on the same
            // selector replaces the connect interest with read interest.
            Client.instance.socket.finishConnect();
            Client.instance.socket.register(selector, SelectionKey.OP_READ);
        } catch (Exception e) {
            // On any failure the last-attempt time is reset, the login screen shows the server
            // error and switches to failed, and the error is rethrown as an IOException to
            // processSK's caller.
            conlastattempt = 0L;
            LoginSpot spot = (LoginSpot) Client.instance.spot();
            spot.popup(I18N.getGUILabel("errmsg.server.ko"));
            spot.uiState = LoginSpot.LoginState.FAIL;
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    @Override
    protected void doOnDisconnect(PeerChannel<Client> channel) {
        try {
            // Errors while closing are ignored; the finally block still runs and, unless this is a
            // logout, tells the current spot, which must implement Disconnectable.
            channel.socket.close();
        } catch (IOException e) {}
        finally {
            if (!logout) {
                Disconnectable disco = (Disconnectable) Client.instance.spot();
                disco.disconnected();
            }
        }
    }

    public void establishConnection() throws IOException {
        Log.log("connecting to " + hostAddress + " on port " + port, Level.INFO);
        // Creates the client's game socket with the sizer offset and a 20480-byte buffer, matching
        // the buffer pool size.
        Client.instance.initGameSocket(msgSizer.getOffset(), SocketChannel.open(), 20480);
        // A channel must be non-blocking before it can be registered with a selector; connect then
        // returns at once and completion is reported as OP_CONNECT to processSK.
        Client.instance.socket.configureBlocking(false);
        Client.instance.socket.register(selector, SelectionKey.OP_CONNECT);
        Client.instance.socket.connect(new InetSocketAddress(hostAddress, port));
    }

    @Override
    public void heartBeat() {
        // Passes the plug's current time to the spot so it can decide whether the connection is
        // still alive.
        Client.instance.spot().checkAlive(time);
    }
}
