/*
 * Declares what a skill implementation provides for actors: special effects and special skills,
 * adding, cancelling or clearing buffs, registering stat modifiers, and unpinning.
 */
package net.valrofen;

import net.britenix.CallBack;
import net.valrofen.util.ClientActor;

public interface SkillHelper {
	
	public boolean doSpecialFX(GameSpot game, byte id, ClientActor source, ClientActor target, CallBack fx);
	public void doSpecialSkill(ClientActor source, ClientActor target, short skillStepOrdinal, byte pending, byte inputSnapshotId);
	public void addBuff(ClientActor target, byte buffNo);
	public void cancelBuff(ClientActor target, byte buffNo);
	public void removeAll(ClientActor target);
	public void registerStatModifier();
	public void unpin();
}
