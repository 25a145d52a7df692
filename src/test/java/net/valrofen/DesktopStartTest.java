/*
 * Starts the desktop program on an empty home folder and checks four things: the loading screen's
 * percentages, the asset update that fills valrofen/ under the home folder, a second start that
 * downloads nothing, and a repair that downloads everything again. desktopData lists what the
 * update must deliver. touchAll and allTouched stamp modification times and check them, to tell
 * whether any file was written. The first test keeps its home folder in Harness.updated for reuse.
 */
package net.valrofen;

import static net.valrofen.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import net.ce.gfx.GScene;

import org.junit.Test;

/** Desktop.main through the loading screen and the asset update to the login form; the repair. */
public class DesktopStartTest {
	/** The game data that the asset server hands a desktop client (the folder and the hot classes), by the name it is stored under. */
	static Map<String, File> desktopData() throws Exception {
		// Sorted by name; each value is the source file, whose time feeds the upt.dat check.
		Map<String, File> data = new TreeMap<String, File>();
		try (Stream<Path> files = Files.walk(DATA.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String name = DATA.toPath().relativize(p).toString();
				// Paths containing .sr. or .wr. are left out, and .mr. is dropped from the stored
				// name, e.g. x.mr.png is expected as x.png.
				if (Files.isRegularFile(p) && !name.contains(".sr.") && !name.contains(".wr."))
					data.put(name.replace(".mr.", "."), p.toFile());
			}
		}
		// Hot classes are numbered from 0 with no gap: the search stops at the first missing
		// number.
		for (int i = 0; DesktopStartTest.class.getResource("/HotClazz" + i + ".class") != null; i++)
			data.put("HotClazz" + i + ".class", new File(DesktopStartTest.class.getResource("/HotClazz" + i + ".class").toURI()));
		return data;
	}

	/**
	 * Sets the time on every file and folder below dir, each folder's contents before the folder
	 * itself.
	 */
	static void touchAll(File dir, long time) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				touchAll(f, time);
			f.setLastModified(time);
		}
	}

	/**
	 * Only files are compared; folders are entered, but their own times are not checked.
	 */
	static boolean allTouched(File dir, long time) {
		for (File f : dir.listFiles())
			if (f.isFile() ? f.lastModified() != time : !allTouched(f, time))
				return false;
		return true;
	}

	@Test
	public void loadingThenLoginThenUpdate() throws Exception {
		// what the loading screen shows, read while it runs
		List<String> shown = new ArrayList<String>();
		// The client before the start; the watcher skips it, so it only reads the new program's
		// screens.
		Client old = Client.instance;
		Thread watch = new Thread(() -> {
			long end = System.currentTimeMillis() + 20000;
			// Polls every millisecond for up to 20 s, until the new client shows the login spot.
			while (System.currentTimeMillis() < end && !(Client.instance != old && Client.instance.spot() instanceof LoginSpot)) {
				GScene spot = Client.instance == old ? null : Client.instance.spot();
				if (spot instanceof InitSpot && ((InitSpot) spot).progress != null) {
					String s = ((InitSpot) spot).progress.getText().toString();
					// Keeps only non-empty texts that differ from the previous one, so each step
					// appears once.
					if (!s.isEmpty() && (shown.isEmpty() || !s.equals(shown.get(shown.size() - 1))))
						shown.add(s);
				}
				LockSupport.parkNanos(1000000);
			}
		});
		File first = Files.createTempDirectory("home").toFile();
		watch.start();
		start(first);
		// Joining first means shown is complete and no longer written when it is read below.
		watch.join();
		assertTrue(shown.toString(), shown.size() >= 2);
		int last = -1;
		for (String s : shown) {
			assertTrue(s, s.matches("Loading \\d+%"));
			// Strips every non-digit, e.g. "Loading 45%" gives 45; the percentages must rise
			// strictly and stay at or below 100.
			int percent = Integer.parseInt(s.replaceAll("\\D", ""));
			assertTrue(shown.toString(), percent > last && percent <= 100);
			last = percent;
		}
		assertNotNull(text("Login"));
		assertNotNull(text("Password"));

		// the update put the game data into the home folder and wrote its time
		File data = new File(first, "valrofen");
		Map<String, File> sent = desktopData();
		for (String name : sent.keySet())
			assertTrue(name, new File(data, name).isFile());
		long upt = Long.parseLong(new String(Files.readAllBytes(new File(data, "upt.dat").toPath())).trim());
		// upt.dat holds, in decimal milliseconds, the newest modification time among the files
		// sent.
		assertEquals(sent.values().stream().mapToLong(File::lastModified).max().getAsLong(), upt);
		if (updated == null)
			updated = first;

		// the next start is up to date: nothing is downloaded again
		stop();
		// Everything is stamped at 1000 ms, so any file written by the second start would fail
		// allTouched.
		touchAll(data, 1000);
		start(first);
		assertTrue(allTouched(data, 1000));
		assertNotNull(text("Login"));
		stop();
	}

	@Test
	public void repairDownloadsEverythingAgain() throws Exception {
		// Starts from a home folder that has already been updated.
		File first = updatedHome(), data = new File(first, "valrofen");
		// cfg.properties gets the project's own copy; its time must still be 1000 after the
		// repair, so the repair must not rewrite it.
		Files.write(new File(data, "cfg.properties").toPath(), Files.readAllBytes(new File("src/main/resources/ui/cfg.properties").toPath()));
		// A file the server never sends; the repair must delete it.
		new File(data, "old.dat").createNewFile();
		touchAll(data, 1000);
		start(first);
		// The updater thread before the repair, so the wait below can tell that a new one has run.
		Thread before = LoginSpot.upter;
		click(text("Repair"));
		assertNotNull(text("Do nothing"));
		click(text("Download all again"));
		// Waits up to 60 s for a new updater thread to start and finish, and for the login form to
		// return.
		await(() -> LoginSpot.upter != before && !LoginSpot.upter.isAlive() && text("Login") != null, 60000);
		assertFalse(new File(data, "old.dat").exists());
		assertEquals(1000, new File(data, "cfg.properties").lastModified());
		for (String name : desktopData().keySet())
			assertTrue(name, new File(data, name).lastModified() > 1000);
		assertTrue(new File(data, "upt.dat").lastModified() > 1000);
		assertNull(text("Download all again"));
		stop();
	}
}
