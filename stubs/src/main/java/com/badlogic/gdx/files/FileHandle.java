// Stand-in for libGDX: a file handle over java.io.
package com.badlogic.gdx.files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.utils.GdxRuntimeException;

public class FileHandle {
	protected final File file;
	protected final FileType type;

	public FileHandle(File file) {
		this(file, FileType.Absolute);
	}

	public FileHandle(String path, FileType type) {
		this(new File(path), type);
	}

	protected FileHandle(File file, FileType type) {
		this.file = file;
		this.type = type;
	}

	public String path() {
		return file.getPath().replace('\\', '/');
	}

	public String name() {
		return file.getName();
	}

	public String nameWithoutExtension() {
		String n = name();
		int i = n.lastIndexOf('.');
		return i < 0 ? n : n.substring(0, i);
	}

	public String pathWithoutExtension() {
		String p = path();
		int i = p.lastIndexOf('.');
		// A dot before the last slash, as in a.b/c, leaves the path whole, where libGDX cuts at
		// the last dot anywhere in the path.
		return i <= p.lastIndexOf('/') ? p : p.substring(0, i);
	}

	public FileType type() {
		return type;
	}

	/** The java.io file: External under user.home, the others as given (relative to the working directory). */
	public File file() {
		if (type == FileType.External && !file.isAbsolute())
			return new File(System.getProperty("user.home"), file.getPath());
		return file;
	}

	private String resource() {
		return "/" + path();
	}

	public InputStream read() {
		try {
			if (type == FileType.Classpath || type == FileType.Internal && !file().exists()) {
				InputStream in = FileHandle.class.getResourceAsStream(resource());
				if (in == null)
					throw new GdxRuntimeException("File not found: " + file + " (" + type + ")");
				return in;
			}
			return new FileInputStream(file());
		} catch (IOException e) {
			throw new GdxRuntimeException("Error reading file: " + file + " (" + type + ")", e);
		}
	}

	public byte[] readBytes() {
		try (InputStream in = read()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			throw new GdxRuntimeException("Error reading file: " + file, e);
		}
	}

	public String readString() {
		return new String(readBytes());
	}

	/**
	 * Every type is written here, Internal and Classpath too, where libGDX throws for those.
	 */
	public OutputStream write(boolean append) {
		try {
			File f = file();
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			return new FileOutputStream(f, append);
		} catch (IOException e) {
			throw new GdxRuntimeException("Error writing file: " + file + " (" + type + ")", e);
		}
	}

	public void writeBytes(byte[] bytes, int offset, int length, boolean append) {
		try (OutputStream out = write(append)) {
			out.write(bytes, offset, length);
		} catch (IOException e) {
			throw new GdxRuntimeException("Error writing file: " + file, e);
		}
	}

	public void writeBytes(byte[] bytes, boolean append) {
		writeBytes(bytes, 0, bytes.length, append);
	}

	public void writeString(String string, boolean append) {
		writeBytes(string.getBytes(), append);
	}

	public boolean exists() {
		if (type == FileType.Classpath)
			return FileHandle.class.getResource(resource()) != null;
		return file().exists() || type == FileType.Internal && FileHandle.class.getResource(resource()) != null;
	}

	public boolean delete() {
		// Internal and Classpath handles are deleted as plain files, where libGDX throws.
		return file().delete();
	}

	public FileHandle child(String name) {
		return new FileHandle(new File(file, name), type);
	}

	public FileHandle parent() {
		File p = file.getParentFile();
		// With no parent even an Absolute handle gets the empty path, where libGDX gives the root.
		return new FileHandle(p == null ? new File("") : p, type);
	}
}
