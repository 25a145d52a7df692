// Stand-in for the social server, which cannot be had: sign-in tokens, contacts, who is online and clans in memory; relays messages and voice.
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.valrofen.SPLUG;
import net.valrofen.common.CSTE;

/**
 * Speaks the protocol of SocialPlug, Client2SocialEncoder and Social2ClientDecoder, one thread per
 * connection: a 4-byte length that counts itself, a 2-byte code, then the fields; strings are a
 * one-byte length and latin1 bytes, lists an int count.
 */
public class SocialServer extends Thread {
	/** The social stand-in of this machine, which the asset stand-in's /token signs in to. */
	public static volatile SocialServer running;

	final ServerSocket server;
	/** The game stand-in, whose accounts sign in and whose characters name their clans. */
	final GameServer game;
	/** The avatar of the game data, sent for every account. */
	final File avatar;
	final Random rnd = new SecureRandom();
	/** The last token /token handed out, by account. */
	final Map<String, Long> tokens = new ConcurrentHashMap<>();
	final Map<String, Link> online = new ConcurrentHashMap<>();
	final Map<String, List<String>> vips = new ConcurrentHashMap<>(), bans = new ConcurrentHashMap<>();
	/** Clans as the game's clan feed tells them (joins and kicks), by account. */
	final Map<String, String> clans = new ConcurrentHashMap<>();

