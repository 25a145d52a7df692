/*
 * Acts as a second social client inside the test JVM. The constructor gets a token over HTTP,
 * opens a socket, starts a reader thread and authenticates, and returns only once the server's
 * contacts have arrived. The reader thread decodes each frame, and the decoder callbacks append a
 * record to the shared got list. Test threads call await to take records out, so every access to
 * got locks that list.
 */
package net.valrofen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.britenix.floods.FloodsException;
import net.valrofen.ds.Client2SocialEncoder;
import net.valrofen.ds.Social2ClientDecoder;
import net.valrofen.util.GatewayRequest;

/**
 * The other player on the social server for the tests: it signs in through /token, speaks the social
 * protocol over its own socket with the project's Client2SocialEncoder and records, in order, every
 * message its decoder receives.
 */
public class SocialPeer extends Social2ClientDecoder {
	/**
	 * Every message is written by this encoder into a fresh buffer from buf.
	 */
	public static final Client2SocialEncoder E = Client2SocialEncoder.instance;

	final Socket socket;
	final OutputStream out;
	final List<Object[]> got = new ArrayList<Object[]>();
	public final String user;

	/** The answer of /token for this user and password, as SocialInitiator asks it. */
	public static String token(String user, String password) throws Exception {
		// The password is URL-encoded; the answer comes back as text, which SocialTest shows is
		// "ko" for a wrong password.
		return new GatewayRequest(true, "/token", user, URLEncoder.encode(password, "UTF-8")).getResToStr();
	}

	/** Signs in, connects, authenticates with the token and waits for its contacts. */
	public SocialPeer(String user, String password) throws Exception {
		this.user = user;
		// A non-numeric answer makes parseLong throw, so a failed sign-in fails the constructor.
		long token = Long.parseLong(token(user, password));
		socket = new Socket(SPLUG.SOCIAL_SERV, SPLUG.SOCIAL_SERV_PORT);
		out = socket.getOutputStream();
		// The reader starts before authenticate so the contacts reply is recorded; as a daemon it
		// never keeps the JVM alive.
		Thread reader = new Thread(this::read, "social-peer-" + user);
		reader.setDaemon(true);
		reader.start();
		send(E.authenticate(buf(), token, user));
		await("contacts");
	}

	public ByteBuffer buf() {
		// A new buffer of the protocol's message size on each call.
		return ByteBuffer.allocate(SPLUG.SOCIAL_MSG_SIZE);
	}

	/** Sends a message that an encoder method wrote. */
	public void send(ByteBuffer b) throws IOException {
		// Writes from index 0 up to the limit, so the encoder must leave the message's end at the
		// limit; the position is not used.
		out.write(b.array(), 0, b.limit());
		out.flush();
	}

	public void close() throws IOException {
		socket.close();
	}

	void read() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				// The length read counts its own four bytes, the 4 that getMsgSize returns, so the
				// body fills from index 4 and the first four stay zero; a length of 12 reads 8
				// more bytes.
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame, 4, frame.length - 4);
				decode(frame);
			}
		} catch (IOException | FloodsException e) {
			// closed
		}
	}

	void got(Object... msg) {
		synchronized (got) {
			got.add(msg);
			// Wakes any await blocked on the list.
			got.notifyAll();
		}
	}

	/** Takes the first message of this name not taken yet, waiting up to 20 s: its name, then its fields. */
	public Object[] await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		synchronized (got) {
			while (System.currentTimeMillis() < end) {
				// Scans oldest first, so two messages with the same name come out in arrival
				// order; returning right after the remove avoids iterating a changed list.
				for (Object[] m : got)
					if (m[0].equals(name)) {
						got.remove(m);
						return m;
					}
				// Waits at most 100 ms at a time, so the deadline is checked even when nothing
				// arrives.
				got.wait(100);
			}
		}
		throw new AssertionError(user + " got no " + name);
	}

	@Override
	public byte getMsgSize() {
		return 4;
	}

	@Override protected void contacts(String[] vips, String[] bans) { got("contacts", vips, bans); }
	@Override protected void discardAvatarCache(String key) { got("discardAvatarCache", key); }
	@Override protected void sendAvatar(String key, byte[] bytes) { got("sendAvatar", key, bytes); }
	@Override protected void sendOnlines(String[] onlines, String[] clans) { got("sendOnlines", onlines, clans); }
	@Override protected void message(String key, String receiver, String text) { got("message", key, receiver, text); }
	@Override protected void voice(String key, byte[] bytes) { got("voice", key, bytes); }
}
