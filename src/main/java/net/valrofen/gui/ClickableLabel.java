package net.valrofen.gui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import net.valrofen.BrowsableLabel;

/**
 * Label that can be clicked and need to be reset on new touch
 */
public abstract class ClickableLabel extends BrowsableLabel {
    /**
     * Starts true so the first touch clicks. action1 and action2 click without changing this
     * toggle.
     */
    boolean firstClick = true;

    public ClickableLabel(CharSequence text, Skin skin) {
        super(text, skin);
    }

    /**
     * add the touch down capture
     * @return null if not touched or this if it is
     */
    @Override
    public Actor hit(float x, float y) {
        final Actor actor = super.hit(x, y);
        if (actor != null)
            // only every other hit triggers a click
            if (firstClick) {
                clicked();
                firstClick = false;
            }
            else
                firstClick = true;
        return actor;
    }

    @Override
    public void action1() {
        clicked();
    }

    @Override
    public void action2() {
        clicked();
    }

    protected abstract void clicked();

}
