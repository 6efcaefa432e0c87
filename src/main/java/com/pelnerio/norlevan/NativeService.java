/*
 * Runs the app's long-lived background service, which turns SIP stack, chat, screen and push
 * broadcasts into call, chat, meeting and history updates. Callers drive it through the static
 * start helpers, which put an integer ACTION extra on an intent; onStart switches on that code to
 * start, register, unregister or replay a push command. Broadcasts reach one event receiver and
 * one chat receiver; both are registered together by startReceiving and removed together by
 * stopReceiving. The fields screenOff, stopping and restartPending carry state between the
 * screen-off handler, the stack-stop handler and the next onStart, which together make up the
 * stop-and-restart cycle.
 */
package com.pelnerio.norlevan;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.contacts.GroupTask;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.ChatStartingTask;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.IMFloatingService;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.ReconnectionManager;
import com.pelnerio.norlevan.messaging.MessageContentParser;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.PushConfig;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.friend.FriendRequestEvent;
import com.pelnerio.norlevan.messaging.Utils.friend.ManageNotifier;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.push.PushHelper;
import com.pelnerio.norlevan.screen.ActivityHelper;
import com.pelnerio.norlevan.screen.AndroidBoard;
import com.pelnerio.norlevan.screen.ScreenChat;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.service.ChatSettings;
import com.pelnerio.norlevan.service.HistoryManager;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.StringParts;
import com.pelnerio.norlevan.util.UiHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.jivesoftware.smack.packet.Presence;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnNativeService;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.events.NgnMsrpEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.events.NgnStackEventArgs;
import org.norlevan.ngn.events.NgnStackEventTypes;
import org.norlevan.ngn.events.NgnTokenEventArgs;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.MsrpSession;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.IdentityUtils;
import org.norlevan.ngn.utils.StringUtils2;

public class NativeService extends NgnNativeService {

    /*** Whether the broadcast receivers are registered ***/
    private boolean receiving;
    /**
     * Created once in onCreate with flags that turn the screen on; wakeUp holds it for at most 7
     * seconds, and releaseWakeLock may let it go sooner.
     */
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver eventReceiver;
    private BroadcastReceiver chatReceiver;

    /**
     * True only after a screen-off broadcast arrives while logged in with a push channel on;
     * SCREEN_ON clears it. While it is false, wakeUp does nothing and handleStackEvent ignores
     * every stack event.
     */
    private boolean screenOff = false;

    /**
     * Created on the thread that builds the service, so posted runnables run on that thread after
     * onStart returns.
     */
    private Handler handler = new Handler();
    /**
     * Set when the stack stops during a screen-off stop. The next onStart re-posts its own extras
     * as a fresh service start, then clears it.
     */
    private boolean restartPending = false;


    private static final String canonicalName = NativeService.class.getCanonicalName();
    /**
     * Receivers of this action learn that onStart has finished a start, through the boolean extra
     * "started".
     */
    public static final String stateEventAction = NgnApplication.getContext().getPackageName() + ".ACTION_STATE_EVENT";

    private AppEngine session = AppEngine.getInstance();
    public ChatSettings serviceManager = ChatSettings.getInstance();

    /**
     * Set by the unregister actions 3 and 10 and cleared by a start action. It lets a STOP_OK
     * stack event end the service only when a stop was asked for.
     */
    private boolean stopping;

    /**
     * Acquires only when the screen is off, so a call or command that arrives in the dark turns
     * the screen on. The timeout of 7000 ms bounds the hold even if no release follows.
     */
    private void wakeUp()
    {
        DebugLog.logSip("NATIVE @wakeUp");
        if (screenOff && wakeLock != null && !wakeLock.isHeld()) {
            DebugLog.logSip("NATIVE @wakeUp now");
            wakeLock.acquire(7000L);
        }
    }

