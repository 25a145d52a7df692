package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.ce.gfx.Browsable;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.GLayer;
import net.ce.gfx.Obj3D;
import net.britenix.util.ByteUtil;
import net.valrofen.common.Sale;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.util.ClientActor;
import net.valrofen.util.SoundHandler;

public class GameSpot extends S3DScene {

    public Target target;

    public BrowsableDialog deathDlg;

    public GLayer gui;

    long delay;

    public long lastRendered;

    public int score;

    public Obj3D ephemerals = Obj3D.getLinkList();

    FXEmitter fxEmitts = FXEmitter.getSentinel();

    public List<Obj3D> walkables = new ArrayList<Obj3D>(100);

    public Label.LabelStyle xpStyle, hitStyle, healStyle, stampStyle, worldStyle, uiStyle;

    StatFrame statFrame;

    private STEP step;
    public static GameInputController ioCtrller;
    public ChatAndTime chatAnTime;

    /**
     * Position in this array is the shader-play type carried in byte 14 of an emitter packet, so
     * reordering the entries changes which player group every server-sent effect lands in.
     */
    public Fx3D.FXPlayerSentinel[] shaderPlays = { fxFirePlayers, fxDiscardPlayers, fxElectricPlayers, fxPlayers,
            fxEarlyPlayers, fxMagicPlayers };

    @Override
    public void checkAlive(long currentTimeMillis) {
        // Logs only; a frame gap over 3000 ms reports the last recorded step and does not stop or
        // reset anything.
        if (currentTimeMillis - lastRendered > 3000)
            Log.log("Rendering is stuck at step " + step, Level.SEVERE);
    }

    /**
     * Inserts the emitter right after the sentinel head of the doubly linked emitter list; relies
     * on fxEmitts.next being non-null.
     */
    public void registerEmitter(FXEmitter fxe) {
        fxe.previous = fxEmitts;
        fxe.next = fxEmitts.next;
        // Must run before fxEmitts.next is overwritten, or the old first node would keep pointing
        // back at the sentinel.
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

    }

    /**
     * Unlinks by joining the neighbours; the removed node keeps its own prevObj and nextObj.
     */
    public void removeFromEphemerals(Obj3D cage) {
        cage.nextObj.prevObj = cage.prevObj;
        cage.prevObj.nextObj = cage.nextObj;

    }

    /**
     * Inserts right after the ephemerals head. A node that is already in the list must be removed
     * first, or its old neighbours keep pointing at it.
     */
    public void add2Ephemerals(Obj3D cage) {
        cage.prevObj = ephemerals;
        cage.nextObj = ephemerals.nextObj;
        // Same order as registerEmitter: fix the old first node's back link before replacing
        // ephemerals.nextObj.
        ephemerals.nextObj.prevObj = cage;
        ephemerals.nextObj = cage;

    }

    public void hideDeathDlg() {

        deathDlg.show(false, GameSpot.ioCtrller);
    }

    /**
     * While the keyboard is open the main ui layer is detached and menu mode is on. done()
     * reattaches ui, but leaves menu mode on for ouya and tv.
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

    public abstract class JoinClanDlg extends BrowsableDialog {
        public boolean displayed;

        public JoinClanDlg(int x, int y, GUI container, GLayer underLayer, String guiLabel) {
            super(x, y, container, underLayer, guiLabel);
        }

        public JoinClanDlg(int x, int y, SGUI sgui, GLayer underLayer, String choice1, String choice2, String msg) {
            super(x, y, sgui, underLayer, choice1, choice2, msg);
        }

        @Override
        public void show(boolean b, GameInputController imputCtrller) {
            super.show(b, imputCtrller);
            displayed = b;
        }

    }

    public ValrofenHandler psCtxt = null;

    /**
     * Created on first use and then reused, so slot, data and context carry over between calls.
     */
    public ValrofenHandler getPH() {

        if (psCtxt == null)
            psCtxt = new ValrofenHandler(this, Client.instance);

        return psCtxt;

    }

    /**
     * Ids below itemAtions.length go to itemAtions. Higher ids map to hot items at id -
     * itemAtions.length: with 10 item actions, id 12 runs hotItems[2]. Ids past both tables do
     * nothing; a negative id goes to itemAtions and is out of bounds.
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
         * data must hold at least 15 bytes: fx id, actor type, actor id in bytes 2-3, count, delay
         * in bytes 5-8, entropy in bytes 9-12, sticky flag, shader-play type. The fx id and
         * shader-play type index arrays, so each must be a valid index.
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
     * Drawn centred horizontally and 100 px above the screen centre; hit returns null, so it never
     * takes touch input.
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

    class BattleScore extends Actor {
        private final BitmapFont f = GUI.skin.getFont("fixedlen-font");

        public BattleScore() {
        }

        /**
         * Scores are kept as decimal strings and parsed on each point, so a non-numeric value
         * throws. Only reaching exactly 15 decides the match: 1 is victory and 2 is failure, from
         * the local player's side, and a win adds 100 gems.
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

        @Override
        public void draw(SpriteBatch batch, float parentAlpha) {
            // gameResult 0 shows the running score, 1 the victory image, 2 the failure image;
            // other values draw nothing.
            switch (Client.instance.gameResult) {
            case 0:
                float scoreOffset = chatAnTime.timer.y + GUI.FIT2DENSITY_10;
                f.setColor(Color.BLUE);
                f.draw(batch, Client.instance.blue, chatAnTime.timer.x - 45, scoreOffset);
                f.setColor(1, 1, 1, 1);
                f.draw(batch, "-", chatAnTime.timer.x - 70, scoreOffset);
                f.setColor(Color.RED);
                // The red score moves 10 px further left per digit, so "12" starts at timer.x -
                // 100.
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

    public class InfoStamp extends Label {

        XPStamp xpStamp;
        protected boolean hidden;
        boolean shield = false;
        boolean danger = false;

        /**
         * A 1x3 slice stretched to the border size as the bar background.
         */
        public TextureRegion greyHP = new TextureRegion(Client.hpBarTexture, 1, 0, 1, 3);

