/*
 * Builds a modal panel that shows the character's experience and three settings: chat channel,
 * inventory mode and talent. Each setting is a caption label paired with a clickable value label.
 * The dialog and the three value labels form a vertical navigation ring, so directional input
 * moves focus between them and action1/action2 toggle the focused setting. Channel and mode are
 * stored and saved through Conf, while the talent index lives on the character and is also sent
 * through Client.instance.say. Labels are built in the constructor, added and placed in onShow and
 * removed in onHide, while show(boolean, controller) hooks the dialog into the controller's focus
 * and menu mode.
 */
package net.valrofen.gui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GDialog;
import net.ce.gfx.GLayer;
import net.valrofen.BrowsableClickableLabel;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;
import net.valrofen.util.Conf;

/**
 * Displays the player's experience, chat channel, inventory mode and talent
 */
public class AdvDialog extends GDialog implements Browsable {
    protected TextButton choice3, choice4;
    protected GameInputController ic;
    public boolean first = true;
    /**
     * Button that action1/action2 click and whose rectangle getBounds reports; the constructor
     * starts it at choice1.
     */
    protected TextButton currentButton;
    public Label account, inventory, talent;
    BrowsableClickableLabel ability, mode;
    public Label chat;
    BrowsableClickableLabel channel;

    @Override
    public Browsable goLeft() {
        if (currentButton == choice2)
            currentButton = choice1;
        if (currentButton == choice1)
            currentButton = choice2;
        if (currentButton == choice4)
            currentButton = choice3;
        if (currentButton == choice3)
            currentButton = choice4;
        return this;
    }

    @Override
    public Browsable goRight() {
        if (currentButton == choice1)
            currentButton = choice2;
        if (currentButton == choice2)
            currentButton = choice1;
        if (currentButton == choice3)
            currentButton = choice4;
        if (currentButton == choice4)
            currentButton = choice3;
        return this;
    }

    /**
     * Up from the dialog goes to the talent label; with ability.goUp to mode, mode.goUp to channel
     * and channel.goUp back to the dialog, this closes the ring.
     */
    @Override
    public Browsable goUp() {
        return ability;
    }

    /**
     * Down walks the same ring the other way: dialog to channel, channel to mode, mode to ability,
     * ability to dialog.
     */
    @Override
    public Browsable goDown() {
        return channel;
    }

    @Override
    public void action1() {
        action();
    }

    @Override
    public void action2() {
        action();
    }

    /**
     * Simulates a click at the button's origin so the button's own click handling runs.
     */
    private void action() {
        currentButton.click(0f, 0f);
    }

