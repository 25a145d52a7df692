/*
 * Popup actor showing a text, an optional image and a close button, placed around originX.
 * Textures for the button and its link graphic are loaded into static fields by the first popup
 * only. txt must be set, through setMsg or directly, before show(true). That call sizes the popup
 * to the text, adds the popup, label and button to the GUI and detaches the underlying layer, and
 * show(false) removes them and reattaches it. The close button hides the popup and can also end
 * the app.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;

/**
 * Graphic PopUp
 */
public class GPopUp extends Actor {

    protected GUI container;
    public GLayer underlayer;
    protected Label msg;
    public Button close;
    public boolean show;
    public String txt;
    protected Texture img;
    BitmapFont font;
    private static Texture closeSkin;
    private static Texture closedSkin;
    private static Texture linkSkin;
    /**
     * One-time load flag; dispose resets it so the next popup reloads the textures.
     */
    private static boolean init;
    private boolean quitOnClose;

    /**
     * Informational popup with an image
     */
    public GPopUp(int x, int y, GUI container, GLayer underlayer, Texture img) {
        init(x, y, container, underlayer, img);
    }

    /**
     * Informational popup
     */
    public GPopUp(int x, int y, GUI container, GLayer underlayer) {
        init(x, y, container, underlayer, null);
    }

    private void init(int x, int y, GUI container, GLayer underlayer, Texture img) {
        this.img = img;
        this.container = container;
        this.underlayer = underlayer;
        if (!init) {
            closeSkin = GUI.loadTexture("close");
            closedSkin = GUI.loadTexture("closeBD");
            linkSkin = GUI.loadTexture("closeLink");
            // The font is made only during that first load.
            font = new BitmapFont();
            init = true;
        }
        close = new Button(new TextureRegion(closeSkin), new TextureRegion(closedSkin));
        msg = new Label("", GUI.skin.getStyle(Label.LabelStyle.class));
        originX = x;
        originY = y;
        this.y = y;
        this.height = 40;
        // The button sits above the popup by the density-scaled height.
        close.y = originY + GUI.fit2Density((int) height);
        close.setClickListener(new ClickListener() {

            @Override
            public void click(Actor arg0, float arg1, float arg2) {
                if (quitOnClose) {
                    // exit only asks the app to end, so the hide below still runs.
                    Gdx.app.exit();
                }
                show(false);
            }
        });
    }

    @Override
    public void draw(SpriteBatch graph, float parentAlpha) {
        if (img != null) {
            // The image is drawn offset from the label, left by a third of its width and down by a
            // quarter of its height.
            graph.draw(img, msg.x - img.getWidth() / 3, msg.y - img.getHeight() / 4);
        }
        graph.draw(linkSkin, close.x - GUI.fit2Density(10), y + 14);
    }

    @Override
    public Actor hit(float x, float y) {
        return this;
    }

    public void show(boolean b) {
        show = b;
        if (b) {
            onShow();
        } else {
            onHide();
        }
    }

    protected void onHide() {
        container.removeActor(this);
        container.removeActor(msg);
        container.removeActor(close);
        underlayer.attach(container);
    }

    protected void onShow() {
        msg.setText(txt);
        // Text width plus 32 of padding; e.g. 100 gives 132, so x = originX - 66 and the close
        // button lands at originX + 46 plus 10 scaled.
        final float w = msg.getTextBounds().width + 32f;
        x = originX - w / 2f;
        close.x = originX + w / 2f - 20 + GUI.fit2Density(10);
        ((Label) msg).x = x + 8f;
        msg.y = y + height / 2f - 3;
        width = w;
        container.addActor(this);
        container.addActor(msg);
        container.addActor(close);
        underlayer.detach(container);
    }

    public void setMsg(String text) {
        this.txt = text;
        msg.setText(text);
    }

    public static void dispose() {
        init = false;
    }

    /**
     * Quit the app when the popup is closed
     */
    public void quitOnClose(boolean b) {
        quitOnClose = b;
    }
}
