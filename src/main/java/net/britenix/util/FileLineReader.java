/*
 * Reads a stream or file line by line and hands each line to the subclass's doOnReadLine. Static
 * helpers load a whole file as text or as bytes.
 */
package net.britenix.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class FileLineReader {

	public abstract void doOnReadLine(String strLine) throws Exception;

	/**
	 * Lines are decoded with the platform default charset and passed without terminators. The
	 * stream is closed in every case, and an exception from doOnReadLine stops reading and
	 * propagates.
	 */
	public void parse(InputStream fstream) throws Exception {
		try {
			final DataInputStream in;
			final BufferedReader br;
			// Get the object of DataInputStream
			try {
				in = new DataInputStream(fstream);

				br = new BufferedReader(new InputStreamReader(in));
			} catch (Exception ex) {
				throw ex;
			}
			String strLine;
			try {
				// Read File Line By Line
				while ((strLine = br.readLine()) != null) {
					doOnReadLine(strLine);
				}

			} catch (Exception ex) {
				throw ex;
			}
		} finally {
			if (fstream != null) {
				try {
					fstream.close();
				} catch (Exception ex) {
					// cannot do anything
				}
			}
		}
	}

	public void parse(String path) throws Exception {
		parse(new FileInputStream(new File(path)));
	}

	public static String readContent(String path) throws IOException {
		File f = new File(path);

		FileInputStream fstream = new FileInputStream(f);
		InputStreamReader reader = new InputStreamReader(fstream);
		int r = 0;
		char[] buff = new char[512];
		StringBuilder sb = new StringBuilder();
		while ((r = reader.read(buff)) != -1) {
			sb.append(buff, 0, r);
		}
		fstream.close();
		return sb.toString();

	}

	public static byte[] read(File f) throws IOException {

		// The array is sized from the file length before opening. The loop ends at end of stream
		// or once the array is full, so if fewer bytes arrive, the rest stays zero.
		byte[] b = new byte[Long.valueOf(f.length()).intValue()];
		FileInputStream in = new FileInputStream(f);
		int n = 0;
		int r;

		while ((r = in.read(b, n, b.length - n)) != -1 && n != b.length) {
			n += r;
		}
		in.close();

		return b;
	}
}
