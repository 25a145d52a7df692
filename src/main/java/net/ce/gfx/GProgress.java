/*
 * Label whose text is centred on originX, with a bar drawn below it that is bracketed by '[' and
 * ']' and filled in proportion to progress. The bar texture and font are static; the (x, y)
 * constructor creates them if null and dispose nulls them.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import net.ce.GUI;

/**
 * Progress bar
 */
public class GProgress extends Label {
    protected static Texture progressSkin;
    public static BitmapFont font;
    /**
     * Expected to run from 0 to 1; it multiplies the full bar length.
     */
    public float progress = 0f;

    public GProgress(int x, int y) {
        super(GUI.skin);
        if (progressSkin == null) {
            progressSkin = GUI.loadTexture("progress");
        }
        if (font == null) {
            font = new BitmapFont();
        }
        init(x, y);
    }

    /**
     * Loads no resources and sets no position, so another instance must have created them before
     * this one draws.
     */
    public GProgress(Skin skin) {
        super(skin);
    }

    protected void init(int x, int y) {
        this.y = y;
        this.x = x;
        originX = x;
        height = 16;
    }

    @Override
    public void draw(SpriteBatch graph, float parentAlpha) {
        float len = getTextBounds().width;
        x = originX - len / 2f + 5;
        super.draw(graph, parentAlpha);
        // The bar spans 2.5 times the text width: text 80 gives 200 starting at originX - 100, and
        // progress 0.5 fills 100.
        float barHalfLength = len * 1.25f;
        graph.draw(progressSkin, originX - barHalfLength, y - 16 - GUI.fit2Density(8), progress * (barHalfLength * 2f), height);
        font.draw(graph, "[", originX - barHalfLength - 5, y - GUI.fit2Density(8));
        font.draw(graph, "]", originX + barHalfLength + 3, y - GUI.fit2Density(8));
    }

    public void draw(SpriteBatch graph) {
        super.draw(graph, 1f);
    }

    @Override
    public Actor hit(float x, float y) {
        return this;
    }

    public static void dispose() {
        progressSkin = null;
        font = null;
    }
}
