/*
 * Runs the SIP stack and its registration for the current profile. Account settings are read from
 * and written to the profile's SettingsStore, and the NgnSipStack is built from them once by
 * startStack. register and unregister update mRegState and broadcast progress, and the stack's
 * SipCallback turns each stack, registration, invite and message event into a broadcast. A failed
 * registration can be retried on the main-thread handler, and an unregister requested during a
 * call is held in mUnregisterPending until onCallEnded.
 */
package org.norlevan.ngn.services.impl;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.events.NgnMessagingEventTypes;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.events.NgnStackEventArgs;
import org.norlevan.ngn.events.NgnStackEventTypes;
import org.norlevan.ngn.services.NTPNativeService;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.SipConnectionJobScheduler;
import org.norlevan.ngn.services.SipService;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.MessageSession;
import org.norlevan.ngn.sip.NgnInviteSession.InviteState;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.sip.NgnSipSession.ConnectionState;
import org.norlevan.ngn.sip.NgnSipStack;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.IdentityUtils;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;

/**
 * Owns the SIP stack: account settings, register/unregister (also delayed, through
 * SipConnectionJobScheduler), and the stack's callbacks. Each callback becomes a broadcast that the
 * app listens for (stack, registration, invite, messaging), with its args under
 * NgnEventArgs.EXTRA_EMBEDDED. Incoming INVITEs become MeetingSessions and incoming MESSAGEs
 * MessageSessions.
 */
public class NgnSipService implements SipService {
	/**
	 * Applied only when a stack is built, so a change reaches SIP only after the next stopStack
	 * and startStack.
	 */
	private static String sTurnServers;

	/**
	 * Main-looper handler; retries and the NTP checker start run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Values copied from successful REGISTER responses; entries are added or replaced, never
	 * removed here.
	 */
	private final Map<String, String> mProperties = new HashMap<String, String>();
	private NgnSipStack mSipStack;
	private SipConnectionJobScheduler mScheduler;
	/**
	 * Read and written both from stack callbacks and from callers; volatile makes each write
	 * visible across threads.
	 */
	private volatile ConnectionState mRegState = ConnectionState.NONE;
	private NgnPresenceStatus mPresenceStatus = NgnPresenceStatus.Online;
	private String mUserAgent = "Norlevan-Android";
	private String mPushToken;
	/**
	 * Retry attempts left after a failed registration. registerWithRetry sets it, and each failure
	 * that triggers a retry uses one.
	 */
	private int mRetries;
	/**
	 * Set when an unregister is deferred because a call is active; onCallEnded acts on it.
	 */
	private boolean mUnregisterPending;
	/**
	 * Set through setRemoteUnavailable; it makes onCallEnded refresh the registration.
	 */
	private boolean mRemoteUnavailable;
	private final Runnable mRetryRunnable = new Runnable() {
		@Override
		public void run() {
			register();
		}
	};