    public AdvDialog(Label.LabelStyle active, int x, int y, GUI container, GLayer underLayer) {
        super(x, y, container, underLayer, "");
        monoChoice = true;
        OPACITY = 1.0f;
        // Extra height for the four text rows that onShow places inside the dialog.
        h += GUI.fit2Density(120);
        choice3 = new TextButton("Chat", GUI.skin);
        currentButton = choice1;

        // Progress is kept in hundredths of a percent and truncated: xp 1 of 3 gives 1*10000/3 =
        // 3333.3, cast to 3333, so p = 33.33. If nextlvl() is 0, the float division gives Infinity
        // (or NaN when xp is 0), which the int cast turns into Integer.MAX_VALUE (or 0).
        int percent = (int) (Client.instance.character.xp * 10000.0F / Client.instance.character.nextlvl());
        float p = ((float) percent / 100f);

        account = new Label("EXP : " + Client.instance.character.xp + "/" + Client.instance.character.nextlvl() + " (" + p + " %)", GUI.skin);
        inventory = new Label(I18N.getGUILabel("label.inventory"), GUI.skin);
        talent = new Label(I18N.getGUILabel("label.talent"), GUI.skin);
        // Talent value label: left and right keep focus on itself, and down returns to the dialog.
        ability = new BrowsableClickableLabel("label.inventory", active) {
            @Override
            public Browsable goUp() {
                return mode;
            }

            @Override
            public Browsable goRight() {
                return ability;
            }

            @Override
            public Browsable goLeft() {
                return ability;
            }

            @Override
            public Browsable goDown() {
                return AdvDialog.this;
            }

            @Override
            public void action2() {
                // Cycles the talent index and wraps to 0 after the last entry; with 3 talents,
                // index 2 becomes 3 and is reset to 0.
                Client.instance.character.talent++;
                if (Client.instance.character.talent == Client.instance.character.talents.length)
                    Client.instance.character.talent = 0;
                // The label key uses the talent id stored at the new index, not the index itself.
                ability.setText(I18N.getAssetLabel("talent." + (int) Client.instance.character.talents[Client.instance.character.talent]));
                // The talent command is said on the map channel (false), and the previous channel
                // flag is restored afterwards without Conf.save(), so the saved preference stays
                // as it was.
                boolean lastChannel = Conf.isWorldChat();

                Conf.setChatChannel(false);
                Client.instance.say("!tal@" + (int) Client.instance.character.talent);
                Conf.setChatChannel(lastChannel);
            }

            @Override
            public void action1() {
                action2();
            }
        };

        // Replaces the constructor's text at once with the current talent's name; mode and channel
        // do the same below.
        ability.setText(I18N.getAssetLabel("talent." + (int) Client.instance.character.talents[Client.instance.character.talent]));

        mode = new BrowsableClickableLabel("label.inventory", active) {
            @Override
            public Browsable goUp() {
                return channel;
            }

            @Override
            public Browsable goRight() {
                return mode;
            }

            @Override
            public Browsable goLeft() {
                return mode;
            }

            @Override
            public Browsable goDown() {
                return ability;
            }

            @Override
            public void action2() {
                // Toggles between farm (true) and combat (false) inventory mode, keeps the label
                // in step and persists the choice.
                if (Conf.isInvFarMode()) {
                    mode.setText(I18N.getGUILabel("label.mode.combat"));
                    Conf.setInvMode(false);
                }
                else {
                    mode.setText(I18N.getGUILabel("label.mode.farm"));
                    Conf.setInvMode(true);
                }
                Conf.save();
            }

            @Override
            public void action1() {
                action2();
            }
        };
        mode.setText(I18N.getGUILabel(Conf.isInvFarMode() ? "label.mode.farm" : "label.mode.combat"));

        chat = new Label(I18N.getGUILabel("chat.channel") + " : ", GUI.skin);

        channel = new BrowsableClickableLabel("label.inventory", active) {
            @Override
            public Browsable goUp() {
                return AdvDialog.this;
            }

            @Override
            public Browsable goRight() {
                return channel;
            }

            @Override
            public Browsable goLeft() {
                return channel;
            }

            @Override
            public Browsable goDown() {
                return mode;
            }

            @Override
            public void action2() {
                // Toggles between world (true) and map (false) chat and persists it; this is the
                // same flag the talent action overrides for a moment.
                if (Conf.isWorldChat()) {
                    channel.setText(I18N.getGUILabel("chat.channel.map"));
                    Conf.setChatChannel(false);
                }
                else {
                    channel.setText(I18N.getGUILabel("chat.channel.world"));
                    Conf.setChatChannel(true);
                }
                Conf.save();
            }

            @Override
            public void action1() {
                action2();
            }
        };
        channel.setText(I18N.getGUILabel(Conf.isWorldChat() ? "chat.channel.world" : "chat.channel.map"));

    }

    @Override
    public Rectangle getBounds(Rectangle dim) {
        // Writes the current button's rectangle into the caller's Rectangle and returns that same
        // object, so no allocation is made per call.
        dim.x = ((TextButton) currentButton).x;
        dim.y = currentButton.y;
        dim.width = currentButton.width;
        dim.height = currentButton.height;
        return dim;
    }

