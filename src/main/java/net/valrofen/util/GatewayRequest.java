/*
 * Builds a gateway URL from Client.updateServer, a handler path and query parameters, then fetches
 * it over HTTP or HTTPS into either a string or an asset file. The constructor fixes the URL once.
 * getResToStr and getResToFile then call execute, which loops over connection attempts, counts
 * failures in retry and sleeps between them. The shared StringBuilder first holds the URL text.
 * readResponseAsString later clears it and fills it with the response body, which execute returns.
 */
package net.valrofen.util;

import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import net.ce.CE;
import net.ce.I18N;
import net.ce.Log;
import net.valrofen.Client;
import net.valrofen.LoginSpot;

public class GatewayRequest {
	
	private FileHandle file;
	/**
	 * Failure counter checked by execute: each failed attempt adds one, and the request gives up
	 * once the counter reaches 10. The first constructor starts it at 10, so its first failure
	 * throws. A start of 5 allows five attempts and a start of 0 allows ten.
	 */
	byte retry = 0;
	private final StringBuilder sb = new StringBuilder();
	private boolean ssl;

	private URL url;

	public GatewayRequest(boolean ssl, String handlerPath, Object... params) throws IOException  {
		retry = 10;
		this.ssl = ssl;
		String protocole;
		if (ssl) {
			protocole = "https://";
		} else {
			protocole = "http://";
		}
		sb.append(protocole).append(Client.updateServer)
				.append(handlerPath).append("?");
		// Each parameter is followed by "_&" and the trailing pair is cut below, so params "a" and
		// "b" give the query "a_&b".
		for (Object param : params) {
			sb.append(param).append("_&");
		}
		if (params.length > 0) {
			sb.delete(sb.length() - 2, sb.length());
		}
		this.url = new URL(sb.toString());
	}
	
	public GatewayRequest(byte retry, boolean ssl, String handlerPath, Object... params) throws IOException  {
		this(ssl, handlerPath, params);
		this.retry = retry;
	}
	
	private void readResponseAsFile(URLConnection con) throws IOException {
		byte[] buffer = new byte[1 << 10];
		InputStream content = con.getInputStream();
		// append starts false and notAppended true, so the first chunk overwrites the file. After
		// each write append takes the value of notAppended, so every later chunk is appended.
		for (boolean append = false, notAppended = !(append = false);;) {
			int read = content.read(buffer);
			if (read == -1) {
				break;
			}
			file.writeBytes(buffer, 0, read, append);
			if (!(append = notAppended)) {
				notAppended = !(append = false);
			}
		}
		content.close();
	}
	
	private void readResponseAsString(URLConnection con) throws IOException {
		char[] buffer = new char[1 << 10];
		Reader content = new InputStreamReader(con.getInputStream());
		// Clears the URL text held since construction so that the builder holds only the response
		// body.
		sb.delete(0, sb.length());
		for (;;) {
			int read = content.read(buffer);
			if (read == -1) {
				break;
			}
			sb.append(buffer, 0, read);
		}
		content.close();
	}
	
	private SSLSocketFactory getSocketFactory() {
		SSLSocketFactory socketFactory = null;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null arguments make the TLS context use the default key managers, trust managers and
			// random source; if setup throws, null is returned.
			context.init(null, null, null);
			socketFactory = context.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return socketFactory;
	}

	/**
	 * Writes the response into the given asset file.
	 * 
	 * @param file
	 * @throws IOException
	 */
	public void getResToFile(String file) throws IOException {
		if (!isRelativeAssetPath(file)) {
			throw new IOException("Invalid asset file name : " + file);
		}
		this.file = CE.getAssetFileHandle(file);
		execute(true);
	}

	/**
	 * Rejects null, paths starting with a slash or backslash, absolute paths, and any segment
	 * equal to ".." under either separator, so "maps/a.png" passes and "maps/../x" does not.
	 */
	private static boolean isRelativeAssetPath(String path) {
		if (path == null || path.startsWith("/") || path.startsWith("\\")
				|| new File(path).isAbsolute()) {
			return false;
		}
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	public String getResToStr() throws IOException {
		return execute(false);
	}

	private String execute(boolean toFile) throws IOException {
		// the query may carry credentials, so it is left out of the log
		Log.log("Sending request to gateway : " + url.getProtocol() + "://" + url.getAuthority() + url.getPath(), Level.INFO);
		while (true) {
			try {
				if (ssl) {
					HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
					con.setSSLSocketFactory(this.getSocketFactory());
					con.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setRequestMethod("GET");
					con.connect();
					OutputStream os = con.getOutputStream();
					os.write(new byte[] {});
					if (toFile) {
						this.readResponseAsFile(con);
					} else {
						this.readResponseAsString(con);
					}
					con.disconnect();
				} else {
					URLConnection conn = this.url.openConnection();
					conn.setConnectTimeout(8000);
					try {
						conn.connect();
					} catch (SocketTimeoutException ste) {
						// With no recorded update the login screen is set to FATAL before
						// rethrowing, and the outer catch still counts this as a failed attempt.
						// Otherwise the timeout is swallowed and reading proceeds.
						if (NetUpdater.lastUpt == 0) {
							LoginSpot ls = (LoginSpot) Client.instance.spot();
							ls.uiState = LoginSpot.LoginState.FATAL;
							ls.popup(I18N.getGUILabel("errmsg.server.close"));
							throw ste;
						}
					}					
					if (toFile) {
						this.readResponseAsFile(conn);
					} else {
						this.readResponseAsString(conn);
					}
				}
				break;
			} catch (Exception e) {
				// Any failure lands here, including a failed read. An InterruptedException during
				// the 4-second pause is ignored and the loop tries again.
				retry++;
				if (retry >= 10) {
					throw new IOException("Unable to perform request");
				}
				Log.log("Retry...", e, Level.WARNING);
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e1) {
				}
			}
		}
		return sb.toString();
	}
}
