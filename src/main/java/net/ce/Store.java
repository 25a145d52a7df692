/*
 * Keeps files in one directory per store name, under the root given by the "store" system
 * property, and creates that directory when a Store is built. SFile resolves an id to a file in
 * that directory and opens it through FileChannel wrappers whose close also closes the underlying
 * stream. Opening a file for output first renames any existing copy to a ".bak" sibling, and
 * getLast skips those backups when it picks the highest numeric name. doForAllModifiedSince walks
 * the directory and hands each file changed after a timestamp to an Executor callback.
 */
package net.ce;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Comparator;

public class Store {
	/**
	 * Read once, when the class loads; if the property is unset, string concatenation in the
	 * constructor turns null into the text "null" as the first path segment.
	 */
	private static String path = System.getProperty("store");
	/**
	 * Static, so this one 1024-byte array is shared by every Store instance and every thread.
	 */
	public static final byte[] buf = new byte[1024];
	private String ressourceRoot;
	private File root;

	public String getRessourceRoot() {
		return ressourceRoot;
	}
	
	public Store(String name) {

		// Ends with a separator so ids can be appended directly, e.g. path "/data" and name "maps"
		// give "/data/maps/" and id "7" gives "/data/maps/7".
		ressourceRoot = path + File.separator + name + File.separator;
		root = new File(ressourceRoot);
		if (!root.exists()) {
			// mkdirs also creates missing parents; its boolean result is not checked.
			root.mkdirs();
		}
	}

	public SFile getFile(String id) {
		return new SFile(id);
	}

