/*
 * Runs the app's XMPP client as a sticky Android service. Static starter methods send intents
 * whose "action" extra onStartCommand dispatches on a fresh thread to connect, log in, log out,
 * sync private data, flush queued stanzas or report a push token. The one XMPPTCPConnection lives
 * in a static field shared with the static helpers. login() loops over connect() and
 * authentication with backoff, then onLoggedIn registers stanza, invitation and connection
 * listeners, loads bookmarks and rejoins rooms. Incoming stanzas are classified by getPacketType
 * and routed to handlers that build history events, update group chat records and announce changes
 * through broadcast intents.
 */
package com.pelnerio.norlevan.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.FileLogger;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.NativeService;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.contacts.GroupTask;
import com.pelnerio.norlevan.push.PushHelper;
import com.pelnerio.norlevan.mcu.MCUKeyValueStore;
import com.pelnerio.norlevan.messaging.Utils.ChatTarget;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.CommandProvider;
import com.pelnerio.norlevan.messaging.Utils.EventProvider;
import com.pelnerio.norlevan.messaging.Utils.ScheduleMessage;
import com.pelnerio.norlevan.messaging.Utils.TimestampProvider;
import com.pelnerio.norlevan.im.upload.UploadQueue;
import com.pelnerio.norlevan.im.mgroup.BookmarkManager;
import com.pelnerio.norlevan.im.mgroup.BookmarkStorageIQProvider;
import com.pelnerio.norlevan.im.mgroup.CommandExtensionProvider;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupHelper;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupManager;
import com.pelnerio.norlevan.im.mgroup.RoomInfoCache;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupProvider;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.screen.ScreenGroupInfo;
import com.pelnerio.norlevan.service.ChatSettings;
import com.pelnerio.norlevan.service.remote.RosterSync;
import com.pelnerio.norlevan.util.FeatureFlags;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.StringParts;

import de.duenndns.ssl.MemorizingTrustManager;

