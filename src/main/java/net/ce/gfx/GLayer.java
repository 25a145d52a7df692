/*
 * Group of actors shown or hidden together on a GUI. attach adds every actor to the GUI after
 * detaching from any earlier one, and detach removes each actor from its parent. Adding an actor
 * while attached also adds it to the GUI at once.
 */
package net.ce.gfx;

import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.GUI;

public class GLayer {
    private GUI attachPoint;
    private Actor[] content;

    public GLayer(Actor... actors) {
        content = actors;
    }

    public void addActor(Actor actor) {
        // Grows by copying into an array one element longer on each add, preserving order.
        Actor[] actors = new Actor[content.length + 1];
        System.arraycopy(content, 0, actors, 0, content.length);
        actors[content.length] = actor;
        content = actors;
        if (attachPoint != null) {
            attachPoint.addActor(actor);
        }
    }

    public void replaceLast(Actor actor) {
        // Requires an attached layer holding at least one actor.
        attachPoint.removeActor(content[content.length - 1]);
        content[content.length - 1] = actor;
        attachPoint.addActor(actor);
    }

    public void addActorAtBegin(Actor actor) {
        Actor[] actors = new Actor[content.length + 1];
        System.arraycopy(content, 0, actors, 1, content.length);
        actors[0] = actor;
        content = actors;
        if (attachPoint != null) {
            attachPoint.addActor(actor);
        }
    }

    public void attach(GUI gui) {
        if (attachPoint != null) {
            detach(attachPoint);
        }
        for (Actor actor : content) {
            gui.addActor(actor);
        }
        attachPoint = gui;
    }

    public void detach(GUI gui) {
        // Only each actor's own remove is used, so the gui argument selects nothing.
        attachPoint = null;
        for (Actor actor : content) {
            actor.remove();
        }
    }

    public boolean isAttached() {
        return attachPoint != null;
    }

    public Actor getActor(int i) {
        return content[i];
    }
}
