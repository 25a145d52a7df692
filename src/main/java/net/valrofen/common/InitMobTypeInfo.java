/*
 * Describes a mob type's initial look and level on top of BasicActorInfo.
 * getStatForTransientCreature writes into the given object: level 5 gives health 5 * 20 + 100 =
 * 200, with speed always 25.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;

public class InitMobTypeInfo extends BasicActorInfo implements FlooDSable{

	public byte lvl = 1;
	public String user;
	public short model;
	public short skin;
	public boolean indicedMesh;
    public boolean selectable ;
	
	public InitMobTypeInfo() {
		super();
	}
	
	public InitMobTypeInfo(String user,short model,short skin,short id,float health,float speed,byte lvl) {
		super(id,health,speed);
		this.user = user;
		this.model = model;
		this.skin = skin;
		this.lvl = lvl;
	}

    public static void getStatForTransientCreature(BasicActorInfo stat, int lvl) {
        stat.health = (lvl * 20) + 100;
        stat.speed = 25f;
    }
}