import org.norlevan.wifi.NgnApplication;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.IdentityUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.UnparseableStanza;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketUtil;
import org.jivesoftware.smackx.caps.provider.CapsExtensionProvider;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.chatstates.provider.ChatStateExtensionProvider;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.iqprivate.packet.DefaultPrivateData;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IMService extends Service {

	/**
	 * Set to true by connect() just before the socket connect and cleared on success or failure.
	 * login() checks it and parks itself in pendingRunnables instead of starting a second connect
	 * alongside a running one.
	 */
	public static boolean isConnecting;
	/**
	 * True after a successful connect() and false after a failed attempt or a logout. It is static
	 * so other classes can read it without holding a service reference.
	 */
	public static boolean chatConnected;

	/**
	 * Rewritten by every broadcastConnectionState call: true only for the "available" and
	 * "state_connected" states, false for any other state string.
	 */
	private static boolean stateOk = true;

	/**
	 * Static so the static helpers, getConnection() and isReady() reach the same connection. It is
	 * replaced only through setConnection, which first disconnects the old connection and then
	 * wakes threads blocked in createChat.
	 */
	private static XMPPConnection connection;

	/**
	 * A single-thread executor, so runnables handed to executorDispatcher run one at a time in
	 * submission order. It is created in onCreate and shut down in onDestroy.
	 */
	private ExecutorService executor;

	/**
	 * Wraps the executor so submissions after shutdown return null instead of throwing; connect()
	 * uses it to run one deferred login.
	 */
	private ExecutorDispatcher executorDispatcher;

	public IMService() {
	}

	static {
		// Smack's debug flag is the inverse of EsfpProject.debug, and connect() later copies this
		// value into setDebuggerEnabled for each new connection.
		SmackConfiguration.DEBUG = !EsfpProject.debug;

		// Runs once when the class loads, so the extension and IQ providers and the Smack defaults
		// are in place before connect() builds any connection that parses stanzas.
		registerProviders();

		// Created statically rather than in onCreate because the static sendPacket can queue
		// stanzas before any service instance exists.
		pendingStanzas = new ArrayList<Stanza>();
	}

	/**
	 * Loop condition of login(); each login() call resets it to false, and it becomes true only
	 * after authentication as the requested user.
	 */
	private boolean loggedIn = false;

	/**
	 * reloginIfNeeded only attempts a relogin when this is true. clearCredentials goes through
	 * saveCredentials and so sets it to true as well, which is why logout sets it back to false
	 * after clearing the stored values.
	 */
	private boolean credentialsSaved = false;

	/**
	 * The listener objects are kept in fields so removeMessageListeners can detach exactly the
	 * instances that registerMessageListeners attached.
	 */
	private StanzaListener messageListener;

	private StanzaListener sendingListener;

	private StanzaListener messageEventListener;

	private StanzaListener subjectEventListener;

	private StanzaListener commandListener;

	/**
	 * Besides handling message-event callbacks, onMessageReceived calls its composingNotification
	 * directly when a "composing" chat state arrives.
	 */
	private MessageEventNotificationListener messageEventNotificationListener;

	/**
	 * Set back to null on removal, so a second call to removeInvitationListener does nothing.
	 */
	private InvitationListener invitationListener;

	/**
	 * Non-null only after registerConnectionListener has run in onLoggedIn. relogin(), logout's
	 * push unregistration and reportToken all do nothing while it is null.
	 */
	private ReconnectionListener connectionListener;

	/**
	 * Static because the static sendSeenSignal uses it. It stays null until
	 * registerMessageListeners runs after the first login.
	 */
	private static MessageEventManager messageEventManager;

	private final IBinder binder = new LocalBinder();

	/**
	 * Broadcast action sent when rejoinRooms finishes and after a room joined through an
	 * invitation.
	 */
	public static String rejoinFinishAction = "NOTIFY_REJOIN_FINISH";

	/**
	 * Shared queue filled by sendPacket and drained by flushPendingStanzas. Every access holds the
	 * list's own monitor.
	 */
	private static List<Stanza> pendingStanzas;

	/**
	 * Monitor that createChat waits on until setConnection stores a connection and calls
	 * notifyAll.
	 */
	private Object connectionLock = new Object();

	@Override
	public void onCreate() {
		super.onCreate();

		executor = Executors.newSingleThreadExecutor();

		executorDispatcher = new ExecutorDispatcher(this);

		// Per-instance queue of deferred work. login() adds a retry here while a connect is in
		// progress, and each successful connect() removes and runs at most one entry.
		pendingRunnables = new ArrayList<Runnable>();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive the LocalBinder and call the service methods directly on their own
		// threads.
		return binder;
	}

	public class LocalBinder extends Binder {
		IMService getService() {
			return IMService.this;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A sticky restart may deliver a null intent; then nothing is dispatched and the service
		// just stays alive.
		if (intent != null) {
			final String action = intent.getStringExtra("action");

			// Each command runs on its own new thread rather than on the executor, because
			// connect() and login() block for long periods in sleep loops while onStartCommand
			// runs on the main thread. Two commands can therefore run at the same time.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if ("connect".equals(action)) {
						// A "relogin" extra of true sends the request to ReconnectionListener
						// through relogin(), which does nothing when no listener has been
						// registered yet.
						if (intent.getBooleanExtra("relogin", false)) {
							relogin();
						} else {
							connect();
						}
					} else if ("login".equals(action)) {
						login(intent.getStringExtra("username"), intent.getStringExtra("password"));
					} else if ("logout".equals(action)) {
						logout();
					} else if ("sync_pds".equals(action)) {
						syncPrivateData();
					} else if ("send_packet".equals(action)) {
						flushPendingStanzas();
					} else if ("invalid_packet".equals(action)) {
						sendInvalidPacket();
					} else if ("relogin".equals(action)) {
						reloginIfNeeded();
					} else if ("report_token".equals(action)) {
						reportToken(intent.getStringExtra("token"), intent.getStringExtra("tokenType"));
					}
				}
			}).start();
		}

		// START_STICKY asks the system to recreate the service after it is killed, and that
		// restart can pass the null intent handled above.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Schedules a restart of this service one second after the task is removed. It uses a
		// one-shot PendingIntent and elapsed-realtime time. The intent has no "action" extra, so
		// onStartCommand dispatches nothing for it and the restart only recreates the service.
		final Intent intent = new Intent(AppConfig.getAppContext(), this.getClass());
		intent.setPackage(this.getPackageName());
		PendingIntent restartServicePendingIntent =
				PendingIntent.getService(AppConfig.getAppContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) AppConfig.getAppContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(
				AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// shutdown() lets already submitted tasks finish but rejects new ones, and
		// ExecutorDispatcher.submit then returns null because it checks isShutdown first.
		executor.shutdown();
	}

	/**
	 * The relogin flag is passed through to onStartCommand, where it picks relogin() over
	 * connect().
	 */
	public static void startConnect(Context context, boolean relogin) {
		DebugLog.logGroupChat("IMSERVICE @doXMPPConenct relogin?" + relogin);
		Intent intent = new Intent(context, IMService.class);
		intent.putExtra("action", "connect");
		intent.putExtra("relogin", relogin);
		context.startService(intent);
	}

	/**
	 * The log line masks the password, but the password itself travels in the intent extras to
	 * onStartCommand.
	 */
	public static void startLogin(Context context, String username, String password) {
		DebugLog.logGroupChat("IMSERVICE @doXMPPLogin (user,pass)=(" + username + ",***)");
		Intent intent = new Intent(context, IMService.class);
		intent.putExtra("action", "login");
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		context.startService(intent);
	}

	public static void startLogout(Context context) {
		DebugLog.logGroupChat("IMSERVICE @doXMPPLogout");
		Intent intent = new Intent(context, IMService.class);
		intent.putExtra("action", "logout");
		context.startService(intent);
	}

	/**
	 * Static, so it uses the application context from AppConfig to start the service.
	 */
	public static void syncPrivateDataStorage() {
		DebugLog.logGroupChat("IMSERVICE @syncPrivateDataStorage");
		Intent intent = new Intent(getAppContext(), IMService.class);
		intent.putExtra("action", "sync_pds");
		getAppContext().startService(intent);
	}

	/**
	 * Queues the stanza and then starts a "send_packet" command. The actual send happens in
	 * flushPendingStanzas on a worker thread. If no connection exists at that point, the stanza
	 * stays queued until a later "send_packet" command finds one.
	 */
	public static void sendPacket(Stanza packet) {
		DebugLog.logGroupChat("IMSERVICE @sendPacket");
		synchronized (pendingStanzas) {
			pendingStanzas.add(packet);
		}

		Intent intent = new Intent(getAppContext(), IMService.class);
		intent.putExtra("action", "send_packet");
		getAppContext().startService(intent);
	}

	/**
	 * Sends every queued stanza in order and then clears the whole list, so a stanza whose send
	 * throws is dropped. Example: with three stanzas queued and the second failing with
	 * NotConnectedException, the first and third are sent and all three leave the queue. The
	 * method is synchronized on the service, and the list lock keeps sendPacket from adding while
	 * the loop iterates.
	 */
	private synchronized void flushPendingStanzas() {
		if (connection == null) {
			return;
		}

		synchronized (pendingStanzas) {
			if (!pendingStanzas.isEmpty()) {
				for (Stanza stanza : pendingStanzas) {
					try {
						connection.sendStanza(stanza);
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				pendingStanzas.clear();
			}
		}
	}

	/**
	 * Sends a chat-type message to "service.sip" with an empty body and one anonymous extension.
	 * That extension has a null element name and namespace, and its XML is the fixed string below
	 * with an empty argument formatted in. It is sent straight on the connection without going
	 * through pendingStanzas, so a connection must already exist.
	 */
	private void sendInvalidPacket() {
		Message message = new Message();
		message.setType(Message.Type.chat);
		message.setTo("service.sip");
		message.setBody("");
		message.addExtension(new ExtensionElement() {
			@Override
			public String getElementName() {
				return null;
			}

			@Override
			public String getNamespace() {
				return null;
			}

			@Override
			public CharSequence toXML() {
				return buildXml();
			}

			public String buildXml() {
				return String.format("<unregister><app-id>%s</app-idddd></jdoe></unregister>", "");
			}
		});

		try {
			connection.sendStanza(message);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Parses the string JID and hands it to createChat, which may block until a connection exists.
	 */
	public Chat createChatWith(String jid) {
		Jid entityJid = null;
		try {
			entityJid = JidCreate.from(jid);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}

		return createChat(entityJid.asEntityJidIfPossible());
	}

	/**
	 * Blocks the calling thread until setConnection stores a non-null connection. The while loop
	 * re-checks after every wakeup, so a notifyAll from setConnection(null) does not release it.
	 * It must not run on the main thread before connect() has built a connection.
	 */
	public Chat createChat(EntityJid jid) {
		if (connection == null) {
			try {
				synchronized (connectionLock) {
					while (connection == null) {
						connectionLock.wait();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Creates the chat through the connection's ChatManager with no message listener; incoming
		// chat messages reach the service through messageListener instead.
		return ChatManager.getInstanceFor(connection).createChat(jid, null);
	}

	/**
	 * Parses the room JID and hands it to prepareMultiUserChat, which also attaches the room
	 * listeners.
	 */
	public MultiUserChat getMultiUserChat(String jid) {
		Jid entityJid = null;
		try {
			entityJid = JidCreate.from(jid);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
		return prepareMultiUserChat(entityJid.asEntityBareJidIfPossible());
	}

	/**
	 * Each call attaches a new set of room status listeners plus the shared subjectUpdatedListener
	 * to the MultiUserChat the manager returns. getOrCreateRoom calls it only when
	 * ChatUtils.findMultiUserChat has found nothing for the room.
	 */
	public MultiUserChat prepareMultiUserChat(EntityBareJid jid) {
		MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(jid);
		registerRoomListeners(muc);
		muc.addSubjectUpdatedListener(subjectUpdatedListener);
		return muc;
	}

	public static XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * Disconnects the previous connection only if it is still connected, then stores the new one,
	 * which may be null as in login's user-mismatch path.
	 */
	private void setConnection(XMPPTCPConnection conn) {
		if (connection != null && connection.isConnected()) {
			try {
				((XMPPTCPConnection) connection).disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		connection = conn;

		// notifyAll under connectionLock releases every thread waiting in createChat; those
		// threads re-check the field and wait again if it is null.
		try {
			synchronized (connectionLock) {
				connectionLock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	/**
	 * isConnected runs first, so the connection is never dereferenced while it is null.
	 */
	public boolean isAuthenticated() {
		return isConnected() && connection.isAuthenticated();
	}

	/**
	 * Returns "" until authenticated, and otherwise the bound user's JID with the domain stripped
	 * by StringParts.stripDomain. This value is the nickname used for room joins and the name
	 * login() compares with the requested username.
	 */
	public String getLocalUserName() {
		return !isAuthenticated() ? "" : StringParts.stripDomain(connection.getUser().toString());
	}

	/**
	 * The "im_server" key holds the host of the last successful connect(). logout clears it, and
	 * login() compares it with NETWORK_REALM.
	 */
	public static String getImServer() {
		return AppEngine.getDefaultConfigService().getStringOrDefault("im_server", "");
	}

	/**
	 * Returns AppEngine's impi, the same value connect() puts into the connection configuration as
	 * the username.
	 */
	public static String getUsername() {
		return AppEngine.getInstance().getImpi();
	}

	private void saveImServer(String host) {
		AppEngine.getDefaultConfigService().putString("im_server", host);
		AppEngine.getDefaultConfigService().commit();
	}

	private void clearImServer() {
		saveImServer("");
	}

	/**
	 * Writes both values and commits them. The username goes to PushHelper only when it is
	 * non-empty, so clearing credentials leaves PushHelper's username unchanged.
	 */
	private void saveCredentials(String username, String password) {
		AppEngine.getDefaultConfigService().putString("im_username", username);
		AppEngine.getDefaultConfigService().putString("im_password", password);
		AppEngine.getDefaultConfigService().commit();

		if (!TextUtils.isEmpty(username)) {
			AppEngine.getInstance().getPushHelper().setUsername(username);
		}

		credentialsSaved = true;
	}

	private void clearCredentials() {
		saveCredentials("", "");
	}


	/**
	 * Preconditions: both arguments non-empty, otherwise false at once. The username and password
	 * are used only for that check, for the comparison with the authenticated name and for
	 * saveCredentials. The connection itself authenticates with the AppEngine impi and password
	 * that connect() placed in its configuration.
	 */
	public boolean login(final String username, final String password) {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			return false;
		}

		// While connect() is running, the login is queued and false is returned. The next
		// successful connect() submits the queued retry to the executor.
		if (isConnecting) {
			pendingRunnables.add(new Runnable() {
				@Override
				public void run() {
					login(username, password);
				}
			});

			logDebug("WARNING > is connecting right now :(((");
			return false;
		}

		// Each call starts with a fresh backoff, so the retry schedule below always begins at its
		// shortest delay.
		loggedIn = false;
		backoffCount = 0;

		// Each pass makes sure a connection exists (connect() itself loops until connected) and
		// then authenticates. The loop ends on success or after the backoff limit.
		while (!loggedIn) {
			if (!isConnected()) {
				connect();
			} else {
				// An empty saved server or one equal to NETWORK_REALM keeps the open connection.
				// Otherwise the service logs out and connects again. connect() saves the host part
				// of CHAT_SERVER when that setting is present, so this branch then logs out and
				// reconnects unless that host equals NETWORK_REALM.
				String imServer = getImServer();
				String configuredImServer = AppEngine.getInstance().getConfigService().getStringOrDefault("NETWORK_REALM", "mm.voip.example");
				if (TextUtils.isEmpty(imServer) || imServer.equals(configuredImServer)) {
					logDebug("OLD connection with SAME server :)");
				} else {
					logout();
					connect();
				}
			}

			// An already authenticated connection whose user differs from the requested one,
			// compared without regard to case, is dropped with setConnection(null). Login then
			// recurses, so connect() builds a fresh connection, and the recursive result is
			// returned.
			if (isAuthenticated()) {
				DebugLog.logGroupChat("IMSERVICE @login getUserId = " + getLocalUserName() + ", username = " + username);
				if (!getLocalUserName().equalsIgnoreCase(username)) {
					// the open connection belongs to another user: drop it and log in again
					DebugLog.logGroupChat("IMSERVICE @login connection set NULL getUserId = " + getLocalUserName() + ", username = " + username);
					Crashlytics.a("IMSERVICE @login connection set NULL getUserId = " + getLocalUserName() + ", username = " + username);
					setConnection(null);
					return login(username, password);
				} else {
					loggedIn = true;
				}
			} else {
				try {
					// doLogin either returns true or throws; each exception type is logged and
					// leaves loggedIn false, which leads to the backoff below.
					loggedIn = doLogin(username, password);
				} catch (SmackException.NoResponseException e) {
					logDebug(">>> NoResponseException");
					e.printStackTrace();
					FileLogger.logChat("Login FAILED: " + e.toString());
				} catch (SmackException.NotConnectedException e) {
					logDebug(">>> NotConnectedException");
					e.printStackTrace();
					FileLogger.logChat("Login FAILED: " + e.toString());
				} catch (SmackException.AlreadyLoggedInException e) {
					FileLogger.logChat("Login FAILED: " + e.toString());
					e.printStackTrace();
				} catch (Exception e) {
					FileLogger.logChat("Login FAILED: " + e.toString());
					e.printStackTrace();
				}
			}

			// Order after success: automatic reconnection is enabled, credentials are stored, the
			// push chat session is registered, then onLoggedIn installs listeners and rejoins
			// rooms.
			if (loggedIn) {
				backoffCount = 0;

				ReconnectionManager.getInstance().setEnabled(true);
				saveCredentials(username, password);

				setupChatEngine();
				onLoggedIn(true);
			} else {
				// nextBackoffDelay increments the count before choosing a delay. Counts 1 to 7
				// wait 1000 ms and counts 8 to 11 wait 6000 ms. On the twelfth failed pass the
				// count is 11, which is over 10, so the loop reports "state_login_failed" after
				// about 31 seconds of sleeping in total, not counting time spent inside connect().
				if (backoffCount <= 10) {
					try {
						Thread.sleep(nextBackoffDelay());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					broadcastConnectionState("state_login_failed");
					break;
				}
			}
		}

		return loggedIn;
	}

	/**
	 * Failure counter behind nextReconnectDelay; connect() resets it to zero after each successful
	 * connection.
	 */
	private int reconnectAttempts = 0;
	final int retryDelay = 2000;

	/**
	 * Loops with no upper bound until the socket connects. Without network it sleeps one second
	 * and checks again, so the calling thread can stay here indefinitely. It always returns true
	 * once it returns.
	 */
	public boolean connect() {
		boolean connectionOk = false;

		while (!connectionOk) {
			boolean isNetworkAvailable = NetworkUtils.isNetworkAvailableWithToast(AppConfig.getAppContext(), false);
			if (!isNetworkAvailable) {
				try {
					FileLogger.logChat("connect chat, no internet");
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			String imServer = "";
			// Port 80 is used when CHAT_SERVER is empty or has no port part.
			int imPort = 80;

			String chatServerUrl = AppEngine.getInstance().getConfigService().getStringOrDefault("CHAT_SERVER", "");

			DebugLog.logGroupChat("IMSERVICE @connect chatServer = " + chatServerUrl);

			if (!TextUtils.isEmpty(chatServerUrl)) {
				imServer = chatServerUrl;
				// "host:port"
				if (chatServerUrl.contains(":")) {
					// CHAT_SERVER has the form "host:port"; for example "host:5222" gives imServer
					// "host" and imPort 5222.
					String info[] = chatServerUrl.split(":");
					imServer = info[0];
					imPort = Integer.valueOf(info[1]);
				}
			} else {
				imServer = AppEngine.getInstance().getConfigService().getStringOrDefault("NETWORK_REALM", "mm.voip.example");
			}

			DebugLog.logGroupChat("IMSERVICE @connect imServer = " + imServer + ", imPort = " + imPort);
			// A new connection is built only when none exists or the stored connection's
			// configured username differs from the current impi. Otherwise the same connection
			// object is reused and only reconnected below. The short-circuit keeps
			// isUsernameChanged from running on a null connection.
			if (connection == null || isUsernameChanged()) {
				XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
				try {
					// The XMPP domain is the fixed string "sip", separate from the host address
					// set below. The resource includes the Android id, so each device binds its
					// own resource.
					config.setXmppDomain("sip");
					config.setResource("android_" + NorleVan.getAndroidId());
				} catch (XmppStringprepException e) {
					e.printStackTrace();
				}
				try {
					// If the host name cannot be resolved, the error is printed and no host
					// address is set on the builder.
					config.setHostAddress(InetAddress.getByName(imServer));
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				config.setPort(imPort);
				config.setDebuggerEnabled(SmackConfiguration.DEBUG);
				// TLS is required for the session. The credentials come from AppEngine at build
				// time, which is why isUsernameChanged compares against the impi.
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
				config.setUsernameAndPassword(AppEngine.getInstance().getImpi(), AppEngine.getInstance().getPassword());
				// MemorizingTrustManager wraps the platform's default HTTPS hostname verifier and
				// also supplies the trust managers for the SSLContext below. If building that
				// context throws, the error is only logged and no custom context is set.
				MemorizingTrustManager hostnameTrustManager = new MemorizingTrustManager(getAppContext());
				config.setHostnameVerifier(hostnameTrustManager.wrapHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));

				try {
					SSLContext sslContext = SSLContext.getInstance("SSL");
					sslContext.init(null, MemorizingTrustManager.getInstanceList(getAppContext()), new SecureRandom());
					config.setCustomSSLContext(sslContext);
				} catch (Exception e) {
					logDebug("EXCEPTION: " + e.getMessage());
					FileLogger.logChat("get instance TLS, exception: " + e.toString());
				}

				XMPPTCPConnection xmppTCPConnection = new XMPPTCPConnection(config.build());

				// Stream management and its resumption are turned on for every connection this
				// method builds.
				xmppTCPConnection.setUseStreamManagement(true);
				xmppTCPConnection.setUseStreamManagementResumption(true);

				// Stanzas that fail to parse are logged with their raw content and the parse
				// exception's stack trace.
				xmppTCPConnection.setParsingExceptionCallback(new ParsingExceptionCallback() {
					@Override
					public void handleUnparsableStanza(UnparseableStanza unparseableStanza) throws Exception {
						logDebug("SERVICE Unparseable packet: " + unparseableStanza.getContent());
						unparseableStanza.getParsingException().printStackTrace();
					}
				});

				// setConnection disconnects any previous live connection and wakes threads blocked
				// in createChat.
				setConnection(xmppTCPConnection);
			}

			try {
				long now = System.currentTimeMillis();

				// isConnecting stays true only while this try block runs; both the success path
				// and the catch clear it.
				isConnecting = true;

				// A connection that is already connected is not reconnected, so reusing a live
				// connection counts as success at once.
				if (!connection.isConnected()) {
					FileLogger.logChat("Start connect chat");
					((XMPPTCPConnection) connection).connect();
					FileLogger.logChat("Connect OK");
				}

				logDebug("CONNECTED, Time= " + (float) (System.currentTimeMillis() - now) / 1000);

				connectionOk = true;

				isConnecting = false;
				chatConnected = true;

				// Saves only the host part, without the port; login() compares this value with
				// NETWORK_REALM.
				saveImServer(imServer);

				connectionOk = true;


			} catch (Exception e) {
				e.printStackTrace();
				FileLogger.logChat("Connect FAILED: " + e.toString());
				chatConnected = false;
				isConnecting = false;
			}

			// Failed attempts back off through nextReconnectDelay: failures 1 to 7 wait 1 s,
			// failures 8 to 13 wait 12 s, and later failures wait 24 s. For example, the tenth
			// failure waits 12 s.
			if (!connectionOk) {
				try {
					Thread.sleep(nextReconnectDelay());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				reconnectAttempts = 0;
			}
		}

		// At most one deferred runnable is taken per successful connect and run on the executor,
		// off this thread. Any others wait for later connects.
		if (connectionOk) {
			if (pendingRunnables.size() > 0) {
				final Runnable runnable = pendingRunnables.remove(0);
				executorDispatcher.submit(runnable);
			}
		}

		return connectionOk;
	}

	/**
	 * When already authenticated, it pings the server, registers another failure listener on each
	 * call, and returns true whatever the ping result. Without saved credentials it returns false.
	 * Otherwise it hands off to relogin() and returns true even when no connection listener exists
	 * to act on it.
	 */
	public boolean reloginIfNeeded() {
		if (isAuthenticated()) {
			logDebug("@reloginIfReallyNeed, AUTHENTICATED already!");

			PingManager manager = PingManager.getInstanceFor(connection);
			manager.registerPingFailedListener(new PingFailedListener() {
				@Override
				public void pingFailed() {
					logDebug("@reloginIfReallyNeed, PING but failed!");
				}
			});
			try {
				manager.pingMyServer(true);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		} else if (!credentialsSaved) {
			return false;
		}

		String username = AppEngine.getInstance().getImpi();
		String password = AppEngine.getInstance().getPassword();
		relogin();
		return true;
	}

	/**
	 * Increments before choosing the tier. Attempts 1 to 7 give 1000 ms, attempts 8 to 13 give
	 * 12000 ms, and attempts from 14 on give 24000 ms.
	 */
	private int nextReconnectDelay() {
		reconnectAttempts++;
		if (reconnectAttempts > 13) {
			return 24000;
		} else if (reconnectAttempts > 7) {
			return 12000;
		} else {
			return 1000;
		}
	}

	/**
	 * The parameters are not passed on; Smack's login() uses the username and password stored in
	 * the connection configuration by connect(). Any exception goes back to the catch blocks in
	 * login().
	 */
	private boolean doLogin(String username, String password)
			throws XMPPException, SmackException, IOException, InterruptedException {
		((XMPPTCPConnection)connection).login();
		return true;
	}

	/**
	 * Returns false when no ReconnectionListener is registered, which is the case before the first
	 * onLoggedIn.
	 */
	private boolean relogin() {
		if (connectionListener != null) {
			connectionListener.reloginIfNetworkUp();
			return true;
		}
		return false;
	}

	/**
	 * Compares the configured username of the stored connection with the current impi. Callers
	 * must check first that the connection is non-null.
	 */
	private boolean isUsernameChanged() {
		return !((XMPPTCPConnection) connection).getConfiguration().getUsername().equals(AppEngine.getInstance().getImpi());
	}

	/**
	 * Synchronized on the service and then on the connection, so a concurrent flush or logout
	 * waits. The push unregistration, sent with an empty token, goes out first while the session
	 * is still authenticated, and only when the feature flag is off. Stored state is cleared and
	 * listeners detached before the disconnect. The connection object stays in the static field,
	 * so a later connect() reuses it unless the impi has changed.
	 */
	public synchronized void logout() {

		if (connection == null) return;

		synchronized (connection) {
			RosterSync.resetInstance();

			if (isAuthenticated() && connectionListener != null) {
				if(!FeatureFlags.isEnabled()) {
					final String packageName = NgnApplication.getContext().getPackageName();
					connectionListener.sendPushRegisterMessage(packageName, "", "");
				}
			}

			FileLogger.flushMeetingGroupLog();

			MeetingGroupManager.getInstance().release();

			// clearCredentials sets credentialsSaved to true through saveCredentials, and the
			// assignment a few lines below puts it back to false.
			clearCredentials();
			clearImServer();

			chatConnected = false;
			isConnecting = false;
			credentialsSaved = false;

			clearListeners();

			// Automatic reconnection is disabled and the listener removed before the disconnect
			// below runs.
			if (connectionListener != null) {
				ReconnectionManager.getInstance().setEnabled(false);
				connectionListener.onNetworkChanged();
				connection.removeConnectionListener(connectionListener);
			}

			try {
				((XMPPTCPConnection) connection).disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * joinRoom with isRejoinRoom true refreshes the stored group record first; a null result means
	 * that update failed and the room is skipped. The history request uses the time stored by
	 * ChatEngine.storeGroupName in onMessageReceived, which is a message start time saved as text.
	 * For example, a stored "5000" gives new Date(5000). With nothing stored it falls back to
	 * lastHistoryTime, and with neither set the join requests no history window.
	 */
	private void rejoinRoom(String jid) {
		DebugLog.logGroupChat("IMSERVICE @rejoinRoom jid =" + jid);
		String impi = AppEngine.getInstance().getImpi();
		MultiUserChat chat = joinRoom(jid, true);
		if (chat != null) {
			try {
				DebugLog.logGroupChat("IMSERVICE @rejoinRoom jid = " + jid + " isJoin = " + chat.isJoined());
				if (!chat.isJoined()) {
					String name = ChatEngine.getGroupName(jid);
					Date lastTime = null;
					if (!TextUtils.isEmpty(name)) {
						lastTime = new Date(Long.valueOf(name));
					} else if (lastHistoryTime > 0) {
						lastTime = new Date(lastHistoryTime);
					}
					// The local user name without its domain becomes the room nickname.
					MucEnterConfiguration.Builder mucConfiguration = chat.getEnterConfigurationBuilder(Resourcepart.from(getLocalUserName()));
					if (lastTime != null)
						mucConfiguration.requestHistorySince(lastTime);
					MucEnterConfiguration mucEnterConfiguration = mucConfiguration.build();
					chat.join(mucEnterConfiguration);
				}
			} catch (Exception e) {
				DebugLog.logGroupChat("IMSERVICE @rejoinRoom " + jid + " NOT OK due to " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rejoins bookmarked rooms in the order given by sortRoomsByMembers and stops at the first
	 * room where the connection is no longer ready. It always ends with a rejoinFinishAction
	 * broadcast carrying finish=true. STATUS=DONE is added only when the number of stored group
	 * chats differs from the count saved at the previous rejoin.
	 */
	public void rejoinRooms() {
		DebugLog.logGroupChat("IMSERVICE @rejoinRooms");
		long startRejoin = System.currentTimeMillis();
		List<String> bookmarkRooms = new ArrayList<>(BookmarkManager.getInstance().getJids());
		List<String> sortedRooms = new ArrayList<>();
		sortedRooms.addAll(sortRoomsByMembers(bookmarkRooms));

		if (bookmarkRooms != null) {
			DebugLog.logGroupChat("IMSERVICE @rejoinRooms rooms size = " + bookmarkRooms.size());
			List<NgnHistoryEvent> messageList = MessageHistory.getInstance().getAllEvents();

			// lastHistoryTime becomes the start time of the first event returned by getAllEvents,
			// or 0 when there are none. parseHistoryEvent then drops bodies that are not later
			// than it.
			lastHistoryTime = messageList.size() > 0 ? messageList.get(0).getStartTime() : 0;

			for (String room : sortedRooms) {
				DebugLog.logGroupChat("IMSERVICE @rejoinRoom , isLogged = " + isReady());
				if (isReady()) {
					rejoinRoom(ChatUtils.toGroupJid(room));
				} else {
					DebugLog.logGroupChat("IMSERVICE @rejoinRoom stop rejoin room");
					break;
				}
			}

			List<NgnGroupChat> ngnGroupChats = AppEngine.getInstance().getHistoryService().getGroupChats();

			DebugLog.logGroupChat("IMSERVICE @rejoinRoom notify rejoin finish");
			Intent intentNotify = new Intent(rejoinFinishAction);

			if (ngnGroupChats.size() != lastRoomCount) {
				lastRoomCount = ngnGroupChats.size();
				intentNotify.putExtra("STATUS", "DONE");
			}

			intentNotify.putExtra("finish", true);
			AppConfig.getAppContext().sendBroadcast(intentNotify);
			DebugLog.logGroupChat("IMSERVICE @rejoinRooms end TIME =" + (System.currentTimeMillis() - startRejoin));
		}
	}

	// rooms with more than one stored message first, then one message, then none
	private List<String> sortRoomsByMembers(final List<String> rooms) {
		// Groups rooms by the number of stored events for each room: more than one first, then
		// exactly one, then none. Order inside each group follows the input. For example, A with 3
		// events, B with 0 and C with 1 give [A, C, B].
		List<String> sortMoreMembers = new ArrayList<>();
		List<String> zeroMessages = new ArrayList<>();
		List<String> oneMessage = new ArrayList<>();
		MessageHistory msgHistory = MessageHistory.getInstance();
		for (String room : rooms) {
			int size = msgHistory.getEventsByRemoteParty(room).size();
			if (size == 1) {
				oneMessage.add(room);
			} else if (size == 0) {
				zeroMessages.add(room);
			} else if (size > 1) {
				sortMoreMembers.add(room);
			}
		}
		sortMoreMembers.addAll(oneMessage);
		sortMoreMembers.addAll(zeroMessages);
		return sortMoreMembers;
	}

	/**
	 * Stores the group id string under key "ids" in a private-data element named "groups" in
	 * namespace "norlevan/rooms". registerProviders adds an IQ provider for that same element and
	 * namespace, so the value can be parsed when it is read back. Failures are only logged.
	 */
	private void syncPrivateData() {
		String ids = MessageHistory.getInstance().getGroupIdsString();
		DefaultPrivateData publicData = new DefaultPrivateData("groups", "norlevan/rooms");
		publicData.setValue("ids", ids);
		try {
			PrivateDataManager.getInstanceFor(connection).setPrivateData(publicData);
		} catch (Exception e) {
			e.printStackTrace();
			logDebug("FAILED to save data to PD storage");
		}
	}

	private static void registerProviders() {
		// Receipt providers let DeliveryReceipt and DeliveryReceiptRequest extensions parse into
		// their typed classes.
		ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
		ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());

		ProviderManager.addExtensionProvider("c", "http://jabber.org/protocol/caps", new CapsExtensionProvider());
		// One chat-state provider is registered for each ChatState name, so every state element
		// parses into a ChatStateExtension, which onMessageReceived casts to.
		for (ChatState chatState : ChatState.values())
			ProviderManager.addExtensionProvider(chatState.name(), "http://jabber.org/protocol/chatstates", new ChatStateExtensionProvider());

		ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());

		// The providers registered below parse the app's own extensions; the stanza listeners in
		// registerMessageListeners look them up by these same namespaces and cast them to the
		// provider classes' element types.
		ProviderManager.addExtensionProvider("timestamp", "jabber:client", new TimestampProvider());

		ProviderManager.addExtensionProvider("x", "jabber:x:sevent", new EventProvider());

		ProviderManager.addExtensionProvider("x", "jabber:x:norlevan:command", new CommandProvider());

		ProviderManager.addIQProvider("groups", "norlevan/rooms", new PrivateDataManager.PrivateDataIQProvider());
		ProviderManager.addIQProvider("query", "sf:group", new BookmarkStorageIQProvider());
		ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#vcard", new MeetingGroupProvider());
		ProviderManager.addExtensionProvider("x", "jabber:x:sf:command", new CommandExtensionProvider());

		// Re-enables the PLAIN SASL mechanism so the connection may authenticate with it.
		SASLAuthentication.unBlacklistSASLMechanism("PLAIN");

		// A 7000 ms reply timeout means a server that does not answer a request, such as login,
		// fails with NoResponseException after about seven seconds.
		SmackConfiguration.setDefaultPacketReplyTimeout(7000);
		SmackConfiguration.addDisabledSmackClass(HttpFileUploadManager.class);

		// The roster is not fetched at login; the connection only loads it if something requests
		// it later.
		Roster.setRosterLoadedAtLoginDefault(false);
	}

	/**
	 * Outside meeting mode it registers a chat session with the push JID. createChatWith can block
	 * until a connection exists, but login() calls this only after authentication.
	 */
	public void setupChatEngine() {
		ChatEngine chatEngine = ChatEngine.getInstance();
		if (!EsfpProject.isMeetingMode()) {
			String pushJid = PushConfig.getPushJid();
			chatEngine.registerChatSession(pushJid, new ChatTarget(createChatWith(pushJid), pushJid));
		}
	}

	/**
	 * Order: listeners are reset first so stanzas arriving during the room rejoin are handled.
	 * Rooms joined on the old session are left, the connection is handed to MeetingGroupManager
	 * and the stored push token is reported on its own thread. Then, only if bookmarks load,
	 * meeting groups are synced, bookmarked rooms rejoined, queued chat messages flushed and the
	 * bookmarks deleted.
	 */
	public void onLoggedIn(boolean loggedIn) {
		resetListeners();
		leaveAllRooms();
		MeetingGroupManager.getInstance().setConnection(connection);
		new Thread() {
			@Override
			public void run() {
				// Null arguments make reportToken fall back to the token stored in PushHelper;
				// connectionListener is already set by resetListeners at this point.
				reportToken(null, null);
			}
		}.start();

		DebugLog.logGroupChat("IMSERVICE @onXMPPClientLoggedIn isSync?" + loggedIn);
		if (loggedIn) {
			boolean isSuccess = BookmarkManager.getInstance().loadBookmarks();
			DebugLog.logGroupChat("IMSERVICE @onXMPPClientLoggedIn isSuccess?" + isSuccess);
			if (isSuccess) {
				syncMeetingGroups();
				rejoinRooms();
				refreshChatEngine();
				BookmarkManager.getInstance().deleteAllBookmarks();
			}
		}
	}

	private void syncMeetingGroups() {
		List<NgnMeetingGroup> meetingGroups = new ArrayList<>();
		meetingGroups.addAll(BookmarkManager.getInstance().getGroups());
		MeetingGroupManager.getInstance().syncGroups(meetingGroups);
	}

	/**
	 * Clearing before registering keeps a second login from stacking a second copy of each
	 * listener on the connection.
	 */
	private void resetListeners() {
		clearListeners();
		registerMessageListeners();
		registerInvitationListener();
		registerConnectionListener();
	}

	/**
	 * Any exception during removal is swallowed, so registration still proceeds when the old
	 * listeners cannot be detached.
	 */
	private void clearListeners() {
		try {
			removeInvitationListener();
			removeMessageListeners();
		} catch (Exception e) {
		}
	}

	/**
	 * Installs five stanza listeners whose filters split traffic. Stanzas carrying jabber:x:sevent
	 * or the app command namespace go only to their own listeners. Stanzas carrying jabber:x:event
	 * reach both messageEventListener and the general messageListener.
	 */
	private void registerMessageListeners() {
		messageEventManager = MessageEventManager.getInstanceFor(connection);
		// Every notification kind maps one-to-one onto a ChatEngine message state broadcast for
		// the given JID and message id.
		messageEventNotificationListener = new MessageEventNotificationListener() {
			@Override
			public void deliveredNotification(Jid jid, String s) {
				broadcastMessageStateFor(jid, s, ChatEngine.STATE_DELIVERED);
			}

			@Override
			public void displayedNotification(Jid jid, String s) {
				broadcastMessageStateFor(jid, s, ChatEngine.STATE_SEEN);
			}

			@Override
			public void composingNotification(Jid jid, String s) {
				broadcastMessageStateFor(jid, s, ChatEngine.STATE_COMPOSING);
			}

			@Override
			public void offlineNotification(Jid jid, String s) {
				broadcastMessageStateFor(jid, s, ChatEngine.STATE_RECEIVER_OFFLINE);
			}

			@Override
			public void cancelledNotification(Jid jid, String s) {
				broadcastMessageStateFor(jid, s, ChatEngine.STATE_COMPOSING_CANCELLED);
			}
		};

		messageEventManager.addMessageEventNotificationListener(messageEventNotificationListener);

		// For messages that request events: a normal reply is answered with a delivered
		// notification, except push and PTT packets. An error reply of MODIFY/not_acceptable or
		// CANCEL/service_unavailable is reported as STATE_FAILED. Other error conditions produce
		// nothing.
		messageEventListener = new StanzaListener() {
			@Override
			public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {
				Message message = (Message) stanza;
				MessageEvent messageEvent = (MessageEvent) message.getExtension("jabber:x:event");
				if (messageEvent.isMessageEventRequest()) {
					// If the message was not an error reply.
					if (message.getType() != Message.Type.error) {
						// push and PTT packets get no delivery notification
						PacketType packetType = getPacketType(stanza);
						if (packetType != PacketType.Push && packetType != PacketType.Ptt)
							messageEventManager.sendDeliveredNotification(message.getFrom(), message.getStanzaId());
					} else {
						XMPPError error = message.getError();
						XMPPError.Type errorType = error.getType();
						if (errorType != null) {
							if (errorType == XMPPError.Type.MODIFY) {
								if (error.getCondition() == XMPPError.Condition.not_acceptable) {
									broadcastMessageStateFor(message.getFrom(), message.getStanzaId(), ChatEngine.STATE_FAILED);
								}
							} else if (errorType == XMPPError.Type.CANCEL) {
								if (error.getCondition() == XMPPError.Condition.service_unavailable) {
									broadcastMessageStateFor(message.getFrom(), message.getStanzaId(), ChatEngine.STATE_FAILED);
								}
							}
						}
					}
				}
			}
		};

		connection.addSyncStanzaListener(messageEventListener, new StanzaExtensionFilter("x", "jabber:x:event"));

		// A sevent extension that is a request marks the message with the extension's id as
		// STATE_SENT.
		subjectEventListener = new StanzaListener() {
			@Override
			public void processStanza(Stanza stanza) {
				EventProvider.EventElement eventExtension = (EventProvider.EventElement) stanza.getExtension("jabber:x:sevent");
				if (eventExtension.isRequest()) {
					broadcastMessageStateFor(stanza.getFrom(), eventExtension.getId(), ChatEngine.STATE_SENT);
				}
			}
		};

		connection.addSyncStanzaListener(subjectEventListener, new StanzaExtensionFilter("x", "jabber:x:sevent"));

		// Forwards the command code with the sender through a FRIEND_REQUEST_COMMAND broadcast.
		commandListener = new StanzaListener() {
			@Override
			public void processStanza(Stanza packet) {
				CommandProvider.CommandElement commandExtension = (CommandProvider.CommandElement) packet.getExtension("jabber:x:norlevan:command");
				broadcastCodeFor(packet.getFrom(), commandExtension.getCode());
			}
		};

		connection.addSyncStanzaListener(commandListener, new StanzaExtensionFilter("x", "jabber:x:norlevan:command"));

		// Dispatches by getPacketType. Only Message packets are checked against ChatSettings'
		// block list, using the sender's JID without resource. Packets classified None are
		// ignored.
		messageListener = new StanzaListener() {
			@Override
			public void processStanza(Stanza stanza) {
				PacketType packetType = getPacketType(stanza);
				if (packetType == PacketType.Presence)
					onPresenceReceived((Presence) stanza);
				else if (packetType == PacketType.Message) {
					Message chat = (Message) stanza;
					String remoteParty = StringParts.beforeSlash(chat.getFrom().toString());
					ChatSettings settings = ChatSettings.getInstance();
					if (!settings.isBlocked(remoteParty))
						onMessageReceived(chat);

				} else if (packetType == PacketType.Push) {
					Message chat = (Message) stanza;
					onPushMessage(chat);
				} else if (packetType == PacketType.Ptt) {
					Message chat = (Message) stanza;
					onPttMessage(chat);
				} else if (packetType == PacketType.Iq) {
					onIqReceived((IQ) stanza);
				}
			}
		};

		connection.addSyncStanzaListener(messageListener, new StanzaFilter() {
			@Override
			public boolean accept(Stanza stanza) {
				// Rejects a stanza as soon as any extension is in a namespace that has its own
				// listener, so those stanzas are not processed twice.
				for (ExtensionElement extension : stanza.getExtensions()) {
					String namespace = extension.getNamespace();
					if (namespace.equals("jabber:x:sevent")
							|| namespace.equals("jabber:x:norlevan:command")) {
						return false;
					}
				}
				return true;
			}
		});

		sendingListener = new StanzaListener() {
			@Override
			public void processStanza(Stanza stanza) {
			}
		};

		// The sending filter passes messages, presences and IQs, except IQs addressed to "sip" and
		// messages whose jabber:x:event says delivered but not offline.
		connection.addPacketSendingListener(sendingListener, new StanzaFilter() {
			@Override
			public boolean accept(Stanza stanza) {
				boolean isMessagePacket = stanza instanceof Message;

				if (!isMessagePacket && !(stanza instanceof Presence) && !(stanza instanceof IQ))
					return false;
				else if (stanza instanceof IQ && stanza.getTo() != null && stanza.getTo().equals("sip"))
					return false;
				else if (isMessagePacket) {
					ExtensionElement element = stanza.getExtension("jabber:x:event");
					if (element != null) {
						MessageEvent event = (MessageEvent) element;
						if (event.isDelivered() && !event.isOffline())
							return false;
					}
				}

				return true;
			}
		});
	}

	void onMessageReceived(Message chat) {
		// Three branches by message type: chat and groupchat build history events, error reports
		// send failures, and normal handles room affiliation notices. Other types are ignored.
		if (chat.getType() == Message.Type.chat || chat.getType() == Message.Type.groupchat) {
			DebugLog.logGroupChat("New MESSAGE packet: " + toXmlString(chat));
			// "composing" goes through the notification listener and becomes STATE_COMPOSING;
			// "paused" becomes STATE_PAUSED. Processing continues after either.
			ExtensionElement chatStateExt = chat.getExtension("http://jabber.org/protocol/chatstates");
			if (chatStateExt != null) {
				ChatStateExtension chatstate = (ChatStateExtension) chatStateExt;
				if (chatstate.getChatState() == ChatState.composing) {
					messageEventNotificationListener.composingNotification(chat.getFrom(), chat.getStanzaId());
				} else if (chatstate.getChatState() == ChatState.paused) {
					broadcastMessageStateFor(chat.getFrom(), chat.getStanzaId(), ChatEngine.STATE_PAUSED);
				}
			}

			// A groupchat vcard with no body carries meeting group data: its members are added as
			// contacts and the group updated. The message still goes on to the steps below.
			ExtensionElement vCardExt = chat.getExtension("http://jabber.org/protocol/muc#vcard");
			if (vCardExt != null && chat.getType() == Message.Type.groupchat) {
				if (TextUtils.isEmpty(chat.getBody())) {
					final MeetingGroupProvider.GroupExtension vCard = (MeetingGroupProvider.GroupExtension) vCardExt;

					NgnMeetingGroup group = vCard.getGroup();
					addMembers(group.getMembers());

					MeetingGroupManager.getInstance().updateFromMessage(group);
				}
			}

			ExtensionElement eventExtension = chat.getExtension("jabber:x:event");
			if (eventExtension != null) {
				MessageEvent event = (MessageEvent) eventExtension;

				// An event marked offline but not delivered stops processing here, so it is never
				// stored.
				if (event.isOffline() && !event.isDelivered()) {
					return;
				}
			}

			if (chat.getFrom() == null) {
				return;
			}

			// Messages from "service.sip" never reach history. Delayed copies under either delay
			// namespace are ignored, and messages without the schedule extension are ignored. The
			// rest are schedule replies.
			if (chat.getFrom().equals("service.sip")) {
				boolean handled = false;
				try {
					DelayInformation di = (DelayInformation) chat.getExtension("x", "jabber:x:delay");
					if (di == null) {
						di = (DelayInformation) chat.getExtension("delay", "urn:xmpp:delay");
					}

					if (di == null) {
						handled = false;
					} else {
						handled = true;
					}
				} catch (Exception ex) {
					handled = false;
				}

				if (handled) {
					return;
				}


				ExtensionElement extension = chat.getExtension("jabber:x:schedule_event");
				if (extension == null) {
					return;
				}

				String json = chat.getBody();
				// Turns the escaped entities back into characters before JSON parsing; for example
				// &quot;id&quot; becomes "id".
				json = json.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "\"");

				// A reply without a stanza id is a delivery notice. Code 2 marks the message
				// delivered, shows a notice with the recipient's contact name and broadcasts
				// SHOW_SCHEDULED_ACTION with the message id.
				if (TextUtils.isEmpty(chat.getStanzaId())) {
					try {
						JSONObject body = new JSONObject(json);
						if (body.has("code") && body.getInt("code") == 2) {
							String messageId = body.getString("id");
							MessageHistory.getInstance().markDelivered(messageId);
							String to = body.getString("to");
							to = ChatUtils.getBareId(to);

							String name = AppEngine.getInstance().getContactService().getContactByNumber(to).getDisplayName();
							AppEngine.getInstance().showIncomingCall(String.format(getString(R.string.schedule_message_sent_successfully), name), body.getString("to"));

							Intent intent = new Intent(ChatEngine.SHOW_SCHEDULED_ACTION);
							intent.putExtra("code", 2);
							intent.putExtra("message_id", messageId);
							getAppContext().sendBroadcast(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					ScheduleMessage.ScheduleRequest response = null;

					ChatUtils.onScheduleSent(chat);

					JSONObject sResponse = null;
					try {
						sResponse = new JSONObject(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A body that is not JSON is taken as the answer to the retrieve request, and
					// "NONE" becomes an empty list. notify() under the request's monitor wakes the
					// thread waiting on that request object.
					if (sResponse == null) {
						chat.setBody(json);
						response = ScheduleMessage.getRetrieveRequest();
						Bundle data = new Bundle();
						data.putString("type", ScheduleMessage.ActionType.Get.name());
						data.putString("list", json.equals("NONE") ? "" : json);
						response.setExtras(data);
						synchronized (response) {
							response.notify();
						}
					} else {
						// A JSON reply is parsed by ScheduleMessage. Its "type" picks the pending
						// request to fill: Set is looked up by this stanza id, Get and Delete are
						// single shared requests. A null parse result stops here.
						Bundle data = ScheduleMessage.parseResponse(json);

						if (data == null) return;

						ScheduleMessage.ActionType actionType = ScheduleMessage.ActionType.valueOf(data.getString("type"));

						if (actionType == ScheduleMessage.ActionType.Set) {
							response = ScheduleMessage.getSetRequest(chat.getStanzaId());
						} else if (actionType == ScheduleMessage.ActionType.Get) {
							response = ScheduleMessage.getRetrieveRequest();
						} else if (actionType == ScheduleMessage.ActionType.Delete) {
							response = ScheduleMessage.getDeleteRequest();
						}

						response.setExtras(data);
						synchronized (response) {
							response.notify();
						}

						// The Set request is removed only after its waiter has been notified, so
						// the waiter still finds its extras.
						if (actionType == ScheduleMessage.ActionType.Set) {
							ScheduleMessage.removeSetRequest(chat.getStanzaId());
						}
					}
				}

				return;
			}

			// A null event means parseHistoryEvent consumed or dropped the message, so nothing is
			// stored or shown.
			final NgnHistorySMSEvent event = parseHistoryEvent(chat);
			if (event == null) {
				return;
			}
			GroupChatSession.logBurn("PARSE done, message= " + event.getMessageInDetails());

			if (chat.getType() == Message.Type.groupchat) {
				// The start time, stored as text, is what rejoinRoom later reads back as the point
				// from which to request room history.
				ChatEngine.storeGroupName(event.getRemoteParty(), String.valueOf(event.getStartTime()));

				GroupChatSession session = new GroupChatSession(chat.getFrom().toString());

				// An invite command replaces the content with an invite URI, switches the event to
				// IM type 7 and adds the invitees as contacts.
				CommandExtensionProvider.ActionCommand actionCommand = CommandExtensionProvider.ActionCommand.getFromMessage(chat);

				if (actionCommand instanceof CommandExtensionProvider.InviteCommand) {
					CommandExtensionProvider.InviteCommand inviteCommand = (CommandExtensionProvider.InviteCommand) actionCommand;
					addMembers(inviteCommand.getInvitee());
					event.setContent(ChatUtils.buildInviteMoreUri(inviteCommand.getInviter(), inviteCommand.getInvitee()));
					event.setImType(7);
				}

				// A "notice" element in jabber:client updates the room notice cache. The flag is
				// set when the sender is not the local impi, and the event becomes a notice-change
				// entry of IM type 7 that is also broadcast.
				StandardExtensionElement noticeExtension = (StandardExtensionElement) PacketUtil.extensionElementFrom(chat.getExtensions(), "notice", "jabber:client");
				if (noticeExtension != null) {
					String notice = noticeExtension.getText();
					String room = chat.getFrom().asBareJid().toString();
					RoomInfoCache.getInstance().setNotice(room, notice);
					RoomInfoCache.getInstance().setFlag(room, !event.getSender().equals(AppEngine.getInstance().getImpi()));
					event.setContent(ChatUtils.buildChangeNoticeUri(chat.getFrom().getResourceOrEmpty().toString(), notice));
					event.setImType(7);

					Intent intent = new Intent(ChatStartingTask.roomNoticeChangeAction);
					intent.putExtra("room", StringParts.beforeSlash(chat.getFrom().toString()));
					intent.putExtra("notice", notice);
					sendBroadcast(intent);
				}
			} else if (chat.getType() == Message.Type.chat) {
				// A missed-call command records a missed call entry with the event's times and
				// returns, so no chat message is stored. Otherwise a burn command sets the burning
				// delay to 0.
				CommandExtensionProvider.MissedCallCommand missedCall = CommandExtensionProvider.MissedCallCommand.getFromMessage(chat);
				if (missedCall != null) {
					final String from = ChatUtils.toDisplayName(event.getRemoteParty());
					addMembers(from);

					String toIdentity = IdentityUtils.normalizeNumber(from);
					NgnHistoryEvent historyEvent = new NgnHistoryEvent(missedCall.getMediaType(), toIdentity);
					historyEvent.setStartTime(event.getStartTime());
					historyEvent.setEndTime(event.getEndTime());
					historyEvent.setStatus(NgnHistoryEvent.StatusType.Missed);
					historyEvent.setCallCode(missedCall.getCallCode());

					AppEngine.getInstance().getHistoryService().addMissedCallIfNew(historyEvent);
					return;
				} else {
					CommandExtensionProvider.BurnCommand burnMessage = CommandExtensionProvider.BurnCommand.getBurn(chat);
					GroupChatSession.logBurn("PARSE BurnMessage return ok ? " + (burnMessage != null));
					if (burnMessage != null) {
						event.setBurningDelay(0);
					}
				}
			}

			// Stored and announced first; only incoming events then open the floating chat and
			// start a GroupTask for the sender without a progress indicator.
			saveEvent(event);

			if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
				NativeService.showFloatingChat(event);
				GroupTask task = new GroupTask(AppConfig.getAppContext(), 11);
				Bundle data = new Bundle();
				data.putString("contact_id", event.getSender());
				task.setExtras(data);

				task.setShowProgress(false);
				task.start();
			}
		} else if (chat.getType() == Message.Type.error) {
			// Only MODIFY/not_acceptable errors mark the message failed here; other error types
			// and conditions are just logged.
			logDebug("MESSAGE packet, but ERROR: " + toXmlString(chat));

			XMPPError error = chat.getError();
			XMPPError.Type errorType = error.getType();

			if (errorType != null) {
				if (errorType == XMPPError.Type.MODIFY) {
					if (error.getCondition() == XMPPError.Condition.not_acceptable) {
						broadcastMessageStateFor(chat.getFrom(), chat.getStanzaId(), ChatEngine.STATE_FAILED);
					}
				}
			}
		} else if (chat.getType() == Message.Type.normal) {
			// Handles a muc#user item whose affiliation is owner or admin. The item's user is
			// added to the stored member list and a PARTICIPANT_STATUS "join" broadcast goes out.
			// This happens only when the list actually changes and is not empty, and never for
			// meeting chats outside meeting mode.
			ExtensionElement mucUserExt = chat.getExtension("http://jabber.org/protocol/muc#user");
			if (mucUserExt != null && mucUserExt instanceof MUCUser) {
				MUCUser mucUser = (MUCUser) mucUserExt;
				if (mucUser.getItem() != null) {
					String from = mucUser.getItem().getJid().toString();
					MUCAffiliation affiliation = mucUser.getItem().getAffiliation();
					if (affiliation == MUCAffiliation.owner || affiliation == MUCAffiliation.admin) {
						HistoryService historyService = AppEngine.getInstance().getHistoryService();
						String groupChatId = ChatUtils.getShortName(chat.getFrom().toString());
						from = ChatUtils.toDisplayName(from);
						addMembers(from);

						NgnGroupChat chatGroup = historyService.getGroupChat(groupChatId);
						if (chatGroup != null) {

							if (!EsfpProject.isMeetingMode() && isMeetingChat(ChatUtils.toDisplayName(groupChatId))) {
								DebugLog.logGroupChat("IMSERVICE @onReceivedPresenceMessage this is meeting chat -> not update left member");
								return;
							}

							String members = chatGroup.getMembers();
							members = ChatUtils.computeNewMemberList(members, ChatUtils.toUserJid(from), false);

							if (!TextUtils.isEmpty(members) && !members.equals(chatGroup.getMembers())) {
								chatGroup.setMembers(members);
								historyService.updateGroupChat(chatGroup);

								Intent intent = new Intent(ChatEngine.PARTICIPANT_STATUS_ACTION);
								intent.putExtra("from", groupChatId);
								intent.putExtra("action", "join");
								intent.putExtra("id", from);
								DebugLog
										.logGroupChat(
												"IMSERVICE @onReceivedChatMessage sendBroadcast with (from,action,id)=" + groupChatId + "," + "join" + "," + from);
								getAppContext().sendBroadcast(intent);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The intent is built before the self check, but it is only sent for unavailable room
	 * presences from another user that carry an item. Self presences and presences without
	 * muc#user return with no broadcast.
	 */
	void onPresenceReceived(Presence pres) {
		String from = pres.getFrom().toString();

		DebugLog.logGroupChat("New PRESENCE packet: " + toXmlString(pres) + ", TYPE =" + pres.getType());
		Intent intent = new Intent(ChatEngine.PRESENCE_ACTION);
		intent.putExtra("from", from);
		intent.putExtra("type", pres.getType().name());

		// Ignore self presence
		if (ChatUtils.isCurrentUser(from))
			return;

		ExtensionElement userExtension = pres.getExtension("http://jabber.org/protocol/muc#user");
		if (userExtension != null) {
			MUCUser user = (MUCUser) userExtension;
			if (pres.getType().equals(Presence.Type.unavailable)) {
				if (user.getItem() != null) {
					String username = StringParts.afterSlash(from);
					if (!username.equals(getUsername())) {
						MUCItem mucItem = user.getItem();
						// A user counts as leaving only when both affiliation and role are none;
						// other unavailable presences, such as a plain disconnect, keep the member
						// in the list.
						boolean isLeaveGroupChat = mucItem.getAffiliation().compareTo(MUCAffiliation.none) == 0 && mucItem.getRole().compareTo(MUCRole.none) == 0;
						intent.putExtra("isLeave", isLeaveGroupChat);
						DebugLog.logGroupChat("IMSERVICE @onReceivedPresenceMessage with isLeaveGroupChat = " + isLeaveGroupChat);
						if (isLeaveGroupChat) {
							HistoryService historyService = AppEngine.getInstance().getHistoryService();
							String groupChatId = ChatUtils.getShortName(from);
							NgnGroupChat chatGroup = historyService.getGroupChat(groupChatId);
							DebugLog
									.logGroupChat("IMSERVICE @onReceivedPresenceMessage with groupChatId = " + groupChatId + ",chatGroup not null?" + (chatGroup != null));
							if (chatGroup != null) {

								if (!EsfpProject.isMeetingMode() && isMeetingChat(ChatUtils.toDisplayName(groupChatId))) {
									DebugLog.logGroupChat("IMSERVICE @onReceivedPresenceMessage this is meeting chat -> not update left member");
									return;
								}

								String members = chatGroup.getMembers();
								// When the member list changes, the record is updated and a seen
								// leave event of IM type 7 is saved. In meeting mode, if the
								// leaving user is the meeting's chairman, the local user leaves
								// the chat as well and the broadcast carries finish=true.
								members = ChatUtils.computeNewMemberList(members, ChatUtils.toUserJid(username), true);
								if (!members.equals(chatGroup.getMembers())) {
									chatGroup.setMembers(members);
									historyService.updateGroupChat(chatGroup);

									NgnHistorySMSEvent event = new NgnHistorySMSEvent(groupChatId, NgnHistoryEvent.StatusType.Incoming);
									event.setContent(ChatUtils.buildLeaveChatUri(username));
									event.setImType(7);
									event.setSender(username);
									event.setUniqueId(ChatUtils.generateRandomId());
									event.setSeen(true);
									MessageHistory.getInstance().saveMessage(event);

									if (EsfpProject.isMeetingMode()) {
										MCUMeeting meeting = AppEngine.getInstance().getHistoryManager().findMeetingById(ChatUtils.toDisplayName(groupChatId));
										if (meeting != null && meeting.getChairmanId().equals(username)) {
											GroupChatSession session = new GroupChatSession(groupChatId);
											session.leaveChat();

											intent.putExtra("finish", true);
										}
									}
								}
							}
						} else {
							DebugLog.logGroupChat("IMSERVICE @onReceivedPresenceMessage " + username + " notLeaveGroupChat due to affilation =" + mucItem
									.getAffiliation().name() + ", and role =" + mucItem.getRole().name() + ", packet = " + toXmlString(pres));
						}

						AppConfig.getAppContext().sendBroadcast(intent);
					}
				}
			}

			Iterator<MUCUser.Status> statuses = user.getStatus().iterator();
			if (statuses.hasNext()) {
				MUCUser.Status status = statuses.next();
				return;
			}
		}
	}

	/**
	 * Restores quote characters in the body and hands it to AppEngine with the constant source
	 * code 3.
	 */
	void onPushMessage(Message chat) {
		PushHelper.logPush("IMSERVICE @onReceivedPushMessage: " + toXmlString(chat));

		String content = chat.getBody().replaceAll("&quot;", "\"");
		AppEngine.getInstance().onPushMessageReceived(3, getAppContext(), content, true);
	}

	/**
	 * The command is the part of the body before the PTT separator. INVITE stores the sender's
	 * display name under its JID without resource, and DISCARD removes that entry. The broadcast's
	 * "offline" flag reflects only the jabber:x:delay form of delay.
	 */
	void onPttMessage(Message chat) {
		Intent intent = new Intent(ChatEngine.PTT_ACTION);

		String from = chat.getFrom().toString();
		String body = chat.getBody();
		intent.putExtra("from", from);
		intent.putExtra("body", body);
		ExtensionElement extension = chat.getExtension("x", "jabber:x:delay");
		intent.putExtra("offline", extension != null);

		String command = body.split(PTTConference.getSeparator())[0];
		String name = ChatUtils.toDisplayName(from);

		MCUKeyValueStore store = MCUKeyValueStore.getInstance();
		if (command.equals(PTTConference.PTTCommand.INVITE.name())) {
			store.put(StringParts.beforeSlash(from), name);
		} else if (command.equals(PTTConference.PTTCommand.DISCARD.name())) {
			store.remove(StringParts.beforeSlash(from));
		}

		getAppContext().sendBroadcast(intent);
	}

	/**
	 * A CANCEL/item_not_found error from a room deletes its bookmark, group chat record and
	 * message history, keyed by the error's from string. Other IQs are ignored.
	 */
	void onIqReceived(IQ iq) {
		if (iq.getType() == IQ.Type.error) {
			DebugLog.logGroupChat("IMSERVICE @onReceiveIqPacket ERROR, packet = " + toXmlString(iq));
			XMPPError error = iq.getError();
			if (error.getType() == XMPPError.Type.CANCEL && error.getCondition() == XMPPError.Condition.item_not_found) {

				String groupId = iq.getFrom().toString();
				BookmarkManager.getInstance().deleteBookmark(groupId, false);
				AppEngine.getInstance().getHistoryService().deleteGroupChat(groupId);

				MessageHistory.getInstance().clearHistory(groupId);
			}
		}
	}

	private void removeMessageListeners() {
		if (messageEventManager != null) {
			Log.e("im", "IM revoce msg event listener");

			messageEventManager.removeMessageEventNotificationListener(messageEventNotificationListener);
		}
		// The four stanza listeners are registered together with messageListener, so its presence
		// stands for all of them.
		if (messageListener != null) {
			Log.e("im", "IM REMOVE all message listeners");

			connection.removeSyncStanzaListener(messageListener);
			connection.removePacketSendingListener(sendingListener);
			connection.removeSyncStanzaListener(messageEventListener);
			connection.removeSyncStanzaListener(subjectEventListener);
			connection.removeSyncStanzaListener(commandListener);
		}
	}

	private void removeInvitationListener() {
		if (invitationListener != null) {
			MultiUserChatManager.getInstanceFor(connection).removeInvitationListener(invitationListener);
			invitationListener = null;
		}
	}

	/**
	 * A known meeting group is handled without joinRoom. An invalid group only has its bookmark
	 * deleted; otherwise its members are added, the group updated and the room joined, with join
	 * errors ignored.
	 */
	private void registerInvitationListener() {
		invitationListener = new InvitationListener() {
			@Override
			public void invitationReceived(XMPPConnection conn, MultiUserChat chat, EntityJid inviter, String reason, String password, Message message, MUCUser.Invite invitation) {
				EntityBareJid room = chat.getRoom();

				NgnMeetingGroup meetingGroup = MeetingGroupManager.getInstance().getGroup(room.asEntityBareJidString());

				if (meetingGroup != null) {
					if (MeetingGroupHelper.isInvalid(meetingGroup)) {
						BookmarkManager.getInstance().deleteBookmark(meetingGroup.getId(), false);
						return;
					}

					addMembers(meetingGroup.getMembers());
					MeetingGroupManager.getInstance().updateFromMessage(meetingGroup);

					try {
						MucEnterConfiguration mucConfiguration = chat.getEnterConfigurationBuilder(Resourcepart.from(getLocalUserName())).build();
						chat.join(mucConfiguration);
					} catch (Exception e) {
					}

					return;
				}

				// Other rooms go through joinRoom as a fresh join. When not joined yet, a JSON
				// reason with a "time" key sets the history start. Without a reason, an existing
				// group record gets an invite event listing its members alongside the invitee. The
				// room is then joined and a DONE rejoin broadcast sent. All exceptions are
				// ignored.
				MultiUserChat muc = joinRoom(room.asEntityBareJidString(), false);

				if (muc != null) {
					try {
						if (!muc.isJoined()) {
							Date lastTime = null;
							if (!TextUtils.isEmpty(reason)) {
								Bundle bundle = ChatUtils.jsonToBundle(reason);
								if (bundle.containsKey("time")) {
									String time = bundle.getString("time");
									if (!TextUtils.isEmpty(time)) {
										lastTime = new Date(Long.parseLong(time));
									}
								}
							} else {
								NgnGroupChat chatGroup = AppEngine.getInstance().getHistoryService().getGroupChat(room.asEntityBareJidString());
								if (chatGroup != null) {
									NgnHistorySMSEvent inviteEvent = new NgnHistorySMSEvent(message.getFrom().toString(),
											NgnHistoryEvent.StatusType.Incoming);
									applyTimestamps(message, inviteEvent);
									inviteEvent.setUniqueId(TextUtils.isEmpty(message.getStanzaId()) ? ChatUtils.generateRandomId() : message.getStanzaId());
									inviteEvent.setSender(inviter.asEntityBareJidString());
									inviteEvent.setImType(7);

									GroupChatSession session = new GroupChatSession(chat.getRoom().toString());

									StringBuilder sb = new StringBuilder();
									// The invitee, taken from the message's "to", is appended with
									// a comma unless the computed list is empty.
									sb.append(ChatUtils.computeNewMemberList(chatGroup.getMembers(), inviter.asEntityBareJidString(), true));

									sb.append(TextUtils.isEmpty(sb.toString()) ? "" : ",").append(message.getTo().toString());

									inviteEvent.setContent(ChatUtils.buildInviteMoreUri(inviter.asEntityBareJidString(), sb.toString()));
									saveEvent(inviteEvent);
								}
							}

							MucEnterConfiguration.Builder mucConfiguration = muc.getEnterConfigurationBuilder(Resourcepart.from(getLocalUserName()));
							if (lastTime != null)
								mucConfiguration.requestHistorySince(lastTime);
							MucEnterConfiguration mucEnterConfiguration = mucConfiguration.build();
							muc.join(mucEnterConfiguration);

							Intent intentNotify = new Intent(IMService.rejoinFinishAction);
							intentNotify.putExtra("STATUS", "DONE");
							AppConfig.getAppContext().sendBroadcast(intentNotify);
						}

					} catch (Exception e) {
					}
				}
			}
		};

		MultiUserChatManager.getInstanceFor(connection).addInvitationListener(invitationListener);
	}

	/**
	 * Any earlier listener is removed first, so the connection holds at most one
	 * ReconnectionListener from this service.
	 */
	private void registerConnectionListener() {
		if (connectionListener != null) {
			connection.removeConnectionListener(connectionListener);
		}

		connectionListener = new ReconnectionListener(this);
		connection.addConnectionListener(connectionListener);
	}

	/**
	 * Participant events are rebroadcast with their method name as the action, through
	 * handleParticipantStatus. The local user's own events go through handleRoomStatus, keyed by
	 * the room JID.
	 */
	private static void registerRoomListeners(MultiUserChat muc) {
		final MultiUserChat chat = muc;

		DefaultParticipantStatusListener participantStatus = new DefaultParticipantStatusListener() {
			@Override
			public void banned(EntityFullJid participant, Jid actor, String reason) {
				broadcastParticipantStatus(participant, "banned");
			}

			@Override
			public void joined(EntityFullJid participant) {
				broadcastParticipantStatus(participant, "joined");
			}

			@Override
			public void kicked(EntityFullJid participant, Jid actor, String reason) {
				broadcastParticipantStatus(participant, "kicked");
			}

			@Override
			public void left(EntityFullJid participant) {
				broadcastParticipantStatus(participant, "left");
			}

			@Override
			public void membershipGranted(EntityFullJid participant) {
				broadcastParticipantStatus(participant, "membershipGranted");
			}

			@Override
			public void membershipRevoked(EntityFullJid participant) {
				broadcastParticipantStatus(participant, "membershipRevoked");
			}

			@Override
			public void adminGranted(EntityFullJid participant) {
				broadcastParticipantStatus(participant, "adminGranted");
			}

			@Override
			public void adminRevoked(EntityFullJid participant) {
				broadcastParticipantStatus(participant, "adminRevoked");
			}

			@Override
			public void voiceGranted(EntityFullJid participant) {
				broadcastParticipantStatus(participant, "voiceGranted");
			}

			@Override
			public void voiceRevoked(EntityFullJid participant) {
				broadcastParticipantStatus(participant, "voiceRevoked");
			}

		};

		chat.addUserStatusListener(new DefaultUserStatusListener() {
			@Override
			public void banned(Jid actor, String reason) {
				broadcastRoomStatus(chat.getRoom(), "banned");
			}

			@Override
			public void kicked(Jid actor, String reason) {
				broadcastRoomStatus(chat.getRoom(), "kicked");
			}

			@Override
			public void membershipGranted() {
				broadcastRoomStatus(chat.getRoom(), "membershipGranted");
			}

			@Override
			public void membershipRevoked() {
				broadcastRoomStatus(chat.getRoom(), "membershipRevoked");
			}

			@Override
			public void adminGranted() {
				broadcastRoomStatus(chat.getRoom(), "adminGranted");
			}

			@Override
			public void adminRevoked() {
				broadcastRoomStatus(chat.getRoom(), "adminRevoked");
			}

			@Override
			public void voiceGranted() {
				broadcastRoomStatus(chat.getRoom(), "voiceGranted");
			}

			@Override
			public void voiceRevoked() {
				broadcastRoomStatus(chat.getRoom(), "voiceRevoked");
			}
		});

		muc.addParticipantStatusListener(participantStatus);
	}

	/**
	 * Returns null, so the message is not stored, for: bodyless chat states, which are broadcast
	 * as a message state; bodies not later than lastHistoryTime; offline copies of the room's last
	 * stored message; conference senders without a subject; subject changes; and outgoing events
	 * that are not plain text.
	 */
	private NgnHistorySMSEvent parseHistoryEvent(Message chat) {
		ExtensionElement chatStateExt = chat.getExtension("http://jabber.org/protocol/chatstates");
		if (chatStateExt != null && TextUtils.isEmpty(chat.getBody())) {
			String state = chatStateExt.getElementName();
			String mid = TextUtils.isEmpty(chat.getStanzaId()) ? ChatUtils.generateRandomId() : chat.getStanzaId();
			broadcastMessageState(ChatUtils.getBareId(chat.getFrom().toString()), mid, state);
			return null;
		}

		final NgnHistorySMSEvent event = new NgnHistorySMSEvent(null, null);
		String from = chat.getFrom().toString();

		String mid = chat.getStanzaId();
		event.setUniqueId(TextUtils.isEmpty(mid) ? ChatUtils.generateRandomId() : mid);
		event.setRemoteParty(StringParts.beforeSlash(from));

		applyTimestamps(chat, event);

		boolean isPrivateChat = ChatEngine.isConferenceId(from) && chat.getType() != Message.Type.groupchat;

		if (chat.getBody() == null) {
			event.setContent("");
		} else {
			event.setContent(chat.getBody());

			// lastHistoryTime is 0 until rejoinRooms runs, so any positive start time passes. For
			// example, with a cutoff of 1000, an event starting at 900 is dropped.
			long timeDiff = event.getStartTime() - lastHistoryTime;
			boolean after = timeDiff > 0;
			boolean realtimeMessage = false;

			// An offline copy whose id equals the last stored message for the same party is a
			// repeat and is dropped.
			if (event.isOfflineMessage()) {
				NgnHistorySMSEvent lastEvent = MessageHistory.getInstance().getLastMessage(event.getRemoteParty());
				if (lastEvent != null) {
					realtimeMessage = lastEvent.getUniqueId().equals(event.getUniqueId());
				}
			}

			if (!after || realtimeMessage)
				return null;
		}

		// Type 0 is a private message from a conference address that is not groupchat; everything
		// else starts as type 1 and may be changed below.
		event.setImType(isPrivateChat ? 0 : 1);

		event.setSender(ChatUtils.getBareId(from));

		if (ChatEngine.isConferenceId(event.getSender())) {
			if (TextUtils.isEmpty(chat.getSubject()))
				return null;
		}

		// Events from the local user are marked Outgoing, which later limits them to plain text
		// and keeps saveEvent from storing them.
		if (getLocalUserName().equals(event.getSender()))
			event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
		else
			event.setStatus(NgnHistoryEvent.StatusType.Incoming);

		// A subject message renames the room through updateRoomName and is not stored as a chat
		// message.
		String room = chat.getSubject();
		if (!TextUtils.isEmpty(room)) {
			event.setImType(9);
			event.setContent(room);
			event.setDisplayName(room);
			updateRoomName(event.getRemoteParty(), room);
			return null;
		} else if (ChatEngine.isConferenceId(event.getRemoteParty())) {
			String subj = ChatEngine.getInstance().getSessionStatus(event.getRemoteParty());
			if (!TextUtils.isEmpty(subj))
				event.setDisplayName(subj);
			else
				event.setDisplayName("");
		} else {
			event.setDisplayName(StringParts.stripDomain(event.getRemoteParty()));
		}

		HashMap<String, String> fileElements = parseFileElements(chat.toXML().toString());
		event.setRemoteUrl(fileElements.get("src"));
		event.setInfo(fileElements.get("location"));

		// Without a location the file type picks the IM type: audio 3, vcard 6, video 4, photo 2,
		// text unchanged, and any other type 10 with that type kept as the MIME. A location
		// instead makes it type 5 with the address as content.
		if (TextUtils.isEmpty(event.getInfo())) {
			if (fileElements.get("type").equals("audio"))
				event.setImType(3);
			else if (fileElements.get("type").equals("vcard"))
				event.setImType(6);
			else if (fileElements.get("type").equals("video"))
				event.setImType(4);
			else if (fileElements.get("type").equals("photo"))
				event.setImType(2);
			else if (!fileElements.get("type").equals("text")) {
				event.setImType(10);
				event.setFileMime(fileElements.get("type"));
			}

			int imType = event.getImType();

			// Name and size apply to generic files, video and audio; a non-empty size must parse
			// as a long.
			if (imType == 10
					|| imType == 4
					|| imType == 3) {
				event.setFileName(fileElements.get("name"));
				if (!TextUtils.isEmpty(fileElements.get("size")))
					event.setFileSize(Long.parseLong(fileElements.get("size")));
			}
			if (imType == 4
					|| imType == 2) {
				event.setImageThumbnail(fileElements.get("thumbnail"));
				if (!TextUtils.isEmpty(fileElements.get("dimension"))) {
					event.setImageDimension(fileElements.get("dimension"));
				}
			}
		} else {
			event.setImType(5);
			event.setContent(fileElements.get("address"));
		}

		// outgoing echoes are only kept for plain text messages
		if (event.getImType() == 1
				|| event.getImType() == 0
				|| event.getStatus() != NgnHistoryEvent.StatusType.Outgoing)
			return event;

		return null;
	}

	/**
	 * Start time defaults to ChatUtils' current time. A delay extension, in either namespace,
	 * replaces it with the delay stamp in milliseconds, sets end time to 0 and flags the event
	 * offline. Otherwise a <timestamp> element's value divided by 1000 becomes both start and end
	 * time; for example "5000000" gives 5000.
	 */
	private void applyTimestamps(Message chat, NgnHistorySMSEvent event) {
		long now = ChatUtils.getCurrentTime();
		String xmlString = toXmlString(chat);

		XmlDocumentParser parser = new XmlDocumentParser();
		Document doc = parser.parse(String.valueOf(xmlString));

		ExtensionElement delaySecExt = chat.getExtension("x", "jabber:x:delay");
		if (delaySecExt == null)
			delaySecExt = (DelayInformation) chat.getExtension("delay", "urn:xmpp:delay");

		if (delaySecExt != null) {
			DelayInformation delay = (DelayInformation) delaySecExt;
			now = delay.getStamp().getTime();
			event.setEndTime(0);
			event.setOfflineMessage(true);
		} else if (xmlString.contains("<timestamp>")) {
			try {
				Element root = (Element) doc.getElementsByTagName("message").item(0);
				Element timestamp = (Element) root.getElementsByTagName("timestamp").item(0);
				now = Long.parseLong(timestamp.getTextContent()) / 1000;
				event.setEndTime(now);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		event.setStartTime(now);
	}

	private enum PacketType {None, Iq, Message, Presence, Push, Ptt}

	private static PacketType getPacketType(Stanza stanza) {
		PacketType packetType = PacketType.None;
		if (stanza instanceof Presence) {
			packetType = PacketType.Presence;
		} else if (stanza instanceof IQ) {
			packetType = PacketType.Iq;
		} else if (stanza.getFrom() != null && (stanza.getFrom().toString().endsWith("@push") || stanza.getFrom().toString().equalsIgnoreCase("push@sip"))) {
			packetType = PacketType.Push;
		} else if (stanza instanceof Message) {
			packetType = PacketType.Message;
		}

		// a message may declare itself as push or PTT through <extension><type>
		if (packetType == PacketType.Message) {
			// A Message can be reclassified by a <type> child of an <extension> element. The inner
			// break only ends that element's scan, so the last extension with a type wins; for
			// example types "push" then "ptt" give Ptt. Values other than "ptt" and "push" leave
			// it a Message.
			String string = null;
			String packetXml = toXmlString(stanza);
			if (packetXml.toLowerCase().contains("</extension>")) {
				XmlDocumentParser parser = new XmlDocumentParser();
				Document doc = parser.parse(String.valueOf(packetXml));
				Element root = (Element) doc.getElementsByTagName("message").item(0);
				NodeList extNodes = root.getElementsByTagName("extension");
				for (int i = 0; i < extNodes.getLength(); i++) {
					Element node = (Element) extNodes.item(i);
					if (node.getNodeName().equals("extension")) {
						for (int j = 0; j < node.getChildNodes().getLength(); j++) {
							Node childNode = node.getChildNodes().item(j);
							if (childNode.getNodeName().equals("type")) {
								string = childNode.getTextContent();
								break;
							}
						}
					}
				}
			}

			if (string != null) {
				if (string.equals(PacketType.Ptt.name().toLowerCase())) {
					packetType = PacketType.Ptt;
				} else if (string.equals(PacketType.Push.name().toLowerCase())) {
					packetType = PacketType.Push;
				}
			}
		}

		return packetType;
	}

	private static HashMap<String, String> parseFileElements(CharSequence xmlString) {
		HashMap<String, String> fileElements = new HashMap<String, String>();

		String mimeType = "", fileName = "", length = "", url = "", location = "", address = "", thumbnail = "", dimension = "";

		XmlDocumentParser parser = new XmlDocumentParser();
		Document doc = parser.parse(String.valueOf(xmlString));
		Element root = (Element) doc.getElementsByTagName("message").item(0);
		NodeList fileNodes = root.getElementsByTagName("file");
		for (int i = 0; i < fileNodes.getLength(); i++) {
			Element node = (Element) fileNodes.item(i);
			if (node.getNodeName().equals("file")) {
				for (int j = 0; j < node.getChildNodes().getLength(); j++) {
					Node childNode = node.getChildNodes().item(j);
					if (childNode.getNodeName().equals("type"))
						mimeType = childNode.getTextContent();
					else if (childNode.getNodeName().equals("name"))
						fileName = childNode.getTextContent();
					else if (childNode.getNodeName().equals("size"))
						length = childNode.getTextContent();
					else if (childNode.getNodeName().equals("src"))
						url = UploadQueue.normalizeFileUrl(childNode.getTextContent().replace("\\", ""));
					else if (childNode.getNodeName().equals("location"))
						location = childNode.getTextContent();
					else if (childNode.getNodeName().equals("address"))
						address = childNode.getTextContent();
					else if (childNode.getNodeName().equals("thumbnail"))
						thumbnail = UploadQueue.normalizeFileUrl(childNode.getTextContent());
					else if (childNode.getNodeName().equals("dimension"))
						dimension = childNode.getTextContent();
				}
			}
		}

		// All eight keys are always present, so callers can call methods on get() results without
		// null checks.
		fileElements.put("type", TextUtils.isEmpty(mimeType) ? "text" : mimeType);
		fileElements.put("name", fileName);
		fileElements.put("size", length);
		fileElements.put("src", url);
		fileElements.put("location", location);
		fileElements.put("address", address);
		fileElements.put("thumbnail", thumbnail);
		fileElements.put("dimension", dimension);

		return fileElements;
	}

	/**
	 * Outgoing events are never stored here. Incoming ones are counted as unseen, and non-outgoing
	 * events are saved only when the sender differs from the remote party. The broadcast to the
	 * UI, or a native notification when the UI is inactive, happens in every case.
	 */
	private void saveEvent(NgnHistorySMSEvent event) {
		if (event.getStatus() != NgnHistoryEvent.StatusType.Outgoing) {
			if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
				MessageHistory.getInstance().addUnseenMessage(event);
			}

			if (!event.getSender().equals(event.getRemoteParty()))
				MessageHistory.getInstance().saveMessage(event);
		}

		if (AppEngine.getInstance().isUiActive()) {
			Intent intent = new Intent(ChatEngine.MESSAGE_ACTION);
			intent.putExtra("Message", event);
			getAppContext().sendBroadcast(intent);
		} else {
			NativeService.notifyMessage(event);
		}
	}

	public static void broadcastConnectionState(String state) {
		DebugLog.logGroupChat("IMSERVICE @broadcastConnectionState state = " + state);
		Intent intent = new Intent(ChatEngine.CONNECTION_ACTION);
		intent.putExtra("state", state);

		getAppContext().sendBroadcast(intent);

		// Records whether the last broadcast state counts as a good connection.
		if ("available".equals(state) || "state_connected".equals(state))
			stateOk = true;
		else
			stateOk = false;
	}

	public static void broadcastMessageState(String from, String messageId, String state) {
		GroupChatSession.logBurn("IM_SERVICE @broadcastMessageState from=" + from + ", msgId=" + messageId + ", state=" + state);
		Intent intent = new Intent(ChatEngine.MESSAGE_STATE_ACTION);
		intent.putExtra("from", from);
		intent.putExtra("messageID", messageId);
		intent.putExtra("state", state);

		getAppContext().sendBroadcast(intent);
	}

	/**
	 * The JID's string form, including any resource, becomes the "from" extra.
	 */
	public static void broadcastMessageStateFor(Jid chatSessionId, String messageId, String state) {
		broadcastMessageState(chatSessionId.toString(), messageId, state);
	}

	private static void broadcastCode(String from, int code) {
		Intent intent = new Intent(ChatEngine.FRIEND_REQUEST_COMMAND);
		intent.putExtra("from", from);
		intent.putExtra("code", code);

		getAppContext().sendBroadcast(intent);
	}

	private static void broadcastCodeFor(Jid chatSessionId, int code) {
		broadcastCode(chatSessionId.toString(), code);
	}

	private static void broadcastParticipantStatus(EntityFullJid participant, String action) {
		handleParticipantStatus(participant.toString(), action);
	}

	/**
	 * Always broadcasts the participant action. For banned or kicked it also records the member
	 * event, renames a room without a subject from its current affiliates, and re-registers the
	 * chat session under the room JID.
	 */
	private static void handleParticipantStatus(String from, String action) {
		Intent intent = new Intent(ChatEngine.PARTICIPANT_STATUS_ACTION);
		intent.putExtra("from", from);
		intent.putExtra("action", action);
		logDebug(">> PARTICIPANT STATUS: action= " + action + ", from = " + from);
		getAppContext().sendBroadcast(intent);

		if ("banned".equals(action) || "kicked".equals(action)) {
			String room = StringParts.beforeSlash(from);
			GroupChatSession.recordMemberEvent(room, action, ChatUtils.getBareId(from));

			ChatEngine chatEngine = ChatEngine.getInstance();
			ChatTarget session = chatEngine.getChatSession(room);
			if (session != null) {
				if (!session.hasSubject()) {
					session.setRoomName(ChatUtils.joinDisplayNames(GroupChatSession
							.toJidStrings(GroupChatSession.getAllAffiliates(
									(MultiUserChat) session
											.getChat()))));

					logDebug("#3 subject (kicked/banned) updated = " + session.getRoomName());
				} else {
					logDebug("#3 Subject was set!");
				}
			}

			chatEngine.registerChatSession(room, session);
		}
	}

	/**
	 * Broadcasts the local user's room status. Banned marks the session moved and kicked marks it
	 * redirected, so a chat session must already be registered for the room.
	 */
	private static void handleRoomStatus(String room, String action) {
		Intent intent = new Intent(ChatEngine.USER_STATUS_ACTION);
		intent.putExtra("room", room);
		intent.putExtra("action", action);

		getAppContext().sendBroadcast(intent);

		if ("banned".equals(action)) {
			ChatEngine.getInstance().getChatSession(room).markMoved();
			GroupChatSession.recordMemberEvent(room, action, null);
		} else if ("kicked".equals(action)) {
			ChatEngine.getInstance().getChatSession(room).markRedirected();
			GroupChatSession.recordMemberEvent(room, action, null);
		}
	}

	private static void broadcastRoomStatus(EntityBareJid room, String action) {
		handleRoomStatus(room.toString(), action);
	}

	/**
	 * Writes to logcat only when EsfpProject.debug is false, and to DebugLog in both cases.
	 */
	public static void logDebug(String msg) {
		if (!EsfpProject.debug) {
			Log.e("im", "@SV " + msg);
		}

		DebugLog.logGroupChat(msg);
	}

	public static String toXmlString(Stanza packet) {
		return packet.toXML().toString();
	}

	/**
	 * lastRoomCount holds the group chat count at the last rejoin broadcast. lastHistoryTime is
	 * set by rejoinRooms; it is the cutoff in parseHistoryEvent and the fallback history start in
	 * rejoinRoom.
	 */
	private int lastRoomCount = 0;
	private long lastHistoryTime = 0;

	public ExecutorService getExecutor() {
		return executor;
	}

	public class ExecutorDispatcher {
		final IMService service;

		public ExecutorDispatcher(IMService service) {
			this.service = service;
		}

		/**
		 * Returns null instead of submitting when the executor is shut down or terminated, or when
		 * the runnable is null.
		 */
		public Future submit(final Runnable runnable) {
			if (!service.getExecutor().isTerminated() && !service.getExecutor().isShutdown()) {
				if (runnable != null) {
					return service.getExecutor().submit(runnable);
				}
			}

			return null;
		}
	}

	private int backoffUnit = 1000;
	private int backoffCount = 0;

	/**
	 * Increments before choosing: counts 1 to 7 give one backoff unit (1000 ms), counts 8 to 13
	 * give six units (6000 ms), and higher counts give thirty units (30000 ms).
	 */
	private int nextBackoffDelay() {
		backoffCount++;
		if (backoffCount > 13) {
			return 6 * backoffUnit * 5;
		} else if (backoffCount > 7) {
			return 6 * backoffUnit;
		} else {
			return backoffUnit;
		}
	}

	/**
	 * Static counterpart of isAuthenticated; rejoinRooms checks it before every room.
	 */
	public static boolean isReady() {
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	private List<Runnable> pendingRunnables;

	private static void refreshChatEngine() {
		ChatEngine.getInstance().flushQueuedMessages();
	}

	/**
	 * A JID that fails to parse is printed and no notification is sent.
	 */
	public static void sendDisplayedNotification(String jid, String messageId) {
		try {
			Jid targetJid = JidCreate.from(jid);
			sendSeenSignal(targetJid, messageId);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Conference JIDs get no seen signal. Any failure, including a call before
	 * registerMessageListeners has set the manager, is printed and swallowed.
	 */
	public static void sendSeenSignal(Jid jid, String messageId) {
		if (ChatEngine.isConferenceJid(jid))
			return;

		GroupChatSession.logBurn("SENDING SEEN signal..." + jid.toString() + ", mid=" + messageId);
		try {
			messageEventManager.sendDisplayedNotification(jid, messageId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Context getAppContext() {
		return AppConfig.getAppContext();
	}

	public static void broadcastGroupInfo(NgnMeetingGroup group) {
		Intent intent = new Intent(ScreenGroupInfo.ACTION);
		intent.putExtra("group", group);
		getAppContext().sendBroadcast(intent);
	}

	/**
	 * Null arguments fall back to the token and type stored in PushHelper, and an empty stored
	 * token ends the call. The registration is sent only while authenticated with a
	 * ReconnectionListener present, so a call before the first login sends nothing.
	 */
	private void reportToken(String token, String tokenType) {
		DebugLog.logSip("IM-SERVICE @reportToken with tokenType=" + tokenType + ", token=" + token);
		if (token == null || tokenType == null) {
			token = AppEngine.getInstance().getPushHelper().getToken();
			tokenType = AppEngine.getInstance().getPushHelper().getTokenType();

			if (TextUtils.isEmpty(token)) {
				PushHelper.logPush("IMSERVICE @reportToken but EMPTY token!");
				return;
			}

		}

		PushHelper.logPush("IMSERVICE @reportToken 2: type=" + tokenType + ", token=" + token
				+ ", authenticated ? " + isAuthenticated() + ", null listener ? " + (connectionListener == null));
		DebugLog.logSip("IMSERVICE @reportToken 2: type=" + tokenType + ", token=" + token
				+ ", authenticated ? " + isAuthenticated() + ", listener ok ? " + (connectionListener != null));

		if (isAuthenticated() && connectionListener != null) {
			final String packageName = NgnApplication.getContext().getPackageName();
			connectionListener.sendPushRegisterMessage(packageName, token, tokenType);
		}
	}

	/**
	 * The session's room name is set when it is empty or different. The stored group record is
	 * renamed only when its name differs, and only that record change decides the return value.
	 */
	private boolean updateRoomName(String roomId, String name) {
		HistoryService historyService = AppEngine.getInstance().getHistoryService();
		NgnGroupChat chatGroup = historyService.getGroupChat(roomId);
		ChatTarget session = ChatEngine.getInstance().getChatSession(roomId);
		if (session != null) {
			String roomName = session.getRoomName();
			if (!TextUtils.isEmpty(roomName)) {
				if (!roomName.equals(name))
					session.setRoomName(name);
			} else {
				session.setRoomName(name);
			}
		}

		if (chatGroup != null) {
			boolean needUpdate = !chatGroup.getName().equals(name);
			if (needUpdate) {
				chatGroup.setName(name);
				historyService.updateGroupChat(chatGroup);
			}
			return needUpdate;
		}

		return false;
	}

	/**
	 * Refreshes both the chat session and the stored group record from the room's affiliates. It
	 * returns false when the creator or the member list cannot be read. A rejoin takes the local
	 * user as creator; a fresh join takes the first owner, or "" when there is none. Created time
	 * is always written as 0.
	 */
	private boolean updateGroupChat(MultiUserChat muc, boolean isRejoinRoom) {
		String room = muc.getRoom().toString();
		String roomSubject = TextUtils.isEmpty(muc.getSubject()) ? "" : muc.getSubject();
		String creator = null;

		if (isRejoinRoom) {
			creator = ChatUtils.toUserJid(AppEngine.getInstance().getImpi());
		} else {
			creator = getRoomCreator(muc);
		}

		if (creator == null) {
			DebugLog.logGroupChat("IMSERVICE @updateGroupChat get creator fail");
			return false;
		}

		List<String> membersList = getRoomMembers(muc, isRejoinRoom);
		if (membersList != null) {
			String members = TextUtils.join(",", membersList);

			if (!TextUtils.isEmpty(members))
				addMembers(members);

			ChatTarget session = ChatEngine.getInstance().getChatSession(room);
			if (session == null) {
				session = new ChatTarget(muc);
				session.setParticipantList(membersList);
			} else {
				session.setParticipantList(membersList);

				// An existing session with its own subject keeps its room name, and that name then
				// overrides the room's subject in the stored record.
				String subject = session.hasSubject() ? session.getRoomName() : roomSubject;
				roomSubject = subject;
			}

			RoomInfoCache.getInstance().fetchRoomInfo(muc.getRoom());

			ChatEngine.getInstance().registerChatSession(room, session);

			HistoryService historyService = AppEngine.getInstance().getHistoryService();
			NgnGroupChat oldChatGroup = historyService.getGroupChat(room);

			NgnGroupChat chatGroup = new NgnGroupChat();
			chatGroup.setId(room);
			chatGroup.setMembers(members);
			chatGroup.setName(roomSubject);
			chatGroup.setCreatedTime(0);

			if (oldChatGroup == null) {
				chatGroup.setCreatorId(creator);
				historyService.addGroupChat(chatGroup);
			} else {
				// On rejoin the old creator is kept when present, and an empty subject keeps the
				// old name. A fresh join always overwrites the creator.
				if (isRejoinRoom) {
					chatGroup.setCreatorId(!TextUtils.isEmpty(oldChatGroup.getCreatorId()) ? oldChatGroup.getCreatorId() : creator);
					if (TextUtils.isEmpty(roomSubject)) {
						if (!TextUtils.isEmpty(oldChatGroup.getName())) {
							chatGroup.setName(oldChatGroup.getName());
						} else {
							chatGroup.setName("");
						}
					}
				} else {
					chatGroup.setCreatorId(creator);
				}
				historyService.updateGroupChat(chatGroup);
			}

			DebugLog.logGroupChat("IMSERVICE @updateGroupChat groupChat = " + chatGroup.getInfo() + ", isRejoinRoom = " + isRejoinRoom);

			// Only fresh joins add the room to MessageHistory's group ids, which syncPrivateData
			// later writes to the server.
			if (!isRejoinRoom) {
				MessageHistory.getInstance().addGroupId(room);
			}
		} else {
			DebugLog.logGroupChat("IMSERVICE @updateGroupChat get member fail");
			return false;
		}

		return true;
	}

	/**
	 * Synchronized so concurrent rejoin and invitation handling do not update the same records at
	 * once. It does not join the room; it returns the room only when updateGroupChat succeeded,
	 * and the caller joins.
	 */
	private synchronized MultiUserChat joinRoom(String room, boolean isRejoinRoom) {
		MultiUserChat muc = getOrCreateRoom(room);

		if (updateGroupChat(muc, isRejoinRoom))
			return muc;

		return null;
	}

	private MultiUserChat getOrCreateRoom(String room) {
		MultiUserChat muc = ChatUtils.findMultiUserChat(room);
		if (muc == null) {
			muc = getMultiUserChat(room);
		}

		return muc;
	}

	/**
	 * Removes the local impi from the affiliate list and converts the rest to user JIDs. On a
	 * fresh join, the push node is removed too, and the room's domain-stripped name is stored
	 * under its JID without resource if no entry exists yet. A null affiliate list gives null,
	 * which updateGroupChat treats as failure.
	 */
	private List<String> getRoomMembers(MultiUserChat muc, boolean isRejoinRoom) {
		final String username = AppEngine.getInstance().getImpi();
		final String room = muc.getRoom().toString();
		final List<Affiliate> participants = GroupChatSession.getAllAffiliates(muc);
		if (participants != null) {
			List<String> memberList = GroupChatSession.toJidStringsFiltered(participants, isRejoinRoom);
			List<String> fixedMemberList = new ArrayList<>();
			if (!memberList.isEmpty()) {
				if (memberList.contains(username)) {
					memberList.remove(username);
				}

				boolean caseCallCenter = !isRejoinRoom && memberList.contains(PushConfig.getPushNode());
				if (caseCallCenter) {
					String subject = StringParts.stripDomain(room);
					MCUKeyValueStore store = MCUKeyValueStore.getInstance();
					if (store.get(StringParts.beforeSlash(room)) == null) {
						store.put(StringParts.beforeSlash(room), subject);
					}

					memberList.remove(PushConfig.getPushNode());
				}
			}

			for (String jid : memberList) {
				fixedMemberList.add(ChatUtils.toUserJid(jid));
			}

			return fixedMemberList;
		}

		return null;
	}

	/**
	 * Returns null when owner affiliates cannot be read, "" when there are none, otherwise the
	 * first owner as a user JID.
	 */
	private String getRoomCreator(MultiUserChat muc) {
		final List<Affiliate> participants = GroupChatSession.getOwnerAffiliates(muc);
		if (participants != null) {
			List<String> ownerList = GroupChatSession.toJidStrings(participants);
			return ownerList.size() > 0 ? ChatUtils.toUserJid(ownerList.get(0)) : "";
		}

		return null;
	}

	/**
	 * Strips the SIP domain text from the comma-separated list and adds each name as an unknown
	 * contact. For example, with domain text D, "aD,bD" gives ["a", "b"].
	 */
	private void addMembers(String members) {
		String moreMembers = members.replace(ChatEngine.getSipDomain(), "");
		final List<String> data;
		if (moreMembers.contains(",")) {
			String[] members2 = moreMembers.split(",");
			data = Arrays.asList(members2);
		} else {
			data = Arrays.asList(moreMembers);
		}

		ContactGroupManager.getInstance().addUnknownContacts(data);
	}

	/**
	 * Copies the joined-room set under its own lock before iterating, because leave() changes that
	 * set while the loop runs. Failed leaves are only printed.
	 */
	private void leaveAllRooms() {
		Set<EntityBareJid> joinRooms = MultiUserChatManager.getInstanceFor(connection).getJoinedRooms();
		DebugLog.logGroupChat("IMSERVICE @leaveOutOfGroup , localJoinRooms = " + joinRooms.size());
		if (joinRooms.size() > 0) {
			Set<EntityBareJid> rooms = new HashSet<>();
			synchronized (joinRooms) {
				rooms.addAll(joinRooms);
			}
			for (EntityBareJid roomJid : rooms) {
				DebugLog.logGroupChat("IMSERVICE @leaveOutOfGroup roomJid = " + roomJid);
				MultiUserChat multiUserChat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid);
				try {
					multiUserChat.leave();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				DebugLog
						.logGroupChat("IMSERVICE @leaveOutOfGroup roomJid = " + roomJid + ", isJoin = " + multiUserChat.isJoined());
			}
		}
	}

	private boolean isMeetingChat(String chatId) {
		MCUMeeting mcuMeeting = AppEngine.getInstance().getHistoryManager().findMeetingById(chatId);
		return mcuMeeting != null;
	}

	/**
	 * Each subject change is broadcast with the new subject and the bare room JID of the sender.
	 */
	private SubjectUpdatedListener subjectUpdatedListener = new SubjectUpdatedListener() {
		@Override
		public void subjectUpdated(String subject, EntityFullJid from) {
			Intent intent = new Intent(ChatStartingTask.roomChangeAction);
			intent.putExtra("group", subject);
			intent.putExtra("room", from.asEntityBareJidString());
			getAppContext().sendBroadcast(intent);
		}
	};
}
