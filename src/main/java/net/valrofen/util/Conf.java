/*
 * Holds the game's settings as one static string map. The map is loaded from a user config file,
 * or from a bundled default on first launch, and is written back only when save is called. load
 * must run before any getter or setter, since they all use that map. loadServers adds server
 * entries to the same map, while map paths live in a separate cache that is loaded lazily and
 * cleared by load. Setters change memory only, and chat channel, inventory mode, volume and bloom
 * handling are applied from the map during load.
 */
package net.valrofen.util;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.CESoundHandler;
import net.ce.GUI;
import net.ce.Log;
import net.ce.gfx.Fx3D;
import net.britenix.util.FileLineReader;
import net.britenix.util.FileLineWriter;

/** Conf is a static class referencing all static-persistent data. It loads and stores info in
 * local storage (typically flat files with no guarantee of persistence). */
public class Conf {

	/**
	 * conf stays null until loadConf runs, and maps stays null until getMap first needs it.
	 */
	private static HashMap<String,String> conf,maps;
	
	/** Set to true when first launching the game. */
	public static boolean firstLaunch = false;
	
	private static final String CFG_PROPERTIES = "cfg.properties";
	private static final String SRV_PROPERTIES = "server.dat";
	public static final String SERVER_LAST = "server.last";
	public static final String SERVER_DEFAULT = "server.default";
	public static final String SERVER_SOCIAL_DOMAIN = "server.social.domain.";
	public static final String SERVER_SOCIAL_PORT = "server.social.port.";
	public static final String SERVER_GAME_DOMAIN = "server.game.domain.";
	public static final String SERVER_GAME_PORT = "server.game.port.";
	private static final String EQUAL = "=";
    private static final String USER = "user";
    private static final String PASS = "pass";
    public static final String AUDIO = "audio";
    public static final String RENDERING = "rendering";
    private static final byte[] SALT = new byte[]{0,0,0,0,0,0,0,0}; // placeholder
    private static final String CTRL = "ctrl.";
    public static final String CTRL_UP = CTRL+"up";
    public static final String CTRL_DOWN = CTRL+"down";
    public static final String CTRL_LEFT = CTRL+"left";
    public static final String CTRL_RIGHT = CTRL+"right";
    public static final String CTRL_ATTACK = CTRL+"attack";
    public static final String CTRL_AUTO_SEL = CTRL+"autoSel";
    public static final String CTRL_NEXT_ITEM = CTRL+"nextItem";
    public static final String CTRL_PREV_ITEM = CTRL+"prevItem";
    public static final String CTRL_NEXT_BAR = CTRL+"nextBar";
    public static final String CTRL_PREV_BAR = CTRL+"prevBar";
    public static final String CTRL_CHAT = CTRL+"chat";
    public static final String CTRL_RECAST = CTRL+"recast";
    private static final String OUYA = ".ouya";
    
	public static void save() {
        try {
            FileLineWriter flw = new FileLineWriter();
            // Every key in conf is written as a key=value line in HashMap order. This includes
            // server entries added by loadServers and the transformed password.
            for(String key : conf.keySet())
                flw.writeLine(key + EQUAL + conf.get(key));
            // false overwrites the whole file rather than appending. If conf is still null, the
            // NullPointerException is caught below and only logged.
            CE.getAssetFileHandle(CFG_PROPERTIES).writeBytes(flw.getAppendBuffer(), false);
            flw.close();
        } catch (Exception ex) {
        	Log.log("Unable to save configuration", ex, Level.WARNING);
        }
    }
	
	/** Load data from local storage */
	public static void load() throws IOException {
		
		Conf.loadConf();
		
		String cfgChannel = getValue("chatchan");
		// A missing value counts as world chat. The setter writes the normalised value back, so an
		// unrecognised value is stored as "local".
		setChatChannel(cfgChannel == null || "world".equals(cfgChannel) );
		
		String invMode = getValue("invMode");
		// Same pattern: a missing value or "farm" gives farm mode, and any other value is
		// rewritten as "combat".
		setInvMode(invMode == null || "farm".equals(invMode));
		
		maps = null; //clear the map cache at each refresh
		
		// Volume and bloom are derived from the conf that was just loaded. Cheap rendering
		// installs a handler whose calls do nothing; otherwise capture and render go to
		// Fx3D.bloom.
		CESoundHandler.masterVolume = Conf.getVolume();
		//disable bloom-fx handler according to rendering mode selected
		if(isCheapRendering())
			Fx3D.bloomHandler = new Fx3D.BloomHandler() {
				@Override
				public void startCapture() {}
				@Override
				public void render() {}
			};
		else 
			Fx3D.bloomHandler = new Fx3D.BloomHandler() {
				@Override
				public void startCapture() {Fx3D.bloom.capture(); }
				@Override
				public void render() {Fx3D.bloom.render(); }
			};
	}
	
