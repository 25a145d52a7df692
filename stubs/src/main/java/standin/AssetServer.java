// Stand-in for the asset server: serves the game-data folder and the hot classes over HTTP (/upt, /home/assets/) and answers HTTPS /token, /shop, /steam.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AssetServer {

	public static final String PASSWORD = "standin";
	static final String VERSION = "011";
	static final String[] DEVICES = {"sr", "mr", "wr"};

	final Path dir;
	final File keyStore, trustStore;
	final HttpServer http;
	final HttpsServer https;

	public AssetServer(File dataDir, File certDir) throws Exception {
		this(dataDir, certDir, 80, 443);
	}

	public AssetServer(File dataDir, File certDir, int httpPort, int httpsPort) throws Exception {
		dir = dataDir.toPath().toAbsolutePath().normalize();
		keyStore = new File(certDir, "service.p12");
		trustStore = new File(certDir, "truststore.p12");
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/upt", ex -> reply(ex, 200, update(ex.getRequestURI().getRawQuery())));
		http.createContext("/home/assets/", this::asset);
		https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(certDir)));
		https.createContext("/token", ex -> reply(ex, 200, SocialServer.token(ex.getRequestURI().getRawQuery())));
		https.createContext("/shop", ex -> reply(ex, 200, "false"));
		https.createContext("/steam", ex -> reply(ex, 200, "ko"));
	}

	public void start() {
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	public File trustStore() {
		return trustStore;
	}

	/** Answers "011<dev><lastUpt>": the files of this device newer than lastUpt, or UP2DATE. */
	String update(String query) throws IOException {
		if (query == null || !query.startsWith(VERSION))
			return "OUTDATED";
		String dev = query.substring(3, 5);
		long last = Long.parseLong(query.substring(5));
		long newest = last;
		List<String> names = new ArrayList<>();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(dir)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (Path p : files) {
			String name = dir.relativize(p).toString().replace(File.separatorChar, '/');
			long time = p.toFile().lastModified();
			if (time > last && !forOtherDevice(name, dev)) {
				names.add(name);
				newest = Math.max(newest, time);
			}
		}
		for (int i = 0; hotClass("HotClazz" + i + ".class") != null; i++) {
			URLConnection c = hotClass("HotClazz" + i + ".class").openConnection();
			long time;
			try (InputStream in = c.getInputStream()) {
				time = c.getLastModified();
			}
			if (time > last) {
				names.add("HotClazz" + i + ".class");
				newest = Math.max(newest, time);
			}
		}
		return names.isEmpty() ? "UP2DATE" : newest + "$" + String.join(":", names);
	}

	static boolean forOtherDevice(String name, String dev) {
		for (String d : DEVICES)
			if (!d.equals(dev) && name.contains("." + d + "."))
				return true;
		return false;
	}

	/** The game server's hot classes HotClazz0.class, HotClazz1.class...: served as built, from the class path. */
	static URL hotClass(String name) {
		return name.matches("HotClazz\\d+\\.class") ? AssetServer.class.getResource("/" + name) : null;
	}

	void asset(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/home/assets/".length());
		Path p = dir.resolve(name).normalize();
		if (p.startsWith(dir) && Files.isRegularFile(p))
			reply(ex, 200, Files.readAllBytes(p));
		else if (hotClass(name) != null)
			try (InputStream in = hotClass(name).openStream()) {
				reply(ex, 200, in.readAllBytes());
			}
		else
			reply(ex, 404, new byte[0]);
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		reply(ex, code, body.getBytes(StandardCharsets.US_ASCII));
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.getRequestBody().readAllBytes();
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Makes, if missing, a key for service.example and a trust store holding just its certificate. */
	SSLContext sslContext(File certDir) throws Exception {
		if (!keyStore.exists() || !trustStore.exists()) {
			certDir.mkdirs();
			keyStore.delete();
			trustStore.delete();
			File cert = new File(certDir, "service.cer");
			keytool("-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=service.example", "-ext", "SAN=dns:service.example", "-storetype", "PKCS12",
					"-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
			keytool("-exportcert", "-alias", "service", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
					"-file", cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "service", "-file", cert.getPath(), "-storetype", "PKCS12",
					"-keystore", trustStore.getPath(), "-storepass", PASSWORD);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + out);
	}
}
