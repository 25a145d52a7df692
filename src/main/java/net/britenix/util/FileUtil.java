/*
 * Static file helpers for copying files and directory trees, making .bak backups, deleting trees,
 * and single-entry zip handling. compress writes one file into a new path + ".zip" archive.
 * unCompress extracts only the first entry next to the archive, refuses an entry whose canonical
 * path leaves that directory, then deletes the archive. main runs "-extract pattern srcDir
 * destDir" groups of four arguments, walking srcDir recursively with a filename regex and copying
 * each match into destDir under its bare name.
 */
package net.britenix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {

	public static void copyFile(String source, String target) throws IOException {
		copy(new BufferedInputStream(new FileInputStream(source)), new BufferedOutputStream(new FileOutputStream(target)));
	}

	/**
	 * Moves data in 1024-byte chunks until read returns zero or less, then closes both streams and
	 * ignores errors from closing.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		try {
			in.close();
		} catch (Exception e) {
		}
		try {
			out.close();
		} catch (Exception e) {
		}
	}

	@Deprecated
	public static InputStream getZipStream(String filePath) throws IOException {
		java.util.zip.ZipFile zipfile = new ZipFile(filePath);
		// Takes the first entry that entries() yields, and the returned stream reads only that
		// entry.
		java.util.zip.ZipEntry entry = (ZipEntry) zipfile.entries().nextElement();
		return new BufferedInputStream(zipfile.getInputStream(entry));
	}

	public static ZipInputStream getStream(InputStream is) throws IOException {
		ZipInputStream stream = new ZipInputStream(is);
		// Leaves the stream positioned at the first entry's data; the printed size is -1 when the
		// archive does not record it.
		ZipEntry ze = stream.getNextEntry();
		System.out.println(ze.getName() + " " + ze.getSize());
		return stream;
	}

	public static void unCompress(String filePath) throws IOException {
		java.util.zip.ZipFile zipfile = new ZipFile(filePath);
		java.util.zip.ZipEntry entry = (ZipEntry) zipfile.entries().nextElement();
		// getParent is null for a bare file name; the entry then resolves against the working
		// directory, which is why the check below uses "." in that case.
		String outputDir = new File(filePath).getParent();
		File outputFile = new File(outputDir, entry.getName());
		if (!isInside(new File(outputDir == null ? "." : outputDir), outputFile)) {
			zipfile.close();
			throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
		}
		BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(
		        outputFile));
		try {
			// copy already closes both streams; the closes below run again and their errors are
			// ignored.
			copy(inputStream, outputStream);
		} finally {
			try {
				outputStream.close();
			} catch (Exception e) {
			}
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			try {
				zipfile.close();
			} catch (Exception e) {
			}
			// Runs in finally, so the archive is deleted whether or not extraction succeeded.
			File f = new File(filePath);
			f.delete();
		}
	}

	/**
	 * Canonical paths resolve ".." and links. A trailing separator stops prefix tricks. With dir
	 * "/data/in", base becomes "/data/in/", so "/data/inbox/x" is rejected, "/data/in/x" is
	 * accepted, and an entry "../x" that resolves to "/data/x" is rejected.
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private final static String ZEXT = ".zip";

	public static boolean isCompressed(String file) {
		return file.endsWith(ZEXT);
	}

	public static File compress(String filePath) throws IOException {
		byte[] buf = new byte[1024];
		ZipOutputStream out = null;
		FileInputStream in = null;
		File f;
		try {
			String name = filePath + ZEXT;
			out = new ZipOutputStream(new FileOutputStream(name));
			in = new FileInputStream(filePath);
			// The entry is named after the file's last path component only, and an existing
			// archive of the same name is overwritten.
			out.putNextEntry(new ZipEntry(new File(filePath).getName()));
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			f = new File(name);
		} finally {
			if (out != null) {
				try {
					// The entry is closed before the archive so the entry is finished before the
					// zip directory is written.
					out.closeEntry();
				} catch (Exception e) {
				}
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
		}
		return f;
	}

	/**
	 * Deletes depth-first. Failures on children are ignored, and only the deletion of path itself
	 * decides the result. A plain file gives null from listFiles and is simply deleted.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}

	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.exists()) {
			// mkdir creates only the last level, so the target's parent must already exist.
			targetLocation.mkdir();
			File[] files = sourceLocation.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						copyDirectory(files[i], new File(targetLocation.getAbsolutePath()
						        + File.separator + files[i].getName()));
					} else {
						copyFile(files[i].getAbsolutePath(), targetLocation.getAbsolutePath()
						        + File.separator + files[i].getName());
					}
				}
			}
		}
	}

	/**
	 * The copy sits beside the original with ".bak" appended, for directories and files alike.
	 */
	public static File backup(File f) throws IOException {
		File bak = new File(f.getAbsolutePath() + ".bak");
		if (f.isDirectory()) {
			copyDirectory(f, bak);
		} else {
			copyFile(f.getAbsolutePath(), bak.getAbsolutePath());
		}
		return bak;
	}

	public static void main(String[] args) throws IOException {
		int thingTodo = 0;
		while (thingTodo < args.length) {
			final ArrayList<String> fileList = new ArrayList<String>();
			if (args[thingTodo].equals("-extract")) {
				File srcDir = new File(args[thingTodo + 2]);
				final String filterStr = args[thingTodo + 1];
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// directories are always walked, files must match the pattern; backups are skipped
						return (new File(dir.getAbsolutePath() + File.separator + name).isDirectory()
						        || name.matches(filterStr)) && !name.endsWith(".bak");
					}
				};
				extract(fileList, filter, srcDir);
				for (int i = 0; i < fileList.size(); i++) {
					File f = new File(fileList.get(i));
					String name = f.getName();
					// Matches are flattened into the destination, so files with the same name from
					// different subdirectories overwrite one another.
					copyFile(fileList.get(i), args[thingTodo + 3] + File.separator + name);
				}
				thingTodo = thingTodo + 4;
			}
		}
	}

	private static void extract(final ArrayList<String> fileList, FilenameFilter filter, File srcDir) {
		// The filter lets directories through so they can be recursed into, while only accepted
		// files are collected as absolute paths.
		File[] list = srcDir.listFiles(filter);
		if (list != null)
			for (File f : list) {
				if (!f.isDirectory()) {
					System.out.println(" adding " + f.getAbsolutePath());
					fileList.add(f.getAbsolutePath());

				} else {
					extract(fileList, filter, f);
				}
			}
	}

}
