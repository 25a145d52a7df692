package net.valrofen.gui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.util.Iterator;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.britenix.util.struct.StructUtil;
import net.valrofen.Formatable;

/**
 * Handles a text input limited to 8 characters.
 * On touch devices, touches are routed to the virtual keyboard.
 */
public abstract class BasicTextField extends TextField implements Browsable, Formatable {
    /**
     * Once the field is full, these keys are still passed through so the text can be deleted or
     * submitted.
     */
    private static final char BULLET = (char) 0x95;
    private static final char BACKSPACE = (char) 8;
    private static final char ENTER_DESKTOP = (char) 13;
    private static final char ENTER_ANDROID = (char) 10;
    private static final char TAB = (char) '\t';
    private static final char DELETE = (char) 127;
    /**
     * One shared keyboard that never shows is used, so the platform keyboard stays hidden and the
     * custom VKeyBoard takes its place.
     */
    private static final MutedNativeKB noKB = new MutedNativeKB();

    public BasicTextField(Skin skin) {
        super(skin);
        setOnscreenKeyboard(noKB);
    }

    /**
     * default action
     */
    public void action() {
        hit(0, 0);
    }

    /**
     * add the touch down capture
     * @return null on touch devices, where the touched field gets the virtual keyboard; else the hit actor
     */
    @Override
    public Actor hit(float x, float y) {
        Actor actor = null;
        // On Android devices other than TV and Ouya, the touch is turned into parent coordinates.
        // It opens the VKeyBoard for whichever registered field contains it. null is always
        // returned, so the field itself never becomes the hit target.
        if (GUI.android && !GUI.tv && !GUI.ouya) {
            final float absX = x + this.x;
            final float absY = y + this.y;
            for (Iterator<BasicTextField> c = VKeyBoard.contexts(); c.hasNext(); ) {
                final BasicTextField context = c.next();
                if (context.isIn(absX, absY)) {
                    VKeyBoard.setup(context);
                    return actor;
                }
            }
        }
        else
            actor = super.hit(x, y);
        return actor;
    }

    private boolean isIn(final float xC, final float yC) {
        // Edges are excluded, so a touch exactly on the border misses.
        return xC > x && xC < x + width && yC > y && yC < y + height;
    }

    @Override
    public boolean keyTyped(char character) {
        // With 8 or more characters, any other key, including tab, is consumed without being
        // inserted.
        return getText().length() >= 8 && !StructUtil.isIn(character, BACKSPACE, ENTER_ANDROID, ENTER_DESKTOP, DELETE, BULLET) ? true : super
                .keyTyped(character);
    }

    /**
     * Onscreen keyboard that never shows, keeping the native one hidden
     */
    static class MutedNativeKB implements OnscreenKeyboard {
        @Override
        public void show(boolean visible) {
        }
    }
}
