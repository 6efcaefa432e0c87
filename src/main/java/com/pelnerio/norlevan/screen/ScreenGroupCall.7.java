package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.customview.ViewOverlay;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantPopup;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import com.pelnerio.norlevan.util.UiHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.MeetingSession;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

/**
 * Screen for a group call. It builds either a video grid or an audio view, keeps renderers and
 * overlays per participant id, and reacts to meeting-control and polling messages from the session
 * data channel.
 */
@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements SimpleGestureFilter.SwipeListener, Observer {
    public static final String TAG = ScreenGroupCall.class.getCanonicalName();

    private ViewGroup mainContainer;
    private View headerView;
    private ViewGroup contentContainer;
    private TextView statusText, statusText2;

    /**
     * Insertion order is kept, so contacts stay in the order they were first added. Putting an
     * existing user id again replaces the contact without moving it.
     */
    Map<String, NgnContact> contacts = new LinkedHashMap<String, NgnContact>();

    private final SettingsStore sessionStore;
    private MeetingSession sipSession;
    private Timer callTimer = null;
    private Timer hideControlsTimer = null;
    private BroadcastReceiver callReceiver;
    private EglBase eglBase;
    private ImageView pollingIcon;
    private View overlayView;
    private boolean isInCall;
    private MCUMeeting meeting;

    private int videoWidth, videoHeight;
    private JSONObject layoutJson;

    class GridPosition {
        public int row;
        public int column;

        public GridPosition(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }
    private SurfaceViewRenderer localRenderer, focusRenderer;

    private Map<String, SurfaceViewRenderer> remoteRenderers;
    private Map<String, ViewOverlay> overlays;
    private String localId;
    MeetingParticipantPopup contextMenu;
    View contentView;
    OrientationEventListener orientationListener;
    private Activity activity = this;
    private int previousLayout = -1;
    private int layoutMode = 0;
    private int fixedCount = -1;
    private boolean destroyed = false, fixedLayout = false;
    private int participantCount;
    boolean flag;
    private View.OnClickListener clickListener;
    private List<String>
            pollingIds, pollingIdsOnRunning, fixedParticipants;
    private boolean autoHandleDisabled;
    private int extraCount;
    private final TimerTask clockTask;
    private Map<String, ActionMeetingControl> pendingActions;
    private ViewType viewType;
    private final boolean isChairman;
    LinearLayout.LayoutParams remoteParams;
    LinearLayout.LayoutParams fullLayoutParams;

    /**
     * Lays out the grid for a polling round: the fixed participants plus count extra cells. The
     * fixed and running lists are cleared before the fixed ids are stored again.
     */
    private void startFixedPolling(ArrayList<String> participantIds, ArrayList<String> otherParticipantIds,
                                   int count, String action) {
        contentContainer.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        // After the view was torn down, the focus renderer is hidden and the grid is brought back
        // to the front. The flag is then cleared, so this runs only on the first start afterwards.
        if (destroyed) {
            focusRenderer.setVisibility(View.GONE);
            contentContainer.bringToFront();
            destroyed = false;
        }
        // Saves the layout mode so that stopping in a fixed layout can rebuild the grid from the
        // integer square root of this value, after which it is reset to -1.
        fixedCount = layoutMode ;
        this.extraCount = count;
        pollingIdsOnRunning.clear();
        fixedParticipants.clear();
        pollingIds.clear();
        fixedParticipants.addAll(participantIds);
        int size = participantIds.size();

        NgnLog.logDataChannel("start polling video fixed size = " + participantIds.size() +
                " count = " + count + " loginUserId = " + localId);
        // Registers the local renderer under the local user id so it takes part in the grid like a
        // remote one. Stopping polling removes or swaps this entry. Mirroring is off while it is
        // in the grid.
        putRemoteRenderer(localId, localRenderer);
        localRenderer.setMirror(false);
        sipSession.setLock(3, "start polling video fixed size = " + participantIds.size() +
                " count = " + count);
        int rotation = UiHelper.getScreenOrientationCode(activity);
        ArrayList<String> mList = new ArrayList<>();
        mList.addAll(participantIds);
        // Only a sync lays out the other participants too. A start lays out the fixed ones alone,
        // though the cell count still includes the extra cells.
        if (action.equals("sync")) {
            mList.addAll(otherParticipantIds);
        }
        // This is the side of a square grid with room for every cell. For example, 3 fixed plus 2
        // extra gives ceil(sqrt(5)) = 3, a 3 by 3 grid.
        int fixed_view_type = (int) Math.ceil(Math.sqrt(this.extraCount + size));
        handleOrientationChange(rotation == 0, mList, fixed_view_type,
                this.extraCount + size, true);
        sipSession.releaseLock("RELEASE STOP POLLING with FIXED LAYOUT");
    }

    private void loadCallView() {
        // The call view is built once. Calling this again while already in call does nothing.
        if (this.viewType == ViewType.ViewInCall)
            return;

        if (meeting != null) {
            List<MCUMeetingParticipant> list = meeting.getParticipants().getData();
            if (!list.isEmpty()) {
                for (MCUMeetingParticipant participant : list) {
                    NgnContact contact = participant.getContact();
                    contacts.put(contact.getUserId(), contact);
                }
            }
        }
        final AccountInfo info = ProfileManager.getInstance().getProfile();
        NgnContact contact = new NgnContact(info.getUserId(), info.getDisplayName());
        contact.setAvatarRemoteUrl(info.getAvatarUrl());
        // The local user is added under the fixed key "me" rather than their user id.
        this.onContactAdded("me", contact);

        this.sipSession.attachSession2();
        this.eglBase = this.sipSession.getRootEglBase2();

        ScreenSize screenInfo = UiHelper.getScreenInfo((Context) activity);
        int screenHeight = (screenInfo.height - screenInfo.statusBarHeight);
        int screenWidth = screenInfo.width;
        videoHeight = UiHelper.dpToPx(activity, 120.0F);

        try {
            int width = this.sipSession.getVideoWidth2();
            int height = this.sipSession.getVideoHeight2();
            // The session's video size replaces the screen size only when both values are nonzero.
            // Any error leaves the screen size in place.
            if (width != 0 && height != 0) {
                screenWidth = width;
                screenHeight = height;
            }
        } catch (Throwable ignored) {}

        // Thumbnail width is the height divided by the long-to-short side ratio, so before the
        // landscape swap it is never wider than the height. For example, a height of 360 px on
        // 1920x1080 gives 360 / 1.78 = 202 px.
        videoWidth = (int) (videoHeight / (screenWidth > screenHeight ? (screenWidth / (screenHeight * 1f)) : (screenHeight / (screenWidth * 1f))));

        int rotation = UiHelper.getScreenOrientationCode(this);
        // landscape orientations: swap thumbnail dimensions
        if (rotation == 0 || rotation == 8) {
            int temp = videoHeight;
            videoHeight = videoWidth;
            videoWidth = temp;
        }

        // Renderer and overlay maps are created here only for a video call.
        if (isInCall) {
            remoteRenderers = new LinkedHashMap<>();
            overlays = new LinkedHashMap<>();

            createLocalRenderer();
            setupGroupCallView();
            NgnSipService.logSession(this.sipSession, "@loadCallView INCALL drawing");
            this.sipSession.setLock(3, "LOAD CALL VIEW");
            if (isChairman) {
                if (this.sipSession.getRemoteVideoRenderers() != null) {
                    Map<String, SurfaceViewRenderer> data = this.sipSession.getRemoteVideoRenderers();
                    // The wrapper only blocks changes made through this view. The key list is
                    // copied so the loop walks a snapshot.
                    data = Collections.unmodifiableMap(data);

                    ArrayList<String> mKeyset = new ArrayList<>(data.keySet());
                    for (String key : mKeyset) {
                        createRemoteRenderer(key);
                    }
                }
                // The grid gets one cell more than there are remote renderers, for the local
                // video. For example, 3 remotes give 4 cells and a grid side of 2.
                int mCount = remoteRenderers.size() + 1;
                int view_type = (int) Math.ceil(Math.sqrt(mCount));
                this.handleSwitchViewNewLayout(null, false, mCount, view_type, "");
                if (meeting != null) {
                    final List<MCUMeetingParticipant> list = meeting.getParticipants().getData();
                    for (MCUMeetingParticipant participant : list) {
                        NgnContact mContact = participant.getContact();
                        contacts.put(mContact.getUserId(), mContact);
                        // The local participant gets status 0 and every other participant gets
                        // status 2.
                        if (participant.getContact().getKey().equals(localId)) {
                            participant.setStatus(0);
                        } else {
                            participant.setStatus(2);
                        }
                    }
                }
            } else {
                updateThumbnails(null, null, -1);
            }

            NgnSipService.logSession(this.sipSession, "@loadCallView INCALL drawing done!");
            this.sipSession.releaseLock("LOAD CALL VIEW");
            this.sipSession.bindLocalView2(this.localRenderer);
        } else {
            setupAudioCallView();
        }

        try {
            callTimer = new Timer();
            // A TimerTask can be scheduled only once. If this runs again with the same clockTask,
            // the Timer throws IllegalStateException, which is caught here, and the clock is not
            // rescheduled.
            callTimer.schedule(clockTask, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setSpeakerOn(true);
        overlayView.setOnClickListener(clickListener);
        sipSession.registerDataChannelEvents2(new MeetingSession.DataChannelEvents() {
            @Override
            public void onChannelOpen(final String description) {
                NgnLog.logDataChannel("#Rowan @DC_onOpened > " + description);
            }

            @Override
            public void onChannelClose(final String description) {
                NgnLog.logDataChannel("#Rowan @DC_onClosed > " + description);
            }

            @Override
            public void onChannelError(final String description) {
                NgnLog.logDataChannel("#Rowan @DC_onError > " + description);
            }

            @Override
            public void onChannelMessage(final String description) {
                NgnLog.logDataChannel("#Rowan @DC_onMessage > " + description);
                // The handler changes views, so the work runs on the UI thread. Parsing errors
                // anywhere in it are caught and printed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jobj = new JSONObject(description);
                            // Member state messages are handled before the id check. An empty
                            // member_states value is ignored.
                            if (jobj.has("member_states")) {
                                if (TextUtils.isEmpty(jobj.getString("member_states"))) {
                                    return;
                                }
                                updateMemberStates(jobj);
                                return;
                            }
                            // Every message except member_states must carry an id. Messages
                            // without one are dropped here, before the category and target checks
                            // below are reached.
                            if (!jobj.has("id")) {
                                NgnLog.logDataChannel("#Rowan @DC_onMessage > NO ID ");
                                return;
                            }

                            String reqId = jobj.getString("id");

                            // Each request id is consumed once. A second reply with the same id
                            // finds no pending action and is handled like an unsolicited message
                            // further down. The action's timer is cancelled so it does not fire
                            // after its reply has arrived.
                            ActionMeetingControl action = pendingActions.remove(reqId);
                            if (action != null) {
                                action.cancelTimer();
                                if (action.getCategory().equals("meetingpolling")) {
                                    headerView.setVisibility(View.GONE);
                                    if (jobj.getString("code").equals("1")) {
                                        // A successful polling reply toggles on the current state.
                                        // If polling is not active it starts; otherwise the same
                                        // reply stops it.
                                        if (!autoHandleDisabled) {
                                            autoHandleDisabled = true;
                                            contextMenu.setIconResource(R.drawable.ic_polling_stop, R.drawable.bg_rounded_action_item_3);
                                            sipSession.setLock(3, "CHAIRMAN START POLLING");
                                            startFixedPolling(action.participantIds, action.otherParticipantIds, action.state, "start");
                                            sipSession.releaseLock("RELEASE CHAIRMAN START POLLING");
                                        } else {
                                            //STOP POLLING
                                            if (localRenderer.getTag().toString().equals(localId)) {
                                                removeRemoteRenderer(localId);
                                            } else {
                                                SurfaceViewRenderer renderer = removeRemoteRenderer(localId);
                                                String firstKey = localRenderer.getTag().toString();
                                                renderer.setTargetId(firstKey);
                                                renderer.setTag(firstKey);
                                                putRemoteRenderer(firstKey, renderer);
                                                localRenderer.setTargetId("local");
                                                localRenderer.setTag(localId);
                                                localRenderer.setMirror(sipSession.isUsingFrontCamera2());
                                            }
                                            if (!fixedLayout) {
                                                // The automatic layout uses method 0 above four
                                                // participants and method 1 for four or fewer.
                                                int mMethod = participantCount > 4 ? 0 : 1;
                                                int mSqrt = (int) Math.ceil(Math.sqrt(participantCount));
                                                sipSession.setLock(3, "STOP POLLING choose AUTO");
                                                layoutMode = 0;
                                                handleSwitchViewNewLayout(
                                                        null, false,
                                                        participantCount,
                                                        mMethod,
                                                        "");
                                                sipSession.releaseLock("STOP POLLING choose AUTO");
                                            } else {
                                                int rotation = UiHelper.getScreenOrientationCode(activity);
                                                ArrayList<String> mKeyset = new ArrayList(remoteRenderers.keySet());
                                                mKeyset.add(0, localId);
                                                // The square root truncates: fixedCount 9 gives 3,
                                                // and 10 also gives 3.
                                                int mSqrt = (int) Math.sqrt(fixedCount);
                                                sipSession.setLock(3, "STOP POLLING FIXED layout");
                                                handleOrientationChange(rotation == 0,
                                                        mKeyset, mSqrt, participantCount, false);
                                                sipSession.releaseLock("STOP POLLING FIXED layout");
                                                fixedCount = -1;
                                            }

                                            autoHandleDisabled = false;
                                            pollingIcon.setVisibility(View.VISIBLE);
                                            contextMenu.setIconResource(R.drawable.ic_polling_start, R.drawable.bg_rounded_action_item_1);
                                        }
                                    } else {
                                        pollingIcon.setVisibility(View.VISIBLE);
                                        UiHelper.showToastById(activity, R.string.mcu_meeting_error_request_failed, Toast.LENGTH_SHORT);
                                    }
                                    return;
                                }

                                // On failure, the participant's pending state is set back from its
                                // stored state and the menu count is refreshed.
                                if (!jobj.getString("code").equals("1")) {
                                    MCUMeetingParticipant participant =
                                            findParticipantByUserId(action.getUserId2());
                                    String actionName = action.getAction();
                                    NgnLog.logDataChannel("#Rowan @DC_onMessage > " +
                                            "meetingControl " + " FAILED " + action.getAction());
                                    if (actionName.equals("microphone")) {
                                        participant.setMicrophoneStateOn(participant.getMicrophoneState());
                                    } else if (actionName.equals("camera")) {
                                        participant.setCameraStateOn(participant.getCameraState());
                                    } else if (actionName.equals("ban")) {
                                        participant.setBanned(participant.getBannedState());
                                    }
                                    if (contextMenu != null) {
                                        contextMenu.updateCount();
                                    }
                                    return;
                                } else if (action.getAction().equals("unblock")) {
                                    contextMenu.updateParticipant(meeting.getId(), action.getUserId2());
                                }
                            }

                            if (jobj.has("category")
                                    && jobj.getString("category").equals("meetingpolling")) {
                                if (jobj.has("action")) {
                                    if (jobj.getString("action").equals("start")) {
                                        pollingIcon.setVisibility(View.GONE);
                                        contextMenu.setIconResource(R.drawable.ic_polling_stop, R.drawable.bg_rounded_action_item_3);
                                        // Id lists are comma separated. A start reads them from
                                        // "polling", a sync from "polling_videos".
                                        String[] pollingArray = jobj.getString("polling").split(",");
                                        String[] fixedArray = jobj.getString("fixed").split(",");

                                        ArrayList<String> pollingParticipantIds
                                                = new ArrayList<>(Arrays.asList(pollingArray));
                                        ArrayList<String> fixedParticipantIds
                                                = new ArrayList<>(Arrays.asList(fixedArray));
                                        sipSession.setLock(3, "RECEIVE START POLLING");
                                        startFixedPolling(fixedParticipantIds, pollingParticipantIds,
                                                Integer.valueOf(jobj.getString("count")), "start");
                                        sipSession.releaseLock("RELEASE RECEIVE START POLLING");
                                        autoHandleDisabled = true;
                                        // Applies a broadcast layout that arrived before polling
                                        // started, then drops it so it is used only once.
                                        if (layoutJson != null) {
                                            updatePollingVideos(layoutJson);
                                            layoutJson = null;
                                        }
                                    } else if (jobj.getString("action").equals("sync")) {
                                        pollingIcon.setVisibility(View.GONE);
                                        contextMenu.setIconResource(R.drawable.ic_polling_stop, R.drawable.bg_rounded_action_item_3);
                                        String[] pollingArray = jobj.getString("polling_videos").split(",");
                                        String[] fixedArray = jobj.getString("fixed").split(",");
                                        ArrayList<String> pollingParticipantIds
                                                = new ArrayList<>(Arrays.asList(pollingArray));
                                        ArrayList<String> fixedParticipantIds
                                                = new ArrayList<>(Arrays.asList(fixedArray));
                                        pollingIds.clear();
                                        pollingIds.addAll(pollingParticipantIds);
                                        sipSession.setLock(3, "RECEIVE SYNC POLLING");
                                        startFixedPolling(fixedParticipantIds, pollingParticipantIds,
                                                Integer.valueOf(jobj.getString("count")), "sync");
                                        sipSession.releaseLock("RELEASE RECEIVE SYNC POLLING");
                                        autoHandleDisabled = true;
                                        if (layoutJson != null) {
                                            updatePollingVideos(layoutJson);
                                            layoutJson = null;
                                        }
                                    } else if (jobj.getString("action").equals("stop")) {
                                        // A stop received from the meeting resets the extra cell
                                        // count to -1 and clears the running polling list before
                                        // the layout is rebuilt.
                                        autoHandleDisabled = false;
                                        pollingIdsOnRunning.clear();
                                        extraCount = -1;
                                        if (localRenderer.getTag().toString().equals(localId)) {
                                            removeRemoteRenderer(localId);
                                        } else {
                                            SurfaceViewRenderer renderer = removeRemoteRenderer(localId);
                                            String firstKey = localRenderer.getTag().toString();
                                            renderer.setTargetId(firstKey);
                                            renderer.setTag(firstKey);
                                            putRemoteRenderer(firstKey, renderer);
                                            localRenderer.setTargetId("local");
                                            localRenderer.setTag(localId);
                                            localRenderer.setMirror(sipSession.isUsingFrontCamera2());
                                        }
                                        if (!fixedLayout) {
                                            int mMethod = participantCount > 4 ? 0 : 1;
                                            int mSqrt = (int) Math.ceil(Math.sqrt(participantCount));
                                            sipSession.setLock(3, "STOP POLLING choose AUTO");
                                            layoutMode = 0;
                                            handleSwitchViewNewLayout(
                                                    null, false,
                                                    participantCount,
                                                    mMethod,
                                                    "");
                                            sipSession.releaseLock("RELEASE STOP POLLING choose AUTO");
                                        } else {
                                            sipSession.setLock(3, "STOP POLLING with FIXED LAYOUT");
                                            int rotation = UiHelper.getScreenOrientationCode(activity);
                                            ArrayList<String> mKeyset = new ArrayList(remoteRenderers.keySet());
                                            mKeyset.add(0, localId);
                                            int mSqrt = (int) Math.sqrt(fixedCount);
                                            handleOrientationChange(rotation == 0,
                                                    mKeyset, mSqrt, participantCount, false);
                                            sipSession.releaseLock("RELEASE STOP POLLING with FIXED LAYOUT");
                                            fixedCount = -1;
                                        }
                                        pollingIcon.setVisibility(View.VISIBLE);
                                    }
                                } else if ((jobj.has("mode") && jobj.getString("mode").equals("broadcast"))
                                        && jobj.has("polling_videos")) {
                                    // Broadcast layouts are applied at once while polling is
                                    // active. Otherwise the latest one is kept and applied when
                                    // the next start or sync arrives.
                                    if (autoHandleDisabled) {
                                        updatePollingVideos(jobj);
                                    } else {
                                        layoutJson = jobj;
                                    }
                                }
                                return;
                            }
                            // This is reached by successful replies to non-polling requests, or by
                            // notices that carry target, type and state. Anything else is ignored.
                            if (action != null ||
                                    (jobj.has("target") && jobj.has("type") && jobj.has("state"))) {
                                String target = action != null ?
                                        action.getUserId2() : jobj.getString("target");
                                String sender = action != null ?
                                        localId : jobj.getString("sender");
                                String type = action != null ?
                                        action.getAction() : jobj.getString("type");
                                int state = -1;
                                // An unblock is applied as a change of the ban state.
                                if (type.equals("unblock")) type = "ban";
                                if (action != null) {
                                    // Failure replies have already returned above, so a pending
                                    // action that reaches this point always has code "1". The
                                    // applied state is then the inverse of the requested one: a
                                    // request with state 1 applies 0, and any other state applies
                                    // 1.
                                    state = (action.getState() == 1) ? 0 : 1;
                                }
                                // Without a pending action the state comes straight from the
                                // message's "state" field. A non-numeric value throws and is
                                // caught below.
                                state = action != null ? jobj.getString("code").equals("1") ?
                                        state : action.getState() :
                                        Integer.valueOf(jobj.getString("state"));

                                // Targets are given a leading "0", so "123" becomes "0123". Ids
                                // that already start with "0" are left as they are.
                                if (!target.startsWith("0")) target = "0" + target;
                                NgnLog.logDataChannel("#Rowan @DC_onMessage > getLoggedInUsername = " + localId
                                        + " targetState = " + state
                                        + " type = " + type
                                        + " sender = " + sender
                                        + " target = " + target);
                                applyMediaState(type, sender, target, state);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

}
