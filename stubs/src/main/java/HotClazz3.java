// Stand-in for the game server's hot class 3, downloaded by the hall and called by index: it does nothing.
import net.valrofen.util.HotClass;

public class HotClazz3 implements HotClass {

	@Override
	public void call() {
	}
}