	public SocialServer(File dataDir, GameServer game) throws IOException {
		super("social-server");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dataDir, "server.dat"))) {
			p.load(in);
		}
		String port = p.getProperty("server.social.port." + p.getProperty("server.default", "0"));
		server = new ServerSocket(port == null ? SPLUG.SOCIAL_SERV_PORT : Integer.parseInt(port.trim()));
		this.game = game;
		avatar = new File(dataDir, "avatar.png");
		running = this;
	}

	/** Answers /token?&lt;user&gt;_&amp;&lt;URL-encoded password&gt;: a token for a game account and its password, else ko. */
	static String token(String query) {
		SocialServer s = running;
		int i = query == null ? -1 : query.indexOf("_&");
		if (s == null || i < 0)
			return "ko";
		String user = query.substring(0, i);
		GameServer.Account a = s.game.accounts.get(user);
		byte[] pass = URLDecoder.decode(query.substring(i + 2), StandardCharsets.UTF_8).getBytes(StandardCharsets.ISO_8859_1);
		if (a == null || !Arrays.equals(a.password, pass))
			return "ko";
		long t = 1 + (s.rnd.nextLong() >>> 1);
		s.tokens.put(user, t);
		return String.valueOf(t);
	}

	/** Ends an account's link, as a network fault would. */
	public void drop(String account) throws IOException {
		Link l = online.get(account);
		if (l != null)
			l.socket.close();
	}

	@Override
	public void run() {
		try {
			while (true)
				new Link(server.accept()).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The clan the feed last gave an account, else its clan in the game. */
	String clan(String account) {
		String c = clans.get(account);
		GameServer.Account a = game.accounts.get(account);
		return c != null ? c : a != null ? a.character.guild : "";
	}

	/** Sends a frame to each named account that is online. */
	void toAll(Collection<String> accounts, byte[] frame) {
		for (String a : accounts) {
			Link l = online.get(a);
			if (l != null)
				l.send(frame);
		}
	}

	/** message (code 4): sender, text, receiver ("&lt;&gt;" when it was said to the reader alone). */
	static byte[] message(String from, String text, String receiver) {
		return new Out(4).str(from).str(text).str(receiver).frame();
	}

	/** One frame to a client, written field by field. */
	static class Out {
		final ByteBuffer b = ByteBuffer.allocate(SPLUG.SOCIAL_MSG_SIZE);

		Out(int code) {
			b.putInt(0).putShort((short) code);
		}

		Out str(String s) {
			b.put((byte) s.length()).put(s.getBytes(StandardCharsets.ISO_8859_1));
			return this;
		}

		Out strs(Collection<String> l) {
			b.putInt(l.size());
			l.forEach(this::str);
			return this;
		}

		Out bytes(byte[] v) {
			b.putInt(v.length).put(v);
			return this;
		}

		byte[] frame() {
			b.putInt(0, b.position());
			return Arrays.copyOf(b.array(), b.position());
		}
	}

	/** One client; it holds the account once authenticate took its token. */
	class Link extends Thread {
		final Socket socket;
		final OutputStream out;
		String account;
		ByteBuffer in;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				DataInputStream din = new DataInputStream(socket.getInputStream());
				while (true) {
					int len = din.readInt();
					if (len < 6 || len > SPLUG.SOCIAL_MSG_SIZE)
						break;
					byte[] frame = new byte[len];
					din.readFully(frame, 4, len - 4);
					in = ByteBuffer.wrap(frame, 4, len - 4);
					if (!handle(in.getShort()))
						break;
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				if (account != null)
					online.remove(account, this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void send(byte[] frame) {
			synchronized (out) {
				try {
					out.write(frame);
					out.flush();
				} catch (IOException e) {
					// its reader ends the connection
				}
			}
		}

		String str() {
			byte[] s = new byte[in.get() & 0xff];
			in.get(s);
			return new String(s, StandardCharsets.ISO_8859_1);
		}

		List<String> strs() {
			List<String> l = new ArrayList<>();
			for (int n = in.getInt(); n > 0; n--)
				l.add(str());
			return l;
		}

		/** Handles one message; false ends the connection. */
		boolean handle(short code) {
			if (code == 0) { // authenticate(account, token): contacts answer it
				String a = str();
				if (!Long.valueOf(in.getLong()).equals(tokens.get(a)))
					return false;
				account = a;
				online.put(a, this);
				contacts();
				return true;
			}
			if (code == 1) { // getAvatar(key, wr): the game data's avatar
				String key = str();
				byte[] data;
				try {
					data = Files.readAllBytes(avatar.toPath());
				} catch (IOException e) {
					data = new byte[0];
				}
				send(new Out(2).bytes(data).str(key).frame());
				return true;
			}
			if (account == null)
				return true;
			switch (code) {
			case 2: { // getOnlineAccounts: sendOnlines(accounts, clans)
				List<String> accounts = new ArrayList<>(new TreeSet<>(online.keySet())), cs = new ArrayList<>();
				for (String a : accounts)
					cs.add(clan(a));
				send(new Out(3).strs(accounts).strs(cs).frame());
				break;
			}
			case 3: { // uptStatus(list, status): the list of VIPs or of banned accounts, answered with contacts
				List<String> list = strs();
				boolean vip = in.get() == CSTE.STATUS_VIP;
				(vip ? vips : bans).put(account, list);
				// a contact is in one list at most
				List<String> other = (vip ? bans : vips).get(account);
				if (other != null)
					other.removeAll(list);
				contacts();
				break;
			}
			case 4: { // message(text, to): to the account named, unless it banned the sender
				String text = str(), to = str();
				if (!bans.getOrDefault(to, List.of()).contains(account))
					toAll(List.of(to), message(account, text, "<>"));
				break;
			}
			case 5: // message2Clan(text)
				toClan(null, message(account, str(), "<" + clan(account) + ">"));
				break;
			case 7: { // joinClan(account, inOut, text): the game's feed of a join or a kick in the sender's clan
				String a = str();
				boolean join = in.get() != 0;
				String clan = clan(account);
				if (join)
					clans.put(a, clan);
				toClan(a, message(a, str(), "<" + clan + ">"));
				if (!join)
					clans.put(a, "");
				break;
			}
			case 8: { // message2Party(text, to)
				String text = str();
				toAll(strs(), message(account, text, "<>"));
				break;
			}
			case 9: { // promotion(account, text): the game's feed of a new leader in the sender's clan
				String a = str();
				toClan(a, message(a, str(), "<" + clan(account) + ">"));
				break;
			}
			case 10: { // voip(data, party): voice(data, talker) to the party
				byte[] data = new byte[in.getInt()];
				in.get(data);
				toAll(strs(), new Out(5).bytes(data).str(account).frame());
				break;
			}
			default: // createClan: clans are made in the game
			}
			return true;
		}

		/** contacts(bans, vips) of this account. */
		void contacts() {
			send(new Out(0).strs(bans.getOrDefault(account, List.of())).strs(vips.getOrDefault(account, List.of())).frame());
		}

		/** Sends a frame to the online members of this account's clan, and to one more account if named, the sender aside. */
		void toClan(String also, byte[] frame) {
			String clan = clan(account);
			List<String> to = new ArrayList<>();
			for (String a : online.keySet())
				if (!a.equals(account) && (a.equals(also) || clan.length() > 0 && clan.equals(clan(a))))
					to.add(a);
			toAll(to, frame);
		}
	}
}