    @Override
    protected void onHide() {
        // Takes the shown labels back out of the container before the base class hides the dialog.
        container.removeActor(choice3);
        container.removeActor(choice4);
        container.removeActor(account);
        container.removeActor(chat);
        container.removeActor(channel);
        container.removeActor(inventory);
        container.removeActor(mode);
        container.removeActor(talent);
        container.removeActor(ability);
        super.onHide();
    }

    @Override
    protected float getDlgWidth() {
        // Width in unscaled units that onShow uses to centre the experience line: 250 on
        // low-density screens, 360 otherwise.
        return GUI.isLowDensity() ? 250 : 360;
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Base point for the layout: the experience row sits fit2Density(35) above it, and every
        // later row is placed relative to that row.
        y = originY + 10;
        container.addActor(account);
        container.addActor(chat);
        container.addActor(channel);
        container.addActor(inventory);
        container.addActor(mode);
        container.addActor(talent);
        container.addActor(ability);

        // Centres the experience text with a 10-unit right offset: with x 100, width 360 and text
        // 200 wide, x = 100 + 180 - 100 + 10 = 190.
        account.x = x + getDlgWidth() / 2 - account.getTextBounds().width / 2 + 10;
        account.y = y + GUI.fit2Density(35);
        // Vertical step between rows; the larger step is used on hd screens.
        float off = GUI.FIT2DENSITY_30;
        if (GUI.hd)
            off = GUI.FIT2DENSITY_45;
        chat.x = account.x;
        chat.y = account.y - off;
        // Each value label starts where its caption's text ends, so the pair reads as one line.
        channel.x = account.x + chat.getTextBounds().width;
        channel.y = account.y - off;

        // inventory
        inventory.x = account.x;
        inventory.y = channel.y - off;
        mode.x = inventory.x + inventory.getTextBounds().width;
        mode.y = channel.y - off;

        // talent
        talent.x = account.x;
        talent.y = mode.y - off;
        ability.x = talent.x + talent.getTextBounds().width;
        ability.y = mode.y - off;

        // These are increments to choice1's current position, followed by a fixed width, so the
        // result depends on where choice1 stands when onShow runs.
        choice1.y += GUI.FIT2DENSITY_60;
        if (!GUI.isLowDensity()) {
            choice1.y += 50;
            choice1.x -= 35;
        }
        else {
            choice1.x -= 20;
        }
        float w = GUI.fit2Density(90);
        choice1.width = w;
    }

    @Override
    protected void doOthers(Actor actor) {
    }

    /**
     * When visible, it points the controller's focus at this dialog, enters menu mode, stops a
     * moving player and clears the controller. When hidden, it reverses these steps and drops ic,
     * so hiding needs an earlier visible call to have set ic.
     */
    public void show(boolean visible, GameInputController imputCtrller) {
        super.show(visible);
        if (visible) {
            this.ic = imputCtrller;
            this.ic.focus.widget = this;
            this.ic.menuMode(true);
            this.ic.game.ui.addActor(this.ic.focus);
            ClientPlayer cp = (ClientPlayer) Client.instance.getPlayerInfo();
            // Only a player in the MOVE action is stopped, at its current animated position,
            // passed in x, z, y order.
            if (Client.instance.getPlayerInfo().action == ClientActor.ActorAction.MOVE)
                cp.stopMove(cp.anim.x, cp.anim.z, cp.anim.y);
            this.ic.clear();
        }
        else {
            this.ic.focus.widget = null;
            this.ic.menuMode(false);
            this.ic.game.ui.removeActor(this.ic.focus);
            this.ic = null;
        }
    }

    /**
     * Chat and selection input both route to the first-choice handler.
     */
    @Override
    public void chat() {
        do1stChoice();
    }

    @Override
    public void selection() {
        do1stChoice();
    }

    @Override
    protected void do1stChoice() {
    }

    @Override
    protected void do2ndChoice() {
    }
}
