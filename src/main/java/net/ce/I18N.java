/*
 * Looks up localized text from two ResourceBundles, read through libGDX file handles as UTF-8
 * properties files. init loads the GUI bundle under ui/i18n_gui, and the asset bundle named i18n
 * is loaded lazily from CE's asset location on first use. Challenge text is found by building keys
 * from an id, an index and a device suffix, falling back to a key without that suffix. Every
 * method writes into one shared StringBuilder, clearing it first, and returns new strings made by
 * toString.
 */
package net.ce;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class I18N {

	public enum Zone {
		EU_LATIN,
		LATIN,
		WORLD
	}
	
	/**
	 * Replaces the classpath lookup of ResourceBundle with file handles, so bundles can come from
	 * internal app files or from CE's asset files.
	 */
	public static class GdxFileControl extends ResourceBundle.Control {
		
		private String encoding;
		private Files.FileType type;
		public GdxFileControl(String encoding,Files.FileType type) {
			super();
			this.encoding=encoding;
			this.type=type;
		}
	  
		@Override
		public ResourceBundle newBundle(String baseName,
			Locale locale, String format, ClassLoader loader,
			boolean reload) throws IllegalAccessException,
			InstantiationException, IOException{
		// For base ui/i18n_gui and locale fr_FR this yields ui/i18n_gui_fr_FR.properties.
		String bundleName = toBundleName(baseName, locale);
		String resourceName = toResourceName(bundleName, "properties");
		ResourceBundle bundle = null;
		FileHandle rcPropertyFile;
		if (type==Files.FileType.Internal)
			rcPropertyFile = Gdx.files.getFileHandle(resourceName,type);
		else
			rcPropertyFile = CE.getAssetFileHandle(resourceName);
		// Returning null for a missing file lets ResourceBundle try the next candidate locale,
		// ending at the base file.
		if (rcPropertyFile.exists()) {
			InputStream stream=null;
			try {			
				stream=rcPropertyFile.read();
				bundle = new PropertyResourceBundle(new InputStreamReader(stream, encoding));    
			}
			finally {
				if (stream!=null)
					stream.close();
			}
		}
		return bundle;
	}
}

	private static ResourceBundle bundleAsset;
	private static ResourceBundle bundleGUI;
	private static final StringBuilder sb=new StringBuilder();
	
	/**
	 * getGUILabel needs this call first, since bundleGUI is only set here.
	 */
	public static void init(String locale) {
		bundleGUI= ResourceBundle.getBundle("ui/i18n_gui",Locale.getDefault(),new GdxFileControl("UTF-8",Files.FileType.Internal));
		Log.log("i18n is "+Locale.getDefault(),Level.INFO);
	}
	
	public static String getAssetLabel(String id) {
		loadAssetBundle();
		return bundleAsset.getString(id);
	}
	
	private static void loadAssetBundle() {
		if (bundleAsset==null)
			bundleAsset= ResourceBundle.getBundle("i18n",Locale.getDefault(),new GdxFileControl("UTF-8",Files.FileType.External));
	}
	
	public static String getGUILabel(String id) {
		return bundleGUI.getString(id);
	}
	
	/**
	 * Country is checked before language: fr_FR gives EU_LATIN, fr_CA gives LATIN and en_US gives
	 * WORLD.
	 */
	public static Zone getZone() {
		if (Locale.getDefault().getCountry().equalsIgnoreCase("FR") || Locale.getDefault().getCountry().equalsIgnoreCase("ES"))
			return Zone.EU_LATIN;
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("FR") || Locale.getDefault().getLanguage().equalsIgnoreCase("ES") )
			return Zone.LATIN;
		return Zone.WORLD;
	}

	public static boolean isFR() {
		return Locale.getDefault().getISO3Language().equalsIgnoreCase("fra");
	}

	public static boolean isES() {
		return Locale.getDefault().getISO3Language().equalsIgnoreCase("spa");
	}
	
	/**
	 * With id 3, idx 1 and a two-letter dev "xy", the key is challenge.3.1.xy. If that key is
	 * absent, the last three characters are cut, giving challenge.3.1. getString throws
	 * MissingResourceException when neither key exists.
	 */
	public static String get1stChallengeLine(String dev, short id, byte idx) {
		sb.delete(0, sb.length());
		sb.append("challenge.").append(id).append(".").append(idx).append(".").append(dev.toString());
		// bundleAsset is read directly, so it is loaded here if no label has been requested yet.
		loadAssetBundle();
		if (bundleAsset.containsKey(sb.toString()))
			return getAssetLabel(sb.toString());
		else {
			sb.delete(sb.length()-3,sb.length());
			return getAssetLabel(sb.toString());
		}
	}
	

	
	public static class Counter {
		public String what;
		public short count;
		public short howMany;
		public void reset() {
			count=0;
			what=null;
			howMany=0;
		}
	}
	
	/**
	 * Scans s backwards: the last quoted text becomes what, and the digits nearest before it
	 * become howMany. For Kill 5 "wolves" this gives what wolves and howMany 5. With quotes but no
	 * number, howMany stays 1; with fewer than two quotes, everything stays reset.
	 */
	public static void setCounterIfAny(String s,Counter challengecounter) {

		challengecounter.reset();
		sb.delete(0, sb.length());
		byte step=0;
		for (int i = s.length()-1 ; i >= 0; i--) {
			char c=s.charAt(i);
			if (step==0) {
				if (c=='"')
					step=1;
			}
			else if (step==1) {
				if (c=='"') {
					challengecounter.what=sb.toString();
					sb.delete(0, sb.length());
					challengecounter.howMany=1;
					step=2;
				}
				else
					sb.insert(0, c);
			}
			else if (step==2) {
				if ('0'<=c && c<='9') {
					sb.insert(0, c);
				}
				else if (sb.length()>0) {
					challengecounter.howMany=Short.parseShort(sb.toString());
					return;
				}
			}
		}
	}

	/**
	 * Looks for the key get1stChallengeLine would use, with 2 appended: challenge.3.1.xy2, or
	 * challenge.3.12 when the device key is missing. Returns an empty string when that key is
	 * absent.
	 */
	public static String get2ndChallengeLine(String dev, short id, byte idx) {
		sb.delete(0, sb.length());
		sb.append("challenge.").append(id).append(".").append(idx).append(".").append(dev.toString());
		String result="";
		
		loadAssetBundle();
		if (bundleAsset.containsKey(sb.toString())) {
			sb.append("2");
			if (bundleAsset.containsKey(sb.toString()))
				result=getAssetLabel(sb.toString());
		}
		else {
			sb.delete(sb.length()-3,sb.length());
			sb.append("2");
			if (bundleAsset.containsKey(sb.toString()))
				result=getAssetLabel(sb.toString());
		}
		return result;
	}

	/**
	 * Yields e.g. wolves 2/5 for what wolves, count 2 and howMany 5.
	 */
	public static String getCountString(Counter challengecounter) {
		sb.delete(0, sb.length());
		sb.append(challengecounter.what).append(" ").append(challengecounter.count).append("/").append(challengecounter.howMany);
		return sb.toString();
	}
}
