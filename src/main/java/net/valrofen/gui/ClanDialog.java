/*
 * Abstract base for a modal dialog with four buttons in a two-by-two grid and a user name field
 * capped at eight characters. The last formatted name is kept in a static field shared by every
 * instance. Subclasses implement do3rdChoice and do4thChoice, which doOthers calls for clicks on
 * choice3 and choice4. Directional input moves currentButton within the grid and hands focus to
 * the field and back, and action1/action2 click the current button. The constructor builds the
 * field and registers a virtual-keyboard context for it, onShow adds and places the widgets, and
 * show must first be called with true so that ic is set before the keyboard context or the hide
 * path use it.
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
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientPlayer;

/**
 * Displays a message box with four choices and a user name field
 */
public abstract class ClanDialog extends GDialog implements Browsable {
    /**
     * Last formatted user name; a new dialog starts with it when there is no target info.
     */
    private static String lastUser = "";
    protected TextButton choice3, choice4;
    protected GameInputController ic;
    public final Label accountLabel = new Label(GUI.skin);
    public boolean first = true;
    protected TextButton currentButton;
    public TextFieldHandler account;

    @Override
    public Browsable goLeft() {
        // The else-if chain makes exactly one swap per call, so left and right both toggle within
        // a row (choice1/choice2, choice3/choice4).
        if (currentButton == choice2)
            currentButton = choice1;
        else if (currentButton == choice1)
            currentButton = choice2;
        else if (currentButton == choice4)
            currentButton = choice3;
        else if (currentButton == choice3)
            currentButton = choice4;
        return this;
    }

    @Override
    public Browsable goRight() {
        if (currentButton == choice1)
            currentButton = choice2;
        else if (currentButton == choice2)
            currentButton = choice1;
        else if (currentButton == choice3)
            currentButton = choice4;
        else if (currentButton == choice4)
            currentButton = choice3;
        return this;
    }

    @Override
    public Browsable goUp() {
        // Vertical moves form a ring with the field: up goes from field to choice1, then choice3,
        // then field (choice2 goes to choice4); goDown walks it the other way.
        if (currentButton == choice3 || currentButton == choice4)
            return account;
        if (currentButton == choice1)
            currentButton = choice3;
        if (currentButton == choice2)
            currentButton = choice4;
        return this;
    }

    @Override
    public Browsable goDown() {
        if (currentButton == choice1 || currentButton == choice2)
            return account;
        if (currentButton == choice3)
            currentButton = choice1;
        if (currentButton == choice4)
            currentButton = choice2;
        return this;
    }

    @Override
    public void action1() {
        action();
    }

    @Override
    public void action2() {
        action();
    }

    private void action() {
        currentButton.click(0f, 0f);
    }

    public ClanDialog(int x, int y, GUI container, GLayer underLayer, final String choice1, String choice2, String choice3, String choice4, String msg) {
        super(x, y, container, underLayer, choice1, choice2, msg);
        OPACITY = 1.0f;
        accountLabel.setText(I18N.getGUILabel("gui.label.user"));
        // Extra height for the user label and text field.
        h += GUI.fit2Density(100);
        this.choice3 = new TextButton(choice3, GUI.skin);
        this.choice4 = new TextButton(choice4, GUI.skin);
        currentButton = this.choice1;
        account = new TextFieldHandler(false) {
            @Override
            public Browsable goUp() {
                // Leaving the field upward selects choice1 and downward selects choice3, then
                // focus returns to the dialog.
                ClanDialog.this.currentButton = ClanDialog.this.choice1;
                return ClanDialog.this;
            }

            @Override
            public Browsable goRight() {
                return ClanDialog.this.account;
            }

            @Override
            public Browsable goLeft() {
                return ClanDialog.this.account;
            }

            @Override
            public Browsable goDown() {
                ClanDialog.this.currentButton = ClanDialog.this.choice3;
                return ClanDialog.this;
            }

            @Override
            public String format(String value) {
                // Truncates to 8 characters, then trims, and stores the result in lastUser. For
                // example, "abcdefghij" becomes "abcdefgh", and "  abcdefgh" becomes "  abcdef"
                // and then "abcdef".
                lastUser = (value.length() > 8 ? value.substring(0, 8) : value).trim();
                return lastUser;
            }

            @Override
            public void action1() {
                // Opens a new keyboard capped at 8 characters to match format; its done() calls
                // the handler's format() after the base done() has run.
                VKeyBoard vk = new VKeyBoard() {
                    public void done() {
                        super.done();
                        format();
                    }
                };
                // The new keyboard becomes the shared VKeyBoard.instance.
                VKeyBoard.instance = vk;
                vk.maxLength = 8;
                vk.show(Client.instance.getGameSpot().ui, ClanDialog.this.account.tf, ClanDialog.this.ic, false,
                        ClanDialog.this.account);
            }
        };
        // Clears earlier keyboard contexts before this dialog's field is registered.
        VKeyBoard.reset();
        // When set up, this context shows a keyboard bound to the field and moves the controller's
        // focus to it; it reads ic, which only show(true) sets.
        final VKeyBoard.VKContext vkc = new VKeyBoard.VKContext() {
            public void setup() {
                VKeyBoard vk = new VKeyBoard();
                VKeyBoard.instance = vk;
                vk.maxLength = 8;
                vk.show(Client.instance.getGameSpot().ui, ClanDialog.this.account.tf, ClanDialog.this.ic, false,
                        ClanDialog.this.account);
                ClanDialog.this.ic.focus.widget = ClanDialog.this.account;
                ClanDialog.this.ic.focusEnabled = true;
            }
        };
        VKeyBoard.setContext(vkc, account.tf);
        // Prefills the field with the target's user name when the target has info, otherwise with
        // lastUser.
        if (Client.instance.getGameSpot().target.info != null)
            account.tf.setText(Client.instance.getGameSpot().target.info.user);
        else
            account.tf.setText(lastUser);
    }