    private Intent registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Limits the receiver to broadcasts from this app and the system.
        return UiHelper.registerAppReceiver(this, receiver, filter);
    }

    /**
     * Each caller of wakeUp calls this once its work is done. The isHeld check keeps a second
     * release, or a release after the timeout ran out, from throwing.
     */
    private void releaseWakeLock() {
        DebugLog.logSip("NATIVE @releaseWakeLock");
        if (wakeLock != null && wakeLock.isHeld()) {
            DebugLog.logSip("NATIVE @release OK");
            wakeLock.release();
        }
    }

    /**
     * The count goes into the "retry" extra under action 2, which both starts the engine and
     * registers; onStart passes it to registerWithRetry. With a count of 3, the call is
     * registerWithRetry(3).
     */
    public static void startWithRetry(Context context, int retryCount) {
        Bundle bundle = new Bundle();
        bundle.putInt("retry", retryCount);
        startWithActionAndExtras(context, 2, bundle);
    }

    /**
     * Action 10 sets stopping and calls unregisterNow without waiting for the engine.
     */
    public static void stopNow(Context context) {
        startWithAction(context, 10);
    }

    public static void startWithAction(Context context, int action) {
        startWithActionAndExtras(context, action, null);
    }
    /**
     * A null context falls back to the application context. The extras are merged onto the same
     * intent that holds ACTION, so a bundle key named "ACTION" would overwrite the action code.
     */
    public static void startWithActionAndExtras(Context context, int action, Bundle data) {
        if (context == null) {
            context = AppConfig.getAppContext();
        }
        Intent intent = new Intent(context, NativeService.class);
        intent.putExtra("ACTION", action);
        if (data != null) {
            intent.putExtras(data);
        }
        context.startService(intent);
    }

    /**
     * Sends a registration event of type REGISTRATION_REPLACED, with zero session id and code, on
     * the same action the event receiver listens for. handleRegistrationEvent in this service then
     * picks it up, but only while the receivers are registered.
     */
    public static void broadcastRegistrationReplaced(Context context) {
        Intent pushIntent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        NgnRegistrationEventArgs eventArgs = new NgnRegistrationEventArgs(0L, NgnRegistrationEventTypes.REGISTRATION_REPLACED, (short) 0, "");
        pushIntent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, eventArgs);
        context.sendBroadcast(pushIntent);
    }

    /**
     * Handles a push bundle. When registered, an "mcc" bundle is routed by MCU state, session
     * state and its event code. When not registered, the bundle is queued and action 8 brings the
     * engine up, so REGISTRATION_OK can replay it later. fromNotification is true during replay,
     * which skips the registration refresh.
     */
    public void handleCommand(Bundle extras, boolean fromNotification) {
        String event_type = extras.getString("type");
        wakeUp();
        // The "type" extra must be present: it is read with equalsIgnoreCase on both branches.
        if (AppEngine.getInstance().getSipService().isRegistered())
        {
            if (!fromNotification)
                AppEngine.getInstance().getSipService().refreshRegistration();
            if(event_type.equalsIgnoreCase("mcc"))
            {
                String meetingId = extras.getString("mcc_id");
                DebugLog.logSip("NATIVE-SERVICE: meetingId=" + meetingId + ", " +
                        "MCUMeetingHelper.isCreatingMeeting()=" + McuUtils.isMcuActive() + ", " +
                        "MCUMeetingHelper.meeting_id=" + McuUtils.EMPTY_STRING  + ", " +
                        "MCUMeetingHelper.isMeetingStarted()=" + McuUtils.isMeetingActive()
                );

                // While an MCU meeting is active, the bundle is queued through McuUtils instead of
                // being handled here.
                if (!McuUtils.isMcuActive()) {
                    boolean sessionExists	= MeetingSession.hasActiveSession();
                    boolean callPending		= CallManager.pendingNumber != null;
                    // Stays at -1 when "mcc_event" is missing or not a number. In the no-session,
                    // no-pending-call branch, -1 matches none of the codes 0, 1 and 2, so nothing
                    // happens.
                    int event = -1;
                    try
                    {
                        event = Integer.parseInt(extras.getString("mcc_event"));
                    }
                    catch (Exception ex) {}

                    // A live session with a pending call reports a login error only. A live
                    // session without a pending call cancels the push and fetches meeting info
                    // through PushHelper. With no session, the work depends on the event code.
                    if (sessionExists && callPending) {
                        if (!meetingId.equalsIgnoreCase(McuUtils.EMPTY_STRING)) {
                            session.onLoginError(meetingId);
                        }
                    }
                    else if (sessionExists && !callPending) {
                        session.cancelPushNotification(event_type);
                        PushHelper.fetchMeetingInfo(meetingId, event, true);
                    }
                    else {
                        // Code 0 reports the login error, then loads the meeting from the server
                        // and stores it as "add", without first marking any local copy.
                        if (event == 0) {
                            session.cancelPushNotification(event_type);
                            session.onLoginError(meetingId);
                            fetchMeetingInfo(meetingId, "add", false);
                        }
                        else if (event == 1) {
                            session.cancelPushNotification(event_type);
                            if (!McuUtils.isMeetingActive()) {
                                PushHelper.fetchMeetingInfo(meetingId, event, true);
                                session.onLoginStateChanged(meetingId);
                            } else {
                                session.onLoginStateChanged(meetingId);
                            }
                        }
                    /* MODIFY */
                        else if (event == 2) {
                            AppEngine.getInstance().getAudioService().setMeetingChanged(true);
                            fetchMeetingInfo(meetingId, "modify", true);
                        }
                    }
                }
                else {
                    if (!meetingId.equalsIgnoreCase(McuUtils.EMPTY_STRING)) {
                        McuUtils.enqueueNotification(extras);
                    }
                }
            }

            // Releases the hold taken by wakeUp at the top, once the registered branch is done.
            this.releaseWakeLock();
        }
        else {
            // Call pushes are not queued, so they are not replayed after registration. Any other
            // type waits in pendingBundles for REGISTRATION_OK.
            if (!event_type.equalsIgnoreCase("call")) {
                PushHelper.pendingBundles.add(extras);
            }

            // Action 8 starts the engine if needed and registers. The REGISTRATION_OK that follows
            // drains the queue.
            startWithAction(getApplicationContext(), 8);
        }
    }


    @Override
    public void onCreate() {
        // The receiver built here is only registered when onStart calls startReceiving.
        super.onCreate();
        // wake lock
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && this.wakeLock == null) {
            this.wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), NativeService.canonicalName);
        }
        // Broadcast event handler
        this.eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)){
                    NativeService.this.handleRegistrationEvent(intent);
                }
                else if(NgnStackEventArgs.ACTION_STACK_EVENT.equals(action)){
                    NativeService.this.handleStackEvent(intent);
                }
                else if(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)){
                    NativeService.this.handleMessagingEvent(intent);
                }
                else if(NgnMsrpEventArgs.ACTION_MSRP_EVENT.equals(action)){
                    NativeService.this.handleMsrpEvent(intent);
                }
                else if(NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)){
                    NativeService.this.handleInviteEvent(intent);
                }
                else if("android.intent.action.SCREEN_OFF".equals(action)) {
                    // Screen-off handling is skipped altogether when the project flag says so, and
                    // also when no user is logged in.
                    if (EsfpProject.isScreenOffIgnored())
                        return;

                    DebugLog.logSip("@NOTICE SCREEN_OFF, isUserLoggedInBefore ? " + AppEngine.isLoggedIn());
                    if (!AppEngine.isLoggedIn()) {
                        return;
                    }

                    // hasPush is true when any one of three push channels is on: the engine's
                    // flag, the push manager's enabled state, or a non-empty registration id.
                    // Without one, the service stays registered with the screen off, because
                    // nothing could wake it.
                    boolean hasPush = false;
                    if (NativeService.this.session.isFirebasePushEnabled() || PushManager.isPushEnabled(context) || !TextUtils.isEmpty(MiPushClient.getRegId(context))) {
                        hasPush = true;
                    }

                    DebugLog.logSip("@NOTICE SCREEN_OFF, PUSH ok ? " + hasPush + ", APP visible ? " + NorleVan.isAppInForeground(context));
                    if (hasPush) {
                        screenOff = true;
                        // The delay is in seconds and defaults to 30, so the unregister is
                        // scheduled 30 * 1000 = 30000 ms later.
                        int delay = NativeService.this.session.getConfigService().getIntOrDefault("MISC_UNREGISTER_AFTER_SCREEN_OFF", 30);
                        NativeService.this.session.getSipService().scheduleUnregister((long) (delay * 1000));
                    }
                }
                else if("android.intent.action.SCREEN_ON".equals(action)) {
                    DebugLog.logSip("@NOTICE SCREEN_ON, APP visible ? " + NorleVan.isAppInForeground(context) + ", isUserLoggedInBefore ? " + AppEngine.isLoggedIn());

                    // Cleared before the login check, so screenOff becomes false even when logged
                    // out.
                    screenOff = false;
                    if (!AppEngine.isLoggedIn()) {
                        return;
                    }
                }
                else if(NgnTokenEventArgs.ACTION_TOKEN_EVENT.equals(action)){
                    // token events need no handling here
                }
                else if("PUSH_SERVICE_REPLACED".equals(action)) {
                    // The "NEED_STOP" extra names the identity whose push service is stopped. It
                    // is passed on as it stands, and may be null.
                    String identity = intent.getStringExtra("NEED_STOP");
                    AppEngine.getInstance().stopPushService(identity);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        DebugLog.logSip("NATIVE @onDestroy");
        // Unregisters both receivers only if startReceiving ran, because the receiving flag guards
        // the call.
        this.stopReceiving();
        this.eventReceiver = null;

        // The lock is nulled only when it was held. An idle lock keeps its reference until the
        // service object is dropped.
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
            wakeLock = null;
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task cancels one fixed notification id, so that notification does not
        // outlive the app's task.
        NotificationManager manager = (NotificationManager) NorleVan.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        manager.cancel(19833905);
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Handles registration events broadcast by the SIP stack.
     * @param intent The registration event intent
     */
    private void handleRegistrationEvent(Intent intent) {
        // On REGISTRATION_OK it saves the logged-in user, replays queued push bundles and runs the
        // settings upgrade. On REGISTRATION_REPLACED it logs out, either right away or after an
        // unregister. Other event types are ignored.
        NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
        switch(args.getEventType()){
            case REGISTRATION_OK:
                AppEngine.getDefaultConfigService().putString("GLOBAL_GENERAL_LOGGEDIN_USER", AppEngine.getInstance().getImpi());
                AppEngine.getDefaultConfigService().commit();

                // Every bundle queued while unregistered is replayed on a successful registration.
                // Each is passed as coming from a notification, so handleCommand does not refresh
                // the registration that just succeeded.
                for (int pending = PushHelper.pendingBundles.size(); pending > 0 && !PushHelper.pendingBundles.isEmpty(); pending--) {
                    handleCommand(PushHelper.pendingBundles.removeFirst(), true);
                }

                MediaSessionMgr.g(true);

                // Versions compare as strings, ignoring case, not as numbers. A missing stored
                // version reads as "", which sorts below any non-empty current version, so a first
                // login applies every upgrade block.
                String lastVersion = AppEngine.getInstance().getConfigService().getStringOrDefault("settings_version", "");
                String currentVersion = AppConfig.getAppContext().getString(R.string.settings_version);
                // Each block below writes its defaults only when the stored version sorts below
                // that block's threshold. All writes go out in one commit.
                if (lastVersion.compareToIgnoreCase(currentVersion) < 0) {
                    // upgrade settings
                    SettingsStore configService = AppEngine.getInstance().getConfigService();
                    configService.putString("settings_version", currentVersion);
                    configService.putInt("QOS_VIDEOSIZE_P2P", 2);
                    configService.putInt("QOS_CAMERA_FPS", 25);
                    if (lastVersion.compareToIgnoreCase("20170627") < 0) {
                        configService.putInt("NETWORK_REGISTRATION_TIMEOUT", 600);
                        configService.putInt("NETWORK_KEEPALIVES_INTERVAL", 60);
                    }
                    if (lastVersion.compareToIgnoreCase("20171219") < 0) {
                        configService.putInt("MISC_UNREGISTER_AFTER_SCREEN_OFF", 30);
                    }
                    if (lastVersion.compareToIgnoreCase("20180331") < 0) {
                        configService.putBoolean("CAMERA_FACING_BACK", false);
                    }

                    configService.commit();
                }

                break;
            case REGISTRATION_REPLACED:
                // Ignored while the home screen is active.
                if (ScreenHome.isActive) {
                    return;
                }

                // While still registered, action 10 starts an immediate unregister. This one-off
                // receiver then waits for UNREGISTRATION_INPROGRESS before it logs out and
                // unregisters itself. Every other registration event leaves it in place.
                if (AppEngine.getInstance().getSipService().isRegistered()) {
                    stopNow(this);

                    BroadcastReceiver forceLogoutReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            NgnRegistrationEventArgs regEvents =
                                    intent.getParcelableExtra(
                                            NgnEventArgs.EXTRA_EMBEDDED);
                            if (regEvents.getEventType() == NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS) {
                                AppEngine.getInstance().logout();

                                NativeService.this.unregisterReceiver(this);
                            }
                        }
                    };

                    IntentFilter forceLogoutFilter = new IntentFilter();
                    forceLogoutFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
                    registerAppReceiver(forceLogoutReceiver, forceLogoutFilter);
                } else {
                    // Already unregistered, so nothing has to be waited for before logout.
                    AppEngine.getInstance().logout();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Acts only during a screen-off stop. A STOP_OK that arrives while stopping is set ends the
     * service, drops its receivers and marks a restart for the next onStart.
     */
    private void handleStackEvent(Intent intent) {
        NgnStackEventTypes type = NgnStackEventTypes.valueOf(intent.getStringExtra(NgnStackEventArgs.EXTRA_EVENT_TYPE));
        DebugLog.logSip("NATIVE @handleStackEvent: " + this.screenOff + ", " + this.stopping + ", " + (type == null ? "null-type" : type.name()));

        if (!screenOff)
            return;

        // stopSelf is called before restartPending is read in onStart. If a later start arrives,
        // it re-posts its own extras to the service.
        if (NgnStackEventTypes.valueOf(intent.getStringExtra(NgnStackEventArgs.EXTRA_EVENT_TYPE)) == NgnStackEventTypes.STOP_OK && stopping) {
            this.restartPending = true;
            this.stopSelf();
            this.stopReceiving();
            this.stopping = false;
        }
    }

    /**
     * Only INCOMING messages are handled. Meeting and group-chat XML goes to the board, friend
     * commands go to the contact manager, and all other text becomes a stored, notified chat
     * message.
     */
    private void handleMessagingEvent(Intent intent) {
        NgnMessagingEventArgs args = intent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);
        switch(args.getEventType()){
            case INCOMING:
                long start_time     = intent.getLongExtra(NgnMessagingEventArgs.EXTRA_DATE, 0L);
                String from         = intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY);
                String mime_type    = intent.getStringExtra(NgnMessagingEventArgs.EXTRA_CONTENT_TYPE);
                String sender_id    = null;

                // A missing remote party becomes "" rather than null, so the substring checks
                // below do not throw.
                if (StringUtils2.isEmpty(from))
                    sender_id = "";
                else
                    sender_id = IdentityUtils.normalizeNumber(from);

                // Command XML messages (NOTIFY ...) are skipped before any history entry is made;
                // <command> payloads (friend invite/accept) go on to the command branch below.
                if (mime_type.equals("application/cmd+xml") && !new String(args.getPayload()).contains("<command "))
                    return;

                // new incomming message
                String text = new String(args.getPayload());
                // Conference or group-chat XML is handled only in a sandbox build; other builds
                // drop it here, before any history entry.
                if (text.contains("<conference") ||
                        text.contains("<groupchat ")) {

                    if (!AppConfig.isSandbox())
                        break;

                    MeetingSession session = MeetingSession.findSession(MeetingSession.getLastSessionId());
                    if (session != null) {
                        if (sender_id.equals(session.getRemoteParty())) {
                            // Rewrites the tag names to "conference" and keeps the slash and the
                            // following character. For example, "<groupchat id" becomes
                            // "<conference id" and "</conference_mo_open>" becomes
                            // "</conference>". Only the last session gets this, and only when its
                            // remote party is the sender.
                            session.setMeetingName(text.replaceAll("[<]([/]*)conference_mo_open([> ])", "<$1conference$2").
                                    replaceAll("[<]([/]*)groupchat([> ])", "<$1conference$2"));
                        }
                    }

                    AndroidBoard.startBoard(text, false);
                    break;
                }

                if (text.contains("<command ")) {
                    // Only payloads carrying the friend command, with the spaces around it, are
                    // passed on, keyed by the sender's user part. Other command payloads are
                    // dropped without being stored.
                    if (text.contains(" cmd=\"friend\" ")) {
                        ContactGroupManager.handleContactXml(this, IdentityUtils.getUserPart(sender_id), text);
                    }
                    break;
                }

                NgnHistorySMSEvent event = new NgnHistorySMSEvent(sender_id, NgnHistoryEvent.StatusType.Incoming);
                event.setContent(text);
                event.setStartTime(start_time);

                // findContact is used without a null check, so it must return a contact for any
                // sender, including "".
                NgnContact contact = this.session.getContactService().findContact(sender_id);
                event.setDisplayName(contact.getDisplayName());
                event.setSender(contact.getSipId());
                event.setUniqueId(ChatUtils.generateRandomId());
                // The content is parsed into the event before it is saved, so the stored entry
                // holds the parsed fields.
                MessageContentParser.parseContent(event);
                MessageHistory.getInstance().saveMessage(event);

                String selectedUser = ScreenChat.getCurrentPartnerId();
                // A sender counts as the open chat partner if either id contains the other, or if
                // the sender contains the partner id with a fixed server suffix removed. A match
                // only vibrates for 200 ms, because the conversation is already on screen; any
                // other sender gets a notification.
                if (!StringUtils2.isEmpty(selectedUser) &&
                        (selectedUser.contains(sender_id) ||
                                sender_id.contains(selectedUser) ||
                                sender_id.contains(ScreenChat.getCurrentPartnerId().replace("@im-server.example","")))) {
                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(200L);
                } else {
                    this.session.onMessageReceived(event.getDisplayName(), event, sender_id);
                }

                // The pending message push is cancelled in both cases, because the message itself
                // has now arrived.
                this.session.cancelPushNotification("message");
                break;
            default:break;
        }
    }

    /**
     * Only DATA events are handled, and only when the session id still resolves. The payload is
     * decoded with the platform's default charset, and a missing payload becomes empty content.
     */
    private void handleMsrpEvent(Intent intent) {
        NgnMsrpEventArgs args = intent.getParcelableExtra(NgnMsrpEventArgs.EXTRA_EMBEDDED);
        switch(args.getEventType()){
            case DATA:
                MsrpSession session = MsrpSession.findSession(args.getSessionId());
                if (session == null)
                    return;

                byte[] data = intent.getByteArrayExtra("data");
                NgnHistorySMSEvent event = new NgnHistorySMSEvent(session.getRemoteParty(), NgnHistoryEvent.StatusType.Incoming);
                event.setDisplayName(session.getRemoteParty());
                event.setSender(event.getDisplayName());
                event.setContent(data == null ? "" : new String(data));
                // Stored through the engine's history service, not MessageHistory, unlike the
                // messaging path.
                this.session.getHistoryService().addEvent(event);
                this.session.onMessageReceived(event.getDisplayName(), event, session.getRemoteParty());
                break;
            default:
                break;
        }

    }


    /**
     * Every invite event is split into audio/video and chat handling. Calls drive ringing,
     * ringback, call notifications and push cancellation; chat sessions only refresh the chat
     * notification.
     */
    private void handleInviteEvent(Intent intent) {
        NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
        NgnMediaType mediaType = args.getMediaType();

        DebugLog.logSip("NATIVE @handleInviteEvent type=" + mediaType.name() + ", type=" + (args.getEventType() == null ? "null" : args.getEventType().name()));
        switch (args.getEventType()) {
            case TERMWAIT:
            case TERMINATED:
                if (NgnMediaType.isAudioVideoType(mediaType)) {
                    // A missing "sipCode" reads as 0, so ringing stops. Only one specific code
                    // skips the stop; the refresh and the call-ended hook always run.
                    short code = intent.getShortExtra("sipCode", (short) 0);
                    this.session.refreshCallNotification();
                    if (code != 477) {
                        this.session.getAudioService().stopRinging();
                    }
                    session.getSipService().onCallEnded();
                }
                else if (NgnMediaType.isChat(mediaType)) {
                    this.session.refreshChatNotification();
                }
                break;
            case INCOMING:
                // Turns the screen on when it is off, so the call notification and ringing are
                // noticed. The release at the end of this case ends the hold early.
                this.wakeUp();
                if (NgnMediaType.isAudioVideoType(mediaType)) {
                    MeetingSession callSession = MeetingSession.findSession(args.getSessionId());
                    if (callSession != null) {
                        this.session.showCallNotification(NgnHistoryEvent.StatusType.Incoming, callSession);
                        // Ringing starts, and the call and meeting pushes are cancelled, only when
                        // CallManager accepts the session. Otherwise the call notification stays
                        // without ringing.
                        if (CallManager.receiveCall(callSession)) {
                            this.session.getAudioService().startRinging();
                            this.session.cancelPushNotification("call");
                            this.session.cancelPushNotification("mcc");
                        }
                        else {
                            DebugLog.logSip("NATIVE @receiveCall failed!");
                        }
                    }
                    else {
                        DebugLog.logSip("NATIVE receive incoming call but not found session now!");
                    }
                }
                else if (NgnMediaType.isChat(mediaType)) {
                    this.session.refreshChatNotification();
                }
                this.releaseWakeLock();
                break;
            case INPROGRESS:
                if (NgnMediaType.isAudioVideoType(mediaType)) {
                    MeetingSession callSession = MeetingSession.findSession(args.getSessionId());
                    // Ringback plays only for an outgoing call that is not yet connected and while
                    // no ring tone is playing. The media type decides between video and audio
                    // ringback.
                    if (callSession != null && !this.session.getAudioService().isRinging() && !callSession.isConnected()) {
                        if (callSession.isOutgoing()) {
                            this.session.showCallNotification(NgnHistoryEvent.StatusType.Outgoing, callSession);
                          this.session.getAudioService().startRingback(NgnMediaType.isVideoType(mediaType));
                        }
                    }
                }
                else if (NgnMediaType.isChat(mediaType)) {
                    this.session.refreshChatNotification();
                }
                break;
            case CONNECTED:
            case EARLY_MEDIA:
                if (NgnMediaType.isAudioVideoType(mediaType)) {
                  // Both push kinds are cancelled once media flows. Either one could have
                  // announced this call.
                  this.session.cancelPushNotification("call");
                  this.session.cancelPushNotification("mcc");
                    this.session.getAudioService().stopRinging();
                }
                else if (NgnMediaType.isChat(mediaType)) {
                    this.session.refreshChatNotification();
                }
                break;
            case RINGING:
                if (NgnMediaType.isAudioVideoType(mediaType)) {
                }
                else if (NgnMediaType.isChat(mediaType)) {
                    this.session.refreshChatNotification();
                }
                break;
        }
    }

    /**
     * The "state" extra of a connection broadcast arrives here as num. It is passed on only when
     * push is enabled in PushConfig.
     */
    private void sendPendingMessages(String num) {
        if(PushConfig.isPushEnabled()) {
          this.session.onReminderCancelled(num);
        }
    }

    /**
     * Maps a chat state broadcast onto the stored message with the given id. A null state, or a
     * sender with no bare id, leaves history unchanged.
     */
    private void handleMessageStateChanged(Bundle extras) {
        String from = extras.getString("from");
        String mid = extras.getString("messageID");
        String newState = extras.getString("state");

        GroupChatSession.logBurn("NATIVE @handleMessageStateChanged: from=" + from + ", mid=" + mid + ", state=" + newState);

        if (newState == null)
            return;

        String bareJid = ChatUtils.getBareId(from);
        if (TextUtils.isEmpty(bareJid))
            return;

        MessageHistory history = MessageHistory.getInstance();

        // Each state string matches at most one of the two chains, so exactly one update runs for
        // a known state.
        if (newState.equals(ChatEngine.STATE_SENT)) {
            history.updateMessageState(mid, NgnHistoryEvent.StatusType.Sent);
        } else if (newState.equals(ChatEngine.STATE_DELIVERED)) {
            history.updateMessageState(mid, NgnHistoryEvent.StatusType.Delivered);
        }

        if (newState.equals(ChatEngine.STATE_SEEN)) {
            history.updateMessageState(mid, NgnHistoryEvent.StatusType.Seen);
        } else if (newState.equals(ChatEngine.STATE_WAITING)) {
            history.updateMessageState(mid, NgnHistoryEvent.StatusType.Waiting);
        } else if (newState.equals(ChatEngine.STATE_FAILED)) {
            history.updateMessageState(mid, NgnHistoryEvent.StatusType.Failed);
        } else if (newState.equals(ChatEngine.STATE_SENDING)) {
            // the sending state needs no update
        } else if (newState.equals(ChatEngine.STATE_ERROR)) {
            // An error downgrades the message to Failed only while it is still Sending. A message
            // already sent or delivered keeps its status, and an unknown id does nothing.
            NgnHistorySMSEvent event = history.findMessageById(mid);

            if (event != null && event.getStatus() == NgnHistoryEvent.StatusType.Sending) {
                history.setMessageStatus(event, NgnHistoryEvent.StatusType.Failed);
            }
        }
    }

    /**
     * The integer "code" decides the outcome: -1 is an incoming request, 1 is acceptance and 0 is
     * refusal. A missing code reads as 0 and is treated as a refusal. Whatever the code, the
     * contact refresh task at the end runs for the sender.
     */
    private void handleFriendRequest(Bundle bundle) {
        if (bundle == null || bundle.isEmpty())
            return;

        // Keeps the part before the slash as the id, then strips the domain to get the number used
        // for the contact lookup.
        String jid = StringParts.beforeSlash(bundle.getString("from"));
        int friend = bundle.getInt("code");

        ContactService ds = AppEngine.getInstance().getContactService();
        String remoteParty = StringParts.stripDomain(jid);
        // getContactByNumber is used without a null check, so it must return a contact even for an
        // unknown number.
        String displayName = ds.getContactByNumber(remoteParty).getDisplayName();

        NgnHistorySMSEvent event = new NgnHistorySMSEvent(jid, NgnHistoryEvent.StatusType.Incoming);
        event.setDisplayName(displayName);
        event.setSender(remoteParty);
        event.setImType(1);
        event.setUniqueId(ChatUtils.generateRandomId());

        if (friend == -1) {
            // A request from someone already in contacts is answered at once: a chat is opened
            // and, for chat type 1, an accepted event is sent. Nothing is saved or shown in that
            // case.
            if (ds.hasContact(remoteParty)) {
                ChatStartingTask task = new ChatStartingTask(null, jid);
                task.setListener(new ChatStartingTask.ChatCreateListener() {
                    @Override
                    public void onCreated(String chatId, int chatType) {
                        if (chatType == 1)
                            new GroupChatSession(chatId).sendPayload(new FriendRequestEvent(chatId, true));
                    }
                });
                task.execute();
            } else {
                // create notification
                ManageNotifier.getInstance().add(jid);
                Presence reply = new Presence(Presence.Type.subscribe);
                reply.setFrom(jid);

                Intent intent = new Intent(ChatEngine.PRESENCE_ACTION);
                intent.putExtra("from", reply.getFrom().toString());
                intent.putExtra("type", reply.getType().name());
                AppConfig.getAppContext().sendBroadcast(intent);

                event.setContent(getString(R.string.friend_request_message));
                MessageHistory.getInstance().saveMessage(event);
                AppEngine.getInstance().onMessageReceived(remoteParty, event, jid);
            }
        } else if (friend == 1) {
            event.setContent(getString(R.string.friend_request_accepted_message));
            MessageHistory.getInstance().saveMessage(event);
            AppEngine.getInstance().onMessageReceived(remoteParty, event, jid);
        } else if (friend == 0) {
            event.setContent(getString(R.string.friend_request_refused_message));
            MessageHistory.getInstance().saveMessage(event);
            AppEngine.getInstance().onMessageReceived(remoteParty, event, jid);
        }

        // Runs after every branch, including a code outside -1, 0 and 1, so the sender's contact
        // data is refreshed.
        GroupTask task = new GroupTask(AppConfig.getAppContext(), 11);
        Bundle param = new Bundle();
        param.putString("contact_id", remoteParty);
        task.setExtras(param);
        task.setShowProgress(false);
        task.start();
    }

    /**
     * Called for each chat message broadcast. Events with no end time, outgoing events, group
     * events and messages from the pending call's party are dropped; the rest raise a notification
     * unless their chat is the top screen.
     */
    public static void notifyMessage(NgnHistorySMSEvent event) {
        if (event.getEndTime() == 0L) {
            // skip messages without an end time
            return;
        }

        if (event.getStatus() == NgnHistoryEvent.StatusType.Outgoing)
            return;

        if (ChatUtils.isGroupEvent(event))
            return;

        String remoteParty = ScreenChat.getCurrentPartnerId();

        {	// pending session
            MeetingSession pendingSession = MeetingSession.findPendingSession();
            if (pendingSession != null) {
                // While a call session is pending, nothing is notified until the IM service is
                // ready.
                if (!IMService.isReady())
                    return;

                String sensivePartyId = ChatUtils.toUserJid(IdentityUtils.getUserPart(pendingSession.getRemoteParty()));
                // A message matches the pending call's party when it starts with that session's
                // remote URI, or equals its user jid. Such a message is suppressed.
                if ((pendingSession.hasRemoteUri() && event.getRemoteParty().startsWith(pendingSession.getRemoteUri()))
                        || event.getRemoteParty().equalsIgnoreCase(sensivePartyId))
                {
                    return;
                }
            }
        }

        String remoteUri = event.getRemoteParty();

        // For the open conversation, a notification is raised only when the chat screen is not on
        // top, for example when another activity covers it.
        if (remoteParty != null && remoteParty.equalsIgnoreCase(remoteUri)) {
            if (!ActivityHelper.isTopActivity(AppConfig.getAppContext(), ScreenChat.class)) {
                AppEngine session = AppEngine.getInstance();
                session.onMessageReceived(event.getSender(), event, event.getRemoteParty());
            }
        } else {
            if (ActivityHelper.isTopActivity(AppConfig.getAppContext(), ScreenChat.class)) {
                // mark the open conversation as seen
				MessageHistory.getInstance().markConversationSeen(remoteParty);
            }
            AppEngine session = AppEngine.getInstance();
            session.onMessageReceived(event.getSender(), event, event.getRemoteParty());
        }
    }

    /**
     * Start receiving broadcasts
     */
    void startReceiving() {
        // The receiving flag makes repeated calls harmless. Every onStart calls this, but only the
        // first registers the receivers.
        if(this.receiving){
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        intentFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
        intentFilter.addAction(NgnStackEventArgs.ACTION_STACK_EVENT);
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction(NgnTokenEventArgs.ACTION_TOKEN_EVENT);
        intentFilter.addAction("PUSH_SERVICE_REPLACED");

        registerAppReceiver(this.eventReceiver, intentFilter);
        registerChatReceiver();
        // Set after both receivers are registered. stopReceiving relies on it to unregister both.
        this.receiving = true;
    }

    /**
     * Stop receiving broadcasts
     */
    void stopReceiving() {
        DebugLog.logSip("NATIVE @stopReceivingBroadcast: " + this.receiving);
        // The flag is cleared before the unregister calls, so a second call does nothing.
        if (this.receiving) {
            this.receiving = false;
            unregisterReceiver(this.eventReceiver);
            unregisterChatReceiver();
        }
    }

    /**
     * Replaces chatReceiver with a new instance on each call. Any failure of the unregister
     * attempt is ignored, because registration runs in the finally block.
     */
    void registerChatReceiver() {
        this.chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(ChatEngine.CONNECTION_ACTION)) {
                    String num = intent.getStringExtra("state");
                    sendPendingMessages(num);
                }
                else if (action.equals(ChatEngine.MESSAGE_ACTION)) {
                    NgnHistorySMSEvent event = (NgnHistorySMSEvent) intent.getSerializableExtra("Message");
                    notifyMessage(event);
                }
                else if (action.equals(ChatEngine.MESSAGE_STATE_ACTION)) {
                    handleMessageStateChanged(intent.getExtras());
                }
                else if (action.equals(ChatEngine.FRIEND_REQUEST_COMMAND)) {
                    handleFriendRequest(intent.getExtras());
                }
            }
        };
        try {
            unregisterReceiver(chatReceiver);
        }
        catch (Exception ex) {}
        finally {
            IntentFilter filter = new IntentFilter(ChatEngine.MESSAGE_ACTION);
            filter.addAction(ChatEngine.CONNECTION_ACTION);
            filter.addAction(ChatEngine.MESSAGE_STATE_ACTION);
            filter.addAction(ChatEngine.FRIEND_REQUEST_COMMAND);
            registerAppReceiver(chatReceiver, filter);
        }
    }
    /**
     * Only the null check guards this. Calling it when chatReceiver is not registered makes
     * unregisterReceiver throw.
     */
    void unregisterChatReceiver()
    {
        if(chatReceiver != null) {
            unregisterReceiver(chatReceiver);
        }
    }

    /**
     * Acts only while reconnection is enabled and this service is not running. It raises the
     * message notification, works out a display name and restarts the floating chat service with
     * the message.
     */
    public static void showFloatingChat(final NgnHistorySMSEvent message) {
        if (!ReconnectionManager.getInstance().isEnabled())
            return;
        if(!AppEngine.isServiceRunning(NativeService.class))
        {
            String newtworkId = message.getSender();

            NgnContact contact = null;
            AppEngine session = AppEngine.getInstance();
            contact = session.getContactService().getContactByNumber(newtworkId);
            session.onMessageReceived(newtworkId, message, message.getRemoteParty());
            Context context = AppConfig.getAppContext();
            String remoteParty = message.getRemoteParty();

            String display_name;
            // An empty remote party is shown as unknown. A conference id uses the session status,
            // or the group chat label when that status is empty. Any other party uses the
            // contact's name, or the sender id when no contact was found.
            if (TextUtils.isEmpty(remoteParty)) {
                display_name = context.getString(R.string.unknown);
            } else if (ChatEngine.isConferenceId(remoteParty)) {
                display_name = ChatEngine.getInstance().getSessionStatus(remoteParty);
                if (TextUtils.isEmpty(display_name)) {
                    display_name = context.getString(R.string.group_chat);
                }
            } else {
                display_name = contact != null ? contact.getDisplayName() : newtworkId;
            }

            NgnContact floatContact = new NgnContact(remoteParty, display_name);
            // A running floating chat is stopped first, so the new bundle replaces the one it was
            // showing.
            if(AppEngine.isServiceRunning(IMFloatingService.class)){
                IMFloatingService.stop();
            }
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("contact", floatContact);
            mBundle.putString("remote_party", message.getRemoteParty());
            mBundle.putString("sender_id", newtworkId);
            mBundle.putString("message", message.getContent());
            IMFloatingService.start3(mBundle);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Every start makes sure the receivers are registered. startReceiving returns at once if
        // they already are.
        this.startReceiving();

        // When the service is brought back after a screen-off stop, the same extras are re-posted
        // as a new start. This runs before the null check, so the extras must be readable here.
        if (this.restartPending) {
            final Bundle extras = intent.getExtras();

            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    Intent it = new Intent(getApplicationContext(), NativeService.class);
                    it.putExtras(extras);
                    startService(it);
                }
            });
            this.restartPending = false;
        }

        if (intent == null)
            return;

        // 0 is used when the extra is missing and matches no case below. Action 3 unregisters
        // normally and action 10 at once, both marking a stop. Action 1 starts, 2 starts and
        // registers, 9 replays a push command and 8 starts the engine and registers.
        int action = intent.getIntExtra("ACTION", 0);
        DebugLog.logSip("NATIVE-SERVICE start with action = " + action);
        boolean starting = false;
        boolean needToRegister = false;
        switch(action){
            case 3:
                this.stopping = true;
                session.getSipService().unregister();
                break;
            case 10:
                stopping = true;
                session.getSipService().unregisterNow();
                break;
            case 1:
                starting = true;
                break;
            case 2:
                starting = true;
                needToRegister = true;
                break;
            case 9:
                this.handleCommand(intent.getExtras(), false);
                break;
            case 8:
                // The second isStarted check skips register when start did not bring the engine
                // up.
                if (!this.session.isStarted()) {
                    this.session.start();
                }
                if(this.session.isStarted()) {
                    this.session.getSipService().register();
                }
                this.releaseWakeLock();
                break;

        }
        if(starting){
            this.stopping = false;

            // A stored flag under the screen-off action name forces a registration on the next
            // start. It is cleared first, so the forced registration runs once.
            if (AppEngine.getDefaultConfigService().getBooleanOrDefault("android.intent.action.SCREEN_OFF", false)) {
                AppEngine.getDefaultConfigService().putBoolean("android.intent.action.SCREEN_OFF", false, true);
                needToRegister = true;
            }

            if (needToRegister) {
                // A start with no "retry" extra, action 1 for example, registers with a count of
                // 0.
                registerNow(intent.getIntExtra("retry", 0));
            }

            // Services start before the "started" broadcast, so its listeners find them running;
            // the call and message history is preloaded with them.
            this.session.startServices();
            this.session.getHistoryManager().loadInitial();

            Intent intent3 = new Intent(stateEventAction);
            intent3.putExtra("started", true);
            this.sendBroadcast(intent3);
        }
    }

    /**
     * Starts the engine if it is not running. The registration with the given retry count is
     * attempted only once the engine reports started.
     */
    private void registerNow(int number) {
        if (!this.session.isStarted()) {
            this.session.start();
        }

        DebugLog.logSip("NATIVE @registerNow (" + number + "), state: " + this.session.isStarted());

        if(this.session.isStarted()){
            this.session.getSipService().registerWithRetry(number);
        }
    }

    /**
     * Loads a meeting from the server on a parallel background task and passes the result to the
     * history manager under the given mode. With updateWhenSuccess set, the stored copy is first
     * marked as history and written as a "modify", even if the fetch then fails.
     */
    private void fetchMeetingInfo(final String meetingId, final String mode, final boolean updateWhenSuccess) {
        PushHelper.logPush("NATIVE @getMeetingInfoFromServerAndUpdateObserver > " + meetingId);

        AsyncTaskUtil.executeParallel(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] strings) {
                return loadMeeting((String[])strings);
            }
            @Override
            protected void onPostExecute(Object mcuMeeting) {
                onMeetingLoaded((MCUMeeting) mcuMeeting);
            }

            // Runs on the background thread, so the history change and the server call stay off
            // the main thread.
            protected MCUMeeting loadMeeting(String... strings) {
                if (updateWhenSuccess) {
                    HistoryManager histMgr = AppEngine.getInstance().getHistoryManager();
                    MCUMeeting hist = histMgr.findMeetingById(meetingId);
                    if (hist != null) {
                        hist.setStatus(MCUMeeting.Status.History);
                        histMgr.applyMeetingAction(hist, "modify");
                    }
                }

                return MeetingApi.getMeeting(meetingId);
            }

            // Runs on the main thread. A null result, from a failed fetch or an unknown meeting,
            // leaves history unchanged beyond the earlier mark.
            protected void onMeetingLoaded(MCUMeeting mcuMeeting) {
                if (mcuMeeting == null) {
                    return;
                }

                HistoryManager histMgr = AppEngine.getInstance().getHistoryManager();
                histMgr.updateMeeting(mcuMeeting, mode, updateWhenSuccess);
            }
        }, new String[0]);
    }

}
