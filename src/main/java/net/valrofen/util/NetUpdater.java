/*
 * Runs the client update on its own thread, driving a LoadingUI while step goes from 0 to 1. Step
 * 0 reads the last update stamp from upt.dat, may seed assets from a Steam install directory, and
 * asks the gateway's /upt handler whether the client is current. If it is not, the reply gives a
 * new stamp and an asset list. Each later pass downloads one asset to a file; after the last one
 * upt.dat is rewritten and the loop ends. GatewayRequest also reads the static lastUpt on connect
 * timeouts.
 */
package net.valrofen.util;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.DEVICE;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.britenix.util.FileLineReader;
import net.britenix.util.FileUtil;
import net.valrofen.Client;
import net.valrofen.LoginSpot;
import net.valrofen.gui.LoadingUI;

public class NetUpdater extends Thread {

	public static long lastUpt = 0;
	
	String[] assets;
	
	int currentAsset = 0;
	long uptDate;
	public float step = 0;
	LoadingUI progress;

	public NetUpdater(LoadingUI progress) {
		this.progress = progress;
	}

	@Override
	public void run() {
		InputStream is = null;
		try {
			while (true) {
				if (step == 1f) {
					break;
				}
				if (step == 0f) {
					progress.setMsg(I18N.getGUILabel("gui.msg.update"));
					try {
						if (CE.getAssetFileHandle("upt.dat").exists()) {
							// A missing or unparsable upt.dat leaves lastUpt at 0, which later
							// code treats as a first install.
							lastUpt = Long.valueOf(CE.getAssetFileHandle("upt.dat").readString());
						}
					} catch (Exception e) {}
					String res;
					if (GUI.isWR()) {
						res = DEVICE.TV.toString();						
					} else if (!GUI.android) {
						res = DEVICE.PC.toString();
					} else {
						res = DEVICE.MO.toString();
					}
					String cfgSav = null;
					// For Steam PC installs whose stamp is positive and at or below the fixed
					// threshold, cfg.properties is saved into the install dir, lastUpt is reset
					// and the home asset directory is deleted, so the next block reseeds it.
					if (DEVICE.PC.toString().equals(res) && SteamHelper.isSteamAvailable()
							&& lastUpt > 0 && lastUpt <= 1473855674000L) {
						String dir = System.getProperty("installDir");
						if (!dir.endsWith(File.separator)) {
							dir += File.separator;
						}
						String target = Gdx.files.getFileHandle(CE.getHome(),
								Files.FileType.External).file()
								.getAbsolutePath();
						cfgSav = dir + "cfg.properties";
						FileUtil.copyFile(CE.getAssetFileHandle("cfg.properties").file().getAbsolutePath(), cfgSav);
						lastUpt = 0;
						FileUtil.deleteDirectory(new File(target));
					}
					if (DEVICE.PC.toString().equals(res) && SteamHelper.isSteamAvailable()
							&& lastUpt == 0) {
						String dir = System.getProperty("installDir");
						if (!dir.endsWith(File.separator)) {
							dir += File.separator;
						}
						String uptf = dir + "upt.dat";
						dir += "assets";
						String target = Gdx.files.getFileHandle(CE.getHome(),
								Files.FileType.External).file()
								.getAbsolutePath();
						// When the install dir has bundled assets, they are copied to the home
						// directory and its upt.dat stamp becomes lastUpt, so the gateway sends
						// only newer files. The saved config is then moved back.
						File instDir = new File(dir);
						if (instDir.exists()) {
							FileUtil.copyDirectory(instDir, new File(target));
							lastUpt = Long.valueOf(FileLineReader.readContent(uptf).trim());
							createUptFile(lastUpt);
							if (cfgSav != null) {
								new File(cfgSav).renameTo(new File(target + File.separator + "cfg.properties"));
							}
						}
					}
					// Retry starts at 5, allowing five attempts. The query joins "011", the device
					// tag and lastUpt.
					String response = new GatewayRequest((byte) 5, false,
							"/upt", "011" + res + lastUpt).getResToStr();
					
					if (response.startsWith("UP2DATE")) {
						progress.setMsg(I18N.getGUILabel("gui.msg.loading"));
						step = 1f;
						return;
					} else if (response.startsWith("OUTDATED")) {
						LoginSpot spot = (LoginSpot) Client.instance.spot();
						spot.popup(I18N.getGUILabel("gui.msg.outdated"));
						spot.uiState = LoginSpot.LoginState.FATAL;
						progress.setMsg(I18N.getGUILabel("gui.msg.loading"));
						step = 1f;
						return;
					}
					int idx = response.indexOf("$");
					uptDate = Long.parseLong(response.substring(0, idx));
					assets = response.substring(idx + 1, response.length()).split(":");
					step = 0.1f / assets.length;
				} else {
					String assetFile = assets[currentAsset];
					// Drops a ".wr." or ".mr." infix from the saved name, so "ui.wr.png" is stored
					// as "ui.png".
					String assetFileName = assetFile.replaceAll("\\.(wr|mr)\\.", ".");
					progress.setFile(assetFile);
					new GatewayRequest((byte) 0, false, "/home/assets/" + assetFile).getResToFile(assetFileName);
					// step is the fraction downloaded: with 4 assets it goes 0.25, 0.5, 0.75, 1.
					// The new stamp is written only at 1, so an interrupted download keeps the old
					// stamp.
					step = (++currentAsset) / (float) assets.length;
					if (step == 1f) {
						createUptFile(uptDate);
					}
					System.gc();
				}
			}
		} catch (Exception e) {
			Log.log("Unable to update client", e, Level.WARNING);
			// Only a client with no stamp is blocked. Otherwise login proceeds with the assets
			// already on disk, since step is forced to 1.
			if (lastUpt == 0) {
				LoginSpot spot = (LoginSpot) Client.instance.spot();
				spot.uiState = LoginSpot.LoginState.FATAL;
				spot.popup(I18N.getGUILabel("errmsg.server.close"));
			}
			step = 1f;
			progress.setMsg(I18N.getGUILabel("gui.msg.loading"));
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}
	
	private void createUptFile(long d) {
		progress.setMsg(I18N.getGUILabel("gui.msg.loading"));
		CE.getAssetFileHandle("upt.dat").writeString(String.valueOf(d), false);
	}
}
