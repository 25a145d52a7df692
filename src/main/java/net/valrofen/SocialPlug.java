/*
 * Maintains a non-blocking client connection to a social server and translates between game calls
 * and server messages. Outgoing requests such as avatars, chat, contacts, clan actions and voice
 * are encoded into pooled buffers and queued for the scheduled writer through sendMsg. Incoming
 * bytes are read in processSK and decoded, and the decoder callbacks turn them into pooled events
 * on the SocialNetEventCtrller queues. processEvents drains those queues on the game side and also
 * drives voice capture. When the connection drops, the client's social plug is replaced by ALONE,
 * which keeps draining events and reconnects at most once every ten seconds; NONE is a static
 * no-op implementation that retries only while SocialInitiator reports an init failure.
 */
package net.valrofen;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import net.ce.BufferPool;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.ce.MsgBuffer;
import net.ce.NIOPlug;
import net.ce.PeerChannel;
import net.ce.gfx.GTexture;
import net.britenix.floods.FloodsException;
import net.valrofen.ds.Client2SocialEncoder;
import net.valrofen.ds.Social2ClientDecoder;
import net.valrofen.util.CompressionUtils;
import net.valrofen.util.SocialInitiator;
import net.valrofen.util.VoIP;

public class SocialPlug extends NIOPlug<SocialPlug.SocialActor> implements
      Social {

  protected static final int IPTOS_LOWDELAY = 0x10;
  /**
   * Set by authenticate from the parsed token string; static, so it is shared by every instance.
   */
  public static long socialToken;

  /**
   * Does nothing except return the default avatar, and call retry on each processEvents while
   * SocialInitiator.initFail is set.
   */
  public static final Social NONE = new Social() {
    @Override
    public GTexture getAvatar(String account) {
      return CharacterHall.avatar;
    }

    @Override
    public void disco() {

    }

    @Override
    public void authenticate(String account) {

    }

    @Override
    public void processEvents(GameSpot game, long now) {
      if (SocialInitiator.initFail) {
        retry();
      }
    }

    @Override
    public void getConnectedAccounts() {

    }

    @Override
    public void updateContact(String[] uptTo, byte uptStatus) {

    }

    @Override
    public void message(String text, String to) {

    }

    @Override
    public void voip(short[] soundData) {

    }

    @Override
    public void message2Clan(String text) {

    }

    @Override
    public void message2Party(String[] accounts, String text) {

    }

    @Override
    public void joinClan(String account, String clanLabel) {

    }

    @Override
    public void createClan(String fayingAxe, long token) {

    }

    @Override
    public void kick(String account, String clanLabel) {

    }

    @Override
    public void promotion(String account, String clanLabel) {

    }

  };

  /**
   * Shared by NONE and ALONE through retry. Starting at 0 means the first retry connects at once.
   */
  public static long lastConAttempt = 0l;

  /**
   * Created anew by each establishConnection and bound to that call's socket and to me.
   */
  public MsgBuffer<SocialActor> bufferSocialIN;

  Social2ClientDecoder decoder;

  /**
   * The decoder's contacts callback refills these, and they are passed to RecipientGrid when
   * online accounts arrive.
   */
  ArrayList<String> vips = new ArrayList<String>(5);
  ArrayList<String> bans = new ArrayList<String>(5);

  protected int timeOut = 5000;
  /**
   * Decoder callbacks fill its avatar, message and voice queues; processEvents drains them.
   */
  private final SocialNetEventCtrller socialEvtCtrller = new SocialNetEventCtrller();

  /**
   * The single peer channel for the server connection; its socket is replaced by each
   * establishConnection.
   */
  private SocialActor me = new SocialActor();

  /**
   * Rate-limited reconnect: with lastConAttempt at 0, the first call connects; a call 4 s later is
   * skipped; a call 11 s after the first connects again. The timestamp is taken after connect
   * returns.
   */
  private static void retry() {
    if (System.currentTimeMillis() > (lastConAttempt + 10000l) /* 10s */) {
      Client.instance.getGameSpot().infoBar.cleanMsg();
      SocialInitiator.connect();
      lastConAttempt = System.currentTimeMillis();
    }
  }

  /**
   * Installed by doOnDisconnect. It keeps draining events already queued on this plug and triggers
   * retry on processEvents, getConnectedAccounts, voip and avatar cache misses.
   */
  public final Social ALONE = new Social() {
    @Override
    public GTexture getAvatar(String account) {
      GTexture t = CharacterHall.avatars.get(account);
      if (t == null) {
        retry();
        t = CharacterHall.avatar;
      }
      return t;
    }

    @Override
    public void disco() {

    }

    @Override
    public void authenticate(String account) {

    }

    @Override
    public void processEvents(GameSpot game, long now) {
      SocialPlug.this.processEvents(game, now);
      retry();
    }

    @Override
    public void getConnectedAccounts() {
      retry();
    }

    @Override
    public void updateContact(String[] uptTo, byte uptStatus) {

    }

    @Override
    public void message(String text, String to) {

    }

    @Override
    public void voip(short[] soundData) {
      retry();
    }

    @Override
    public void message2Clan(String text) {

    }

    @Override
    public void message2Party(String[] accounts, String text) {

    }

    @Override
    public void joinClan(String account, String clanLabel) {

    }

    @Override
    public void createClan(String fayingAxe, long token) {

    }

    @Override
    public void kick(String account, String clanLabel) {

    }

    @Override
    public void promotion(String account, String clanLabel) {

    }

  };

  /**
   * Set to true when VoIP.update reports that recording starts.
   */
  private boolean record = false;

  protected InetAddress hostAddress;
  protected int port;

  NIOPlug<SocialActor>.ExitWriter exitWriter;
  NIOPlug<SocialActor>.ScheduledMsgWriter writer;
  protected NIOPlug<SocialActor>.MsgReader serverReader;

  /**
   * The steps run in a fixed order: msgSizer must be set before the pool, the inbound buffer and
   * the decoder read its offset. The decoder must exist before any read reaches serverReader. The
   * selector must be open before establishConnection registers the socket.
   */
  public SocialPlug(InetAddress host, int port) throws IOException,
      FloodsException {

    super();
    msgSizer = HUGE_MSG_SIZER;
    hostAddress = host;
    this.port = port;
    bufferPool = new BufferPool<SocialActor>(msgSizer.getOffset(), 200000, 1,
        3, 3);
    exitWriter = new ExitWriter();
    // Discarded outgoing messages are not handled further.
    writer = new ScheduledMsgWriter() {
      @Override
      public void discard(MsgBuffer<SocialActor> msg) {

      }
    };
    serverReader = new MsgReader() {
      @Override
      protected void decode(byte[] buf) throws FloodsException {

        // A NullPointerException from decoding is rethrown only while a game is current; with no
        // current game it is swallowed, and the rest of that message is dropped.
        try {
          decoder.decode(buf);
        } catch (NullPointerException npe) {
          if (Client.instance.currentGame != null) {
            throw npe;
          }
        }
      }
    };

    initDecoder();


    selector = SelectorProvider.provider().openSelector();
    establishConnection();
  }

  /**
   * Each incoming chat message is queued as a message event followed by a "<stop>" event, so msgsQ
   * always receives them as a pair.
   */
  private void receiveMSg(String from, String to, String text) {
    SocialNetEventCtrller.SocialEvent evt = socialEvtCtrller.eventPool
        .getInstance();
    evt.to = to;
    evt.from = from;
    evt.text = text;
    evt.id = null;
    evt.processor = socialEvtCtrller.msgProc;
    socialEvtCtrller.msgsQ.add(evt);
    evt = socialEvtCtrller.eventPool.getInstance();
    evt.id = "<stop>";
    evt.processor = socialEvtCtrller.stopProc;
    socialEvtCtrller.msgsQ.add(evt);
  }

  private void initDecoder() throws FloodsException {

    decoder = new Social2ClientDecoder() {
      @Override
      protected void discardAvatarCache(String account) throws FloodsException {
        SocialNetEventCtrller.SocialEvent evt = socialEvtCtrller.eventPool
            .getInstance();
        // The "<ALL>" account clears the whole avatar cache; any other account removes only its
        // own entry.
        if (account.equals("<ALL>")) {
          evt.processor = socialEvtCtrller.clearProc;
        } else {
          evt.processor = socialEvtCtrller.removeProc;
          evt.id = account;
        }
        socialEvtCtrller.avatarsQ.add(evt);
      }

      @Override
      protected void sendAvatar(final String account, final byte[] data)
          throws FloodsException {

        SocialNetEventCtrller.SocialEvent evt = socialEvtCtrller.eventPool
            .getInstance();
        evt.id = account;
        evt.data = data;
        evt.processor = socialEvtCtrller.avatarProc;
        socialEvtCtrller.avatarsQ.add(evt);
      }

      @Override
      protected void
          sendOnlines(final String[] online, final String[] clans) {
        // The online list is dropped if no RecipientGrid is open; otherwise a copy of it is handed
        // over together with the current vips and bans.
        final RecipientGrid dlg = RecipientGrid.instance;
        if (dlg != null)
          dlg.setAccounts(new ArrayList<String>(Arrays.asList(online)), vips,
              bans, clans);
      }

      @Override
      protected void contacts(final String[] vipsA, final String[] bansA)
          throws FloodsException {
        // Both lists are cleared first, so each message replaces the full contact set. Duplicates
        // are kept as sent.
        vips.clear();
        bans.clear();
        for (String contact : vipsA) {
          vips.add(contact);
        }
        for (String contact : bansA) {
          bans.add(contact);
        }
      }

      @Override
      protected void message(final String senderAccount, final String to,
          final String text) throws FloodsException {
        receiveMSg(senderAccount, to, text);
      }

      @Override
      protected void voice(String talker, byte[] soundData)
          throws FloodsException {
        SocialNetEventCtrller.SocialEvent evt = socialEvtCtrller.eventPool
            .getInstance();
        evt.id = talker;
        evt.data = soundData;
        evt.processor = socialEvtCtrller.voiceProc;
        socialEvtCtrller.voiceQ.add(evt);
      }

      @Override
      public byte getMsgSize() {
        return msgSizer.getOffset();
      }
    };

  }

  @Override
  protected void processSK() throws FloodsException, IOException {

    // A false result from process also disconnects: the early return runs the finally block while
    // success is still false. An IOException or a FloodsException has the same effect.
    if (sk.isReadable()) {
      boolean success = false;
      try {
        if (!serverReader.process(bufferSocialIN)) {
          return;
        }
        success = true;
      } catch (IOException e) {
        // read failure: the connection is dropped below
      } finally {
        if (!success) {
          disconnect(me);
        }
      }
      // Returns so that a readable key never falls through to the connect check.
      return;
    } else if (sk.isConnectable()) {
      /* server ok */
      finish(sk);
    }
  }

  /**
   * Moves the key from connect interest to read interest. Registering an already-registered
   * channel with the same selector updates its interest set. Failures are printed and drop the
   * connection.
   */
  private void finish(SelectionKey sk) throws IOException {
    try {
      me.socket.finishConnect();
      me.socket.register(selector, SelectionKey.OP_READ);
    } catch (Exception e) {
      e.printStackTrace();
      disconnect(me);
    }
  }

  /**
   * Runs both on a read failure and through disco. Errors while closing are ignored, and the
   * finally block installs ALONE even if close throws.
   */
  @Override
  protected void doOnDisconnect(PeerChannel<SocialActor> actor) {
    Log.log(
        "disconnected from social server", Level.INFO);
    try {
      actor.socket.close();
    } catch (Exception ioe) {

    } finally {
      Client.instance.socialPlug = ALONE;
    }
  }

  /**
   * Each call opens a new socket and a new inbound buffer. The channel must be non-blocking before
   * it is registered, or register throws. connect then returns immediately, and completion arrives
   * later as a connectable key handled by finish.
   */
  public void establishConnection() throws IOException {
    Log.log(
        "connecting to " + hostAddress + " on port " + port, Level.INFO);
    me.socket = SocketChannel.open();
    bufferSocialIN = new MsgBuffer<SocialActor>(msgSizer.getOffset(), 200000);
    bufferSocialIN.channel = me.socket;
    bufferSocialIN.channelHolder = me;
    me.socket.configureBlocking(false);
    me.socket.register(selector, SelectionKey.OP_CONNECT);
    me.socket.connect(new InetSocketAddress(hostAddress, port));
  }

  @Override
  public void heartBeat() {

  }

  /**
   * Every outgoing request passes through here: the buffer is bound to the current socket and to
   * the writer, queued on externalMsg, and the I/O side is signalled.
   */
  private void sendMsg(MsgBuffer<SocialActor> msg) {
    msg.channel = me.socket;
    msg.processor = writer;
    msg.channelHolder = me;
    externalMsg.add(msg);
    fireMsgReady();
  }

  /**
   * Avatars are processed before messages on each call. The game is stored on the controller so
   * its processors can reach it.
   */
  @Override
  public void processEvents(GameSpot game, long now) {
    socialEvtCtrller.game = game;
    socialEvtCtrller.avatarsQ.process(now);
    socialEvtCtrller.msgsQ.process(now);
    if (VoIP.instance.available) {
      // Talking only counts while the chat text is empty. A true result starts recording: the
      // talking flag is cleared and a 3, 2, 1 countdown is stacked in that order.
      boolean res = VoIP.instance.update(now,
          game.chatAnTime.talking
              && game.chatAnTime.getText().length() == 0, socialEvtCtrller.voiceQ);
      if (res) {
        game.chatAnTime.talking = false;
        record = true;
        String rec = I18N.getGUILabel("voice.msg.rec");
        game.stackAnnouce(rec + " 3");
        game.stackAnnouce(rec + " 2");
        game.stackAnnouce(rec + " 1");
      } else if (record && res) {
        record = false;
      }
    }
  }

  /**
   * On a cache miss a request is sent and the default avatar is returned. Each miss before the
   * cache holds the account sends another request.
   */
  @Override
  public GTexture getAvatar(String account) {
    GTexture t = CharacterHall.avatars.get(account);
    if (t == null) {
      MsgBuffer<SocialActor> msg = this.bufferPool.get();
      Client2SocialEncoder.instance.getAvatar(msg.buffer, account, GUI.isWR());
      this.sendMsg(msg);
      t = CharacterHall.avatar;
    }
    return t;
  }

  /**
   * Blocks the caller: it starts the I/O loop and polls every 3 s until lifeCycle is WAITING,
   * ignoring interrupts. The token must be a decimal long, or parseLong throws
   * NumberFormatException before anything is sent.
   */
  @Override
  public void authenticate(String token) {
    start();
    while (lifeCycle != NIOPlug.NIO_LIFE_CYCLE.WAITING) {
      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {

      }
    }
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    socialToken = Long.parseLong(token);
    Client2SocialEncoder.instance.authenticate(msg.buffer, socialToken,
        Client.instance.user);
    this.sendMsg(msg);
  }

  @Override
  public void getConnectedAccounts() {
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    Client2SocialEncoder.instance.getOnlineAccounts(msg.buffer);
    this.sendMsg(msg);
  }

  @Override
  public void updateContact(String[] uptTo, byte uptState) {
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    Client2SocialEncoder.instance.uptStatus(msg.buffer, uptTo, uptState);
    this.sendMsg(msg);
  }

  @Override
  public void message(String msgText, String to) {
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    Client2SocialEncoder.instance.message(msg.buffer, to, msgText);
    this.sendMsg(msg);
  }

  @Override
  public void disco() {
    this.doOnDisconnect(me);
  }

  /**
   * Reused for every voice packet to avoid allocating; their contents are overwritten on each
   * call.
   */
  String[] party1 = new String[1];
  String[] party2 = new String[2];

  /**
   * Sends only to teammates who are present. For example, if teamMate1 is null and teamMate2 is
   * set, count is 1 and party1[0] is teamMate2's user; if both are null, nothing is sent. A
   * compression IOException is printed and the packet is dropped.
   */
  @Override
  public void voip(short[] voiceData) {
    try {
      String[] party = null;
      byte count = 0;
      if (Client.instance.getGameSpot().chatAnTime.teamMate1 != null)
        count = 1;
      if (Client.instance.getGameSpot().chatAnTime.teamMate2 != null)
        count++;
      if (count == 1) {
        party = party1;
        party[0] = Client.instance.getGameSpot().chatAnTime.teamMate1 != null ? Client.instance
            .getGameSpot().chatAnTime.teamMate1.user
            : Client.instance.getGameSpot().chatAnTime.teamMate2.user;
      } else if (count == 2) {
        party = party2;
        party[0] = Client.instance.getGameSpot().chatAnTime.teamMate1.user;
        party[1] = Client.instance.getGameSpot().chatAnTime.teamMate2.user;
      }
      if (count > 0) {
        MsgBuffer<SocialActor> msg = this.bufferPool.get();
        Client2SocialEncoder.instance.voip(msg.buffer, party,
            CompressionUtils.compress(voiceData));
        this.sendMsg(msg);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void message2Clan(String text) {
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    Client2SocialEncoder.instance.message2Clan(msg.buffer, text);
    this.sendMsg(msg);

  }

  @Override
  public void message2Party(String[] accounts, String text) {
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    Client2SocialEncoder.instance.message2Party(msg.buffer, accounts, text);
    this.sendMsg(msg);
  }

  @Override
  public void joinClan(String account, String clanLabel) {
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    // joinClan and kick share the encoder's joinClan, which receives true here and false in kick.
    Client2SocialEncoder.instance.joinClan(msg.buffer, account, clanLabel, true);
    this.sendMsg(msg);
  }

  @Override
  public void kick(String account, String clanLabel) {
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    Client2SocialEncoder.instance.joinClan(msg.buffer, account, clanLabel, false);
    this.sendMsg(msg);

  }

  @Override
  public void createClan(String fayingAxe, long token) {
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    Client2SocialEncoder.instance.createClan(msg.buffer, fayingAxe, token);
    this.sendMsg(msg);

  }

  @Override
  public void promotion(String account, String clanLabel) {
    MsgBuffer<SocialActor> msg = this.bufferPool.get();
    Client2SocialEncoder.instance.promotion(msg.buffer, account, clanLabel);
    this.sendMsg(msg);

  }

  public void addChallengeEvent(String get1stChallengeLine,
      String get2ndChallengeLine) {

  }

  /**
   * Serves as the peer type parameter of NIOPlug and adds no members.
   */
  class SocialActor extends PeerChannel<SocialActor> {

  }

}
