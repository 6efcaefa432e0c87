/*
 * Decides what happens to SIP meeting sessions: incoming sessions are either shown on the call
 * screen or refused with a SIP response, and outgoing calls are created, shown and dialled.
 * receiveCall and checkPendingSession refuse a session with 486 (or 600) when the phone line is
 * busy or another session is active. Otherwise they launch ScreenAV with the session id under
 * "session-id". Outgoing calls go placeCall → startCall, which validates the target, creates the
 * session, opens ScreenAV or ScreenGroupCall and then dials on a new thread. getActiveSession is
 * the shared check behind placeCall, resumeOngoingCall, checkActiveCall and startMeetingCall,
 * which show a dialog instead of starting a second call. The static pendingNumber is the only
 * shared state: when it is non-empty, receiveCall refuses any other remote party and
 * checkPendingSession opens nothing.
 */
package com.pelnerio.norlevan.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.screen.ScreenGroupCall;

import java.util.List;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.services.SipService;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.IdentityUtils;

public class CallManager {

    /**
     * Never assigned in this class; only read by checkPendingSession and receiveCall, where empty
     * or null both mean no number is pending.
     */
    public static String pendingNumber;

    /**
     * Handles only the first incoming session. A busy phone line or another active session gets
     * 486 and is marked Missed. Otherwise, unless pendingNumber is set, ScreenAV opens with the
     * session id: directly when the app is in the foreground, or through
     * BaseScreen.startMainWithAction otherwise.
     */
    public static void checkPendingSession() {
        List<MeetingSession> pendingSessions = MeetingSession.getIncomingSessions();

        // Returning on an empty list also keeps get(0) below from throwing.
        if (pendingSessions.size() < 1) {
            return;
        }

        TelephonyManager tM = (TelephonyManager) AppConfig.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        MeetingSession pendingSession = pendingSessions.get(0);
        // Any telephony state other than CALL_STATE_IDLE, ringing or off-hook, counts as busy.
        boolean isTphBusy = tM.getCallState() != TelephonyManager.CALL_STATE_IDLE;

        if (isTphBusy || MeetingSession.findOtherActiveSession(pendingSession.getId()) != null) {
            DebugLog.logSip("CALL_MGR @checkAnyPendingSession return 486");

            // 486 is the SIP Busy Here response; the session is then recorded as Missed so the
            // history shows it.
            ActionConfig config = new ActionConfig();
            config.setResponseLine((short) 486, "I am busy!");

            pendingSession.hangupWithConfig(config);
            pendingSession.setCallStatus(NgnHistoryEvent.StatusType.Missed);
            return;
        }

        // A non-empty pendingNumber leaves this session untouched: it is neither refused nor
        // shown.
        if (!TextUtils.isEmpty(CallManager.pendingNumber)) {
            return;
        }

        Bundle bundle = new Bundle();
        // The same "session-id" key is used by every screen launch in this class.
        bundle.putLong("session-id", pendingSession.getId());

        if (NorleVan.isForeground()) {
            Context context = AppConfig.getAppContext();

            Intent intent = new Intent(context, ScreenAV.class);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            BaseScreen.startMainWithAction(2, bundle);
        }
    }

