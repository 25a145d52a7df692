/*
 * Lays actors out left to right on one line, moving a column cursor by each actor's width plus
 * spacing and adding each actor to a GLayer.
 */
package net.ce.gfx;

import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.GUI;

/**
 * Manage easier auto row-layout management
 */
public class GRow {
    float x, y;
    float col;
    int spacing;
    GLayer layer;
    float startBorder;
    float maxHeight;
    GFrame frame;
    Actor lastactor;

    public GRow(float x, float y, int spacing, final GLayer layer) {
        this.x = x;
        this.y = y;
        this.col = x;
        this.spacing = spacing;
        this.layer = layer;
    }

    public void add(Actor actor) {
        add(actor, 0);
    }


    public void add(Actor actor, float yOffset) {
        actor.y = y + yOffset;
        actor.x = col;
        col += actor.width + spacing;
        maxHeight = Math.max(maxHeight, actor.height);
        layer.addActor(actor);
        lastactor = actor;
    }

    public void stackOnLast(Actor actor) {
        stackOnLast(actor, 0);
    }

    public void stackOnLast(Actor actor, float yOffset) {
        actor.y = y + yOffset + -actor.height / 2f;
        // Splits the slot vertically: height 20, offset 0 and y = 100 put the new actor at 90 and
        // lift the last one by 10. Needs an earlier add.
        lastactor.y = lastactor.y + actor.height / 2f + yOffset;
        actor.x = lastactor.x;
        layer.addActor(actor);
        lastactor = actor;
    }

    public void startBorder() {
        startBorder = col;
    }

    public void endBorder() {
        // The frame is drawn from startBorder and placed first in the layer; startBorder 50 and
        // col 250 give x 45 and width 185.
        frame = new GFrame((int) (startBorder - 5), (int) (y) - GUI.fit2Density(17), (int) (col - startBorder - 20) + 5, (int) maxHeight, true);
        layer.addActorAtBegin(frame);
    }

    public void space() {
        col += spacing;
    }

    public void space(float l) {
        col += l;
    }

    public void add2Layer(Actor actor) {
        layer.addActor(actor);
    }
}
