// Stand-in for the game server's hot class 4, downloaded by the hall and called by index: it does nothing.
import net.valrofen.util.HotClass;

public class HotClazz4 implements HotClass {

	@Override
	public void call() {
	}
}