    /**
     * Returns true only when the session was opened on ScreenAV or ended as a call-back; every
     * other path returns false, after hanging up when code ends above zero. Example: with the
     * phone off-hook, isReconnecting() true gives code 600 "On The Phone", while false gives 486
     * plus a missed-call broadcast.
     */
    public static boolean receiveCall(MeetingSession session) {
        DebugLog.logSip("CALL_MGR @receiveCall");

        // code 0 means the session is not refused; the branches below set 486 or 600, and logInfo
        // gathers the reason for the two log lines near the end.
        int code = 0;
        String logInfo = "";

        // A count above one is refused with 486 before the phone line or other sessions are looked
        // at.
        if (MeetingSession.getIncomingSessions().size() > 1) {
            logInfo = "CALL-MGR INCOMING reject #0";
            code = 486;
        } else {
            TelephonyManager tM = (TelephonyManager) AppConfig.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            MeetingSession otherActiveSession = MeetingSession
                    .findOtherActiveSession(session.getId());
            boolean hasActiveTphSession = otherActiveSession != null;

            if (tM.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                logInfo = "CALL-MGR INCOMING reject #1 > " + session.isReconnecting();

                // 600 is Busy Everywhere, 486 Busy Here; only 486 triggers the broadcast further
                // down.
                code = session.isReconnecting() ? 600 : 486;
            } else if (!hasActiveTphSession) {
                String pending = pendingNumber;
                logInfo = "CALL-MGR INCOMING #2, active = " + pendingNumber;

                // With a pending number, a different remote party gets 486, e.g. pending "1001"
                // and party "1002". A matching party keeps code 0, yet nothing is launched and
                // false is returned.
                if (!TextUtils.isEmpty(pending)) {
                    logInfo += ", at #5: " + session.getRemoteParty() + ", " + pending;

                    if (!session.getRemoteParty().equals(pending)) {
                        code = 486;
                    }
                } else {
                    // We decline the call because this is a CALL-BACK
                    if (session.isReconnecting()) {
                        // The call-back is ended with a 200 response line, not a busy code, and it
                        // is neither marked Missed nor broadcast; true is returned as though it
                        // were handled.
                        ActionConfig config = new ActionConfig();
                        config.setResponseLine((short) 200, "User terminated");

                        session.hangupWithConfig(config);

                        Log.e("xyz", "CALL-MGR INCOMING but reject at #3 because of CALL-BACK session");

                        return true;
                    }

                    logInfo += ", ok at #4";

                    // Under this project flag the SIP service is told before the screen opens;
                    // startCall does the same for outgoing calls.
                    if (EsfpProject.shouldNotifySipService()) {
                        ((NgnSipService) AppEngine.getInstance().getSipService())
                                .notifySessionStarted();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putLong("session-id", session.getId());

                    // Same foreground/background split as checkPendingSession, with the same
                    // action code 2.
                    if (NorleVan.isForeground())
                    {
                        Context context = AppConfig.getAppContext();

                        Intent intent = new Intent(context, ScreenAV.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else
                    {
                        BaseScreen.startMainWithAction(
                                2, bundle);
                    }

                    return true;
                }
            } else {
                // Another session is active; the new one is refused only if its remote party
                // differs, so a session from the same party falls through with code 0 and is not
                // launched.
                logInfo = "CALL-MGR INCOMING but has active session, activeSid="
                        + otherActiveSession.getId()
                        + ", avSid="
                        + session.getId()
                        + ", active1="
                        + otherActiveSession.getRemoteParty()
                        + ", sid="
                        + session.getRemoteParty();

                if (!otherActiveSession.getRemoteParty().equals(session.getRemoteParty())) {
                    code = 486;
                }
            }
        }

        // Both logs run on every path that reaches here, including when code is 0.
        DebugLog.logSip("CALL_MGR reject code now = " + code + ", info=" + logInfo);
        ScreenAV.logDebug("CALL_MGR reject code now = " + code + ", info=" + logInfo);

        if (code > 0) {
            String phrase = "";

            // Any other code would get an empty phrase, but only 486 and 600 are ever set above.
            if (code == 486) {
                phrase = "I am busy now!";
            } else if (code == 600) {
                phrase = "On The Phone";
            }

            ActionConfig config = new ActionConfig();
            config.setResponseLine((short) code, phrase);

            session.hangupWithConfig(config);
            session.setCallStatus(NgnHistoryEvent.StatusType.Missed);

            // The incoming call was rejected before ScreenAV was launched,
            // so tell everyone that there is a new missed call
            if (code == 486) {
                // Only 486 sends this broadcast; a 600 refusal is marked Missed but not announced.
                Intent intent = new Intent("ACTION_NEW_MISSED_CALL");
                intent.putExtra("REMOTE_PARTY", session.getRemoteParty());

                AppConfig.getAppContext().sendBroadcast(intent);

                DebugLog.logSip("CALL_MGR BROADCAST 486 NOW");
            }
        }

        return false;
    }

    /**
     * Single-party shortcut that always opens ScreenAV.
     */
    public static boolean openSession(Activity activity, long sipSessionId) {
        return openSessionScreen(activity, sipSessionId, false);
    }

    /**
     * Always returns true and does not check that the id belongs to a live session; SINGLE_TOP
     * reuses the call screen when it is already on top instead of stacking another.
     */
    public static boolean openSessionScreen(Activity activity,
            long sipSessionId, boolean isMultiparty) {
        Bundle bd = new Bundle();
        bd.putLong("session-id", sipSessionId);

        Intent intent = new Intent(activity, isMultiparty ? ScreenGroupCall.class : ScreenAV.class);

        if (bd != null) {
            intent.putExtras(bd);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);

        return true;
    }

    /**
     * Neither this nor makeCallWithBundle ends a previous session; the bundle variant only adds
     * extras.
     */
    public static long makeCall(Activity activity, String remoteUri,
            NgnMediaType mediaType) {
        return placeCall(activity, remoteUri, mediaType, null, false, null);
    }

    public static long makeCallWithBundle(Activity activity, String remoteUri,
            NgnMediaType mediaType, Bundle bundle) {
        return placeCall(activity, remoteUri, mediaType, null, false, bundle);
    }

    /**
     * Returns -1 whenever a session is already active: a call to that same party reopens its
     * screen, any other target shows the busy dialog. Only with no active session is startCall
     * reached.
     */
    public static long placeCall(Activity activity, String remoteUri,
            NgnMediaType mediaType, String remotePartyName, boolean endPrevSession, Bundle extra) {
        MeetingSession activeSession = getActiveSession();

        if (activeSession != null) {
            // Only remoteUri is normalized; getRemoteParty() is compared as it stands.
            if (IdentityUtils.normalizeNumber(remoteUri).equals(activeSession.getRemoteParty())) {
                openSession(activity, activeSession.getId());
            } else {
                showCallDialog(activeSession, activity, false);
            }

            return -1;
        }

        return startCall(activity, remoteUri, mediaType, remotePartyName, null, endPrevSession, extra);
    }

    /**
     * Returns the new session id, or -1 when not registered, when calling oneself, when the URI is
     * invalid or when no session can be created. The screen opens before dialling, and makeCall
     * runs on its own thread so this returns at once. Example: startMeetingCall passes
     * meeting.getId() as conferenceId, so the remote URI is set and ScreenGroupCall opens.
     */
    public static long startCall(Activity activity, String remoteUri,
            NgnMediaType mediaType, final String conferenceId, MCUMeeting meeting, boolean endPrevSession, Bundle extra) {
        SipService sipService = AppEngine.getInstance()
                .getSipService();

        if (!sipService.isRegistered()) {
            return -1;
        }

        // Every later check and the dial itself use this normalized form, not the raw remoteUri.
        final String normalizedUri = IdentityUtils.normalizeNumber(remoteUri);

        // Check self call
        if (sipService.getPublicIdentity().equals(normalizedUri)) {
            Toast.makeText(AppConfig.getAppContext(), R.string.string_warning_call_self, Toast.LENGTH_SHORT)
                    .show();
            return -1;
        }

        if (!IdentityUtils.isValidUri(normalizedUri)) {
            Toast.makeText(AppConfig.getAppContext(), R.string.string_invalid_name, Toast.LENGTH_LONG)
                    .show();
            return -1;
        }

        if (endPrevSession) {
            MediaSessionMgr.a(false);

            if (!EsfpProject.shouldNotifySipService()) {
                MediaSessionMgr
                        .f(7);
            }
        }

        final MeetingSession session = MeetingSession.createOutgoing(
                sipService.getSipStack(), mediaType);

        if (session == null) {
            return -1;
        }

        session.setRemotePartyDisplayName(IdentityUtils.getUserPart(normalizedUri));

        if (endPrevSession) {
            session.end();
        }

        if (conferenceId != null) {
            session.setRemoteUri(conferenceId);
        }

        // Set the extra options
        if (extra != null && EsfpProject.isExpertEnabled() && !TextUtils.isEmpty(extra.getString("X-Expert")))
        {
            // The header is copied only when the expert feature is on and the bundle holds a
            // non-empty value.
            session.putExtra("X-Expert", extra.getString("X-Expert"));
        }

        // Open the call screen
        if (meeting == null && conferenceId == null) {
            openSession(activity, session.getId());
        } else {
            openSessionScreen(activity, session.getId(), true);
        }

        if (EsfpProject.shouldNotifySipService()) {
            ((NgnSipService) AppEngine.getInstance().getSipService())
                    .notifySessionStarted();
        }

        // session, normalizedUri and conferenceId are final so the anonymous thread can read them
        // after this method has returned the id.
        new Thread() {
            @Override
            public void run() {
                super.run();
                session.makeCall(normalizedUri, conferenceId, false);
            }
        }.start();

        return session.getId();
    }

    /**
     * Unlike startCall it returns 0 on failure, opens no screen, skips normalization and
     * validation, and dials on the calling thread. The id is returned only when
     * session.call(remoteUri, true) reports true.
     */
    public static long reconnectCall(Activity activity, String remoteUri,
            NgnMediaType mediaType, boolean keepCalling) {
        Log.e("xyz",
                "CALL_MGR keepCalling to " + remoteUri + ", type = "
                        + mediaType.name() + ", reconnect ? " + keepCalling);

        Log.e("calling",
                "CALL_MGR keepCalling to " + remoteUri + ", type = "
                        + mediaType.name() + ", reconnect ? " + keepCalling);

        SipService sipService = AppEngine.getInstance()
                .getSipService();

        if (!sipService.isRegistered()) {
            return 0;
        }

        MeetingSession session = MeetingSession.createOutgoing(
                sipService.getSipStack(), mediaType);

        if (session == null) {
            return 0;
        }

        session.setRemotePartyDisplayName(IdentityUtils.getUserPart(remoteUri));

        session.stop();

        // keepCalling only tags the session with reason "reconnect"; the dial happens either way.
        if (keepCalling) {
            session.putExtra("reason", "reconnect");
        }

        boolean end = session.call(remoteUri, true);

        Log.e("call", "CALL_MGR keepCalling to " + remoteUri + ", end = "
                + end);

        return end ? session.getId() : 0;
    }

    /**
     * The label is the meeting string when the session has a remote URI, else string_ptt when
     * ended, else the call string, lowercased into the message. With resume, the positive button
     * reopens the session's screen (group screen for meetings) and a back button closes. Without
     * resume, the only button just dismisses.
     */
    public static void showCallDialog(final MeetingSession session, final Activity activity,
            final boolean resume) {
        String sessionType = activity.getResources().getString(R.string.string_call);

        if (session.hasRemoteUri()) {
            sessionType = activity.getResources().getString(R.string.label_mcu_meeting);
        } else if (session.isEnded()) {
            sessionType = activity.getResources().getString(R.string.string_ptt);
        }

        int positiveResId;
        String message;

        if (resume) {
            positiveResId = R.string.string_yes_dialog;
            message = String.format(
                    activity.getResources().getString(R.string.string_reopen_ongoing_session),
                    sessionType.toLowerCase());
        } else {
            message = String.format(
                    activity.getResources().getString(R.string.warning_when_having_call),
                    sessionType.toLowerCase());
            positiveResId = R.string.string_back;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.notice).setMessage(message)
                .setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (resume) {
                            openSessionScreen(activity, session.getId(), session.hasRemoteUri());
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

        if (resume) {
            builder.setNegativeButton(R.string.string_back, null);
        }

        builder.show();
    }

    /**
     * Returns false only when no session is active; otherwise it shows the dialog and returns true
     * without waiting for the user's choice.
     */
    public static boolean resumeOngoingCall(Activity activity, boolean resume) {
        MeetingSession activeSession = getActiveSession();

        if (activeSession != null ) {
            showCallDialog(activeSession, activity, resume);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Receives the result of callNumberOrNotify and callMeetingOrNotify: onActiveCall when the
     * active session is with the same number, onNoActiveCall when none is active; neither fires
     * when a dialog is shown instead.
     */
    public interface CallListener {
        void onActiveCall(String activeNumber, NgnMediaType mediaType, long sessionId);

        void onNoActiveCall();
    }

    public static void callNumberOrNotify(final Activity activity,
            final String number, final CallListener listener) {
        checkActiveCall(activity, null, number, listener);
    }

    public static void callMeetingOrNotify(final Activity activity, final MCUMeeting meeting,
            final CallListener listener) {
        checkActiveCall(activity, meeting, null, listener);
    }

    /**
     * With no active session, onNoActiveCall runs. An active meeting plus a meeting argument opens
     * the group screen, adding the dialog only when the ids differ. A live direct session matching
     * number case-insensitively calls onActiveCall instead. Example: active "1001", number "1001"
     * gives onActiveCall; "1002" shows the dialog, as do all other active cases.
     */
    private static void checkActiveCall(Activity activity, MCUMeeting meeting,
            String number, final CallListener listener) {
        MeetingSession activeSession = getActiveSession();
        boolean needShowDialog = true;

        if (activeSession != null) {
            if (activeSession.hasRemoteUri()) {
                if (meeting != null) {
                    needShowDialog = !meeting.getId().equals(activeSession.getRemoteUri());

                    openSessionScreen(activity, activeSession.getId(), true);
                }
            } else if (!activeSession.isEnded()) {
                String activeNumber = activeSession.getRemoteParty();

                if (!TextUtils.isEmpty(number) && activeNumber.equalsIgnoreCase(number)) {
                    listener.onActiveCall(activeNumber, activeSession.getMediaType(),
                            activeSession.getId());

                    needShowDialog = false;
                }
            }

            if (needShowDialog) {
                showCallDialog(activeSession, activity, false);
            }
        } else {
            listener.onNoActiveCall();
        }
    }

    /**
     * Every active-call check in this class goes through here, so changing it changes all of them.
     */
    public static MeetingSession getActiveSession() {
        return MeetingSession.findPendingSession();
    }

    public static void startMeetingCall(final Activity activity, final MCUMeeting meeting) {
        // We can't start new multiparty meeting call while current session is not ended
        MeetingSession otgingSession = CallManager.getActiveSession();

        if (otgingSession != null) {
            // Building or showing the dialog is wrapped so an exception is printed instead of
            // thrown to the caller.
            try {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.notice)
                        .setMessage("You are having a call right now!")
                        .setPositiveButton(android.R.string.yes, null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The MCU id is what gets dialled; the meeting id goes in as conferenceId, which sets
            // the remote URI and opens ScreenGroupCall.
            String callTo = IdentityUtils.normalizeNumber(meeting.getMcuId());


            CallManager.startCall(activity, callTo, NgnMediaType.AudioVideo, meeting.getId(), null, false, null);
        }
    }
}
