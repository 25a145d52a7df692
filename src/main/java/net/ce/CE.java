/*
 * Resolves asset names to libGDX file handles by appending a device tag and a file extension, then
 * opens textures, streams or raw handles from them. The public getters pass External storage and
 * an AssetType into getBestAssetFile4Device, which prefixes the static home directory; only the UI
 * path uses Internal storage under "ui" with device-tagged variants. look4HD makes the last
 * choice, preferring an ".hd.png" texture when GUI.hd is set and that file exists. home is read on
 * each lookup, so setHome sets the root for every External path built after it.
 */
package net.ce;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.ce.gfx.GTexture;
import net.ce.gfx.PTexture;
import net.britenix.util.FileUtil;

public class CE {

	private static final String DOT = ".";

	private static String home;

	public static void setHome(String dirName) {
		home = dirName;
	}

	public static String getHome() {
		return home;
	}

	/**
	 * Plain lookup under home with no device tag or HD variant, so fileName must already carry its
	 * extension.
	 */
	public static FileHandle getAssetFileHandle(String fileName) {
		return Gdx.files.getFileHandle(getHome() + File.separator
				+ fileName, FileType.External);
	}

	/**
	 * Internal storage tries variants in order: under GUI.isWR() "<name>.wr<ext>", then
	 * "<name>.mr<ext>", then look4HD; on android only look4HD; otherwise ".mr" then look4HD. For
	 * example, "menu" as TEXTURE on a WR device tries "ui" + separator + "menu.wr.png", then
	 * "menu.mr.png", then "menu.hd.png" or "menu.png". The final fallback handle is returned
	 * whether or not the file exists.
	 */
	private static FileHandle getBestAssetFile4Device(String name,
			FileType fileStorage, AssetType assetType) {
		FileHandle fh;
		if (fileStorage == FileType.Internal) {
			String uiPath = "ui" + File.separator + name;
			if (GUI.isWR()) {
				fh = Gdx.files.getFileHandle(
						getAssetFileName(uiPath, DEVICE.TV, assetType), fileStorage);
				if (!fh.exists()) {
					if (!Gdx.files.getFileHandle(
							getAssetFileName(uiPath, DEVICE.PC, assetType),
							fileStorage).exists())
						fh = look4HD(uiPath, fileStorage, assetType);
					else
						fh = Gdx.files.getFileHandle(
								getAssetFileName(uiPath, DEVICE.PC, assetType),
								fileStorage);
				}
			} else {
				if (GUI.android)
					fh = look4HD(uiPath, fileStorage, assetType);
				else {
					fh = Gdx.files.getFileHandle(
							getAssetFileName(uiPath, DEVICE.PC, assetType),
							fileStorage);
					if (!fh.exists())
						fh = look4HD(uiPath, fileStorage, assetType);
				}
			}
		} else
			fh = look4HD(home + File.separator + name, fileStorage, assetType);
		return fh;
	}

	/**
	 * The HD variant is only considered for TEXTURE. The fallback works because AssetType.toString
	 * returns the extension, so name + assetType yields e.g. "rock.obj".
	 */
	private static FileHandle look4HD(String name, FileType fileStorage,
			AssetType assetType) {
		FileHandle fh;
		if (assetType == AssetType.TEXTURE && GUI.hd
				&& Gdx.files.getFileHandle(name + ".hd.png", fileStorage)
						.exists()) {
			fh = Gdx.files.getFileHandle(name + ".hd.png", fileStorage);
		} else
			fh = Gdx.files.getFileHandle(name + assetType, fileStorage);
		return fh;
	}

	/**
	 * One builder reused by every getAssetFileName call; it is emptied first so no earlier name
	 * remains in the result.
	 */
	private static final StringBuilder sb = new StringBuilder();

	private static String getAssetFileName(String name, DEVICE device,
			AssetType assetType) {
		sb.delete(0, sb.length());
		// DEVICE.toString gives the tag and AssetType.toString the extension, so "ui/menu", PC,
		// TEXTURE builds "ui/menu.mr.png".
		sb.append(name).append(DOT).append(device).append(assetType);
		return sb.toString();
	}

	/**
	 * Each constant's toString is its file extension, which lets callers concatenate it straight
	 * onto a name; ZANIM is a zipped ".sanim".
	 */
	public enum AssetType {
		TEXTURE(".png"), ANIM(".anim"), SANIM(".sanim"), OBJ(".obj"), BOB(
				".bob"), _3DA(".3da"), ZANIM(".sanim.zip"), FSQ(".fsq");

		private String suffix;

		private AssetType(String ext) {
			suffix = ext;
		}

		@Override
		public String toString() {
			return suffix;
		}
	}

	/**
	 * The only route that resolves with Internal storage and so the only one using device-tagged
	 * fallbacks.
	 */
	static FileHandle getUIFileHandler(String name, AssetType assetType) {
		return getBestAssetFile4Device(name, FileType.Internal, assetType);
	}

	public static Texture getAssetTexture(String name) {
		return new Texture(getBestAssetFile4Device(name, FileType.External,
				AssetType.TEXTURE));
	}

	/**
	 * managed picks GTexture, otherwise PTexture; both are built from the same resolved ".png"
	 * handle.
	 */
	public static GTexture getGAssetTexture(String name, boolean managed) {
		return managed?new GTexture(getBestAssetFile4Device(name, FileType.External,
				AssetType.TEXTURE)):new PTexture(getBestAssetFile4Device(name, FileType.External,
						AssetType.TEXTURE));
	}
	
	

	public static Texture getAssetTexture(String name, Format format,
			boolean mipmaps) {
		return new Texture(getBestAssetFile4Device(name, FileType.External,
				AssetType.TEXTURE), format, mipmaps);
	}

	public static FileHandle getAssetObjHandler(String name) {
		return getBestAssetFile4Device(name, FileType.External, AssetType.OBJ);
	}

	public static FileHandle getAssetBOBHandler(String name) {
		return getBestAssetFile4Device(name, FileType.External, AssetType.BOB);
	}

	public static FileHandle getAssetSAnimHandler(String name) {
		return getBestAssetFile4Device(name, FileType.External, AssetType.SANIM);
	}

	/**
	 * The checked IOException can only come from FileUtil.getStream, which receives the raw stream
	 * of the ".sanim.zip" asset.
	 */
	public static InputStream getInputStreamFromAssetSAnimZip(String name)
			throws IOException {
		InputStream is = getBestAssetFile4Device(name, FileType.External,
				AssetType.ZANIM).read();
		return FileUtil.getStream(is);
	}

	public static FileHandle getAssetAnimHandler(String name) {
		return getBestAssetFile4Device(name, FileType.External, AssetType.ANIM);
	}

	public static FileHandle getAsset3DAHandler(String name) {
		return getBestAssetFile4Device(name, FileType.External, AssetType._3DA);
	}

	public static FileHandle getAssetFSQHandler(String name) {
		return getBestAssetFile4Device(name, FileType.External, AssetType.FSQ);
	}
}
