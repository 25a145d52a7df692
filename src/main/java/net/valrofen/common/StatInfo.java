/*
 * Serializable stat values; restat levels a character up and records the resulting changes.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;

public class StatInfo implements FlooDSable{
	public float speed;    
	public float magic;        

	public float def;
	
	public StatInfo(float speed, float magic, float def){
		this.speed=speed;
		this.magic=magic;
		this.def=def;
	}
	public StatInfo(){}
	/**
	 * Raises lvl, then adds the rise in getStat for mental and health to magic and def; speed is
	 * set to the speed read before the level change.
	 */
	public void restat(Character chara){
		float tmpSpeed=chara.speed;
		float tmpMagic=chara.getStat(chara.mental);        
		float tmpDef=chara.getStat(chara.health);
		
		chara.lvl++;
		this.speed=tmpSpeed;
		this.magic+=(chara.getStat(chara.mental)-tmpMagic);
		this.def+=(chara.getStat(chara.health)-tmpDef);

	}
	

}