	/**
	 * worldChat and invFarmMode mirror the conf strings and change only through the setters below.
	 * Those setters also write to conf, so they need load to have run.
	 */
	static boolean worldChat;
	
	static boolean invFarmMode;
	public static void setInvMode(boolean farm) {
		Conf.invFarmMode = farm;
		if(farm)
			conf.put("invMode", "farm");
		else
			conf.put("invMode", "combat");
	}
	
	public static void setChatChannel(boolean world) {
		Conf.worldChat = world;
		if(world)
			conf.put("chatchan", "world");
		else
			conf.put("chatchan", "local");
	}

	/**
	 * Adds entries to the already loaded conf map, so it must follow load, and a later load
	 * discards them.
	 */
	public static void loadServers() throws IOException {
		
		InputStream srvFile =  (CE.getAssetFileHandle(SRV_PROPERTIES)).read();
			try {
				new FileLineReader(){

					@Override
					public void doOnReadLine(String line) throws Exception {
						// The -1 limit keeps a trailing empty field, so "key=" stores an empty
						// value. A line without '=' fails on arg[1], and the whole load is
						// rethrown as IOException. A line with several '=' keeps only the text
						// between the first and second one.
						String[] arg = line.split(EQUAL,-1);
						conf.put(arg[0], arg[1]);
					}
									
				}.parse(srvFile);
			} catch (Exception e) {
				throw new IOException("Unable to load server list from file",e);
			}
		
	}

	@SuppressWarnings("unused")
	private static void loadConf() throws IOException {
		FileHandle fhcfg = CE.getAssetFileHandle(CFG_PROPERTIES);
		conf = new HashMap<String, String>();
		// This is put before reading, so a rendering entry in the file read below overrides this
		// Android default.
		if(GUI.android && !fhcfg.exists()) setRendering(true); /* default android rendering to cheap */
		
		InputStream cfgFile;
		/* fall back to the bundled default conf on first launch */
		if(CE.getAssetFileHandle(CFG_PROPERTIES).exists())
			cfgFile =   (CE.getAssetFileHandle(CFG_PROPERTIES)).read();
		else {
			// With no user file, the copy bundled in the ui folder is read and firstLaunch is set.
			cfgFile =   Gdx.files.getFileHandle("ui"+File.separator+CFG_PROPERTIES,Files.FileType.Internal).read();
			firstLaunch = true; 
		}
		try {
			new FileLineReader(){

				@Override
				public void doOnReadLine(String line) throws Exception {
					// Splitting at the first '=' only lets values contain '='. Lines without '='
					// are skipped without error.
					int idx = line.indexOf(EQUAL);
					if(idx != -1){
						String key = line.substring(0,idx);
						String val = line.substring(idx+1,line.length());
						conf.put(key, val);
					}
				}
								
			}.parse(cfgFile);
		} catch (Exception e) {
			throw new IOException("Unable to load conf file",e);
		}
	}
	
	private static void loadMap() throws IOException {
		// Entries look like "map.<id>=path". Unlike loadServers, this split drops trailing empty
		// fields, so a line "key=" throws, and a value containing '=' is cut there.
		maps = new HashMap<String, String>();
		try {
			new FileLineReader(){
				@Override
				public void doOnReadLine(String line) throws Exception {
					String[] arg = line.split(EQUAL);
					maps.put(arg[0], arg[1]);
				}
			}.parse(CE.getAssetFileHandle("map.properties").read());
		} catch (Exception e) {
			throw new IOException("Unable to load map file ",e);
		}
	}

	/** Get the map path for the specified map id */
	public static String getMap(int id) throws IOException {
		// Loaded on the first request after each load. For example, id 3 reads key "map.3", and an
		// unknown id returns null.
		if(maps == null) Conf.loadMap();
		return maps.get("map."+String.valueOf(id));
	}

	/** Return a key by its general name */
	public static int getCharCode(String ctrl) {
		// On Ouya the control name gets ".ouya" appended, so "ctrl.up" reads "ctrl.up.ouya". A
		// missing entry makes parseInt(null) throw NumberFormatException.
		String s = (GUI.ouya)?ctrl+OUYA:ctrl;
		return Integer.parseInt( conf.get(s) );
	}

	public static boolean invalidEncodedChar(String s) {
		// Returns true whenever s does not come back unchanged from salt followed by unsalt, and
		// also when the encoding is unavailable.
		boolean z = true;
		try{
			if(s.equals(unsalt(salt(s)))) z = false;
		}catch(UnsupportedEncodingException e){}
		return z;
	}

