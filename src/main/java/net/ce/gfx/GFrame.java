/*
 * Actor that draws a bordered frame from seven textures that are loaded once into static fields
 * and shared by all frames. init sets the bounds and the mode: a simple frame is one closed box,
 * and otherwise it is an open-bottomed box with a closed bar beneath it. dispose clears the loaded
 * flag so the next init loads the textures again.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.GUI;

public class GFrame extends Actor {
    private static Texture cornerTL;
    private static Texture cornerBL;
    private static Texture cornerTR;
    private static Texture cornerBR;
    private static Texture borderH;
    private static Texture borderVL;
    private static Texture borderVR;
    /**
     * Guards the one-time texture load; reset by dispose.
     */
    private static boolean init;
    private boolean simple;

    public GFrame(int x, int y, int width, int height) {
        init(x, y, width, height, false);
    }

    public GFrame(int x, int y, int width, int height, boolean simple) {
        init(x, y, width, height, simple);
    }

    public GFrame() {
    }

    public void init(int x, int y, int width, int height, boolean simple) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.simple = simple;

        if (!init) {
            cornerTL = GUI.loadTexture("cornerTL");
            cornerBL = GUI.loadTexture("cornerBL");
            cornerTR = GUI.loadTexture("cornerTR");
            cornerBR = GUI.loadTexture("cornerBR");
            borderVR = GUI.loadTexture("borderVR");
            borderVL = GUI.loadTexture("borderVL");
            borderH = GUI.loadTexture("borderH");
            init = true;
        }
    }

    @Override
    public void draw(SpriteBatch graph, float parentAlpha) {
        if (simple) {
            drawFrame(graph, x, y, width, height, true);
        } else {
            drawFrame(graph, x, y, width, height, false);
            float h = GUI.fit2Density(35);
            // Inner bar inset 20 on each side, placed half its density-scaled height plus 8 below
            // the frame's bottom.
            drawFrame(graph, x + 20, y - h / 2f - 8, width - 40, h, true);
        }
    }

    private void drawFrame(SpriteBatch graph, float x, float y, float width, float height, boolean bottom) {
        graph.draw(cornerTL, x - 1, y + height + 1);
        graph.draw(cornerTR, x + width + 1, y + height + 1);
        graph.draw(cornerBL, x - 1, y - 1);
        graph.draw(cornerBR, x + width + 1, y - 1);
        // The top edge starts 22 right of x, past the corner image.
        graph.draw(borderH, x + 22, y + height + 21, width - 22, 6);
        graph.draw(borderVL, x, y + 26, 4, height - 26);
        graph.draw(borderVR, x + width + 19, y + 26, 4, height - 26);
        if (bottom) {
            graph.draw(borderH, x + 22, y - 1, width - 22, 6);
        }
    }

    @Override
    public Actor hit(float x, float y) {
        return this;
    }

    public float getCenterY() {
        // Under zoom the centre moves by the ZOOM_RATIO share; with a ratio of 0.5 and height 100
        // the centre is y + 75, and without zoom it is y + 50.
        return GUI.zoom ? y + height * (1f + GUI.ZOOM_RATIO) / 2f : y + height / 2f;
    }

    public float getCenterX() {

        return GUI.zoom ? x + width * (1f + GUI.ZOOM_RATIO) / 2f : x + width / 2f;
    }

    public static void dispose() {
        init = false;
    }
}
