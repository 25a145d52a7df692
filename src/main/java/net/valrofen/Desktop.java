/*
 * Starts the desktop client. It checks for Steam, builds an LWJGL configuration, and takes the
 * window size from the arguments or the screen. When full screen is configured outside Android, it
 * uses the first screen's resolution instead. It then hands that size to a new Client inside an
 * LwjglApplication.
 */
package net.valrofen;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;

import net.ce.GUI;
import net.ce.Log;
import net.ce.Map;
import net.britenix.floods.FloodsException;
import net.valrofen.util.Conf;
import net.valrofen.util.SteamHelper;

public class Desktop
{

	public static void main(String[] args) throws IOException, FloodsException
	{
		SteamHelper.isSteamAvailable();
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "Valrofen";
		cfg.useGL20 = true;
		// Only read when more than two arguments are given.
		if (args.length > 2 && args[2].equalsIgnoreCase("test"))
			Map.bridgeMode = true;
		int w, h;

		// Two arguments or more give the width and height. Otherwise the window is 90% of the
		// screen height at 4:3, e.g. 1080 gives 972 high by 1296 wide.
		if (args.length >= 2)
		{
			w = Integer.parseInt(args[0]);
			h = Integer.parseInt(args[1]);
		}
		else
		{
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension dim = toolkit.getScreenSize();
			h = (int) (dim.height * 0.9f);
			w = h * 4 / 3;
		}

		// Full screen replaces any size from the arguments or the screen with the first screen
		// device's current display mode.
		if (GUI.android || !Conf.isFullScreen())
		{
			cfg.fullscreen = false;
		}
		else
		{
			cfg.fullscreen = true;

			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension screenSize = tk.getScreenSize();

			GraphicsEnvironment ge = GraphicsEnvironment
					.getLocalGraphicsEnvironment();
			GraphicsDevice[] gs = ge.getScreenDevices();
			w = gs[0].getDisplayMode().getWidth();
			h = gs[0].getDisplayMode().getHeight();
		}
		Log.log("Starting client", Level.INFO);
		// Fixed-size window with 2x multisampling, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		cfg.resizable = false;
		cfg.width = w;
		cfg.height = h;
		cfg.samples = 2;
		cfg.depth = 16;
		cfg.stencil = 8;
		LwjglApplication lwjglapplication = new LwjglApplication(
				new Client(cfg.width, cfg.height), cfg);
	}
}
