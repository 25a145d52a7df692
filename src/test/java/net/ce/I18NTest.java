/*
 * Checks that I18N looks up asset labels first in the bundle for the current locale and then in
 * the default bundle. It also checks how challenge lines are chosen by map name, which zone the
 * locale gives, the loading of GUI labels, and counters parsed from quest text. Asset bundles are
 * written into a temporary assets folder under a user.home pointed at the temp directory. The
 * locale, user.home and the folder are restored in finally, so no other test sees these changes.
 */
package net.ce;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import net.britenix.util.FileUtil;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;

import org.junit.Test;

public class I18NTest {

	static void write(File f, String text) throws Exception {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	@Test
	public void labelsComeFromTheLocaleBundleThenTheDefaultOne() throws Exception {
		// Asset lookups go through Gdx.files, so it must be set before CE.setHome and any label is
		// read.
		Gdx.files = new Files();
		Locale locale = Locale.getDefault();
		String userHome = System.getProperty("user.home");
		File home = new File(System.getProperty("java.io.tmpdir"), "i18n" + System.nanoTime());
		new File(home, "assets").mkdirs();
		// Assets are looked up under user.home, so pointing it at the temp folder makes the engine
		// read the bundles written below.
		System.setProperty("user.home", home.getPath());
		try {
			// With France as the default locale, i18n_fr.properties is read first; map.11 comes
			// from it, and quest is missing there, so it comes from the default bundle.
			Locale.setDefault(Locale.FRANCE);
			CE.setHome("assets");
			write(new File(home, "assets/i18n.properties"), "map.11=Plain\nquest=Find it\n"
					+ "challenge.4.1.=any\nchallenge.4.1.2=second\nchallenge.4.2.mr=desktop\n");
			write(new File(home, "assets/i18n_fr.properties"), "map.11=Plaine\n");
			assertEquals("Plaine", I18N.getAssetLabel("map.11"));
			assertEquals("Find it", I18N.getAssetLabel("quest"));
			assertEquals("any", I18N.get1stChallengeLine("xyz", (short) 4, (byte) 1));
			assertEquals("second", I18N.get2ndChallengeLine("xyz", (short) 4, (byte) 1));
			assertEquals("desktop", I18N.get1stChallengeLine("mr", (short) 4, (byte) 2));
			assertEquals(I18N.Zone.EU_LATIN, I18N.getZone());

			I18N.init("valrofen");
			assertFalse(I18N.getGUILabel("gui.msg.loading").isEmpty());

			I18N.Counter counter = new I18N.Counter();
			// The quoted word becomes what and the number becomes howMany; count starts separately
			// and is set by hand below.
			I18N.setCounterIfAny("kill 12 \"wolves\"", counter);
			assertEquals("wolves", counter.what);
			assertEquals(12, counter.howMany);
			counter.count = 3;
			assertEquals("wolves 3/12", I18N.getCountString(counter));
		} finally {
			Locale.setDefault(locale);
			System.setProperty("user.home", userHome);
			FileUtil.deleteDirectory(home);
		}
	}
}
