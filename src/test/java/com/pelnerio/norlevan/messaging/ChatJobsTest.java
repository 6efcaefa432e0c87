/*
 * Runs the chat features against a real XMPP server that scripts start and stop once for the whole
 * class. The app is signed in as 01001, and plain Smack clients play the other phones. Each test
 * begins with signIn or trust. trust resets the app's static singletons as a new process would,
 * points the sign-in reply at the server's port and stores the server's certificate, so both the
 * app and the phones' TLS accept it. Messages the phones receive gather in one shared inbox, where
 * received waits by body and fileOf waits by stanza XML. File tests also name a file server in the
 * REGISTER reply and fetch uploads back through the src element of the message that arrived.
 */
package com.pelnerio.norlevan.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.im.mgroup.BookmarkManager;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupManager;
import com.pelnerio.norlevan.im.mgroup.RoomInfoCache;
import com.pelnerio.norlevan.im.mgroup.VCardSetIQ;
import com.pelnerio.norlevan.screen.ScreenChat;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenScheduleChat;
import com.pelnerio.norlevan.screen.ScreenSearchChat;

import de.duenndns.ssl.MemorizingTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Chat between a signed-in app user (01001) and another phone (a Smack client as 01002) over prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	/**
	 * The start script fills this directory. trust reads the certificate from it, and the stop
	 * script is given the same path.
	 */
	static File dir;
	/**
	 * A free port found once for the class, which the start script's server and every client use.
	 */
	static int port;

	@BeforeClass
	public static void startXmpp() throws Exception {
		dir = Files.createTempDirectory("xmpp").toFile();
		// Binding port 0 lets the system pick a free port. The socket closes at once so that the
		// XMPP server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ProcessBuilder pb = new ProcessBuilder("bash", "stubs/xmpp/start.sh", dir.getPath()).inheritIO();
		pb.environment().put("XMPP_PORT", String.valueOf(port));
		// A non-zero exit from the start script fails the class setup.
		assertEquals(0, pb.start().waitFor());
	}

	@AfterClass
	public static void stopXmpp() throws Exception {
		// The stop script's exit status is not checked.
		new ProcessBuilder("bash", "stubs/xmpp/stop.sh", dir.getPath()).inheritIO().start().waitFor();
	}

	public static void trust() throws Exception {
		// The previous test's statics are cleared first, so the next sign-in sees only the
		// configuration set below.
		newProcess();
		// The sign-in reply will name this port as chat_server.
		TestApp.server().config("chat_server", "127.0.0.1:" + port);
		try (FileInputStream in = new FileInputStream(new File(dir, "sip.crt"))) {
			// The server's certificate goes into the app's memorizing trust manager, which phone
			// also draws its trust from.
			new MemorizingTrustManager(TestApp.app()).storeCert((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
	}

	/** Signs 01001 in with the chat server the sign-in reply gives, having accepted prosody's certificate as the user does. */
	static ScreenHome signIn() throws Exception {
		trust();
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		// Allows up to 30 s for the connection to be both present and authenticated.
		TestApp.waitUntil("xmpp login", 30000, () -> IMService.getConnection() != null && IMService.getConnection().isAuthenticated());
		return home;
	}

	/** The other phone: user id signed in with a plain Smack client, trusting what the app's user accepted. */
	static XMPPTCPConnection phone(String id) throws Exception {
		SSLContext tls = SSLContext.getInstance("TLS");
		// The phone trusts exactly what the app's MemorizingTrustManager holds, which includes the
		// stored server certificate.
		tls.init(null, MemorizingTrustManager.getInstanceList(TestApp.app()), null);
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("sip")
				.setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(port).setCustomSSLContext(tls)
				.setHostnameVerifier((h, s) -> true).setUsernameAndPassword(id, md5("pass" + id.substring(1))).setResource("phone").build());
		c.connect().login();
		// Every message with a body that the phone receives goes into the shared inbox.
		c.addAsyncStanzaListener(st -> inbox.add((Message) st), MessageWithBodiesFilter.INSTANCE);
		return c;
	}

	/**
	 * Shared by all phones in a test and emptied by newProcess, so it never carries messages from
	 * one test into the next.
	 */
	static final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

	static Message received(String body) throws Exception {
		return received(body, 20000);
	}

	static Message received(String body, long ms) throws Exception {
		// The search does not remove messages from the queue, so a later wait can find the same
		// body again.
		TestApp.waitUntil("the phone to get " + body, ms, () -> inbox.stream().anyMatch(m -> body.equals(m.getBody())));
		// Returns the first match, which may be an earlier message with the same body.
		return inbox.stream().filter(m -> body.equals(m.getBody())).findFirst().get();
	}

	/** A new app process: what the last test's process kept in static fields goes with it. */
	static void newProcess() throws Exception {
		java.lang.reflect.Field f = IMService.class.getDeclaredField("connection");
		f.setAccessible(true);
		// The previous connection is shut down at once before the field is cleared, so it no
		// longer talks to the server.
		if (f.get(null) != null) ((XMPPTCPConnection) f.get(null)).instantShutdown();
		f.set(null, null);
		// Each listed singleton's static instance field is nulled, so none of the previous test's
		// objects carry over.
		for (Class<?> c : new Class<?>[] {ReconnectionManager.class, ChatEngine.class, BurnManager.class, BookmarkManager.class, MeetingGroupManager.class, RoomInfoCache.class}) {
			f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		MessageHistory.getInstance().resetInstance();
		inbox.clear();
	}

	/** Opens the chat with partner from home and returns the chat screen. */
	static ScreenChat openChat(String partner) {
		// The chat is started from whatever screen is current.
		ScreenChat.startChat(TestApp.current(), partner);
		return TestApp.waitFor(ScreenChat.class, 10000);
	}

	static void send(ScreenChat chat, String text) {
		TestApp.type(chat, R.id.chat_message_input_edt, text);
		// Typing and then clicking view_action_1 is how the tests send a text.
		TestApp.click(chat, R.id.view_action_1);
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, 32 characters for MD5.
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Test
	public void loginAfterSignInAndReconnectAfterTheConnectionDrops() throws Exception {
		signIn();
		assertEquals("01001", IMService.getConnection().getUser().getLocalpart().toString());
		ScreenChat chat = openChat("01002@sip");
		TextView status = chat.findViewById(R.id.screen_chat_connection_status);
		// The connection's private socket is reached by reflection, so the test can close it
		// underneath the app.
		java.lang.reflect.Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		// The reconnection manager being enabled marks the end of login.
		TestApp.waitUntil("login done", 10000, () -> ReconnectionManager.getInstance().isEnabled());
		TestApp.runFor(1000); // onLoggedIn registers the connection listener
		TestApp.waitUntil("no state shown", 10000, () -> status.getVisibility() != View.VISIBLE);
		((java.net.Socket) socket.get(IMService.getConnection())).close(); // the network drops
		// Recovery means the connection is authenticated again and the status line visibly reads
		// Connected.
		TestApp.waitUntil("reconnected and shown", 30000, () -> IMService.getConnection().isAuthenticated()
				&& "Connected".contentEquals(status.getText()) && status.getVisibility() == View.VISIBLE);
	}

	@Test
	public void textBetweenTheAppAndAnotherPhoneWithReceipts() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("01002");
		ScreenChat chat = openChat("01002@sip");
		send(chat, "hello phone");
		Message got = received("hello phone");
		assertEquals("01001@sip", got.getFrom().asBareJid().toString());
		// The app's history record shares its id with the stanza the phone received.
		NgnHistorySMSEvent mine = MessageHistory.getInstance().findMessageById(got.getStanzaId());
		// The status moves to Sent on the server's acknowledgement, then to Delivered on the
		// phone's receipt.
		TestApp.waitUntil("server ack", 10000, () -> mine.getStatus() == NgnHistoryEvent.StatusType.Sent);
		MessageEventManager.getInstanceFor(phone).sendDeliveredNotification(got.getFrom(), got.getStanzaId());
		TestApp.waitUntil("delivered", 10000, () -> mine.getStatus() == NgnHistoryEvent.StatusType.Delivered);

		text(phone, "hi app");
		TestApp.waitUntil("reply shown", 10000, () -> TestApp.describe(chat).contains("[hi app]"));
		// The composing event refers to the first message's id and must show as typing in the open
		// chat.
		MessageEventManager.getInstanceFor(phone).sendComposingNotification(got.getFrom(), got.getStanzaId());
		TestApp.waitUntil("typing shown", 10000, () -> TestApp.describe(chat).contains("is composing..."));

		// Text left in the input when leaving the chat is restored when the same chat is reopened.
		TestApp.type(chat, R.id.chat_message_input_edt, "unsent words");
		chat.onBackPressed();
		TestApp.waitFor(ScreenHome.class, 5000);
		ScreenChat again = openChat("01002@sip");
		assertEquals("unsent words", ((TextView) again.findViewById(R.id.chat_message_input_edt)).getText().toString());
		phone.disconnect();
	}

	/** The app starts a group chat with the other phone; returns the room that phone is invited to. */
	static MultiUserChat groupWith(XMPPTCPConnection phone) {
		// Invitations the phone receives are queued, and starting the group in the app is what
		// sends one.
		BlockingQueue<MultiUserChat> invites = new LinkedBlockingQueue<>();
		MultiUserChatManager.getInstanceFor(phone).addInvitationListener((c, room, inviter, reason, pw, m, inv) -> invites.add(room));
		// A list of ids, rather than one partner, starts a group chat.
		ScreenChat.startChat(TestApp.current(), new ArrayList<>(Arrays.asList("01002")));
		TestApp.waitUntil("invited", 20000, () -> !invites.isEmpty());
		return invites.poll();
	}

	@Test
	public void groupChatCreateInviteAndTalk() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("01002");
		MultiUserChat room = groupWith(phone);
		assertTrue(room.getRoom().toString().endsWith("@conference.sip"));
		// The app opens the room's chat itself, and the current partner id equals the room JID.
		TestApp.waitUntil("group chat open", 20000, () -> TestApp.current() instanceof ScreenChat
				&& room.getRoom().toString().equals(ScreenChat.getCurrentPartnerId()));
		ScreenChat chat = (ScreenChat) TestApp.current();
		// The phone joins only after being invited, then speaks.
		room.join(Resourcepart.from("01002"));
		room.sendMessage("hello group");
		TestApp.waitUntil("group message shown", 15000, () -> TestApp.describe(chat).contains("[hello group]"));
		send(chat, "hi all");
		// A message sent in the room reaches the phone from the room JID, not from 01001.
		assertEquals(room.getRoom(), received("hi all").getFrom().asBareJid());
		assertTrue(new GroupChatSession(room.getRoom().toString()).leaveChat()); // the room-leave IQ, then leaving
		// Only the phone remains in the room once the app has left.
		TestApp.waitUntil("left", 10000, () -> room.getOccupants().size() == 1);
		phone.disconnect();
	}

	@Test
	public void burnAfterReadingOnBothSides() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("01002");
		ScreenChat chat = openChat("01002@sip");
		((CheckBox) chat.findViewById(R.id.cbBurnMessage)).performClick();
		send(chat, "secret");
		Message got = received("secret");
		assertTrue(got.getExtension("jabber:x:sf:command") != null);
		// The chat is left before the phone reports the message displayed, and the message then
		// disappears from history.
		chat.onBackPressed();
		TestApp.waitFor(ScreenHome.class, 5000);
		MessageEventManager.getInstanceFor(phone).sendDisplayedNotification(got.getFrom(), got.getStanzaId());
		TestApp.waitUntil("burnt once seen", 10000, () -> MessageHistory.getInstance().findMessageById(got.getStanzaId()) == null);

		Message burn = new Message(JidCreate.from("01001@sip"), "their secret");
		burn.setType(Message.Type.chat);
		// The phone's own burn message reuses the extension it received.
		burn.addExtension(got.getExtension("jabber:x:sf:command"));
		phone.sendStanza(burn);
		TestApp.waitUntil("stored", 10000, () -> MessageHistory.getInstance().findMessageById(burn.getStanzaId()) != null);
		ScreenChat again = openChat("01002@sip");
		TestApp.waitUntil("shown", 10000, () -> TestApp.describe(again).contains("[their secret]"));
		again.onBackPressed();
		// A received burn message is removed once it has been shown and the chat is left.
		TestApp.waitUntil("burnt after leaving", 10000, () -> MessageHistory.getInstance().findMessageById(burn.getStanzaId()) == null);
		phone.disconnect();
	}

	@Test
	public void scheduledMessageIsDeliveredWhenDue() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("01002");
		ScreenScheduleChat.start(TestApp.current(), "01002");
		ScreenScheduleChat screen = TestApp.waitFor(ScreenScheduleChat.class, 10000);
		java.util.Calendar due = java.util.Calendar.getInstance();
		// the picker takes whole minutes and the app refuses a lead under 60 s: keep at least 90 s before the steps below
		due.add(java.util.Calendar.MINUTE, due.get(java.util.Calendar.SECOND) < 30 ? 2 : 3);
		TestApp.click(screen, R.id.date);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(due.get(java.util.Calendar.YEAR), due.get(java.util.Calendar.MONTH), due.get(java.util.Calendar.DAY_OF_MONTH));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.click(screen, R.id.time);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(due.get(java.util.Calendar.HOUR_OF_DAY), due.get(java.util.Calendar.MINUTE));
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.type(screen, R.id.content, "see you later");
		// The menu item saves the schedule, and the message then appears in history for 01002.
		shadowOf(screen).clickMenuItem(R.id.menu1);
		TestApp.waitUntil("scheduled", 15000, () -> MessageHistory.getInstance().getEventsByRemoteParty("01002@sip").stream()
				.anyMatch(e -> "see you later".equals(((NgnHistorySMSEvent) e).getContent())));
		screen.sendBroadcast(new Intent("cancelupload")); // an upload's cancel: a text-only task has none to cancel
		TestApp.pump();
		TestApp.click(screen, R.id.view); // the scheduled messages list shows it as a row
		com.pelnerio.norlevan.screen.ScreenScheduledEventExplorer list = TestApp.waitFor(com.pelnerio.norlevan.screen.ScreenScheduledEventExplorer.class, 10000);
		TestApp.waitUntil("listed", 20000, () -> TestApp.describe(list).contains("[see you later]"));
		// Nothing may have reached the phone yet. The wait below allows 180 s for the due time to
		// pass.
		assertTrue(inbox.isEmpty());
		Message got = received("see you later", 180000);
		assertEquals("01001@sip", got.getFrom().asBareJid().toString());
		phone.disconnect();
	}

	@Test
	public void meetingGroupMadeOnAnotherPhoneIsSyncedAtLogin() throws Exception {
		// Only trust here: the phone writes the group's vCard before the app signs in, so login
		// must pick the group up.
		trust();
		XMPPTCPConnection phone = phone("01002");
		VCard card = new VCard();
		card.setJabberId("team1@conference.sip");
		card.setField("group_name", "Team");
		card.setField("creator", "01002");
		card.setField("members", "01001,01002");
		card.setField("status", "created_ok");
		// The vCard-set IQ waits for the server's result, so the group exists before sign-in.
		phone.createStanzaCollectorAndSend(new VCardSetIQ(card)).nextResultOrThrow();
		signIn();
		// The group's id only has to begin with the room JID.
		TestApp.waitUntil("group synced", 20000, () -> MeetingGroupManager.getInstance().getGroups().stream()
				.anyMatch(g -> "Team".equals(g.getName()) && g.getId().startsWith("team1@conference.sip")));
		// a synced group is offered where a caller picks one (nothing in the app opens that screen: started by its intent)
		com.pelnerio.norlevan.screen.ScreenSelectContactFromGroup pick = org.robolectric.Robolectric.buildActivity(
				com.pelnerio.norlevan.screen.ScreenSelectContactFromGroup.class).setup().get();
		android.widget.ListView groups = pick.findViewById(android.R.id.list);
		int team = 0;
		while (!"Team".equals(((org.norlevan.ngn.model.NgnMeetingGroup) groups.getItemAtPosition(team)).getName())) {
			team++;
		}
		// Clicking the row with its own view returns the chosen group's id in the result intent.
		groups.performItemClick(groups.getAdapter().getView(team, null, groups), team, team);
		assertTrue(shadowOf(pick).getResultIntent().getStringExtra("group_id").startsWith("team1@conference.sip"));
		phone.disconnect();
	}

	@Test
	public void newMessageIsNotifiedAndAnsweredFromTheFloatingReply() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("01002");
		// to the app's own resource: sent to the bare id before the app's first presence, it would come back as an
		// offline message, which the app doesn't notify
		Message ring = new Message(IMService.getConnection().getUser(), "ring ring");
		ring.setType(Message.Type.chat);
		phone.sendStanza(ring);
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification text is read from EXTRA_TEXT, and String.valueOf turns a missing text
		// into "null", which simply does not match.
		TestApp.waitUntil("notified", 15000, () -> shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("ring ring")));
		// The window manager's shadow lists views added outside activities. The floating reply is
		// the one with an input field.
		org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(TestApp.app().getSystemService(Context.WINDOW_SERVICE));
		TestApp.waitUntil("floating", 10000, () -> wm.getViews().stream().anyMatch(v -> v.findViewById(R.id.input) != null));
		View floating = wm.getViews().stream().filter(v -> v.findViewById(R.id.input) != null).findFirst().get();
		// The floating view shows the received text before the reply is typed.
		assertEquals("ring ring", ((TextView) floating.findViewById(R.id.content)).getText().toString());
		((TextView) floating.findViewById(R.id.input)).setText("on my way"); // the quick reply
		floating.findViewById(R.id.send).performClick();
		assertEquals("01001@sip", received("on my way").getFrom().asBareJid().toString());
		phone.disconnect();
	}

	@Test
	public void searchFindsAReceivedMessage() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("01002");
		Message m = text(phone, "apple pie tonight");
		TestApp.waitUntil("stored", 15000, () -> MessageHistory.getInstance().findMessageById(m.getStanzaId()) != null);
		TestApp.current().startActivity(new Intent(TestApp.app(), ScreenSearchChat.class)); // nothing in the app opens it yet
		ScreenSearchChat search = TestApp.waitFor(ScreenSearchChat.class, 5000);
		TestApp.type(search, R.id.search_edt, "apple");
		TestApp.waitUntil("found", 10000, () -> TestApp.describe(search).contains("apple pie tonight"));
		// Replacing the query with "banana" must drop the result.
		TestApp.type(search, R.id.search_edt, "banana");
		TestApp.waitUntil("not found", 10000, () -> !TestApp.describe(search).contains("apple pie tonight"));
		phone.disconnect();
	}
	/** What a picker or preview screen hands back to the chat as its result. */
	static void result(android.app.Activity a, int code, Intent data) throws Exception {
		// onActivityResult is protected, so it is invoked by reflection with RESULT_OK and the
		// given request code, and the looper is pumped afterwards.
		java.lang.reflect.Method m = android.app.Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		m.setAccessible(true);
		m.invoke(a, code, android.app.Activity.RESULT_OK, data);
		TestApp.pump();
	}

	/** The file element of the message the phone got whose XML contains what, once it came. */
	static String fileOf(String what) {
		// Matches on the whole stanza XML, so a file name or an address inside the file element
		// can be sought.
		TestApp.waitUntil("the phone to get " + what, 30000, () -> inbox.stream().anyMatch(m -> m.toXML().toString().contains(what)));
		return inbox.stream().map(m -> m.toXML().toString()).filter(x -> x.contains(what)).findFirst().get();
	}

	static String src(String xml) {
		// The greedy prefix makes this take the last src element's text, across lines, and turn
		// &amp; back into &: "f=1&amp;n=2" becomes "f=1&n=2". XML without any src comes back
		// unchanged.
		return xml.replaceAll("(?s).*<src[^>]*>(.*?)</src>.*", "$1").replace("&amp;", "&");
	}

	static byte[] fetch(String xml) throws Exception {
		// Downloads the whole body from the src address.
		try (java.io.InputStream in = new java.net.URL(src(xml)).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Signs the app in with the file server its REGISTER reply names; returns the other phone (01002). */
	static XMPPTCPConnection signedInWithFileServer() throws Exception {
		// The file server is named before sign-in, because the REGISTER reply carries it.
		org.doubango.tinyWRAP.SipStack.setServerHeader("file_server", "http://127.0.0.1:" + TestApp.server().port() + "/m2/");
		signIn();
		return phone("01002");
	}

	@Test
	public void mediaIsUploadedAndReachesTheOtherPhone() throws Exception {
		XMPPTCPConnection phone = signedInWithFileServer();
		ScreenChat chat = openChat("01002@sip");
		File doc = new File(TestApp.app().getCacheDir(), "notes.txt");
		Files.write(doc.toPath(), "meeting notes".getBytes());
		// Request codes select the attachment kind: 20 for a file by URI, 1114 for a picture given
		// by path, caption and mime type, and 17 for contacts sent as a vCard.
		result(chat, 20, new Intent().setData(android.net.Uri.fromFile(doc)));
		// Each upload is checked by fetching it back from the address in the message the phone
		// received.
		assertEquals("meeting notes", new String(fetch(fileOf("notes.txt"))));
		File png = new File(TestApp.app().getCacheDir(), "photo.png");
		Files.copy(new File("src/main/res/drawable/action_message_emoticon.png").toPath(), png.toPath());
		result(chat, 1114, new Intent().putExtra("file_path", png.getPath()).putExtra("caption", "").putExtra("mime", "image/png"));
		assertTrue(Arrays.equals(Files.readAllBytes(png.toPath()), fetch(fileOf("photo.png"))));
		result(chat, 17, new Intent().putStringArrayListExtra("selected_contacts", new ArrayList<>(Arrays.asList("01003"))));
		assertTrue(new String(fetch(fileOf(".vcf"))).startsWith("BEGIN:VCARD"));
		Message photo = new Message(JidCreate.from("01001@sip"), "");
		photo.setType(Message.Type.chat);
		// The phone's photo message points at the file already uploaded, under a new name.
		photo.addExtension(org.jivesoftware.smack.packet.StandardExtensionElement.builder("file", "jabber:client")
				.addElement("type", "photo").addElement("src", src(fileOf("photo.png"))).addElement("name", "back.png").build());
		phone.sendStanza(photo);
		// Gives the stored message's local file. Until the message is stored it gives a file named
		// "null", which does not exist.
		java.util.function.Supplier<File> got = () -> new File(String.valueOf(MessageHistory.getInstance().findMessageById(photo.getStanzaId()) == null ? null
				: MessageHistory.getInstance().findMessageById(photo.getStanzaId()).getLocalPath()));
		TestApp.waitUntil("downloaded", 20000, () -> got.get().exists());
		assertTrue(Arrays.equals(Files.readAllBytes(png.toPath()), Files.readAllBytes(got.get().toPath())));
		Message place = new Message(JidCreate.from("01001@sip"), "");
		place.setType(Message.Type.chat);
		// A location file element carries coordinates and an address but nothing to download.
		place.addExtension(org.jivesoftware.smack.packet.StandardExtensionElement.builder("file", "jabber:client")
				.addElement("type", "location").addElement("location", "48.85,2.35").addElement("address", "Rue de Rivoli").build());
		phone.sendStanza(place);
		TestApp.waitUntil("location shown", 15000, () -> TestApp.describe(chat).contains("Rue de Rivoli"));
		android.widget.ListView shown = chat.findViewById(R.id.screen_chat_listView); // its bubble opens the picture
		for (int i = 0; i < shown.getCount(); i++) {
			// The photo's row is found by identity with the history record, and then its image is
			// clicked.
			if (shown.getItemAtPosition(i) == MessageHistory.getInstance().findMessageById(photo.getStanzaId())) {
				shown.getAdapter().getView(i, null, shown).findViewById(R.id.chat_item_ivImage).performClick();
			}
		}
		// The image browser opens on the downloaded local file.
		assertEquals(got.get().getPath(), TestApp.waitFor(com.pelnerio.norlevan.screen.ScreenImageBrowse.class, 5000).getIntent().getStringExtra("imageurl"));
		phone.disconnect();
	}
	static void touch(View v, int action) {
		// A single-pointer event at 0,0 with down time 0 drives the view's touch handling. The
		// looper is pumped afterwards so the reaction runs.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, 0, 0, 0));
		TestApp.pump();
	}

	@Test
	public void voiceRecordedWhileTheButtonIsHeldIsSentOnRelease() throws Exception {
		XMPPTCPConnection phone = signedInWithFileServer();
		ScreenChat chat = openChat("01002@sip");
		// Held means ACTION_DOWN is sent with no ACTION_UP until later.
		touch(chat.findViewById(R.id.view_action_2), android.view.MotionEvent.ACTION_DOWN); // the voice button, held
		// The recorder lives in a private field of the chat screen, so it is read by reflection
		// through recorderOf.
		java.lang.reflect.Field recorder = ScreenChat.class.getDeclaredField("audioRecorder");
		recorder.setAccessible(true);
		// Waits until the recorder exists and has chosen its output file.
		TestApp.waitUntil("recording", 5000, () -> recorderOf(chat, recorder) != null && recorderOf(chat, recorder).getOutputFile() != null);
		byte[] voice = "AAC voice".getBytes();
		Files.write(recorderOf(chat, recorder).getOutputFile().toPath(), voice); // what the microphone gave (Robolectric's recorder writes nothing)
		touch(chat.findViewById(R.id.view_action_2), android.view.MotionEvent.ACTION_UP);
		// Releasing the button sends the recording, and the uploaded .m4a must hold exactly the
		// bytes written.
		assertTrue(Arrays.equals(voice, fetch(fileOf(".m4a"))));
		phone.disconnect();
	}

	@Test
	public void videoRecordedOnTheCameraScreenIsSent() throws Exception {
		XMPPTCPConnection phone = signedInWithFileServer();
		ScreenChat chat = openChat("01002@sip");
		shadowOf(TestApp.app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true); // the phone's camera
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
		// A low-quality profile for camera 0 gives the recording screen settings to configure its
		// recorder with.
		org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_LOW, org.robolectric.shadows.ShadowCamcorderProfile
				.createProfile(30, android.media.CamcorderProfile.QUALITY_LOW, 2, 2, 192000, 15, 176, 144, 3, 12200, 8000, 1));
		chat.startActivityForResult(new Intent(chat, com.pelnerio.norlevan.screen.ScreenRecordingVideo.class), 19); // as AttachmentPicker.recordVideo
		com.pelnerio.norlevan.screen.ScreenRecordingVideo camera = TestApp.waitFor(com.pelnerio.norlevan.screen.ScreenRecordingVideo.class, 5000);
		android.view.SurfaceView surface = camera.findViewById(R.id.surface_camera);
		// Robolectric never creates the surface, so its callbacks are called by hand to let the
		// screen carry on as it would on a device.
		for (android.view.SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
		}
		TestApp.waitUntil("ready to record", 5000, () -> camera.findViewById(R.id.bt_start_stop).getVisibility() == View.VISIBLE);
		TestApp.click(camera, R.id.bt_start_stop);
		java.lang.reflect.Field recorder = camera.getClass().getDeclaredField("recorder");
		recorder.setAccessible(true);
		byte[] video = "MP4 video".getBytes();
		Files.write(((com.pelnerio.norlevan.media.VideoRecorder) recorder.get(camera)).getOutputFile().toPath(), video); // what the camera gave
		// The second click stops recording and leads to the preview, from which the video is sent.
		TestApp.click(camera, R.id.bt_start_stop);
		TestApp.click(TestApp.waitFor(com.pelnerio.norlevan.screen.ScreenVideoPreview.class, 5000), R.id.send); // sent from its preview
		assertTrue(Arrays.equals(video, fetch(fileOf(".mp4"))));
		phone.disconnect();
	}

	static com.pelnerio.norlevan.audio.AudioRecorder recorderOf(ScreenChat chat, java.lang.reflect.Field recorder) {
		try {
			return (com.pelnerio.norlevan.audio.AudioRecorder) recorder.get(chat);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** The phone's geocoder: one address for any point (Robolectric's knows none). */
	@Implements(android.location.Geocoder.class)
	public static class AddressGeocoder {
		/**
		 * Reports a geocoder as present, so the app attempts lookups.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected java.util.List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
			android.location.Address a = new android.location.Address(java.util.Locale.US);
			a.setAddressLine(0, "Renmin Square");
			a.setLatitude(latitude);
			a.setLongitude(longitude);
			return java.util.Collections.singletonList(a);
		}
	}

	@Test
	@Config(shadows = AddressGeocoder.class)
	public void locationPickedOnTheMapIsSentWithItsAddress() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("01002");
		ScreenChat chat = openChat("01002@sip");
		android.location.LocationManager lm = (android.location.LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		chat.onMenuItemClick(new com.pelnerio.norlevan.chat.MenuPagerAdapter.ActionItem("", 0, 16)); // the attach menu's location
		com.pelnerio.norlevan.maps.BaiduMapTrack map = TestApp.waitFor(com.pelnerio.norlevan.maps.BaiduMapTrack.class, 5000); // no Play services here
		android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		// The pick item shows once the address is known from the geocoder above.
		TestApp.waitUntil("address shown", 10000, () -> shadowOf(map).getOptionsMenu().findItem(R.id.menu1).isVisible());
		assertTrue(shadowOf(map).clickMenuItem(R.id.menu1));
		// The sent message must contain both the address and the coordinates, joined by a comma.
		String sent = fileOf("Renmin Square");
		assertTrue(sent, sent.contains("31.2304,121.4737"));
		phone.disconnect();
	}

	/** Long-presses the first shown message that matches and picks item of its menu. */
	static void menu(ScreenChat chat, java.util.function.Predicate<NgnHistorySMSEvent> which, int item) {
		android.widget.ListView list = chat.findViewById(R.id.screen_chat_listView);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof NgnHistorySMSEvent && which.test((NgnHistorySMSEvent) list.getItemAtPosition(i))) {
				// The long-click listener is called directly with a blank view, and then the
				// context item with the given id is chosen. The tests use 0 to copy, 1 to forward,
				// 2 to delete and 11 to resend.
				list.getOnItemLongClickListener().onItemLongClick(list, new View(chat), i, 0);
				chat.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
				TestApp.pump();
				return;
			}
		}
		throw new AssertionError("not shown");
	}

	/** The other phone sends the app's user a chat text; returns it as sent. */
	static Message text(XMPPTCPConnection phone, String body) throws Exception {
		Message m = new Message(JidCreate.from("01001@sip"), body);
		m.setType(Message.Type.chat);
		phone.sendStanza(m);
		return m;
	}

	@Test
	public void copyDeleteResendAndForwardFromTheMessageMenu() throws Exception {
		int down;
		// A free port is found and left closed, so the first upload fails with no server
		// listening.
		try (ServerSocket s = new ServerSocket(0)) {
			down = s.getLocalPort();
		}
		org.doubango.tinyWRAP.SipStack.setServerHeader("file_server", "http://127.0.0.1:" + down + "/m2/"); // the file server is down at first
		signIn();
		XMPPTCPConnection phone = phone("01002");
		ScreenChat chat = openChat("01002@sip");
		text(phone, "copy me");
		text(phone, "drop me");
		XMPPTCPConnection third = phone("01003");
		// A message from 01003 creates a second chat that the forward screen can list.
		text(third, "hi from 01003"); // a second chat to forward to
		TestApp.waitUntil("shown", 10000, () -> TestApp.describe(chat).contains("[drop me]"));
		menu(chat, e -> "copy me".equals(e.getContent()), 0);
		// Item 0 copies the message text to the clipboard.
		assertEquals("copy me", ((android.text.ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		menu(chat, e -> "drop me".equals(e.getContent()), 2);
		TestApp.waitUntil("deleted", 5000, () -> !TestApp.describe(chat).contains("[drop me]"));
		assertTrue(MessageHistory.getInstance().getEventsByRemoteParty("01002@sip").stream().noneMatch(e -> "drop me".equals(((NgnHistorySMSEvent) e).getContent())));

		File doc = new File(TestApp.app().getCacheDir(), "later.txt");
		Files.write(doc.toPath(), "sent later".getBytes());
		result(chat, 20, new Intent().setData(android.net.Uri.fromFile(doc)));
		TestApp.waitUntil("upload failed", 15000, () -> MessageHistory.getInstance().getEventsByRemoteParty("01002@sip").stream()
				.anyMatch(e -> e.getStatus() == NgnHistoryEvent.StatusType.Failed));
		// A server started now on the same port lets the resend succeed.
		localserver.AppServer files = localserver.AppServer.start(down);
		// Item 11 on the failed message resends it.
		menu(chat, e -> e.getStatus() == NgnHistoryEvent.StatusType.Failed, 11);
		assertEquals("sent later", new String(fetch(fileOf("later.txt"))));
		files.stop();

		menu(chat, e -> "copy me".equals(e.getContent()), 1);
		com.pelnerio.norlevan.screen.ScreenForwardMessage to = TestApp.waitFor(com.pelnerio.norlevan.screen.ScreenForwardMessage.class, 5000);
		android.widget.ListView chats = to.findViewById(android.R.id.list);
		// Picks the first chat in the list, which the assertions below expect to be the one with
		// 01003.
		chats.performItemClick(chats, 0, 0);
		// The forward screen's result is handed to the chat under request code 1113, and the
		// copied text then reaches 01003.
		result(chat, 1113, shadowOf(to).getResultIntent());
		Message fwd = received("copy me");
		assertEquals("01001@sip", fwd.getFrom().asBareJid().toString());
		assertEquals("01003@sip", fwd.getTo().asBareJid().toString());
		phone.disconnect();
		third.disconnect();
	}
	@Test
	public void membersRenameAndNoticeInTheGroupPanel() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("01002");
		MultiUserChat room = groupWith(phone);
		BlockingQueue<Message> said = new LinkedBlockingQueue<>();
		// Every room message is recorded, so the notice can be looked for in the stanza XML.
		room.addMessageListener(said::add);
		room.join(Resourcepart.from("01002"));
		TestApp.waitUntil("group chat open", 20000, () -> TestApp.current() instanceof ScreenChat
				&& room.getRoom().toString().equals(ScreenChat.getCurrentPartnerId()));
		ScreenChat chat = (ScreenChat) TestApp.current();
		// The count of 2 is the app's user and the phone.
		TestApp.waitUntil("members counted", 15000, () -> ((TextView) chat.findViewById(R.id.tvMemberNumber)).getText().toString().equals("2 members"));

		TestApp.click(chat, R.id.ivUpdate); // edit the title
		TestApp.type(chat, R.id.contact_item_name, "Lunch club");
		TestApp.click(chat, R.id.ivUpdate); // save it
		// The rename must reach the room itself as its subject.
		TestApp.waitUntil("renamed", 10000, () -> "Lunch club".equals(room.getSubject()));

		((View) chat.findViewById(R.id.tvNotice).getParent()).performClick();
		com.pelnerio.norlevan.screen.ScreenGroupNotice notice = TestApp.waitFor(com.pelnerio.norlevan.screen.ScreenGroupNotice.class, 5000);
		// The notice form is the root view's first child, with its text field first and its send
		// control second.
		android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
		TestApp.runFor(1000); // the current notice is fetched first
		((TextView) form.getChildAt(0)).setText("Bring cups");
		form.getChildAt(1).performClick();
		TestApp.waitUntil("notice sent", 10000, () -> said.stream().anyMatch(m -> m.toXML().toString().contains("Bring cups")));
		// Back on the chat, the notice line shows the new text.
		TestApp.waitUntil("notice shown", 10000, () -> TestApp.current() == chat
				&& "Bring cups".contentEquals(((TextView) chat.findViewById(R.id.tvNotice)).getText()));

		phone.disconnect();
	}
	@Test
	public void meetingGroupHistoryIsFetchedOnRejoin() throws Exception {
		trust();
		XMPPTCPConnection phone = phone("01002");
		// The phone creates the room and talks in it before the app ever joins, and the vCard then
		// makes it a group that includes 01001.
		MultiUserChat room = MultiUserChatManager.getInstanceFor(phone).getMultiUserChat(JidCreate.entityBareFrom("team2@conference.sip"));
		room.create(Resourcepart.from("01002")).makeInstant();
		room.sendMessage("while you were away");
		VCard card = new VCard();
		card.setJabberId("team2@conference.sip");
		card.setField("group_name", "Team two");
		card.setField("creator", "01002");
		card.setField("members", "01001,01002");
		card.setField("status", "created_ok");
		phone.createStanzaCollectorAndSend(new VCardSetIQ(card)).nextResultOrThrow();
		signIn();
		// Joining the room at login must bring the earlier room message into history.
		TestApp.waitUntil("history on rejoin", 20000, () -> MessageHistory.getInstance().getEventsByRemoteParty("team2@conference.sip").stream()
				.anyMatch(e -> "while you were away".equals(((NgnHistorySMSEvent) e).getContent())));
		phone.disconnect();
	}

	static java.util.List<org.norlevan.ngn.model.NgnMeetingGroup> groupsIn(android.widget.ExpandableListView list) {
		java.util.List<org.norlevan.ngn.model.NgnMeetingGroup> out = new ArrayList<>();
		android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
		// Collects the meeting groups among all children of all headers, in list order.
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (a.getChild(g, c) instanceof org.norlevan.ngn.model.NgnMeetingGroup) out.add((org.norlevan.ngn.model.NgnMeetingGroup) a.getChild(g, c));
		return out;
	}

	/** Taps (action < 0) or long-presses the row of the named meeting group and picks action of its menu. */
	static void row(android.widget.ExpandableListView list, String name, int action) {
		android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (a.getChild(g, c) instanceof org.norlevan.ngn.model.NgnMeetingGroup && name.equals(((org.norlevan.ngn.model.NgnMeetingGroup) a.getChild(g, c)).getName())) {
					// The group and child positions are packed, then mapped to the flat index that
					// the list's click calls need.
					long packed = android.widget.ExpandableListView.getPackedPositionForChild(g, c);
					// A negative action means a tap. Otherwise a long press opens a dialog, and
					// the item at index action is picked.
					if (action < 0) list.performItemClick(new View(list.getContext()), list.getFlatListPosition(packed), packed);
					else {
						list.getOnItemLongClickListener().onItemLongClick(list, new View(list.getContext()), list.getFlatListPosition(packed), packed);
						shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
					}
					TestApp.pump();
					return;
				}
		throw new AssertionError(name + " not shown");
	}

	/** The group JIDs in 01001's bookmarks on the server. */
	static String bookmarks() {
		try {
			// Asks the server for the bookmark list and joins the JIDs with commas.
			return ((com.pelnerio.norlevan.im.mgroup.BookmarkListIQ) IMService.getConnection().createStanzaCollectorAndSend(new com.pelnerio.norlevan.im.mgroup.BookmarkGetIQ())
					.nextResultOrThrow()).getBookmarks().stream().map(b -> b.getJid()).collect(java.util.stream.Collectors.joining(","));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void meetingGroupsAreOpenedPinnedAndDeletedFromTheMeetingsTab() throws Exception {
		trust();
		XMPPTCPConnection other = phone("01002"); // two groups of 01001 whose rooms 01002 co-owns
		for (String g : new String[] {"alpha", "beta"}) {
			MultiUserChat room = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(JidCreate.entityBareFrom(g + "@conference.sip"));
			room.create(Resourcepart.from("01002")).makeInstant();
			// 01001 is made an owner of each room, matching the creator named in its vCard.
			room.grantOwnership(JidCreate.from("01001@sip"));
			VCard card = new VCard();
			card.setJabberId(g + "@conference.sip");
			card.setField("group_name", g);
			card.setField("creator", "01001");
			card.setField("members", "01001,01002");
			card.setField("status", "created_ok");
			other.createStanzaCollectorAndSend(new VCardSetIQ(card)).nextResultOrThrow();
		}
		ScreenHome home = signIn();
		TestApp.click(home, R.id.home_tab_meetings);
		android.widget.ExpandableListView list = home.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof com.pelnerio.norlevan.screen.contacts.MeetingFragment).findFirst().get().getView().findViewById(android.R.id.list);
		// Both groups must show, whatever else the list holds.
		TestApp.waitUntil("groups shown", 20000, () -> groupsIn(list).stream().filter(g -> g.getName().matches("alpha|beta")).count() == 2);
		row(list, "alpha", -1);
		com.pelnerio.norlevan.screen.ScreenGroupInfo info = TestApp.waitFor(com.pelnerio.norlevan.screen.ScreenGroupInfo.class, 5000);
		assertEquals("alpha", ((org.norlevan.ngn.model.NgnMeetingGroup) info.getIntent().getSerializableExtra("meeting")).getName());
		info.onBackPressed();
		TestApp.waitFor(ScreenHome.class, 5000);
		// The later of alpha and beta in list order, so pinning visibly moves it.
		String last = groupsIn(list).stream().map(g -> g.getName()).filter(n -> n.matches("alpha|beta")).reduce((a, b) -> b).get();
		row(list, last, 0); // pin on top
		// After pinning, the group takes the list's very first position.
		assertEquals(last, groupsIn(list).get(0).getName());
		MultiUserChat muc = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(JidCreate.entityBareFrom(last + "@conference.sip"));
		// Waits for the app to be in the room before deleting the group.
		TestApp.waitUntil("the app in the room", 30000, () -> muc.getOccupantsCount() == 2);
		row(list, last, 1); // delete the group
		TestApp.waitUntil("deleted", 15000, () -> groupsIn(list).stream().noneMatch(g -> g.getName().equals(last)));
		// The deleted group's bookmark is gone while another room's bookmark remains, so only that
		// one was removed.
		TestApp.waitUntil("bookmark deleted", 15000, () -> !bookmarks().contains(last + "@conference.sip") && bookmarks().contains("@conference.sip"));
		other.disconnect();
	}
}
