/*
 * Modal-style dialog actor with a centred message and one or two text buttons, drawn over a
 * translucent background inside a GFrame. The constructors only build the label, buttons and frame
 * and record the anchor point. show(true) sizes and positions everything around originX, wires one
 * click listener to the buttons, adds the dialog, label, buttons and frame to the GUI and detaches
 * the underlying layer. show(false) removes those same actors and reattaches the layer, so the two
 * calls are expected to alternate. Subclasses supply what each button does.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.GUI;
import net.ce.I18N;

/**
 * Graphic dialog
 */
public abstract class GDialog extends Actor {
    /**
     * Shared background image for all dialogs; draw skips it while null.
     */
    public static Texture bg;
    protected GUI container;
    public GLayer underlayer;
    protected Label msg;
    public TextButton choice1;
    public TextButton choice2;
    public GFrame frame;
    BitmapFont font;
    /**
     * Density-scaled vertical gap between the message and the buttons, also used as the frame's
     * base height.
     */
    protected int h = GUI.fit2Density(50);
    public float OPACITY = 0.6f;
    protected ClickListener clickListener;
    /**
     * Extra height added to the frame on top of h.
     */
    public short offsetH = 20;
    /**
     * Set by the single-choice constructor; while true, choice2 is null and every step that
     * touches it is skipped.
     */
    public boolean monoChoice;


    public void setMsg(String msg) {
        this.msg.setText(msg);
    }

    /**
     * Sets none of the fields, so a subclass using it must assign container, underlayer, msg,
     * choice1 and frame before show is called.
     */
    public GDialog() {
    }

    /**
     * Info popup (single choice)
     */
    public GDialog(int x, int y, GUI container, GLayer underlayer, String msg) {
        // Shifts the anchor by the current zoom offset; originX stays the horizontal centre, and x
        // is only derived in onShow.
        x += GUI.getXZoomOffset();
        y += GUI.getYZoomOffset();
        monoChoice = true;
        this.container = container;
        this.underlayer = underlayer;
        this.msg = new Label(msg, GUI.skin.getStyle(Label.LabelStyle.class));
        originX = x;
        originY = y;
        this.y = y;
        this.height = 40;
        choice1 = new TextButton(I18N.getGUILabel("gui.button.close"), GUI.skin);
        frame = new GFrame();
    }

    /**
     * Choice popup (double choice)
     */
    public GDialog(int x, int y, GUI container, GLayer underlayer, String choice1, String choice2, String msg) {
        x += GUI.getXZoomOffset();
        y += GUI.getYZoomOffset();
        this.container = container;
        this.underlayer = underlayer;
        this.msg = new Label(msg, GUI.skin.getStyle(Label.LabelStyle.class));
        originX = x;
        originY = y;
        this.y = y;
        this.height = 40;
        this.choice1 = new TextButton(choice1, GUI.skin);
        frame = new GFrame();
        this.choice2 = new TextButton(choice2, GUI.skin);
    }

    @Override
    public Actor hit(float x, float y) {
        // Claims every point without checking bounds, so the dialog takes any touch routed to it.
        return this;
    }

    public void show(boolean b) {
        if (b) {
            onShow();
        } else {
            onHide();
        }
    }

    /**
     * Removes exactly the actors onShow added, then gives the screen back to the underlying layer.
     */
    protected void onHide() {
        container.removeActor(this);
        container.removeActor(msg);
        container.removeActor(choice1);
        if (!monoChoice) {
            container.removeActor(choice2);
        }
        container.removeActor(frame);
        underlayer.attach(container);
    }

    protected float getDlgWidth() {
        // Takes the wider of the message and the buttons plus a 30 margin, then adds 20; e.g. text
        // 100 with buttons 60 and 60 gives max(100, 150) + 20 = 170.
        return Math.max(msg.getTextBounds().width, (monoChoice ? choice1.width : choice1.width + choice2.width) + 30) + 20f;
    }

    protected void onShow() {
        final float w = getDlgWidth();
        x = originX - w / 2f;
        ((Label) msg).x = x + (w - msg.getTextBounds().width) / 2f + 8f;
        msg.y = y + height / 2f - 3;
        width = w;
        // Two buttons sit 50 density units left and right of the centre, each centred on its own
        // point.
        if (!monoChoice) {
            ((TextButton) choice2).x = x + 8f + w / 2f + GUI.fit2Density(50) - choice2.width / 2f;
            choice2.y = msg.y - h + GUI.fit2Density(10);
            ((TextButton) choice1).x = x + 8f + w / 2f - GUI.fit2Density(50) - choice1.width / 2f;
        } else {
            ((TextButton) choice1).x = x + 8f + w / 2f - choice1.width / 2f;
        }
        choice1.y = msg.y - h + GUI.fit2Density(10);
        // The frame sits below the message by half of h plus 20 and is h + offsetH tall; its true
        // flag draws the bottom border.
        frame.init((int) x, (int) y - h / 2 - 20, (int) width, h + offsetH, true);

        // A new listener is made on each show; it routes by identity, so a click on neither button
        // goes to doOthers.
        clickListener = new ClickListener() {
            @Override
            public void click(Actor arg0, float arg1, float arg2) {
                if (arg0 == choice1) {
                    do1stChoice();
                } else if (arg0 == choice2) {
                    do2ndChoice();
                } else {
                    doOthers(arg0);
                }
            }
        };
        choice1.setClickListener(clickListener);
        if (!monoChoice) {
            choice2.setClickListener(clickListener);
        }
        container.addActor(this);
        container.addActor(msg);
        container.addActor(choice1);
        if (!monoChoice) {
            container.addActor(choice2);
        }
        container.addActor(frame);
        // Detaching after adding means the layer beneath stops showing while the dialog is up.
        underlayer.detach(container);
    }

    /**
     * By default do nothing
     */
    protected void doOthers(Actor a) {
    }

    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {
        if (bg != null) {
            // Tints only the background with OPACITY and restores opaque white so later draws in
            // the batch are not faded.
            batch.setColor(1, 1, 1, OPACITY);
            batch.draw(bg, frame.x + 8f, frame.y + 7f, frame.width + 5f, frame.height + 10f);
            batch.setColor(1, 1, 1, 1);
        }
    }

    protected abstract void do1stChoice();

    protected abstract void do2ndChoice();
}
