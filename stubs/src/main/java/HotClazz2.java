// Stand-in for the game server's hot class 2, run when the hall's loading ends: sets a SkillHelper whose hooks change nothing.
import net.britenix.CallBack;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.SkillHelper;
import net.valrofen.util.ClientActor;
import net.valrofen.util.HotClass;

public class HotClazz2 implements HotClass, SkillHelper {

	@Override
	public void call() {
		Client.instance.skillHelper = this;
	}

	/** No special effect of its own, so the client runs its own effect. */
	@Override
	public boolean doSpecialFX(GameSpot game, byte id, ClientActor source, ClientActor target, CallBack fx) {
		return false;
	}

	@Override
	public void doSpecialSkill(ClientActor source, ClientActor target, short skillStepOrdinal, byte pending, byte inputSnapshotId) {
	}

	@Override
	public void addBuff(ClientActor target, byte buffNo) {
	}

	@Override
	public void cancelBuff(ClientActor target, byte buffNo) {
	}

	@Override
	public void removeAll(ClientActor target) {
	}

	@Override
	public void registerStatModifier() {
	}

	@Override
	public void unpin() {
	}
}