        public TextureRegion fillHP = new TextureRegion(Client.bloodBar, 0, 0, Client.bloodBar.getWidth(),
                Client.bloodBar.getHeight());

        /**
         * Uses two thirds of the border texture height; a 30 px border gives a 20 px bar.
         */
        public TextureRegion emptyHP = new TextureRegion(Client.bloodBorder, 0, 0, Client.bloodBorder.getWidth(),
                (int) (Client.bloodBorder.getHeight() / 1.5));

        float size = GUI.fit2FLD(80);
        int halfSize = (int) (size / 2);

        private final com.badlogic.gdx.utils.StringBuilder ssb = new com.badlogic.gdx.utils.StringBuilder();

        float sleepTime = 0;

        ClientActor info;

        Label clan;
        float cPos, uPos;

        public InfoStamp(String user, ClientActor info, GUI ui) {
            super(user, stampStyle);
            this.info = info;
            // draw uses clan whenever info.guild is non-empty, so the label must exist by then: it
            // is created here or in setClan.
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
         * Passing true builds a two-node chain, with a second stamp linked as next.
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

            if (info.user.length() > 0 && !hidden) {
                // Only the current target and players get the overlay.
                if (info == target.info || info.anim.type == Obj3D.TYPE.PLAYER) {
                    if (shield) {
                        batch.setColor(1, 1, 1, 0.6f);
                        batch.draw(Client.shieldBright, x + shieldOffset, y + GUI.FIT2DENSITY_40);
                        batch.setColor(1, 1, 1, 1);
                        // Rechecked after drawing, so the shield stays for 5000 ms after
                        // info.shieldTime; the danger mark shows only while no shield does.
                        shield = System.currentTimeMillis() - info.shieldTime < 5000;
                    } else if (danger)
                        batch.draw(Client.excla, x + dangerOffset, y + GUI.FIT2DENSITY_40);

                    if (info.ctxt[0].flag) {
                        // The sleep icon rises 10 px per second and jumps back after 1.5 s, so it
                        // never goes above 15 px.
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

                    // Bars are drawn at the stamp origin; x is shifted only while the name label
                    // draws so the name is centred, and is restored before buffs use it.
                    drawBars(batch, x, y);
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

                    // Buff runes take precedence over shop icons. Both stack downward 35 density
                    // units apart to the right of the stamp, and buff value b uses allRunes[b +
                    // 1].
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
         * Draw order matters: grey background, then the fill, then the border on top.
         */
        private void drawBars(SpriteBatch batch, float px, float py) {
            batch.draw(greyHP, px, py - 5, emptyHP.getRegionWidth(), emptyHP.getRegionHeight());

            // Health is clamped to maxHP so the fill never passes the border width.
            int hp = (int) (emptyHP.getRegionWidth() * (Math.min(info.health, info.maxHP) / info.maxHP));
            fillHP.setRegion(0, 0, hp, emptyHP.getRegionHeight());
            batch.draw(fillHP, px, py - 5, hp, emptyHP.getRegionHeight());
            batch.draw(emptyHP, px, py - 5, emptyHP.getRegionWidth(), emptyHP.getRegionHeight());

        }

        /**
         * Only shown when the local player deals or takes the hit and the target is on screen.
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
         * Points add up in the one live XPStamp; a new one starts only after the previous has
         * expired and cleared xpStamp.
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
                // high falls by the accumulated time each frame, so the stamp speeds up as it
                // drops.
                high -= t;
                if (high < GUI.FIT2DENSITY_20) {
                    ui.removeActor(XPStamp.this);
                    // Cleared so the next xp() call creates a fresh stamp instead of adding to a
                    // removed one.
                    xpStamp = null;
                }
                super.draw(batch, parentAlpha);
            }

        }

        class ScoreStamp extends Label {
            float t;
            float halfSize;

            short high;
            float delay;

            @Override
            public void draw(SpriteBatch batch, float parentAlpha) {
                // Time runs at 1.5x speed, so a delay of 1.5 keeps the stamp hidden for about one
                // second.
                t += Gdx.graphics.getDeltaTime() * 1.5f;
                x = InfoStamp.this.x + halfSize;
                y = InfoStamp.this.y + high;
                if (t > delay) {
                    // high is a short, so each rise is truncated to whole units.
                    high += t * 1.5f;
                    if (high > 60) {
                        // The stamp is still drawn in the frame it is removed.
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

    public abstract class MapDlg extends BrowsableDialog {
        byte mapId, spawnId;

        public MapDlg(int x, int y, GUI container, GLayer underLayer, String choice1, String choice2, String msg) {
            super(x, y, container, underLayer, choice1, choice2, msg);
        }

        public void setMap(byte id) {
            mapId = id;
            // The map name comes from the asset label "game.map." + id; id 3 looks up
            // "game.map.3".
            setMsg(I18N.getGUILabel("gui.msg.goto") + I18N.getAssetLabel("game.map." + id));
        }

        public void setSpawnSpot(byte sid) {
            spawnId = sid;

        }

    }

}
