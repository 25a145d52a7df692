/*
 * Contract for a game screen on a 480 by 320 virtual area, with setup, rendering, disposal and a
 * game-time check.
 */
package net.ce.gfx;

import java.io.IOException;

import net.ce.GUI;

public interface GScene {
    float VIRTUAL_WIDTH = 480f;
    float VIRTUAL_HEIGHT = 320f;

    public float create() throws IOException;

    public GUI getGUI();

    public void render();

    public void dispose();

    public void checkAlive(long gameTime);

}
