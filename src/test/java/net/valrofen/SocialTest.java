/*
 * Tests the social features against one shared client session. @BeforeClass starts the servers,
 * creates the accounts, puts pete in sara's game through a GamePeer, and then connects pete and
 * quinn as SocialPeers. JUnit runs the tests in name order, t1 to t7, and each builds on the ones
 * before: t4's party carries t5's voice clip, t6 leaves contacts on the server, and t6 and t7 drop
 * the social link to see what comes back. Quinn is the observer asked who is online.
 */
package net.valrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.badlogic.gdx.scenes.scene2d.ui.Slider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.valrofen.common.Character;
import net.valrofen.util.CompressionUtils;
import net.valrofen.util.VoIP;
import standin.SocialServer;

/**
 * The social jobs, one client start for all: sara plays on the desktop program; pete, in her game and
 * on the social server, and quinn, on the social server only, are the other players.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {
	static GameSpot game;
	static GamePeer peteInGame;
	static SocialPeer pete, quinn;

	@BeforeClass
	public static void twoPlayersLoggedIn() throws Exception {
		Harness.servers();
		GamePeer.account("sara", "sarapass", GamePeer.character(1));
		GamePeer.account("quinn", "quinpass", GamePeer.character(1));
		Character c = GamePeer.character(1);
		// This guild name appears in the clan headers checked in t4.
		c.guild = "Wolves";
		peteInGame = new GamePeer("pete").register("petepass");
		peteInGame.send(GamePeer.E.character(peteInGame.buf(), c, (byte) c.model));
		peteInGame.join(1);
		// Sara enters after pete has joined, so he is already in her game.
		game = GamePeer.enter("sara", "sarapass");
		pete = new SocialPeer("pete", "petepass");
		quinn = new SocialPeer("quinn", "quinpass");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		pete.close();
		quinn.close();
		peteInGame.close();
		Harness.stop();
	}

	/**
	 * Asks over p's own link and takes the next sendOnlines answer, whose field 1 holds the
	 * account names.
	 */
	static List<String> onlines(SocialPeer p) throws Exception {
		p.send(SocialPeer.E.getOnlineAccounts(p.buf()));
		return Arrays.asList((String[]) p.await("sendOnlines")[1]);
	}

	static RecipientGrid.Recipient recipient(String account) {
		return Harness.find(RecipientGrid.Recipient.class, r -> r.account.equals(account));
	}

	/** Opens the chat recipient grid and waits for its list. */
	static void openGrid() throws Exception {
		Harness.click(game.chatAnTime.msg);
		// The grid fills in later; pete's entry is taken as the sign that the list has arrived.
		Harness.await(() -> recipient("pete") != null);
	}

	/** Types a chat line, then sends it to the recipient picked in the grid. */
	static void tell(String recipient, String text) throws Exception {
		// The chat key opens the input line; the recipient is picked after the text is typed.
		Harness.key(GameSpot.ioCtrller.chat);
		Harness.type(text);
		openGrid();
		Harness.click(recipient(recipient));
		Harness.click(Harness.text("Send"));
	}

	/** Touches a slider at this fraction of its width. */
	static void slide(Slider s, float at) throws Exception {
		// Starts from the slider's own x and adds every ancestor except the root. For example, 0.9
		// of a 100-wide slider at x 20 gives 110 before the parents' offsets are added.
		float x = s.x + s.width * at, y = s.y + s.height / 2;
		for (com.badlogic.gdx.scenes.scene2d.Actor a = s.parent; a != null && a.parent != null; a = a.parent) {
			x += a.x;
			y += a.y;
		}
		Harness.touch(s.getStage(), x, y);
	}

	/** Waits until the info bar shows this header and text. */
	static void shown(String header, String text) throws Exception {
		// contentEquals compares the label's CharSequence directly; the wait lasts up to 30 s.
		Harness.await(() -> game.infoBar.msgAvatar != null && header.contentEquals(game.infoBar.header.getText())
				&& text.contentEquals(game.infoBar.text.getText()), 30000);
	}

	@Test
	public void t1_theHallSignsInWithATokenAndLogsInToTheSocialServer() throws Exception {
		Harness.await(() -> Client.instance.socialPlug instanceof SocialPlug);
		Harness.await(() -> onlinesHas("sara"));
		// The /token answer for a wrong password.
		assertEquals("ko", SocialPeer.token("sara", "wrongpas"));
	}

	@Test
	public void t2_theChatRecipientGridListsWhoIsOnline() throws Exception {
		openGrid();
		assertNotNull(recipient("quinn"));
		assertNotNull(recipient("sara"));
		Harness.click(Harness.text("Close"));
		// Close clears the grid's static instance.
		assertNull(RecipientGrid.instance);
	}

	@Test
	public void t3_aPrivateMessageShowsInTheInfoBarWithTheSendersName() throws Exception {
		pete.send(SocialPeer.E.message(pete.buf(), "sara", "hi sara"));
		shown("pete", "hi sara");
		tell("pete", "hi pete");
		// Pete receives sara as the sender and "<>" as the receiver of a private line.
		assertArrayEquals(new Object[] { "message", "sara", "<>", "hi pete" }, pete.await("message"));
	}

	@Test
	public void t4_partyAndClanMessagesReachTheirMembers() throws Exception {
		peteInGame.send(GamePeer.E.partyRequest(peteInGame.buf(), Client.instance.playerId));
		Harness.await(() -> Harness.text("Accept") != null);
		Harness.click(Harness.text("Accept"));
		Harness.await(() -> game.chatAnTime.teamMate1 != null && game.chatAnTime.teamMate1.user.equals("pete"));
		// "@Party" is the grid entry that addresses the whole party.
		tell("@Party", "party at the well");
		assertArrayEquals(new Object[] { "message", "sara", "<>", "party at the well" }, pete.await("message"));

		// pete's clan takes sara in, as the game tells its clan feed, then talks to the clan
		pete.send(SocialPeer.E.joinClan(pete.buf(), "sara", "joined the clan.", true));
		pete.send(SocialPeer.E.message2Clan(pete.buf(), "clan meets at dusk"));
		// Both headers carry the clan name from pete's character.
		shown("sara to <Wolves>", "joined the clan.");
		shown("pete to <Wolves>", "clan meets at dusk");
	}

	@Test
	public void t5_aVoiceClipGoesToThePartyAndPlaysWhenOneArrives() throws Exception {
		// The chat button records a clip and sends it to the party; pete gets 32000 zero samples,
		// checked after decompressing.
		Harness.click(game.chatAnTime.chat);
		Object[] voice = pete.await("voice");
		assertEquals("sara", voice[1]);
		assertArrayEquals(new short[32000], CompressionUtils.uncompress((byte[]) voice[2]));

		Harness.await(() -> VoIP.instance.state == VoIP.STATE.WAITING);
		// a clip that does not decompress is passed over, and the next one plays
		pete.send(SocialPeer.E.voip(pete.buf(), new String[] { "sara" }, new byte[] { 1, 2, 3 }));
		pete.send(SocialPeer.E.voip(pete.buf(), new String[] { "sara" }, CompressionUtils.compress(new short[32000])));
		long start = System.currentTimeMillis();
		// The clip must still be playing more than 1 s after sending and must finish no sooner
		// than 3.5 s after it.
		Harness.await(() -> VoIP.instance.state == VoIP.STATE.PLAYING && System.currentTimeMillis() - start > 1000);
		Harness.await(() -> VoIP.instance.state == VoIP.STATE.WAITING);
		assertTrue(System.currentTimeMillis() - start > 3500);
	}

	@Test
	public void t6_contactsMarkedVipOrBannedComeBack() throws Exception {
		openGrid();
		// One slider sets the selected recipient's status: near the right end gives VIP, near the
		// left gives Blocked.
		Slider status = Harness.find(BrowsableSlider.class, s -> true);
		Harness.click(recipient("pete"));
		slide(status, 0.9f);
		Harness.await(() -> Harness.text("VIP") != null);
		// quinn, a VIP then blocked, is in one list only
		Harness.click(recipient("quinn"));
		slide(status, 0.9f);
		// Quinn becomes a VIP first, then is blocked, which moves him from vips to bans.
		Harness.await(() -> ((SocialPlug) Client.instance.socialPlug).vips.contains("quinn"));
		slide(status, 0.1f);
		Harness.await(() -> Harness.text("Blocked") != null);
		Harness.click(Harness.text("Close"));

		// the next login gets them from the social server
		SocialPlug old = (SocialPlug) Client.instance.socialPlug;
		// Dropping sara ends her social session; the client builds a new plug whose lists come
		// from the server.
		SocialServer.running.drop("sara");
		Harness.await(() -> Client.instance.socialPlug instanceof SocialPlug && Client.instance.socialPlug != old
				&& ((SocialPlug) Client.instance.socialPlug).vips.contains("pete"), 20000);
		assertEquals(Arrays.asList("quinn"), ((SocialPlug) Client.instance.socialPlug).bans);
		assertEquals(Arrays.asList("pete"), ((SocialPlug) Client.instance.socialPlug).vips);
	}

	@Test
	public void t7_theSocialLinkDropsAndReconnectsAtMostEvery10sWhileTheGameGoesOn() throws Exception {
		Harness.await(() -> onlinesHas("sara"));
		// The static time of the last connection attempt; its gap across the drop shows the wait
		// between attempts.
		long lastAttempt = SocialPlug.lastConAttempt;
		SocialServer.running.drop("sara");
		Harness.await(() -> !onlinesHas("sara"));
		// Up to 30 s, which leaves room for the 10 s wait between attempts.
		Harness.await(() -> onlinesHas("sara"), 30000);
		assertTrue(SocialPlug.lastConAttempt - lastAttempt >= 10000);
		// the game went on: its screen, and its link, over which pete's chat still arrives
		assertSame(game, Client.instance.spot());
		// Pete's line over the game link shows as "pete:still here", so that link stayed up during
		// the drop.
		peteInGame.send(GamePeer.E.say(peteInGame.buf(), "still here"));
		Harness.await(() -> Harness.text("pete:still here") != null);
	}

	static boolean onlinesHas(String account) {
		try {
			// Checked exceptions become AssertionError so this method can be used inside await
			// lambdas.
			return onlines(quinn).contains(account);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
