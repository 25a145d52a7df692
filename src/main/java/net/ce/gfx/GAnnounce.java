/*
 * Shows a queue of short text lines as a Label that adds itself to its GUI container when a line
 * is queued into an empty queue, and removes itself once draw expires the last line. Lines sit in
 * a doubly linked list between head and tail sentinels. add and addAndReplace append before the
 * tail, and each draw call ages every line, draws the live ones stacked upward and unlinks the
 * expired ones.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;

public class GAnnounce extends Label {

    class Line {
        float duration;
        String text;
        public float time;
        Line previous;
        Line next;

        public Line(String txt) {
            text = txt;
            time = 0;
        }

        Line(boolean sentinel) {
            if (sentinel) {
                next = new Line(false);
                next.previous = this;
            }
        }

        boolean skip1st = false;
        public long dispT;
    }

    Line line = new Line(true);
    /**
     * Real lines always sit between the head line and this tail, so line.next.next == null means
     * the queue is empty.
     */
    Line last = line.next;
    float duration = 0;
    float warnX;
    float warnY;
    Texture warningImg;
    float alpha = 0.75f;
    public boolean bold;
    boolean oneRow;
    GUI container;

    public GAnnounce(Boolean oneRow, LabelStyle style, float duraction, GUI gui) {
        super("", style);
        this.oneRow = oneRow;
        this.duration = duraction;
        this.container = gui;
    }

    public void warn(Texture tex, String msg) {
        warningImg = tex;
        addAndReplace(msg);
        warnX = x - tex.getWidth() / 2;
        warnY = y;
    }

    public void setBold() {
        alpha = 1;
        bold = true;
    }

    /**
     * A single reusable line for addAndReplace. It is linked in whenever it is not already in the
     * list.
     */
    Line ls = new Line("");

    public void addAndReplace(String text) {
        if (line.next.next == null) {
            container.addActor(this);
        }
        // Unlinking in draw repoints the neighbours but leaves ls.previous set, so
        // ls.previous.next no longer being ls shows that ls must be linked in again.
        if (ls.previous == null || ls.previous.next != ls) {
            add1Line(ls);
        }
        ls.text = text;
        ls.time = 0;
        // With skip1st set, draw computes this line's age from dispT instead of summing frame
        // deltas, so replacing the text restarts its display time.
        ls.dispT = System.currentTimeMillis();
        ls.skip1st = true;
    }

    public void add(String txt) {
        if (line.next.next == null) {
            container.addActor(this);
        }
        Line l = new Line(txt);
        add1Line(l);
    }

    private void add1Line(Line l) {
        l.previous = last.previous;
        l.next = last;
        last.previous.next = l;
        last.previous = l;
    }

    @Override
    public void draw(SpriteBatch batch, float parentAlpha) {
        if (warningImg != null) {
            batch.draw(warningImg, warnX, warnY);
        }
        Line l = line.next;
        originX = x;
        originY = y;
        float d = duration;
        // Read once from the first queued line and applied to every line in this pass; a zero
        // duration, including an empty queue, falls back to the constructor default.
        if (l.duration != 0) {
            d = l.duration;
        }
        while (l.next != null) {
            if (l.skip1st) {
                // Integer millisecond division truncates, e.g. 2500 ms gives an age of 2 seconds.
                l.time = (System.currentTimeMillis() - ls.dispT) / 1000;
            } else {
                l.time += Gdx.graphics.getDeltaTime();
            }
            setText(l.text);
            if (l.time < d) {
                x -= getTextBounds().width / 2;
                // y is not reset per line, so each visible line is drawn one fitted row above the
                // previous one; y is restored after the loop.
                y += GUI.fit2Density(17);
                super.draw(batch, alpha);
                if (bold) {
                    x += 1;
                    super.draw(batch, alpha);
                }
                x = originX;
                if (oneRow) {
                    break;
                }
            } else {
                l.previous.next = l.next;
                l.next.previous = l.previous;
                if (line.next.next == null) {
                    container.removeActor(this);
                    warningImg = null;
                }
            }
            l = l.next;
        }
        y = originY;
    }

    public void add(String txt, float d) {
        if (line.next.next == null) {
            container.addActor(this);
        }
        Line l = new Line(txt);
        l.duration = d;
        add1Line(l);
    }
}
