/*
 * Reaches the Steamworks Java binding only through reflection, so the game still runs when that
 * library is absent. isSteamAvailable loads and initialises SteamAPI, and it must succeed first
 * because the other calls use that class. requestSteamID must run before getSteamID, which reads
 * the user object that requestSteamID stores. Each Steam object gets a proxy callback that ignores
 * every event, and the runCallbacks method is looked up once and shared in a static field.
 */
package net.valrofen.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SteamHelper {
	public static Class steamAPI; 
	public static Object apiusr;   	
	public static Method  callback;
	public static String steamID;
	private static final Object[] VOID = new Object[0];
	
	public static boolean checked = false;
	
	/**
	 * The check runs only once. Availability depends only on whether the SteamAPI class loaded,
	 * because any exception, including one thrown by init, is swallowed.
	 */
	public static boolean isSteamAvailable() {
		boolean available = true;
		
		if (checked) {
			if (steamAPI == null) available = false;
		} else {
			try {
				steamAPI = Class.forName("com.codedisaster.steamworks.SteamAPI");
				Method m = steamAPI.getMethod("init");
				m.invoke(null, VOID);						// Init SteamApi
			} catch (Exception e) { }
			
			checked = true;
			if (steamAPI == null) available = false;
		}
		
		return available;
	}
 	
	public static void requestSteamID() throws Exception {
		Class c =Class.forName("com.codedisaster.steamworks.SteamUserCallback"); 
		Object cb = Proxy.newProxyInstance(c.getClassLoader(), new Class[] {c}, new ProxyListener());
		Class<?> apiusrc =Class.forName("com.codedisaster.steamworks.SteamUser"); 
		Constructor<?> cons = apiusrc.getConstructor(c);
		apiusr = cons.newInstance(cb);
	}
	
	public static void overlayBrowser(String url) throws Exception {
		Class c =Class.forName("com.codedisaster.steamworks.SteamFriendsCallback"); 
		Object cb = Proxy.newProxyInstance(c.getClassLoader(), new Class[] {c}, new ProxyListener());
		Class<?> api =Class.forName("com.codedisaster.steamworks.SteamFriends"); 
		Constructor<?> cons = api.getConstructor(c);
		Object apiO = cons.newInstance(cb);
		// Callbacks are pumped before the overlay opens, and the friends object is disposed
		// afterwards, with any failure there ignored.
		if (callback ==null) callback = steamAPI.getMethod("runCallbacks");
		callback.invoke(steamAPI, VOID);
 		Method m1 = api.getMethod("activateGameOverlayToWebPage",String.class);
 		m1.invoke(apiO,url);
 		
 		try {
 			Method m =api.getMethod("dispose");
	 		m.invoke(apiO,VOID);
 		} catch (Exception e) { }
	}
	
	public static String getSteamID() throws Exception {
		if (steamID != null) return steamID;
		
		if (callback ==null) callback = steamAPI.getMethod("runCallbacks");
		callback.invoke(steamAPI, VOID); 

		// The ID is the native handle of the user's SteamID object, turned into a string; the user
		// object is disposed after the read.
		Method m1 = apiusr.getClass().getMethod("getSteamID");
 		Object o1 = m1.invoke(apiusr,VOID);
 		Method m2 = o1.getClass().getMethod("getNativeHandle");
 		String id = String.valueOf(m2.invoke(o1,VOID));
 		
 		try {
 			Method m =apiusr.getClass().getMethod("dispose");
	 		m.invoke(apiusr,VOID);
 		} catch (Exception e) { }
 		
 		return id;
	}
	
	
	public static class ProxyListener implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			return null;}
	}
}
