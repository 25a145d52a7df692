// Stand-in for libGDX: the file access of Gdx.files.
package com.badlogic.gdx;

import com.badlogic.gdx.files.FileHandle;

public class Files {
	/** Internal: working directory, then the classpath; External: relative to user.home; Local: working directory. */
	public enum FileType {
		Classpath, Internal, External, Absolute, Local
	}

	public FileHandle getFileHandle(String path, FileType type) {
		return new FileHandle(path, type);
	}

	public FileHandle classpath(String path) {
		return getFileHandle(path, FileType.Classpath);
	}

	public FileHandle internal(String path) {
		return getFileHandle(path, FileType.Internal);
	}

	public FileHandle external(String path) {
		return getFileHandle(path, FileType.External);
	}
}
