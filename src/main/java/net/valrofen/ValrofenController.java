/*
 * Loads twelve control key codes from configuration entries under the ctrl. prefix into
 * package-private int fields, once at construction.
 */
package net.valrofen;

import net.valrofen.util.Conf;

public class ValrofenController {
    int attack;
    int cast;
    int chat;
    int downKey;
    int leftKey;
    int nextBar;
    int nextItem;
    int previousBar;
    int previousItem;
    int rightKey;
    int selection;
    int upKey;

    /**
     * Field names do not all match their keys: selection reads ctrl.autoSel and cast reads
     * ctrl.recast; calling again reloads every field.
     */
    public void init() {
        selection = Conf.getCharCode("ctrl.autoSel");
        cast = Conf.getCharCode("ctrl.recast");
        attack = Conf.getCharCode("ctrl.attack");
        chat = Conf.getCharCode("ctrl.chat");
        nextBar = Conf.getCharCode("ctrl.nextBar");
        previousBar = Conf.getCharCode("ctrl.prevBar");
        nextItem = Conf.getCharCode("ctrl.nextItem");
        previousItem = Conf.getCharCode("ctrl.prevItem");
        upKey = Conf.getCharCode("ctrl.up");
        downKey = Conf.getCharCode("ctrl.down");
        leftKey = Conf.getCharCode("ctrl.left");
        rightKey = Conf.getCharCode("ctrl.right");
    }

    public ValrofenController() {
        init();
    }
}