	public static void setLastAccount(String user, String password) {
		byte[] pass;
		try {
			// If the encoding is unsupported, the method returns without touching conf.
			pass = password.getBytes("Latin1");
		} catch (UnsupportedEncodingException e) {
			return;
		}
		byte[]out = new byte[pass.length];
		// Uses the same byte-wise shift as salt: each byte is added to the SALT entry at its
		// position, and sums above 127 wrap by subtracting 127.
		for(int i=0;i<pass.length;i++){
			short sum = (short) (pass[i]+SALT[i]);
			if(sum > 127) out[i] = (byte) (sum - 127); 
			else out[i] = (byte) sum;
		}
		// Stored in memory only; save must run for the account to persist.
		conf.put(USER,user);
		try {
			conf.put(PASS,new String(out,"Latin1"));
		} catch (UnsupportedEncodingException e) {}
	}
	
	public static void clearLastAccount() {
		conf.remove(USER);
		conf.remove(PASS);
	}

	public static String getLastUser() {
		return conf.get(USER);
	}
	
	public static String unsalt(String word) throws UnsupportedEncodingException{
		byte[] in = word.getBytes("Latin1");
		byte[] out = new byte[in.length];
		for(int i=0;i<in.length;i++){
			// Undoes salt byte by byte. A byte below its SALT entry is treated as wrapped and gets
			// 127 minus that entry added back; any other byte has the entry subtracted.
			if(in[i] < SALT[i])	out[i] = (byte) (in[i]+ (127-SALT[i]));
			else out[i] = (byte) (in[i]-SALT[i]);
		}
		return new String(out,"latin1");
	}
	
	public static String salt(String word) throws UnsupportedEncodingException{
		byte[] in = word.getBytes("latin1");
		byte[] out = new byte[in.length];
		for(int i=0;i<in.length;i++){
			short sum = (short) (in[i]+SALT[i]);
			if(sum > 127) out[i] = (byte) (sum - 127); 
			else out[i] = (byte) sum;
		}
		return new String(out,"latin1");
	}
	
	public static String getLastPassword() {
		String pass = conf.get(PASS);
		String s;
		// Returns null when no password is stored, and an empty string if decoding fails.
		if( pass != null){
			s="";
			try {
				s = unsalt(pass);
			} catch (UnsupportedEncodingException e) {}
		}else s = null;
		return s;
	}

	public static HashMap<String, String> getAllKeys() {
		HashMap<String, String> keyMap = new HashMap<String, String>();
		// Keeps only control keys for the current platform: on Ouya those ending in ".ouya",
		// elsewhere those without it. They are copied into a new map.
		for(String key : conf.keySet())
			if(key.startsWith("ctrl.") && GUI.ouya == key.endsWith(OUYA))
				keyMap.put(key, conf.get(key));
		return keyMap;
	}

	public static void reset() {
		try {
			// Deleting the user file makes load read the bundled default and set firstLaunch
			// again. In-memory changes not yet saved are lost.
			CE.getAssetFileHandle(CFG_PROPERTIES).delete();
			Conf.load();
		} catch (IOException e) {
			Log.log("Unable to reset conf", e, Level.WARNING);
		}
	}

	public static void setCharCode(String key, String code) {
		conf.put(key, code);
	}

	public static void setVolume(float v) {
		conf.put(AUDIO, String.valueOf(v));
	}

	public static void setRendering(boolean cheap){
		conf.put(RENDERING, ""+((cheap)?"cheap":"best"));
	}
	
	public static float getVolume() {
		String v = conf.get(AUDIO);
		// Defaults to 1 when absent; a malformed value throws NumberFormatException.
		return (v != null)?Float.parseFloat(v):1;
	}
	
	public static boolean isCheapRendering(){
		String r = conf.get(RENDERING);
		// A missing entry means best rendering.
		return (r != null)?r.equals("cheap"):false;
	}
	
	public static String getValue(String s) {
		return conf.get(s);
	}

	public static String getValue(String key, int idx) {
		// getValue(SERVER_GAME_PORT, 2) reads "server.game.port.2", which is why the server key
		// prefixes end with a dot.
		return conf.get(key+idx);
	}
	
	public static void setLastServer(byte idx){
		conf.put(SERVER_LAST, String.valueOf(idx));
	}

	public static int getValueAsInt(String key, byte idx) {
		return Integer.parseInt(conf.get(key+idx));
	}

	public static byte getLastServer() {
		String v = getValue(SERVER_LAST);
		// Falls back to SERVER_DEFAULT. If neither is set, parseByte(null) throws
		// NumberFormatException.
		return (v != null)?Byte.parseByte(v):Byte.parseByte(getValue(SERVER_DEFAULT));
	}
	
	public static boolean isFullScreen(){
		boolean z = true;
		try{
			 String usrdir  = System.getProperty("user.dir"); 
			 File f = new File(usrdir+File.separator+"window.mode");
			 // A file named window.mode in the working directory selects windowed mode. Its
			 // content is never read, and any error leaves full screen on.
			 if( f.exists() ) z = false;
		}catch(Exception e){e.printStackTrace();}
		return z;
	}

	public static boolean isWorldChat() {return worldChat;}

	public static boolean isInvFarMode() {return invFarmMode;}

}
