/*
 * Places actors one after another from a starting y, advancing a running coordinate by each
 * actor's width plus spacing. stackOnLast puts an actor beside the previous one instead, and
 * startBorder and endBorder wrap the run between them in a GFrame.
 */
package net.ce.gfx;

import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.GUI;

public class GCol {
    GFrame frame;
    Actor lastactor;
    float maxWidth;
    float startBorder;
    public float x;
    public float y;
    float col;
    int spacing;
    GLayer layer;

    public GCol(float x, float y, int spacing, GLayer layer) {
        this.x = x;
        this.y = y;
        this.col = y;
        this.spacing = spacing;
        this.layer = layer;
    }

    public void add(Actor actor) {
        add(actor, 0);
    }

    public void add(Actor actor, float xOffset) {
        actor.x = x + xOffset;
        actor.y = col;
        col += actor.width + spacing;
        maxWidth = Math.max(maxWidth, actor.width);
        layer.addActor(actor);
        lastactor = actor;
    }

    public void stackOnLast(Actor actor) {
        stackOnLast(actor, 0);
    }

    public void stackOnLast(Actor actor, float xOffset) {
        // Both actors are shifted by half the new width, so the pair is centred on x.
        actor.x = x + xOffset +  - actor.width / 2;
        lastactor.x = lastactor.x + actor.width / 2 + xOffset;
        actor.y = lastactor.y;
        layer.addActor(actor);
        lastactor = actor;
    }

    public void startBorder() {
        startBorder = col;
    }

    public void endBorder() {
        // The frame starts 5 before startBorder and uses the widest actor added so far;
        // addActorAtBegin puts it first in the layer.
        frame = new GFrame((int)(startBorder - 5), (int) y - GUI.fit2Density(17), (int)(col - startBorder - 20) + 5,(int) maxWidth, true);
        layer.addActorAtBegin(frame);
    }

    public void space() {
        col += spacing;
    }

    public void space(float l) {
        col += l;
    }
}
