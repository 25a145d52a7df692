/*
 * A GTexture whose use and free do nothing, so it is never counted and free never disposes it.
 */
package net.ce.gfx;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

public class PTexture extends GTexture {

	public PTexture(Pixmap pixmap, Pixmap.Format format, boolean useMipMaps) {
		super(pixmap, format, useMipMaps);
	}

	public PTexture(FileHandle bestAssetFile4Device) {
		super(bestAssetFile4Device);
	}

	
	public void use() {}


	@Override
	public void free() {}
}
