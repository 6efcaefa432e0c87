/*
 * Tracks one SIP invite session for a meeting or a plain call, from creation through hangup, and
 * keeps every live instance in a static map that is guarded by locking the map object itself.
 * createIncoming builds a session from a received message's entries. createOutgoing builds an
 * empty one, and call or makeCall then fills an ActionConfig and hands it to the wrapped
 * CallSession. setState drives the lifecycle: it arms the incoming-data timeout, starts media on
 * INCALL, writes call history on TERMINATED and releases media on termination, then notifies
 * observers. Hold and mute flags live here, while video, camera and data-channel requests go to
 * the shared PeerConnectionFactory; releaseSession deletes a session and is the only place that
 * removes it from the map.
 */
package org.norlevan.ngn.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.tmedia_bandwidth_level_t;
import org.doubango.tinyWRAP.tmedia_qos_strength_t;
import org.doubango.tinyWRAP.tmedia_qos_stype_t;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.json.JSONObject;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnLog;
import org.norlevan.wifi.NgnProject;
import org.norlevan.ngn.media.EchoTailReporter;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistoryEvent.StatusType;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.utils.CollectionUtils;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.FileUtils;
import org.norlevan.ngn.utils.MediaConfig;
import org.norlevan.ngn.utils.ObservableMap;
import org.norlevan.ngn.utils.Predicate;
import org.norlevan.ngn.utils.StringUtils2;
import org.norlevan.ngn.utils.IdentityUtils;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoRenderer;

/**
 * A SIP invite session for one meeting. Every live instance sits in the static sessions map, keyed
 * by getId(). Video, camera, data-channel and flash calls are all passed to the process-wide
 * PeerConnectionFactory, so they act on whichever media the factory currently holds.
 */
public class MeetingSession extends NgnInviteSession {
    /**
     * Every insert, removal and lookup in this class runs inside synchronized on this map object;
     * getSessions hands out the same live map.
     */
    private static final ObservableMap<Long, MeetingSession> sessions = new ObservableMap<>(true);
    /**
     * Only set and read through setLastSessionId and getLastSessionId; nothing in this class ties
     * it to the map's keys.
     */
    private static long lastSessionId;
    /**
     * Created in the constructor with the session's media type; setState(TERMINATED) adds it to
     * the history service only for sessions without a remote URI.
     */
    final private NgnHistoryEvent historyEvent;
    /**
     * Either the CallSession passed to createIncoming or one the constructor creates when null is
     * passed; it is never null after construction.
     */
    private CallSession callSession;
    private Context context;
    /**
     * Raw meeting code as stored; getRemoteUri cuts it at the first '#', while hasRemoteUri tests
     * the raw value.
     */
    private String remoteUri;
    /**
     * Filled by updateFromMessage; once a message has been read, an empty value is stored as "".
     */
    private String callId;
    private String conferenceId;
    private boolean speakerOn;
    private boolean localVideoOff;
    private boolean audioOnly = false;
    private String meetingName;
    private String localId;
    /**
     * Null until setRemoteUri receives a code that makes hasRemoteUri true, which replaces it with
     * a new empty list.
     */
    private List<String> participants;
    /**
     * Set by end(); once true, setHistoryStatus ignores further status changes.
     */
    private boolean ended;
    private boolean videoEnabled = true;
    private boolean reconnecting;
    private boolean stopped;
    /**
     * Set by hangupTemporarily and never cleared in this class; hangupPermanently does nothing
     * unless it is true.
     */
    private boolean hangupTemporarily;
    private Bundle extras;
    private String clientVersion = "";
    /**
     * Guards startIncomingTimeout so the timeout is configured at most once per session, although
     * four states call it.
     */
    private boolean incomingTimerStarted;
    /**
     * For incoming sessions with a message, both this and expertMode are overwritten from the
     * message, where "1" means true and anything else false; for outgoing calls makeCall sets
     * them.
     */
    private boolean remoteGuidance = false;
    /**
     * Starts true, so an incoming session built without a message, or an outgoing call without an
     * X-Expert extra of "1", keeps expert mode.
     */
    private boolean expertMode = true;
    /**
     * Set true together with the CAMERA_FACING_BACK setting, and only when the session is both
     * remote guidance and expert; nothing here resets it.
     */
    private boolean cameraStarted = false;
    private boolean inCall;
    final private SettingsStore settings;
    /**
     * 0 means released. setLock stores any value, and releaseLock resets it to 0 and wakes
     * waiters. The object also serves as the monitor for waitForLock.
     */
    private final AtomicInteger lockState = new AtomicInteger(0);// use for locking and waiting

