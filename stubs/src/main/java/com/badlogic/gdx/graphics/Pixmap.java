// Stand-in for libGDX: an image in memory; only its size is read (javax.imageio).
package com.badlogic.gdx.graphics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class Pixmap {
	public enum Format {
		RGBA8888
	}

	private final int width, height;

	public Pixmap(FileHandle file) {
		this(size(file.read(), file.path()));
	}

	public Pixmap(byte[] encodedData, int offset, int len) {
		this(size(new ByteArrayInputStream(encodedData, offset, len), "image data"));
	}

	private Pixmap(int[] size) {
		width = size[0];
		height = size[1];
	}

	/** Width and height from the image header. */
	static int[] size(InputStream in, String name) {
		try (InputStream i = in; ImageInputStream iis = ImageIO.createImageInputStream(i)) {
			Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
			if (!it.hasNext())
				throw new GdxRuntimeException("Couldn't load image: " + name);
			ImageReader r = it.next();
			try {
				r.setInput(iis);
				// Only the header is read, so an image with broken pixel data still loads here,
				// where libGDX, which decodes it all, fails.
				return new int[] { r.getWidth(0), r.getHeight(0) };
			} finally {
				r.dispose();
			}
		} catch (IOException e) {
			throw new GdxRuntimeException("Couldn't load image: " + name, e);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void dispose() {
	}
}
