// Stand-in for libGDX: a texture; its size comes from the image, nothing is uploaded.
package com.badlogic.gdx.graphics;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.files.FileHandle;

public class Texture {
	public enum TextureWrap {
		Repeat
	}

	private final int width, height;

	public Texture(FileHandle file) {
		int[] size = Pixmap.size(file.read(), file.path());
		width = size[0];
		height = size[1];
	}

	public Texture(FileHandle file, boolean useMipMaps) {
		this(file);
	}

	public Texture(FileHandle file, Pixmap.Format format, boolean useMipMaps) {
		this(file);
	}

	public Texture(Pixmap pixmap, Pixmap.Format format, boolean useMipMaps) {
		width = pixmap.getWidth();
		height = pixmap.getHeight();
	}

	public Texture(int width, int height, Pixmap.Format format) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Empty here, while libGDX drops the managed textures it keeps for that application.
	 */
	public static void clearAllTextures(Application app) {
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void bind(int unit) {
	}

	public void setWrap(TextureWrap u, TextureWrap v) {
	}

	public void dispose() {
	}
}