    /**
     * Replaced on each createMeetingLog call: createOutgoing makes one named from the id, and
     * makeCall then replaces it with one named from the call code.
     */
    private MeetingLogWriter meetingLog;
    /**
     * Inner, non-static class so its constructor can read the owning session's id; each writer
     * owns its own date format and file name.
     */
    public class MeetingLogWriter {
        private String fileName;
        /**
         * hh is the 12-hour hour field, and the pattern has no AM/PM marker.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_hh:mm:ss.SSS");

        /**
         * A null or empty folder falls back to the session's id, giving
         * "meeting_<k>_<timestamp>.txt". Otherwise the name is "meeting_<folder>_<timestamp>.txt".
         */
        private MeetingLogWriter(String folder) {
            // The stamp taken here fixes the file name for the writer's lifetime, so all later
            // lines go to the same file.
            String timeStamp = dateFormat.format(System.currentTimeMillis());
            if (TextUtils.isEmpty(folder)) {
                fileName = "meeting_" + MeetingSession.this.getId() + "_" + timeStamp + ".txt";
            } else {
                fileName = "meeting_" + folder + "_" + timeStamp + ".txt";
            }
        }

        public void writeLog(String line) {
            // Each line gets its own fresh stamp, separate from the one in the name; the folder
            // passed is external storage plus "/MCU/", and a newline is appended to every line.
            String timeStamp = dateFormat.format(System.currentTimeMillis());
            FileUtils.appendToFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MCU/", fileName, timeStamp + ":  " + line + "\n");
        }
    }

    public boolean isRemoteGuidance() {
        return remoteGuidance;
    }

    public boolean isExpertMode() {
        return expertMode;
    }

    /**
     * True on the side whose camera is shown in remote guidance (back camera preset on start).
     */
    public boolean isCameraSide() {
        return cameraStarted;
    }

