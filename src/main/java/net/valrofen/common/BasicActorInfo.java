/*
 * Minimal actor record of id, health and speed, with fix starting at 1 and maxHeight at 10.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;

public class BasicActorInfo implements FlooDSable {

	public short id, shadowBlob;
	public float health, speed, fix = 1, maxHeight = 10;

	public BasicActorInfo() {
	}

	public BasicActorInfo(short id, float hp, float speed) {
		this.id = id;
		this.health = hp;
		this.speed = speed;
	}

}
