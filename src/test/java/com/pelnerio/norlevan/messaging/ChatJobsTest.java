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
import org.robolectric.shadows.ShadowDialog;

/** Issue 12: the chat jobs between a signed-in app user (1001) and another phone (a Smack client as 1002) over prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	static File dir;
	static int port;

	@BeforeClass
	public static void startXmpp() throws Exception {
		dir = Files.createTempDirectory("xmpp").toFile();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ProcessBuilder pb = new ProcessBuilder("bash", "stubs/xmpp/start.sh", dir.getPath()).inheritIO();
		pb.environment().put("XMPP_PORT", String.valueOf(port));
		assertEquals(0, pb.start().waitFor());
	}

	@AfterClass
	public static void stopXmpp() throws Exception {
		new ProcessBuilder("bash", "stubs/xmpp/stop.sh", dir.getPath()).inheritIO().start().waitFor();
	}

	public static void trust() throws Exception {
		newProcess();
		TestApp.server().config("chat_server", "127.0.0.1:" + port);
		try (FileInputStream in = new FileInputStream(new File(dir, "sip.crt"))) {
			new MemorizingTrustManager(TestApp.app()).storeCert((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
	}

	/** Signs 1001 in with the chat server the sign-in reply gives, having accepted prosody's certificate as the user does. */
	static ScreenHome signIn() throws Exception {
		trust();
		ScreenHome home = TestApp.signIn("1001", "pass1001");
		TestApp.waitUntil("xmpp login", 30000, () -> IMService.getConnection() != null && IMService.getConnection().isAuthenticated());
		return home;
	}

	/** The other phone: user id signed in with a plain Smack client, trusting what the app's user accepted. */
	static XMPPTCPConnection phone(String id) throws Exception {
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, MemorizingTrustManager.getInstanceList(TestApp.app()), null);
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("sip")
				.setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(port).setCustomSSLContext(tls)
				.setHostnameVerifier((h, s) -> true).setUsernameAndPassword(id, md5("pass" + id)).setResource("phone").build());
		c.connect().login();
		c.addAsyncStanzaListener(st -> inbox.add((Message) st), MessageWithBodiesFilter.INSTANCE);
		return c;
	}

	static final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

	static Message received(String body) throws Exception {
		return received(body, 20000);
	}

	static Message received(String body, long ms) throws Exception {
		TestApp.waitUntil("the phone to get " + body, ms, () -> inbox.stream().anyMatch(m -> body.equals(m.getBody())));
		return inbox.stream().filter(m -> body.equals(m.getBody())).findFirst().get();
	}

	/** A new app process: what the last test's process kept in static fields goes with it. */
	static void newProcess() throws Exception {
		java.lang.reflect.Field f = IMService.class.getDeclaredField("connection");
		f.setAccessible(true);
		if (f.get(null) != null) ((XMPPTCPConnection) f.get(null)).instantShutdown();
		f.set(null, null);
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
		ScreenChat.startChat(TestApp.current(), partner);
		return TestApp.waitFor(ScreenChat.class, 10000);
	}

	static void send(ScreenChat chat, String text) {
		TestApp.type(chat, R.id.chat_message_input_edt, text);
		TestApp.click(chat, R.id.view_action_1);
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Test
	public void job1LoginAfterSignInAndReconnectAfterTheConnectionDrops() throws Exception {
		signIn();
		assertEquals("1001", IMService.getConnection().getUser().getLocalpart().toString());
		ScreenChat chat = openChat("1002@sip");
		TextView status = chat.findViewById(R.id.screen_chat_connection_status);
		java.lang.reflect.Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		TestApp.waitUntil("login done", 10000, () -> ReconnectionManager.getInstance().isEnabled());
		TestApp.runFor(1000); // onLoggedIn registers the connection listener
		TestApp.waitUntil("no state shown", 10000, () -> status.getVisibility() != View.VISIBLE);
		((java.net.Socket) socket.get(IMService.getConnection())).close(); // the network drops
		TestApp.waitUntil("reconnected and shown", 30000, () -> IMService.getConnection().isAuthenticated()
				&& "Connected".contentEquals(status.getText()) && status.getVisibility() == View.VISIBLE);
	}

	@Test
	public void job2TextBetweenTheAppAndAnotherPhoneWithReceipts() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("1002");
		ScreenChat chat = openChat("1002@sip");
		send(chat, "hello phone");
		Message got = received("hello phone");
		assertEquals("1001@sip", got.getFrom().asBareJid().toString());
		NgnHistorySMSEvent mine = MessageHistory.getInstance().findMessageById(got.getStanzaId());
		TestApp.waitUntil("server ack", 10000, () -> mine.getStatus() == NgnHistoryEvent.StatusType.Sent);
		MessageEventManager.getInstanceFor(phone).sendDeliveredNotification(got.getFrom(), got.getStanzaId());
		TestApp.waitUntil("delivered", 10000, () -> mine.getStatus() == NgnHistoryEvent.StatusType.Delivered);

		Message reply = new Message(JidCreate.from("1001@sip"), "hi app");
		reply.setType(Message.Type.chat);
		phone.sendStanza(reply);
		TestApp.waitUntil("reply shown", 10000, () -> TestApp.describe(chat).contains("[hi app]"));
		MessageEventManager.getInstanceFor(phone).sendComposingNotification(got.getFrom(), got.getStanzaId());
		TestApp.waitUntil("typing shown", 10000, () -> TestApp.describe(chat).contains("is composing..."));

		TestApp.type(chat, R.id.chat_message_input_edt, "unsent words");
		chat.onBackPressed();
		TestApp.waitFor(ScreenHome.class, 5000);
		ScreenChat again = openChat("1002@sip");
		assertEquals("unsent words", ((TextView) again.findViewById(R.id.chat_message_input_edt)).getText().toString());
		phone.disconnect();
	}

	@Test
	public void job4GroupChatCreateInviteAndTalk() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("1002");
		BlockingQueue<MultiUserChat> invites = new LinkedBlockingQueue<>();
		MultiUserChatManager.getInstanceFor(phone).addInvitationListener((c, room, inviter, reason, pw, m, inv) -> invites.add(room));
		ScreenChat.startChat(TestApp.current(), new ArrayList<>(Arrays.asList("1002")));
		TestApp.waitUntil("invited", 20000, () -> !invites.isEmpty());
		MultiUserChat room = invites.poll();
		assertTrue(room.getRoom().toString().endsWith("@conference.sip"));
		TestApp.waitUntil("group chat open", 20000, () -> TestApp.current() instanceof ScreenChat
				&& room.getRoom().toString().equals(ScreenChat.getCurrentPartnerId()));
		ScreenChat chat = (ScreenChat) TestApp.current();
		room.join(Resourcepart.from("1002"));
		room.sendMessage("hello group");
		TestApp.waitUntil("group message shown", 15000, () -> TestApp.describe(chat).contains("[hello group]"));
		send(chat, "hi all");
		assertEquals(room.getRoom(), received("hi all").getFrom().asBareJid());
		assertTrue(new GroupChatSession(room.getRoom().toString()).leaveChat()); // the room-leave IQ, then leaving
		TestApp.waitUntil("left", 10000, () -> room.getOccupants().size() == 1);
		phone.disconnect();
	}

	@Test
	public void job6BurnAfterReadingOnBothSides() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("1002");
		ScreenChat chat = openChat("1002@sip");
		((CheckBox) chat.findViewById(R.id.cbBurnMessage)).performClick();
		send(chat, "secret");
		Message got = received("secret");
		assertTrue(got.getExtension("jabber:x:sf:command") != null);
		chat.onBackPressed();
		TestApp.waitFor(ScreenHome.class, 5000);
		MessageEventManager.getInstanceFor(phone).sendDisplayedNotification(got.getFrom(), got.getStanzaId());
		TestApp.waitUntil("burnt once seen", 10000, () -> MessageHistory.getInstance().findMessageById(got.getStanzaId()) == null);

		Message burn = new Message(JidCreate.from("1001@sip"), "their secret");
		burn.setType(Message.Type.chat);
		burn.addExtension(got.getExtension("jabber:x:sf:command"));
		phone.sendStanza(burn);
		TestApp.waitUntil("stored", 10000, () -> MessageHistory.getInstance().findMessageById(burn.getStanzaId()) != null);
		ScreenChat again = openChat("1002@sip");
		TestApp.waitUntil("shown", 10000, () -> TestApp.describe(again).contains("[their secret]"));
		again.onBackPressed();
		TestApp.waitUntil("burnt after leaving", 10000, () -> MessageHistory.getInstance().findMessageById(burn.getStanzaId()) == null);
		phone.disconnect();
	}

	@Test
	public void job7ScheduledMessageIsDeliveredWhenDue() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("1002");
		ScreenScheduleChat.start(TestApp.current(), "1002");
		ScreenScheduleChat screen = TestApp.waitFor(ScreenScheduleChat.class, 10000);
		java.util.Calendar due = java.util.Calendar.getInstance();
		due.add(java.util.Calendar.MINUTE, 2);
		TestApp.click(screen, R.id.date);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(due.get(java.util.Calendar.YEAR), due.get(java.util.Calendar.MONTH), due.get(java.util.Calendar.DAY_OF_MONTH));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.click(screen, R.id.time);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(due.get(java.util.Calendar.HOUR_OF_DAY), due.get(java.util.Calendar.MINUTE));
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.type(screen, R.id.content, "see you later");
		shadowOf(screen).clickMenuItem(R.id.menu1);
		TestApp.waitUntil("scheduled", 15000, () -> MessageHistory.getInstance().getEventsByRemoteParty("1002@sip").stream()
				.anyMatch(e -> "see you later".equals(((NgnHistorySMSEvent) e).getContent())));
		assertTrue(inbox.isEmpty());
		Message got = received("see you later", 130000);
		assertEquals("1001@sip", got.getFrom().asBareJid().toString());
		phone.disconnect();
	}

	@Test
	public void job5MeetingGroupMadeOnAnotherPhoneIsSyncedAtLogin() throws Exception {
		trust();
		XMPPTCPConnection phone = phone("1002");
		VCard card = new VCard();
		card.setJabberId("team1@conference.sip");
		card.setField("group_name", "Team");
		card.setField("creator", "1002");
		card.setField("members", "1001,1002");
		card.setField("status", "created_ok");
		phone.createStanzaCollectorAndSend(new VCardSetIQ(card)).nextResultOrThrow();
		signIn();
		TestApp.waitUntil("group synced", 20000, () -> MeetingGroupManager.getInstance().getGroups().stream()
				.anyMatch(g -> "Team".equals(g.getName()) && g.getId().startsWith("team1@conference.sip")));
		phone.disconnect();
	}

	@Test
	public void job9NewMessageIsNotifiedOutsideTheChat() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("1002");
		Message m = new Message(JidCreate.from("1001@sip"), "ring ring");
		m.setType(Message.Type.chat);
		phone.sendStanza(m);
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.waitUntil("notified", 15000, () -> shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("ring ring")));
		phone.disconnect();
	}

	@Test
	public void job8SearchFindsAReceivedMessage() throws Exception {
		signIn();
		XMPPTCPConnection phone = phone("1002");
		Message m = new Message(JidCreate.from("1001@sip"), "apple pie tonight");
		m.setType(Message.Type.chat);
		phone.sendStanza(m);
		TestApp.waitUntil("stored", 15000, () -> MessageHistory.getInstance().findMessageById(m.getStanzaId()) != null);
		TestApp.current().startActivity(new Intent(TestApp.app(), ScreenSearchChat.class)); // nothing in the app opens it yet
		ScreenSearchChat search = TestApp.waitFor(ScreenSearchChat.class, 5000);
		TestApp.type(search, R.id.search_edt, "apple");
		TestApp.waitUntil("found", 10000, () -> TestApp.describe(search).contains("apple pie tonight"));
		TestApp.type(search, R.id.search_edt, "banana");
		TestApp.waitUntil("not found", 10000, () -> !TestApp.describe(search).contains("apple pie tonight"));
		phone.disconnect();
	}
}
