/*
 * Carries an actor's display and combat data (model, skin, level, max health, guild, rank and two
 * equipment bytes) on top of the state inherited from MutableActorInfo. Every constructor sets toX
 * to CSTE.NO_MOVE. Both public full constructors delegate to the protected one, which also marks
 * the actor spawned.
 */
package net.valrofen.common;

import net.ce.Location;
import net.britenix.floods.FlooDSable;

public class ActorInfo extends MutableActorInfo implements FlooDSable {

	public boolean bewitched, selectable, indicedMesh;
	public short model, skin;
	public byte lvl;
	public float maxHP;
	public String user, guild = "";
	public byte rank, equipment, equipment2;

	public ActorInfo() {
		toX = CSTE.NO_MOVE;
	}

	protected ActorInfo(String user, short model, short skin, short id, float hp, float speed, byte lvl, float maxHP, String clan, byte rank) {
		this.health = hp;
		this.speed = speed;
		this.user = user;
		this.model = model;
		this.skin = skin;
		this.id = id;
		this.lvl = lvl;
		spawned = true;
		this.maxHP = maxHP;
		toX = CSTE.NO_MOVE;
		this.guild = clan;
		this.rank = rank;
		
	}

	public ActorInfo(short mesh, short extraMesh, String user, short model, short skin, short id, float hp, float speed, byte lvl, float maxHP, String clan, byte rank) {
		this(user, model, skin, id, hp, speed, lvl, maxHP, clan, rank);
		// The parameters cross over: extraMesh goes to equipment and mesh to equipment2. The byte
		// cast keeps only the low 8 bits, so 200 becomes -56.
		this.equipment = (byte) extraMesh;
		this.equipment2 = (byte) mesh;
		this.guild = clan;
		this.rank = rank;
	}

	public ActorInfo(short mesh, short extraMesh, String user, short model, short skin, short id, float hp, float speed, Location p, byte lvl, float maxHP, String clan,
			byte rank) {
		this(user, model, skin, id, hp, speed, lvl, maxHP, clan, rank);

		// Only this overload sets location.
		location = p;
		toX = CSTE.NO_MOVE;
		this.equipment2 = (byte) mesh;
		this.equipment = (byte) extraMesh;
	}
}