	private final SipCallback mCallback = new SipCallback() {
		@Override
		public int OnStackEvent(boolean started) {
			Intent intent = new Intent(NgnStackEventArgs.ACTION_STACK_EVENT);
			intent.putExtra(NgnStackEventArgs.EXTRA_EVENT_TYPE, (started ? NgnStackEventTypes.START_OK : NgnStackEventTypes.STOP_OK).name());
			NgnApplication.getContext().sendBroadcast(intent);
			return 0;
		}

		@Override
		public int OnRegistrationEvent(boolean unregister, short code, String phrase, SipMessage message) {
			// 2xx counts as success, so 200 is ok while 401 or 403 is not.
			boolean ok = code >= 200 && code < 300;
			NgnRegistrationEventTypes type;
			if (unregister) {
				// A failed unregister leaves the state as it was, usually TERMINATING.
				mRegState = ok ? ConnectionState.TERMINATED : mRegState;
				type = ok ? NgnRegistrationEventTypes.UNREGISTRATION_OK : NgnRegistrationEventTypes.UNREGISTRATION_NOK;
			} else {
				mRegState = ok ? ConnectionState.CONNECTED : ConnectionState.TERMINATED;
				type = ok ? NgnRegistrationEventTypes.REGISTRATION_OK : NgnRegistrationEventTypes.REGISTRATION_NOK;
				if (ok && message != null) {
					// Only these three names are copied into mProperties; getWebServiceUrl and
					// getFileServerUrl read two of them.
					for (String name : new String[]{"web_service", "file_server", "ptt"}) {
						if (message.a(name) != null) {
							mProperties.put(name, message.a(name));
						}
					}
				}
				if (ok) {
					// Once registered, the media clock is synced with the NTP server (at most every
					// fifteen minutes).
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							NTPNativeService.startNTPChecker(true);
						}
					});
				}
				// With mRetries at 2, the first failure retries after three seconds and leaves 1,
				// the second leaves 0, and the third failure is final: three attempts in all.
				if (!ok && mRetries > 0) {
					mRetries--;
					mHandler.postDelayed(mRetryRunnable, 3000);
				}
			}
			broadcastRegistrationEvent(type, code, phrase);
			return 0;
		}

		@Override
		public int OnInviteEvent(int type, CallSession session, short code, String phrase, twrap_media_type_t mediaType, SipMessage message) {
			MeetingSession meetingSession;
			NgnInviteEventTypes eventType;
			// Incoming INVITEs become MeetingSessions; if none can be made, nothing is broadcast.
			if (type == SipCallback.INVITE_INCOMING) {
				meetingSession = MeetingSession.createIncoming(mSipStack, session, mediaType, message);
				if (meetingSession == null) {
					session.b((ActionConfig) null);
					return 0;
				}
				eventType = NgnInviteEventTypes.INCOMING;
			} else {
				// Other events match a known MeetingSession by id; events for unknown sessions are
				// dropped without a broadcast.
				meetingSession = MeetingSession.findSession(session.getId());
				if (meetingSession == null) {
					return 0;
				}
				if (type == SipCallback.INVITE_PROGRESS) {
					// 180 maps to ringing, 183 to early media, and any other progress code, such
					// as 100, to in progress.
					InviteState state = code == 180 ? InviteState.REMOTE_RINGING : code == 183 ? InviteState.EARLY_MEDIA : InviteState.INPROGRESS;
					eventType = code == 180 ? NgnInviteEventTypes.RINGING : code == 183 ? NgnInviteEventTypes.EARLY_MEDIA : NgnInviteEventTypes.INPROGRESS;
					meetingSession.setState(state);
				} else if (type == SipCallback.INVITE_CONNECTED) {
					meetingSession.setState(InviteState.INCALL);
					eventType = NgnInviteEventTypes.CONNECTED;
				} else {
					// Any event type that is not progress or connected is treated as termination.
					meetingSession.setState(InviteState.TERMINATED);
					eventType = NgnInviteEventTypes.TERMINATED;
				}
			}
			broadcastInviteEvent(new NgnInviteEventArgs(meetingSession.getId(), eventType, meetingSession.getMediaType(), phrase), code);
			return 0;
		}

		@Override
		public int OnMessagingEvent(MessagingSession session, SipMessage message) {
			// The MessageSession exists only to give the broadcast an id and is released once the
			// broadcast is sent. Receivers therefore get the body, sender, date and content type
			// as intent extras.
			MessageSession messageSession = MessageSession.createFromMessage(mSipStack, session, message);
			byte[] content = message.getSipContent();
			Intent intent = new Intent(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
			intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnMessagingEventArgs(messageSession.getId(), NgnMessagingEventTypes.INCOMING, "MESSAGE", content));
			intent.putExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY, message.a("f"));
			intent.putExtra(NgnMessagingEventArgs.EXTRA_DATE, System.currentTimeMillis());
			intent.putExtra(NgnMessagingEventArgs.EXTRA_CONTENT_TYPE, message.a("Content-Type"));
			NgnApplication.getContext().sendBroadcast(intent);
			MessageSession.releaseSession(messageSession);
			return 0;
		}
	};

	/**
	 * Static, so the servers can be set before the service or its stack exists.
	 */
	public static void setTurnServers(String turnServers) {
		sTurnServers = turnServers;
	}

	/** Sends a call event; the SIP code goes with it as the short extra "sipCode". */
	public static void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode) {
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		NgnApplication.getContext().sendBroadcast(intent);
	}

	private void broadcastRegistrationEvent(NgnRegistrationEventTypes type, short code, String phrase) {
		DebugLog.logSip("SIP-SERVICE registration event " + type.name() + ", " + code + " " + phrase);
		Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		// The session id is always 0 for registration events.
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(0L, type, code, phrase));
		NgnApplication.getContext().sendBroadcast(intent);
	}

	/**
	 * Resolved on every call, so the methods below always act on the current profile.
	 */
	private SettingsStore settings() {
		return NgnEngine.getInstance().getConfigService();
	}

	@Override
	public boolean start() {
		if (mScheduler == null) {
			mScheduler = new SipConnectionJobScheduler(this);
		}
		return true;
	}

	@Override
	public boolean stop() {
		stopStack();
		return true;
	}

	// --- account settings

	@Override
	public String setDisplayName(String displayName) {
		// Committed at once, unlike setPort, setExpiry and the other setters, whose writes stay
		// pending until the store is committed.
		settings().putString("IDENTITY_DISPLAY_NAME", displayName);
		settings().commit();
		return displayName;
	}

	@Override
	public String getDisplayName() {
		return settings().getStringOrDefault("IDENTITY_DISPLAY_NAME", "");
	}

	@Override
	public void setPort(int port) {
		settings().putInt("NETWORK_PCSCF_PORT", port);
	}

	@Override
	public int getPort() {
		// 5060 when no port is stored.
		return settings().getIntOrDefault("NETWORK_PCSCF_PORT", 5060);
	}

	@Override
	public void setExpiry(long expiryValue) {
		settings().putString("NETWORK_REGISTRATION_TIMEOUT", String.valueOf(expiryValue));
	}

	@Override
	public String getExpiry() {
		return settings().getStringOrDefault("NETWORK_REGISTRATION_TIMEOUT", "600");
	}

	@Override
	public void setKeepAlive(boolean keepAlive) {
		settings().putBoolean("NETWORK_USE_KEEPALIVES", keepAlive);
	}

	@Override
	public boolean isKeepAlive() {
		return settings().getBooleanOrDefault("NETWORK_USE_KEEPALIVES", true);
	}

	@Override
	public void setProxyHost(String host) {
		settings().putString("NETWORK_PCSCF_HOST", host);
	}

	@Override
	public String getProxyHost() {
		// Without a stored proxy host, the realm is used as the proxy.
		return settings().getStringOrDefault("NETWORK_PCSCF_HOST", getRealm());
	}

	@Override
	public void setSecure(boolean secure) {
		settings().putBoolean("NETWORK_USE_TLS", secure);
	}

	@Override
	public boolean isSecure() {
		return settings().getBooleanOrDefault("NETWORK_USE_TLS", false);
	}

	@Override
	public String getPassword() {
		return settings().getStringOrDefault("IDENTITY_PASSWORD", "");
	}

	@Override
	public void setPassword(String password) {
		settings().putString("IDENTITY_PASSWORD", password);
	}

	@Override
	public String getRealm() {
		return settings().getStringOrDefault("NETWORK_REALM", "");
	}

	@Override
	public void setRealm(String realm) {
		settings().putString("NETWORK_REALM", realm);
	}

	@Override
	public void setPrivateIdentity(String identity) {
		settings().putString("IDENTITY_IMPI", identity);
	}

	/** The own SIP URI, "sip:impi@realm". */
	@Override
	public String getPublicIdentity() {
		return IdentityUtils.normalizeNumber(settings().getStringOrDefault("IDENTITY_IMPI", ""));
	}

	@Override
	public boolean isValidIdentity(String identity) {
		return !TextUtils.isEmpty(identity) && IdentityUtils.isValidUri(IdentityUtils.normalizeNumber(identity));
	}

	@Override
	public void setUserAgent(String ua) {
		mUserAgent = ua;
	}

	@Override
	public String getUserAgent() {
		return mUserAgent;
	}

	@Override
	public boolean setPresenceStatus(NgnPresenceStatus ngnPresenceStatus) {
		mPresenceStatus = ngnPresenceStatus;
		return true;
	}

	@Override
	public NgnPresenceStatus getPresenceStatus() {
		return mPresenceStatus;
	}

	@Override
	public String getQuickMessage() {
		return settings().getStringOrDefault("IDENTITY_QUICK_MESSAGE", "");
	}

	@Override
	public void setQuickMessage(String quickMessage) {
		settings().putString("IDENTITY_QUICK_MESSAGE", quickMessage);
		settings().commit();
	}

	public void setCodecs(int codecMask) {
		SipStack.b("codecs", codecMask);
	}

	// --- server properties

	@Override
	public String getProperty(String name) {
		return mProperties.get(name);
	}

	/** The server's web-service address, else the app server of the settings (OAUTH_SERVER[:port]). */
	@Override
	public String getWebServiceUrl() {
		// Falls back to the settings' app server; for example, server "S" with port 8443 gives
		// "S:8443", and port 0 leaves just "S".
		String url = getProperty("web_service");
		if (TextUtils.isEmpty(url)) {
			url = NgnEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", "");
			int port = NgnEngine.getDefaultConfigService().getIntOrDefault("OAUTH_SERVER_PORT", 0);
			if (!TextUtils.isEmpty(url) && port > 0) {
				url = url + ":" + port;
			}
		}
		return url;
	}

	@Override
	public String getFileServerUrl() {
		return getProperty("file_server");
	}

	// --- stack and registration

	@Override
	public NgnSipStack getSipStack() {
		return mSipStack;
	}

	@Override
	public void startStack() {
		// The stack is built once from the current settings. Later setting changes take effect
		// only after stopStack, except the password, which updateCredentials pushes to the live
		// stack.
		if (mSipStack == null) {
			String impi = settings().getStringOrDefault("IDENTITY_IMPI", "");
			mSipStack = new NgnSipStack(mCallback, "sip:" + getRealm(), impi, getPublicIdentity());
			mSipStack.setPassword(getPassword());
			// TLS when NETWORK_USE_TLS is set, otherwise TCP, always over IPv4.
			mSipStack.setProxyCSCF(getProxyHost(), getPort(), isSecure() ? "tls" : "tcp", "ipv4");
			mSipStack.setTurnServers(sTurnServers);
			// A push token registered before the stack existed is attached here.
			if (mPushToken != null) {
				mSipStack.addHeader("X-Push-Token", mPushToken);
			}
		}
		if (!mSipStack.isStarted()) {
			mSipStack.start();
		}
	}

	@Override
	public boolean isStackStarted() {
		return mSipStack != null && mSipStack.isStarted();
	}

	@Override
	public void stopStack() {
		// Pending retries are removed so a stopped stack is not rebuilt by a delayed register.
		mHandler.removeCallbacks(mRetryRunnable);
		if (mSipStack != null) {
			mSipStack.stop();
			mSipStack = null;
		}
		mRegState = ConnectionState.NONE;
	}

	@Override
	public boolean isRegistered() {
		return mRegState == ConnectionState.CONNECTED;
	}

	@Override
	public ConnectionState getConnectionState() {
		return mRegState;
	}

	@Override
	public void register() {
		startStack();
		// The in-progress event goes out before the stack is asked. If the stack refuses, a
		// failure with code 0 follows at once, and no stack callback comes for it.
		mRegState = ConnectionState.CONNECTING;
		broadcastRegistrationEvent(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, (short) 0, "");
		if (!mSipStack.register()) {
			mRegState = ConnectionState.TERMINATED;
			broadcastRegistrationEvent(NgnRegistrationEventTypes.REGISTRATION_NOK, (short) 0, "stack not started");
		}
	}

	@Override
	public void unregister() {
		// Without a stack there is nothing to unregister, and no event is sent.
		if (mSipStack == null) {
			return;
		}
		mRegState = ConnectionState.TERMINATING;
		broadcastRegistrationEvent(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, (short) 0, "");
		mSipStack.unregister();
	}

	/** Registers unless already registered; force registers again anyway. */
	public void doRegister(boolean force) {
		if (force || !isRegistered()) {
			register();
		}
	}

	/** Unregisters now, or after the call in progress ends. */
	public void doUnRegister() {
		// During an active call the request is only remembered; onCallEnded retries it.
		if (MeetingSession.hasActiveSession()) {
			mUnregisterPending = true;
			return;
		}
		mUnregisterPending = false;
		unregister();
	}

	@Override
	public void registerWithRetry(int retries) {
		// The count must be set before register, because a failure reported by the callback reads
		// it.
		mRetries = retries;
		register();
	}

	@Override
	public void refreshRegistration() {
		// Only a live registration is refreshed, so this never registers from scratch.
		if (isRegistered()) {
			register();
		}
	}

	@Override
	public void updateCredentials() {
		if (mSipStack != null) {
			mSipStack.setPassword(getPassword());
		}
		refreshRegistration();
	}

	@Override
	public void restart() {
		// Rebuilding the stack is how changed proxy, port, transport or TURN settings take effect.
		stopStack();
		register();
	}

	@Override
	public void scheduleUnregister(long delayMs) {
		// start() makes sure the scheduler exists before it is used.
		start();
		mScheduler.scheduleUnRegister(mHandler, delayMs);
	}

	@Override
	public void unregisterNow() {
		start();
		mScheduler.cancelUnRegisterScheduler(mHandler);
		mUnregisterPending = false;
		unregister();
	}

	/** A call has started: an unregister scheduled for screen-off is held back until onCallEnded. */
	public void notifySessionStarted() {
		start();
		// An unregister that was scheduled when the call began turns into a pending one, so it
		// runs after the call instead of during it.
		mUnregisterPending = mUnregisterPending || mScheduler.isUnRegisterScheduled();
		mScheduler.cancelUnRegisterScheduler(mHandler);
	}

	/** Runs the unregister a call postponed; after a 404/477 the registration is refreshed. */
	@Override
	public void onCallEnded() {
		// The refresh runs before any pending unregister, so a pending unregister still ends with
		// the account unregistered.
		if (mRemoteUnavailable) {
			mRemoteUnavailable = false;
			refreshRegistration();
		}
		if (mUnregisterPending) {
			doUnRegister();
		}
	}

	@Override
	public void setRemoteUnavailable(boolean unavailable) {
		mRemoteUnavailable = unavailable;
	}

	// --- push tokens: sent as a header of the next REGISTER

	private void registerPushToken(String type, String token) {
		// Stored as "type:token", for example "firebase:abc". Once stored, it is sent with every
		// REGISTER from a stack built later.
		mPushToken = type + ":" + token;
		if (mSipStack != null) {
			mSipStack.addHeader("X-Push-Token", mPushToken);
		}
		refreshRegistration();
	}

	@Override
	public void registerBaiduPushToken(String token) {
		registerPushToken("baidu", token);
	}

	@Override
	public void registerXiaomiPushToken(String token) {
		registerPushToken("xiaomi", token);
	}

	@Override
	public void registerFirebasePushToken(String token) {
		registerPushToken("firebase", token);
	}
}
