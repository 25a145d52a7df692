/*
 * Holds the shared stat block (health, mental, speed) plus model, skin and level that characters
 * and equipment extend. clearStats zeroes only the three stats, and getCastTime gives 10 / speed,
 * e.g. 0.5 at speed 20, or infinity at speed 0.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;

public class GameActor implements FlooDSable {

    public float health = 0;
    public float mental = 0;
    public float speed = 0;
    public short model = 0;
    public short skin = 0;
    public byte lvl = 1;

    public GameActor() {
    }

    public GameActor(float health, float mental, float speed) {
        this.health = health;
        this.mental = mental;
        this.speed = speed;
    }

    public GameActor(float health, float mental, float speed, short model, short skin, byte lvl) {
        this.health = health;
        this.mental = mental;
        this.speed = speed;
        this.skin = skin;
        this.model = model;
        this.lvl = lvl;
    }

    public void clearStats() {
        health = 0;
        mental = 0;
        speed = 0;
    }

    public static float getCastTime(float speed) {
        return 10 / speed;
    }

}