	/**
	 * Returns the name of the entry with the largest numeric name, or null for an empty directory.
	 * Backup entries ending in .bak are skipped; every other entry name must parse as an int,
	 * otherwise parseInt throws.
	 */
	public String getLast() {
		File[] list = root.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return !name.endsWith(".bak");
			}
		});
		Arrays.sort(list, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Orders by the difference of the parsed values, so "2" against "10" gives -8 and
				// numeric order wins over text order ("10" would sort before "2" as text).
				return Integer.parseInt(f1.getName()) - Integer.parseInt(f2.getName());
			}
		});
		return list.length == 0 ? null : list[list.length - 1].getName();
	}

	public static interface Executor {
		/**
		 * Callback run once for each file that doForAllModifiedSince selects; its exceptions stop
		 * the walk and propagate to the caller.
		 */
		void doForFile(SFile f) throws FileNotFoundException, IOException;
	}

	/**
	 * Selects files whose lastModified, in milliseconds since the epoch, is strictly greater than
	 * time, so passing 0 selects every existing file; ".bak" backups are not filtered out here.
	 */
	public void doForAllModifiedSince(Executor executor, long time) throws FileNotFoundException, IOException {
		// The listing order is not specified by File.list, so callbacks run in no particular
		// order.
		String[] flist = new File(ressourceRoot).list();
		for (String fname : flist) {
			SFile f = new SFile(fname);
			if (f.f.lastModified() > time) {
				executor.doForFile(f);
			}
		}
	}

	public void createFile(String string) throws IOException {
		// createNewFile leaves an existing file untouched and returns false, which is ignored
		// here.
		new File(ressourceRoot + string).createNewFile();
	}

	/**
	 * Forwards every FileChannel operation to the channel of its own FileOutputStream, so that
	 * closing this wrapper closes the stream.
	 */
	static class ClosableOutputFileChannel extends FileChannel {
		FileOutputStream fos;
		FileChannel channel;

		public ClosableOutputFileChannel(File file) throws FileNotFoundException {
			if (file.exists()) {
				// Keeps the previous contents as "<name>.bak" before the stream below truncates
				// the file; the rename result is not checked.
				file.renameTo(new File(file.getAbsolutePath() + ".bak"));
			}
			// Creates the file, or empties it if the rename left it in place.
			fos = new FileOutputStream(file);
			channel = fos.getChannel();
		}

		public void force(boolean metaData) throws IOException {
			channel.force(metaData);
		}

		public FileLock lock(long position, long size, boolean shared) throws IOException {
			return channel.lock(position, size, shared);
		}

		public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
			return channel.map(mode, position, size);
		}

		public long position() throws IOException {
			return channel.position();
		}

		public FileChannel position(long newPosition) throws IOException {
			return channel.position(newPosition);
		}

		public int read(ByteBuffer dst) throws IOException {
			return channel.read(dst);
		}

		public int read(ByteBuffer dst, long position) throws IOException {
			return channel.read(dst, position);
		}

		public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
			return channel.read(dsts, offset, length);
		}

		public long size() throws IOException {
			return channel.size();
		}

		public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
			return channel.transferFrom(src, position, count);
		}

		public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
			return channel.transferTo(position, count, target);
		}

		public FileChannel truncate(long size) throws IOException {
			return channel.truncate(size);
		}

		public FileLock tryLock(long position, long size, boolean shared) throws IOException {
			return channel.tryLock(position, size, shared);
		}

		public int write(ByteBuffer src) throws IOException {
			return channel.write(src);
		}

		public int write(ByteBuffer src, long position) throws IOException {
			return channel.write(src, position);
		}

		public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
			return channel.write(srcs, offset, length);
		}

		@Override
		protected void implCloseChannel() throws IOException {
			// AbstractInterruptibleChannel.close calls this only once; closing the stream also
			// closes the channel obtained from it.
			fos.close();
		}

	}

	/**
	 * Read-side counterpart of the output wrapper; it makes no backup and throws
	 * FileNotFoundException when the file is absent.
	 */
	public static class ClosableInputFileChannel extends FileChannel {
		FileInputStream fis;
		FileChannel channel;

		public ClosableInputFileChannel(File file) throws FileNotFoundException {
			fis = new FileInputStream(file);
			channel = fis.getChannel();
		}

		public void force(boolean metaData) throws IOException {
			channel.force(metaData);
		}

		public FileLock lock(long position, long size, boolean shared) throws IOException {
			return channel.lock(position, size, shared);
		}

		public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
			return channel.map(mode, position, size);
		}

		public long position() throws IOException {
			return channel.position();
		}

		public FileChannel position(long newPosition) throws IOException {
			return channel.position(newPosition);
		}

		public int read(ByteBuffer dst) throws IOException {
			return channel.read(dst);
		}

		public int read(ByteBuffer dst, long position) throws IOException {
			return channel.read(dst, position);
		}

		public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
			return channel.read(dsts, offset, length);
		}

		public long size() throws IOException {
			return channel.size();
		}

		public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
			return channel.transferFrom(src, position, count);
		}

		public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
			return channel.transferTo(position, count, target);
		}

		public FileChannel truncate(long size) throws IOException {
			return channel.truncate(size);
		}

		public FileLock tryLock(long position, long size, boolean shared) throws IOException {
			return channel.tryLock(position, size, shared);
		}

		public int write(ByteBuffer src) throws IOException {
			return channel.write(src);
		}

		public int write(ByteBuffer src, long position) throws IOException {
			return channel.write(src, position);
		}

		public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
			return channel.write(srcs, offset, length);
		}

		@Override
		protected void implCloseChannel() throws IOException {
			fis.close();
		}

	}


	/**
	 * Inner, non-static class, so each SFile resolves its id against the ressourceRoot of the
	 * Store that created it.
	 */
	public class SFile {
		public File f;
		
		public String getAbsolutePath(){
			return f.getAbsolutePath();
		}
		
		public SFile(String string) {
			f = new File(ressourceRoot + string);
		}

		public boolean exists() {
			// Also true when only a lower-cased form of the name exists, e.g. id "Map" matches a
			// file named "map".
			return f.exists() || new File(ressourceRoot + f.getName().toLowerCase()).exists();
		}

		public ClosableOutputFileChannel getOutput() throws FileNotFoundException {
			// Each call moves the current file to ".bak" before opening it, so two calls in a row
			// leave the first call's output as the backup.
			return new ClosableOutputFileChannel(f);
		}

		public ClosableInputFileChannel getInput() throws FileNotFoundException {
			return new ClosableInputFileChannel(f);
		}

		public String getId() {
			return f.getName();
		}

		public long lastModidfied() {
			// File.lastModified returns 0 for a missing file.
			return f.lastModified();
		}

		public void delete() {
			f.delete();
		}

		public void createFile() throws IOException {
			f.createNewFile();
		};

	}
}