    @Override
    public Rectangle getBounds(Rectangle dim) {
        dim.x = ((TextButton) currentButton).x;
        dim.y = currentButton.y;
        dim.width = currentButton.width;
        dim.height = currentButton.height;
        return dim;
    }

    @Override
    protected void onHide() {
        container.removeActor(choice3);
        container.removeActor(choice4);
        container.removeActor(account.tf);
        container.removeActor(accountLabel);
        super.onHide();
    }

    @Override
    protected float getDlgWidth() {
        // 250 on low-density screens, 334 otherwise; onShow centres the label and field within
        // this width.
        return GUI.isLowDensity() ? 250 : 334;
    }

    @Override
    protected void onShow() {
        super.onShow();
        // choice3 and choice4 use the dialog's clickListener; doOthers handles their clicks.
        choice3.setClickListener(clickListener);
        choice4.setClickListener(clickListener);

        y = originY + 10;
        container.addActor(choice3);
        container.addActor(choice4);
        container.addActor(account.tf);
        container.addActor(accountLabel);

        // The label and the field are centred the same way: x + width/2 - own width/2 + 10.
        accountLabel.x = x + getDlgWidth() / 2 - accountLabel.getTextBounds().width / 2 + 10;
        accountLabel.y = y + GUI.fit2Density(65);
        // The field is eight FIT2DENSITY_17 steps wide, matching the eight-character limit.
        account.tf.width = GUI.FIT2DENSITY_17 * 8;
        account.tf.x = x + getDlgWidth() / 2 - account.tf.width / 2 + 10;
        account.tf.y = y + GUI.fit2Density(20);

        // Both first-row buttons are lifted and shifted left by the same density-dependent
        // amounts. choice3 and choice4 then copy their columns one FIT2DENSITY_50 step higher in
        // y, forming the grid.
        choice1.y += GUI.FIT2DENSITY_60;
        choice2.y += GUI.FIT2DENSITY_60;
        if (!GUI.isLowDensity()) {
            choice1.y += 50;
            choice2.y += 50;
            choice1.x -= 35;
            choice2.x -= 35;
        }
        else {
            choice1.x -= 20;
            choice2.x -= 20;
        }
        choice3.x = choice1.x;
        choice3.y = choice1.y + GUI.FIT2DENSITY_50;
        choice4.x = choice2.x;
        choice4.y = choice3.y;

        // All four buttons share one width, fit2Density(90).
        float w = GUI.fit2Density(90);
        choice1.width = w;
        choice2.width = w;
        choice3.width = w;
        choice4.width = w;
    }

    @Override
    protected void doOthers(Actor actor) {
        // Only choice3 and choice4 are dispatched here; other actors are ignored.
        if (actor == choice3)
            do3rdChoice();
        else if (actor == choice4)
            do4thChoice();
    }

    /**
     * It does the same focus, menu-mode and movement handling as AdvDialog.show; ic is set only in
     * the visible branch and nulled when hidden.
     */
    public void show(boolean visible, GameInputController imputCtrller) {
        super.show(visible);
        if (visible) {
            this.ic = imputCtrller;
            this.ic.focus.widget = this;
            this.ic.menuMode(true);
            this.ic.game.ui.addActor(this.ic.focus);
            ClientPlayer cp = (ClientPlayer) Client.instance.getPlayerInfo();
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

    @Override
    public void chat() {
        // Chat and selection shortcuts both trigger the first choice.
        do1stChoice();
    }

    @Override
    public void selection() {
        do1stChoice();
    }

    /**
     * Handles third choice click
     */
    protected abstract void do3rdChoice();

    /**
     * Handles fourth choice click
     */
    protected abstract void do4thChoice();

}
