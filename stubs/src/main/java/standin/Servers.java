// Stand-in for the game's servers: starts the asset, game and social stand-ins on this machine.
package standin;

import java.io.File;
import java.io.FileInputStream;

import net.valrofen.common.Equipment;

public class Servers {

	public static void main(String[] args) throws Exception {
		AssetServer assets = new AssetServer(new File(args.length > 0 ? args[0] : "src/main/gamedata"), new File("target/standin"));
		assets.start();
		// game and social stand-ins start here; the game's wears each equipment at its model, from stats.cfg
		Equipment.loadAllFromCfgFile(new FileInputStream(new File(args.length > 0 ? args[0] : "src/main/gamedata", "stats.cfg")));
		GameServer game = new GameServer(GameServer.port(new File(args.length > 0 ? args[0] : "src/main/gamedata", "server.dat")));
		game.start();
		new SocialServer(new File(args.length > 0 ? args[0] : "src/main/gamedata"), game).start();
		System.out.println("Trust store: " + assets.trustStore().getAbsolutePath() + " (password " + AssetServer.PASSWORD + ")");
	}
}
