/*
 * Writes newline-terminated lines either to a file or, with the no-argument constructor, into an
 * in-memory StringBuilder whose contents getAppendBuffer returns as bytes. Both modes share the
 * out field. writeLine sends the data and then a "\n" through out. close releases the file streams
 * and leaves the in-memory buffer alone. The static writeContent helpers write a whole string or
 * byte array to a path in one call, replacing any existing content.
 */
package net.britenix.util;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileLineWriter {

	DataOutputStream out = null;

	FileOutputStream fstream = null;

	BufferedWriter bw;

	/**
	 * Line terminator bytes, encoded with the platform default charset.
	 */
	byte[] CR = "\n".getBytes();

	private File f;

	public FileLineWriter() throws IOException {
		out = new AppenderOS();
	}

	/**
	 * Buffers writes in memory and passes no real stream to DataOutputStream. Only write(byte[])
	 * is overridden, and that is the one write method writeLine uses, so line writes go to sb.
	 */
	class AppenderOS extends DataOutputStream {

		private StringBuilder sb = new StringBuilder();

		public AppenderOS() {
			super(null);
		}

		@Override
		public void write(byte[] b) throws IOException {
			sb.append(new String(b));
		}
	}

	public FileLineWriter(String path) throws IOException {
		try {
			f = new File(path);
			File parent = f.getParentFile();
			if (parent != null)
				parent.mkdirs();
			// false truncates an existing file rather than appending to it.
			fstream = new FileOutputStream(f, false);
			out = new DataOutputStream(fstream);
		} catch (Exception e) {
			// Releases whatever stream was opened before the failure; exceptions that are not
			// IOExceptions are wrapped in one.
			close();
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	public byte[] getAppendBuffer() throws IOException {
		try {
			// Only the in-memory mode can be cast to AppenderOS; in file mode the cast fails and
			// is reported as an IOException.
			return ((AppenderOS) out).sb.toString().getBytes();
		} catch (ClassCastException cce) {
			throw new IOException(
					"Cannot call getBuffer() when FileWriter hold a real file",
					cce);
		}
	}

	public void writeLine(byte[] data) throws IOException {
		try {
			out.write(data);
			out.write(CR);
		} catch (IOException e) {
			// The streams are closed before the exception propagates, so the writer is not meant
			// to be reused after a failed write.
			close();
			throw e;
		}
	}

	public void writeLine(String line) throws IOException {
		writeLine(line.getBytes());
	}

	public void close() {
		if (out != null && !(out instanceof AppenderOS))
			try {
				out.close();
			} catch (Exception e) {
			}
		// Closed separately so the file handle is released even if out was never created.
		if (fstream != null)
			try {
				fstream.close();
			} catch (Exception e) {
			}
	}

	public static void writeContent(String content, String path)
			throws IOException {
			// Unlike the path constructor, this creates no parent directories, and any failure,
			// including a missing directory, surfaces as an IOException.
			FileOutputStream out = null;
			try {
				File f = new File(path);
				out = new FileOutputStream(f);
				out.write(content.getBytes());
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (Exception e) {
					}
			}
	}

	public static void writeContent(byte[] content, String path)
			throws IOException {
			FileOutputStream out = null;
			try {
				File f = new File(path);
				out = new FileOutputStream(f);
				out.write(content);
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (Exception e) {
					}
			}
	}

	@Override
	public String toString() {
		return super.toString() + "->" + f.getAbsolutePath();
	}
}
