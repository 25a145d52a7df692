/*
 * Label created with empty text in the given style; drawing is left entirely to Label.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class GLabel extends Label {

    public GLabel(Label.LabelStyle label, Color bg) {
        super("",label);
    }

    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
    }
}