    /**
     * The X-Conference header of the INVITE, or null.
     */
    public String getConferenceId() {
        return conferenceId;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public MeetingLogWriter getMeetingLog() {
        return meetingLog;
    }

    private void createMeetingLog(String tag) {
        meetingLog = new MeetingLogWriter(tag);
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * Only sets the flag; it sends nothing and releases nothing.
     */
    public void end() {
        ended = true;
    }

    public String getLocalId() {
        // The id comes from the clock on first use and is then kept, so repeated calls, including
        // the X-CallCode entry in makeCall, return the same value.
        if (localId == null) {
            localId = String.valueOf(System.currentTimeMillis());
        }
        return localId;
    }

    /**
     * Null gives ""; "ab12#3" gives "ab12"; a value without '#' is returned whole.
     */
    public String getRemoteUri() {
        if (remoteUri == null) return "";
        int idx = remoteUri.indexOf('#');
        if (idx >= 0) {
            return remoteUri.substring(0, idx);
        }
        return remoteUri;
    }

    public boolean hasRemoteUri() {
        return !StringUtils2.isEmpty(remoteUri);
    }

    /**
     * The argument is stored raw. When hasRemoteUri then reports true, any earlier participant
     * list is dropped for a new empty one; otherwise the list is left as it was.
     */
    public void setRemoteUri(String remoteCallCode) {
        remoteUri = remoteCallCode;
        if (isRemoteSet()) {
            participants = new ArrayList<>();
        }
    }

    public String getRemoteAddress() {
        return this.getRemoteUri();
    }

    public boolean isRemoteSet() {
        return hasRemoteUri();
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /**
     * Set once the screen has shown the in-call view of this session.
     */
    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    /**
     * The Bundle is created on first use, and a second put under the same key overwrites the
     * first; makeCall copies every extra into the outgoing config.
     */
    public void putExtra(String key, String value) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(key, value);
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Only sets the flag; nothing in this class clears it.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Unlike setHistoryStatus, this writes the status unconditionally and always notifies
     * observers.
     */
    public void setCallStatus(StatusType callStatus) {
        historyEvent.setStatus(callStatus);
        super.setChangedAndNotifyObservers(this);
    }

    public static MeetingSession createIncoming(NgnSipStack sipStack, CallSession callSession, twrap_media_type_t mediaType, SipMessage sipMessage) {
        DebugLog.logSip("SESSION receiving new call session from " + (sipMessage != null ? sipMessage.a("f") : "null-msg"));
        MeetingSession meetingSession;
        NgnMediaType ngnMediaType;
        // Only the three twrap media types map to a session type; any other returns null before a
        // session is built, so nothing is added to the map.
        switch (mediaType) {
            case twrap_media_audio:
                ngnMediaType = NgnMediaType.Audio;
                break;
            case twrap_media_video:
                ngnMediaType = NgnMediaType.Video;
                break;
            case twrap_media_audiovideo:
                ngnMediaType = NgnMediaType.AudioVideo;
                break;
            default:
                return null;
        }
        meetingSession = new MeetingSession(sipStack, callSession, ngnMediaType, InviteState.INCOMING);
        meetingSession.getHistoryEvent().setStatus(StatusType.Incoming);
        // Every entry-driven setting lives in this block; with a null message, remote party and
        // call code stay unset, remoteGuidance stays false and expertMode stays true.
        if (sipMessage != null) {
            // The same normalized "f" value feeds the session, the history event and the contact
            // lookup for the display name.
            String remotePartyUri = IdentityUtils.normalizeNumber(sipMessage.a("f"));
            meetingSession.setRemoteParty(remotePartyUri);
            meetingSession.historyEvent.setRemoteParty(remotePartyUri);
            meetingSession.setRemotePartyDisplayName(NgnEngine.getInstance().getContactService().findContact(remotePartyUri).getDisplayName());
            // "Subject" is preferred and an empty one falls back to "s"; the result goes through
            // setRemoteUri, so a non-empty code marks the session as a meeting.
            String callCode = sipMessage.a("Subject");
            if (StringUtils2.isEmpty(callCode)) {
                callCode = sipMessage.a("s");
            }
            meetingSession.setRemoteUri(callCode);
            String reason = sipMessage.a("reason");
            Log.e("xyz", ">>>>> SESSION header reason = " + reason);
            // Two independent triggers set reconnecting: a reason of "reconnect" in any letter
            // case, or any non-empty Recall entry; neither clears it.
            if ("reconnect".equalsIgnoreCase(reason)) {
                meetingSession.setReconnecting(true);
            }
            reason = sipMessage.a("Recall");
            Log.e("xyz", ">>>>> SESSION header Recall = " + reason);
            if (!TextUtils.isEmpty(reason)) {
                meetingSession.setReconnecting(true);
            }
            reason = sipMessage.a("X-CallCode");
            Log.e("xyz", ">>>>> SESSION header callCode = " + reason);
            if (!TextUtils.isEmpty(reason)) {
                // The call code reaches the history event only when it is non-empty, so an absent
                // entry keeps whatever the event held.
                meetingSession.historyEvent.setCallCode(reason);
            }
            reason = sipMessage.a("ClientVersion");
            Log.e("xyz", ">>>>> SESSION header ClientVersion = " + reason);
            if (!TextUtils.isEmpty(reason)) {
                meetingSession.clientVersion = reason;
            }

            reason = sipMessage.a("RemoteGuidance");
            Log.e("xyz", ">>>>> SESSION header remoteGuidance = " + reason);
            // Only exactly "1" turns this on; null, "0" or "true" all give false, overwriting the
            // field's default.
            meetingSession.remoteGuidance = "1".equals(reason);

            reason = sipMessage.a("X-Expert");
            Log.e("xyz", ">>>>> SESSION header X-Expert = " + reason);
            // Because the default true is overwritten, an incoming message without X-Expert leaves
            // expertMode false.
            meetingSession.expertMode = "1".equals(reason);

        }
        // Runs even for a null message, in which case it changes nothing.
        meetingSession.updateFromMessage(sipMessage);
        // A null tag names the log file from the session id.
        meetingSession.createMeetingLog(null);
        // Only a session that is both remote guidance and expert presets the back camera, so an
        // expert-less guidance call leaves the camera setting alone.
        if (meetingSession.isRemoteGuidance() && meetingSession.isExpertMode()) {
            NgnEngine.getInstance().getConfigService().putBoolean("CAMERA_FACING_BACK", true, true);
            meetingSession.cameraStarted = true;
        }
        // The session is added only after all of its fields are set, so nothing found through the
        // map is half-built.
        synchronized (MeetingSession.sessions) {
            MeetingSession.sessions.put(meetingSession.getId(), meetingSession);
        }
        return meetingSession;
    }

    /**
     * Built with a null CallSession, so the constructor creates a new one, and it starts in
     * INPROGRESS; nothing is sent until call or makeCall runs.
     */
    public static MeetingSession createOutgoing(final NgnSipStack sipStack, final NgnMediaType mediaType) {
        MeetingSession meetingSession;
        synchronized (MeetingSession.sessions) {
            meetingSession = new MeetingSession(sipStack, null, mediaType, InviteState.INPROGRESS);
            meetingSession.createMeetingLog(null);
            meetingSession.getHistoryEvent().setStatus(StatusType.Outgoing);
            MeetingSession.sessions.put(meetingSession.getId(), meetingSession);
            return meetingSession;
        }
    }

    /**
     * A null session or one already removed is a no-op, so releasing twice does no harm. delete()
     * runs
     * before removal while the lock is still held.
     */
    public static void releaseSession(final MeetingSession session) {
        if (session != null) {
            NgnLog.logMessage("AVSESSION @releaseSession with " + session.getRemoteParty() + ", id=" + session.getId());
        }
        synchronized (MeetingSession.sessions) {
            if (session != null && MeetingSession.sessions.containsKey(session.getId())) {
                long sessionId = session.getId();
                session.delete();
                MeetingSession.sessions.remove(sessionId);
                NgnLog.logMessage("AVSESSION @releaseSession remove ok");
            }
        }
    }

    public static ObservableMap<Long, MeetingSession> getSessions() {
        return sessions;
    }

    /**
     * containsKey and get run under one lock, so a concurrent release cannot remove the entry
     * between them; an unknown id gives null.
     */
    public static MeetingSession findSession(final long sessionId) {
        synchronized (MeetingSession.sessions) {
            if (MeetingSession.sessions.containsKey(sessionId)) {
                return MeetingSession.sessions.get(sessionId);
            }
        }
        return null;
    }

    /**
     * The predicate runs while the map lock is held, so it must not wait on anything that needs
     * that lock.
     */
    public static MeetingSession findSessionMatching(final Predicate<MeetingSession> predicate) {
        synchronized (MeetingSession.sessions) {
            return CollectionUtils.find(MeetingSession.sessions.values(), predicate);
        }
    }

    /**
     * True as soon as any session reports isActive, whatever its hold state.
     */
    public static boolean hasActiveSession() {
        synchronized (MeetingSession.sessions) {
            for (final MeetingSession session : MeetingSession.sessions.values()) {
                if (session.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    public static void setLastSessionId(final long sessionId) {
        MeetingSession.lastSessionId = sessionId;
    }

    public static long getLastSessionId() {
        return MeetingSession.lastSessionId;
    }

    /**
     * Returns the first session in map order that differs from the excluded id, is active and is
     * held by neither side, or null; an id not in the map excludes nothing.
     */
    public static MeetingSession findOtherActiveSession(final long excludeSessionId) {
        synchronized (MeetingSession.sessions) {
            for (final MeetingSession avSession : MeetingSession.sessions.values()) {
                if ((avSession.getId() != excludeSessionId)
                        && avSession.isActive()
                        && !avSession.isLocalHold()
                        && !avSession.isHeldByRemote()) {
                    return avSession;
                }
            }
            return null;
        }
    }

    /**
     * Returns a new list, so the caller can keep it after the lock is released. It holds the
     * INCOMING sessions that are not yet connected and is empty when there are none.
     */
    public static List<MeetingSession> getIncomingSessions() {
        synchronized (MeetingSession.sessions) {
            final List<MeetingSession> actives = new ArrayList<>();
            for (final MeetingSession session : MeetingSession.sessions.values()) {
                if (session.getState() == InviteState.INCOMING && !session.isConnected()) {
                    actives.add(session);
                }
            }
            return actives;
        }
    }

    /**
     * This takes two passes. First it looks for a session that passes isActive() but neither
     * isLocalHold() nor isHeldByRemote(). Only if none exists does it accept any session passing
     * isActive(). It returns null when nothing
     * matches.
     */
    public static MeetingSession findPendingSession() {
        MeetingSession session = MeetingSession.findSessionMatching(new Predicate<MeetingSession>() {
            @Override
            public boolean matches(MeetingSession arg) {
                return arg != null && arg.isActive() && !arg.isLocalHold() && !arg.isHeldByRemote();
            }

        });
        if (session == null) {
            session = MeetingSession.findSessionMatching(new Predicate<MeetingSession>() {
                @Override
                public boolean matches(MeetingSession arg) {
                    return arg != null && arg.isActive();
                }
            });
        }
        return session;
    }

    /**
     * The code becomes the destination and callCode is null, so makeCall sends X-CallCode and
     * ClientVersion rather than Subject.
     */
    public boolean call(String callCode, boolean recall) {
        return makeCall(callCode, null, recall);
    }

    /**
     * createMeetingLog runs before setRemoteUri. With an empty callCode the log is named from the
     * session id
     * rather than from the code.
     */
    public boolean makeCall(String destinationUsername, String callCode, boolean recall) {
        mOutgoing = true;
        final String normalizedNumber = IdentityUtils.normalizeNumber(destinationUsername);
        // The normalized number becomes the To URI and the history party, but the raw
        // destinationUsername is what the CallSession receives below.
        this.setToUri(normalizedNumber);
        this.historyEvent.setRemoteParty(normalizedNumber);
        final ActionConfig config = new ActionConfig();
        createMeetingLog(callCode);
        setRemoteUri(callCode);

        // With a code, it goes out as Subject; without one, this side's local id goes out as
        // X-CallCode along with a ClientVersion of the form "android_<codeName>_<versionName>".
        if (!TextUtils.isEmpty(callCode)) {
            config.a("Subject", callCode);
        } else {
            config.a("X-CallCode", getLocalId());
            config.a("ClientVersion", "android_" + NgnProject.codeName + "_" + NgnApplication.versionName);
        }

        // Every extra is added after the entries above, with its key and value as stored; an
        // X-Expert extra of exactly "1" marks this side as not the expert.
        if (extras != null && !extras.isEmpty()) {
            for (String key : extras.keySet()) {
                config.a(key, extras.getString(key));
                if ("X-Expert".equals(key) && "1".equals(extras.get(key))) {
                    expertMode = false;
                }
            }
        }

        // With the ESFP project code every call asks for remote guidance, but the back camera is
        // preset only while this side is still expert and no call code was given.
        if (NgnProject.isEsfpCode()) {
            config.a("RemoteGuidance", "1");
            remoteGuidance = true;
            if (expertMode && TextUtils.isEmpty(callCode)) {
                NgnEngine.getInstance().getConfigService().putBoolean("CAMERA_FACING_BACK", true, true);
                cameraStarted = true;
            }
        }

        // QoS: Expected bandwidth
        final tmedia_bandwidth_level_t bl = tmedia_bandwidth_level_t.swigToEnum(settings.getIntOrDefault("QOS_PRECOND_BANDWIDTH_LEVEL", MediaConfig.bandwidthLevel));
        // The bandwidth level comes from settings, defaulting to MediaConfig.bandwidthLevel, and
        // is converted to the wrapper enum before being passed for the audio-video media type.
        config.a(twrap_media_type_t.twrap_media_audiovideo, "bandwidth-level", bl.swigValue());

        if (recall) {
            // A recall first turns on peer-connection reuse in the shared factory.
            reusePeerConnection(true);
        }

        boolean performed;
        final NgnMediaType mediaType = super.getMediaType();
        Log.e("taaa", "@TA make call recall = " + recall + ", remote = " + normalizedNumber + ", type = " + mediaType.name());
        // Video and AudioVideo use the same pair of CallSession members, and any other type, such
        // as Audio, uses the other pair; within each pair, recall chooses d or c and a first call
        // chooses b or a.
        if (mediaType == NgnMediaType.AudioVideo) {
            performed = recall ? this.callSession.d(destinationUsername, config) : callSession.b(destinationUsername, config);
        } else if (mediaType == NgnMediaType.Video) {
            performed = recall ? this.callSession.d(destinationUsername, config) : callSession.b(destinationUsername, config);
        } else {
            performed = recall ? this.callSession.c(destinationUsername, config) : callSession.a(destinationUsername, config);
        }
        config.a();
        return performed;
    }

    @Override
    protected SipSession getSession() {
        return callSession;
    }

    @Override
    protected NgnHistoryEvent getHistoryEvent() {
        return historyEvent;
    }

    protected MeetingSession(final NgnSipStack sipStack, final CallSession session, final NgnMediaType mediaType, final InviteState state) {
        super(sipStack);
        // Set data members
        callSession = ((session == null) ? new CallSession(sipStack) : session);
        mMediaType = mediaType;
        settings = NgnEngine.getInstance().getConfigService();

        super.init();

        this.setSigCompId(sipStack.getSigCompId());

        callSession.a(true);
        // Session timers are set only when QOS_USE_SESSION_TIMERS is true, falling back to 3600
        // and "none" for missing settings.
        if (settings.getBooleanOrDefault("QOS_USE_SESSION_TIMERS", false)) {
            callSession.a(
                    settings.getIntOrDefault("QOS_SIP_CALLS_TIMEOUT", 3600),
                    settings.getStringOrDefault("QOS_REFRESHER", "none"));
        }

        // The QoS type and strength are read from settings and converted by name with valueOf.
        callSession.a(
                tmedia_qos_stype_t.valueOf(settings.getEnum("QOS_PRECOND_TYPE", MediaConfig.qosType)),
                tmedia_qos_strength_t.valueOf(settings.getStringOrDefault("QOS_PRECOND_STRENGTH", MediaConfig.qosStrength)));

        this.historyEvent = new NgnHistoryEvent(mediaType, null);

        // This calls the parent's setState(state) directly. The timeout, resource and notify steps
        // in this class's setState() do not run for the initial state.
        super.setState(state);
    }

    /**
     * The setting is in seconds: the default 7 becomes 7000 passed to MediaSessionMgr.k. The flag
     * lets INPROGRESS, INCOMING, INCALL and EARLY_MEDIA share this single setup.
     */
    private void startIncomingTimeout() {
        if (incomingTimerStarted) return;
        MediaSessionMgr.k(settings.getIntOrDefault("MISC_INCOMING_DATA_TIMEOUT", 7) * 1000);
        incomingTimerStarted = true;
    }

    /**
     * Drops this session's mMediaSessionMgr reference; setState calls it on TERMINATING and
     * TERMINATED, before media release.
     */
    private void clearPendingMessage() {
        if (mMediaSessionMgr != null) {
            mMediaSessionMgr = null;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMeetingName(String meetingName) {
        this.meetingName = meetingName;
    }

    /**
     * Read from the shared factory, not from any field of this session.
     */
    public boolean isSendingVideo() {
        return PeerConnectionFactory.getPCFactory().isSendingVideo();
    }

    public void updateSendingVideo(boolean enable) {
        setSendingVideo(enable);
    }

    /**
     * A null message leaves both fields as they were; conferenceId takes whatever the message
     * holds, null included.
     */
    public void updateFromMessage(SipMessage sipMessage) {
        if (sipMessage != null) {
            this.conferenceId = sipMessage.a("X-Conference");
            this.callId = sipMessage.a("call-id");
            if (StringUtils2.isEmpty(callId)) {
                callId = "";
            }
        }
    }

    /**
     * The flag is stored on every device, and it is forwarded to the media manager only when one
     * exists; otherwise nothing reaches the media layer.
     */
    public void setSpeakerOn(boolean on) {
        final MediaSessionMgr mediaMgr = super.getMediaSessionMgr();
        if (NgnApplication.isLegacyDevice()) {
            this.speakerOn = on;
        } else {
            this.speakerOn = on;
        }
        if (mediaMgr != null) {
            this.getMediaSessionMgr().i(on);
        }
    }

    /**
     * Stored even when no media manager exists, so isMicrophoneMute reports what was requested
     * rather than what the media layer accepted.
     */
    private boolean muted;

    public boolean isMicrophoneMute() {
        return muted;
    }

    public void setMicrophoneMute(boolean muted) {
        this.muted = muted;
        NgnLog.logDataChannel("AVsession @mute " + muted);
        if (super.getMediaSessionMgr() != null) {
            // The media manager's result only goes to the debug log; the caller gets no success
            // value.
            DebugLog.logSip("NgnAVSession @mute getMediaSessionMgr().setMicrophoneMute success ? " + this.getMediaSessionMgr().j(muted));
        } else {
            DebugLog.logSip("NgnAVSession @mute mediaMgr = null");
        }
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public boolean isAudioOnly() {
        return this.audioOnly;
    }

    public void setLocalVideoOff(boolean localVideoOff) {
        this.localVideoOff = localVideoOff;
    }

    /**
     * The audio mode is reset to MODE_NORMAL only for the two terminating states, and only when
     * NgnApplication.isProjectEnabled() is true.
     */
    private void updateAudioMode(InviteState state) {
        if (NgnApplication.isProjectEnabled()) {
            AudioManager audioManager = NgnApplication.getAudioManager();
            if (state == InviteState.TERMINATING || state == InviteState.TERMINATED) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    @Override
    public void setState(InviteState state) {
        // Repeating the current state returns at once, so no per-state step runs and observers are
        // not notified.
        if (super.mState == state) {
            return;
        }
        super.setState(state);
        // The audio mode is updated before the per-state steps run.
        updateAudioMode(state);
        switch (state) {
            case INPROGRESS:
            case INCOMING:
                startIncomingTimeout();
                break;
            // INCALL starts media and then falls through to the timeout setup, which does nothing
            // if an earlier state already armed it.
            case INCALL:
                startMedia();
                // fall-through
            case EARLY_MEDIA:
                startIncomingTimeout();
                break;
            case TERMINATED:
                // The echo-tail report runs on every TERMINATED, whether the session was a meeting
                // or a call.
                EchoTailReporter.getInstance().reportEchoTail();
                // A call (not a meeting) goes into the call history when it ends.
                if (!hasRemoteUri()) {
                    historyEvent.setEndTime(System.currentTimeMillis());
                    NgnEngine.getInstance().getHistoryService().addEvent(historyEvent);
                }
                // fall-through
            case TERMINATING:
                // Both terminating states drop the media manager and release factory resources, so
                // a session that passes through TERMINATING and then TERMINATED releases twice.
                clearPendingMessage();
                releaseMedia();
                break;
            default:
                break;
        }
        // Observers hear of every real state change, and only after all per-state steps have run.
        super.setChangedAndNotifyObservers(this);
    }

    /**
     * Ignored once the session has ended or when it has a remote URI, which matches setState
     * writing history only for calls without one.
     */
    public void setHistoryStatus(StatusType status) {
        if (this.isEnded() || (this.hasRemoteUri())) return;
        this.historyEvent.setStatus(status);
    }

    public long getStartTime() {
        return historyEvent.getStartTime();
    }

    public void setStartTime(long startTime) {
        historyEvent.setStartTime(startTime);
    }

    public boolean isCallActive() {
        return this.callSession.b();
    }

    /**
     * Answers an incoming call.
     */
    public boolean acceptCall() {
        return this.callSession.accept();
    }

    public boolean hangup() {
        return hangupWithConfig(null);
    }

    /**
     * One of four CallSession members is chosen from two facts: whether isConnected() is true, and
     * whether a config was given. That member's boolean result is returned unchanged.
     */
    public boolean hangupWithConfig(ActionConfig config) {
        boolean hangedUp;
        boolean connected = super.isConnected();
        Log.e("xyz", "AV-SESSION hangup when DISCONNECTED, config ok ? " + (config != null) + ", connected ? " + connected);
        if (connected) {
            hangedUp = (config != null) ? this.callSession.a(config) : this.callSession.c();
        } else {
            hangedUp = (config != null) ? this.callSession.b(config) : this.callSession.d();
        }
        return hangedUp;
    }

    public boolean hangupTemporarily(ActionConfig config) {
        // The flag is set before the CallSession member runs, so even a failed attempt lets a
        // later hangupPermanently proceed.
        hangupTemporarily = true;
        boolean hangedUp;
        Log.e("xyz", "AV-SESSION hangupTemporarily connected ? " + super.isConnected() + ", config ok ? " + (config != null));
        hangedUp = (config != null) ? this.callSession.c(config) : callSession.f();
        return hangedUp;
    }

    public boolean hangupPermanently(ActionConfig config) {
        boolean hangedUp;
        Log.e("xyz", "AV-SESSION hangupPermanently connected ? " + super.isConnected() + ", config ok ? " + (config != null) + ", hangupTemporarylyCalled = " + hangupTemporarily);
        // Without an earlier hangupTemporarily this returns true at once and touches nothing.
        if (hangupTemporarily == false) return true;
        hangedUp = (config != null) ? this.callSession.d(config) : callSession.g();
        return hangedUp;
    }

    public void reusePeerConnection(boolean reuse) {
        PeerConnectionFactory.getPCFactory().reusePeerConnectionResource(reuse);
    }

    public static void regatherFailedNetwork() {
        final PeerConnectionFactory factory = PeerConnectionFactory.getPCFactory();
        // A null factory makes this a no-op.
        if (factory != null) {
            factory.checkAndRegatheringFailNetwork();
        }
    }

    /**
     * Example: remote hold on and local hold off gives isHeld true, which mutes the microphone
     * (unless audio-only) and sets localVideoOff; once both holds are off,
     * setMicrophoneMute(false) clears any mute, including one set by hand.
     */
    private void applyMediaState(boolean isHeld) {
        if (!isAudioOnly()) {
            this.setMicrophoneMute(isHeld);
        }
        this.setLocalVideoOff(isHeld);
    }

    @Override
    public boolean isLocalHold() {
        return super.isLocalHold();
    }

    @Override
    public void setHeldByRemote(boolean heldByRemote) {
        // The comparison is made against mRemoteHold before super.setHeldByRemote changes it.
        // Observers are notified only when that value actually changes, although media is
        // re-applied on every call.
        final boolean changed = mRemoteHold != heldByRemote;
        super.setHeldByRemote(heldByRemote);
        this.applyMediaState(mRemoteHold || mLocalHold);
        if (changed) {
            super.setChangedAndNotifyObservers(this);
        }
    }

    @Override
    public boolean isHeldByRemote() {
        return super.isHeldByRemote();
    }

    @Override
    public void setLocalHold(boolean heldByLocal) {
        // The comparison is made against mLocalHold before super.setLocalHold changes it. This
        // mirrors setHeldByRemote(): media follows mRemoteHold || mLocalHold, and observers are
        // notified only on change.
        final boolean changed = mLocalHold != heldByLocal;
        super.setLocalHold(heldByLocal);
        this.applyMediaState(mRemoteHold || mLocalHold);
        if (changed) {
            super.setChangedAndNotifyObservers(this);
        }
    }

    public boolean setMediaMode(int mode) {
        return callSession.a(mode);
    }

    public boolean setAudioEnabled(boolean isEnabled) {
        return callSession.b(isEnabled);
    }

    public List<String> getParticipants() {
        return participants;
    }

    public void setLocalVideoRenderer(VideoRenderer.Callbacks localRenderer) {
        PeerConnectionFactory.getPCFactory().bindLocalView(localRenderer);
    }

    public void setRemoteVideoRenderer(VideoRenderer.Callbacks remoteRenderer) {
        PeerConnectionFactory.getPCFactory().bindRemoteView(remoteRenderer);
    }

    public void attach() {
        PeerConnectionFactory.getPCFactory().attachSession(this);
    }

    public void detach() {
        // Passes null rather than this session, so it does not check which session is currently
        // attached.
        PeerConnectionFactory.getPCFactory().attachSession(null);
    }

    public void bindRemoteViewFor(String peerId, VideoRenderer.Callbacks remoteRenderer) {
        PeerConnectionFactory.getPCFactory().bindRemoteView(peerId, remoteRenderer);
    }

    public void bindScreenShareView(String peerId, VideoRenderer.Callbacks sharingRenderer) {
        PeerConnectionFactory.getPCFactory().bindScreenSharingView(peerId, sharingRenderer);
    }

    public final View getLocalView() {
        return null;
    }

    public EglBase getRootEglBase() {
        return PeerConnectionFactory.getPCFactory().getRootEglBase();
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        PeerConnectionFactory.getPCFactory().switchCamera(handler);
    }

    public boolean canSwitchCamera() {
        return PeerConnectionFactory.getPCFactory().allowSwitchCamera();
    }

    public boolean isFrontCamera() {
        return PeerConnectionFactory.getPCFactory().isUsingFrontCamera();
    }

    public void setSendingVideo(boolean isSendingVideo) {
        PeerConnectionFactory.getPCFactory().setSendingVideo(isSendingVideo);
    }

    public void startMedia() {
        // setState calls this on INCALL.
        PeerConnectionFactory.getPCFactory().initResource();
    }

    public int getVideoWidth() {
        return PeerConnectionFactory.getPCFactory().getVideoWidth();
    }

    public int getVideoHeight() {
        return PeerConnectionFactory.getPCFactory().getVideoHeight();
    }

    public void reset() {

    }

    public void releaseMedia() {
        // setState calls this on both TERMINATING and TERMINATED.
        PeerConnectionFactory.getPCFactory().deinitResource();
    }

    public Map<String, VideoRenderer> getRemoteVideoRenderers() {
        return PeerConnectionFactory.getPCFactory().getRemoteVideoRendererMap();
    }

    public VideoRenderer getRemoteVideoRenderer(String id) {
        return PeerConnectionFactory.getPCFactory().getRemoteVideoRenderer(id);
    }

    public void setDataChannelListener(DataChannelEvents callbacks) {
        PeerConnectionFactory.getPCFactory().registerDataChannelEvents(callbacks);
    }

    public void sendDataChannelMessage(JSONObject jsonObject) {
        // The JSON object is sent as its toString() text.
        PeerConnectionFactory.getPCFactory().sendDataChannelMessage(jsonObject.toString());
    }

    /**
     * Synchronized on the session rather than on lockState, and it wakes no waiters, so only
     * releaseLock or the timeout ends a waitForLock early.
     */
    public synchronized void setLock(int lock, String by) {
        lockState.set(lock);
        NgnLog.logMonitor(getMeetingLog(), "LOCKER set value = " + lock + ", " + by);
    }

    /**
     * The session monitor is taken first, then lockState; notifyAll needs the lockState monitor,
     * which is why the inner block is required.
     */
    public synchronized void releaseLock(String by) {
        lockState.set(0);
        NgnLog.logMonitor(getMeetingLog(), "LOCKER release: " + by);
        synchronized (lockState) {
            lockState.notifyAll();
        }
    }

    /**
     * Returns on notifyAll, when timeout ms pass, or on interrupt, whichever comes first; a
     * timeout of 0 waits until notified. It does not check lockState, and the interrupt is printed
     * and not rethrown, leaving the thread's interrupt status cleared.
     */
    public void waitForLock(int timeout, String by) {
        NgnLog.logMonitor(getMeetingLog(), "LOCKER waiting..., " + by);
        synchronized (lockState) {
            try {
                lockState.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public AtomicInteger getMeetingLock() {
        Log.e("locker", "@getMeetingLock ok ? " + (lockState != null));
        return lockState;
    }

    public int setFlashlight(boolean on) {
        // The factory's return code is passed back unchanged.
        return PeerConnectionFactory.getPCFactory().flash(on);
    }

    public boolean supportsFlashlight() {
        return PeerConnectionFactory.getPCFactory().hasFlash();
    }

    public int setZoom(float zoom) {
        return PeerConnectionFactory.getPCFactory().zoom(zoom);
    }

    public boolean supportsZoom() {
        return PeerConnectionFactory.getPCFactory().isZoomSupport();
    }

    public void setFocus(int[] area) {
        PeerConnectionFactory.getPCFactory().focus(area);
    }

    public boolean isFocusSupported() {
        return PeerConnectionFactory.getPCFactory().isFocusSupport();
    }

    /**
     * Passed to the factory through setDataChannelListener's registerDataChannelEvents call.
     */
    public interface DataChannelEvents {
        void onChannelOpen(String remote);

        void onChannelClose(String remote);

        void onChannelMessage(String message);

        void onChannelError(String message);
    }

}
