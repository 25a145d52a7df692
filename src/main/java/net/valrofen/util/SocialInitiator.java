/*
 * Logs into the social service on a background thread. The user name and URL-encoded password go
 * to the gateway's /token handler over HTTPS. Any reply other than "ko" or "down" is used as the
 * token to authenticate a new SocialPlug stored on Client.instance. connect starts the thread and
 * sets connecting; success clears connecting, while failure sets initFail instead.
 */
package net.valrofen.util;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.logging.Level;

import net.ce.Log;
import net.valrofen.Client;
import net.valrofen.SPLUG;
import net.valrofen.SocialPlug;

public class SocialInitiator extends Thread {
	
	public static SocialInitiator initiator;
	public static boolean initFail = false, connecting = false;

	@Override
	public void run() {
		try {
			String p = URLEncoder.encode(Client.instance.pass,"UTF-8");
			String response = new GatewayRequest(true, "/token", Client.instance.user, p).getResToStr();
			// The check ignores case, and the reply text itself is passed to authenticate.
			if (!response.equalsIgnoreCase("ko") && !response.equalsIgnoreCase("down")) {
				Client.instance.socialPlug = new SocialPlug(
						InetAddress.getByName(SPLUG.SOCIAL_SERV), SPLUG.SOCIAL_SERV_PORT);
				Client.instance.socialPlug.authenticate(response);
				connecting = false;
				return;
			} else {
				Log.log("Unable to connect to social server : response="
						+ response, Level.WARNING);
			}
		} catch (Exception e) {
			Log.log("Unable to connect to social server : " + e.getMessage(), Level.WARNING);
		}
		initFail = true;
	}

	public static void connect() {
		initiator = new SocialInitiator();
		initiator.start();
		connecting = true;
	}

}
