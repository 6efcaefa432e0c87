package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantPopup;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.MeetingSession;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements SimpleGestureFilter.SwipeListener, Observer {

    public static final String TAG = ScreenGroupCall.class.getCanonicalName();

    private Activity activity = this;

    private TextView durationText;
    private TextView statusText;
    private View controlsView;
    private View headerView;
    private View bottomBar;
    private View emptyView;
    private ViewGroup mainContainer;
    private ViewGroup contentContainer;
    private ViewGroup thumbnailContainer;
    private ImageView pollingIcon;
    private RelativeLayout rootLayout;
    private LinearLayout.LayoutParams firstCellParams;
    LinearLayout.LayoutParams fullLayoutParams;
    LinearLayout.LayoutParams remoteParams;
    private RelativeLayout.LayoutParams asidePaneParams;
    private ContactService contactLookup;
    private MeetingSession sipSession;
    private MCUMeeting meeting;

    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer focusRenderer;
    private Map<String, SurfaceViewRenderer> remoteRenderers;

    private List<String> pollingIds;
    private List<String> pollingIdsOnRunning;
    private List<String> excludedStreams;
    private List<String> fixedParticipants;

    private String localId;
    private AtomicBoolean isBusy;
    private String focusId;
    private String currentTag;

    // for screenshare
    private String screenShareFocusId;
    private boolean fullscreen;
    private boolean destroyed = false;
    private boolean autoHandleDisabled;
    private boolean fixedLayout = false;
    private int extraCount;

    private View.OnTouchListener touchListener;
    private View.OnTouchListener dragTouchListener;
    boolean flag;

    private ViewType viewType;

    /**
     * NOTIFY events are processed only in ViewInCall.
     */
    private enum ViewType {
        ViewNone, ViewTrying, ViewInCall, ViewTermwait, ViewReconnecting
    }

    private int videoWidth;
    private int videoHeight;
    private int participantCount;
    private int layoutMode = 0;
    private int savedLayout = -1;
    private boolean isMicrophoneOn;
    MeetingParticipantPopup contextMenu;
    View contentView;

    private MeetingParticipantPopup.ParticipantListener chairmanMenuItem;

    private Map<String, ActionMeetingControl> pendingActions;
    AtomicBoolean hangupPending;

    Runnable hideControlsTask;

    /**
     * Zero-based cell coordinates within the video grid.
     */
    class GridPosition {
        public int column;
        public int row;

        public GridPosition(int column, int row) {
            this.column = column;
            this.row = row;
        }
    }

    private void toggleScreenshare(String owner, String streamId, boolean isStarting) {
        if (isStarting) {
            if (remoteRenderer == null) {
                createScreenShareRenderer();
            }
            if (focusRenderer == null) {
                createOverlayRenderer();
            }
            // A call view left detached earlier is unbound first, so the stream is not drawn into
            // two renderers.
            if (destroyed) {
                sipSession.bindRemoteViewFor(focusId, (VideoRenderer.Callbacks) null);
                destroyed = false;
            }
            focusRenderer.setOnTouchListener(dragTouchListener);
            if (remoteRenderer != null) {
                remoteRenderer.setTargetId(streamId);
                remoteRenderer.setTag(streamId);
                // A View can have only one parent, and addView would throw if the renderer were
                // still attached elsewhere.
                ViewParent parent = remoteRenderer.getParent();
                if ((parent != null) && (parent instanceof ViewGroup)) {
                    ((ViewGroup) parent).removeView(remoteRenderer);
                }

                // Grid streams are unbound while the share fills the main container. The stop
                // branch rebinds them with attachRemoteRenderers.
                detachRemoteRenderers();

                focusRenderer.getLayoutParams().width = videoWidth;
                focusRenderer.getLayoutParams().height = videoHeight;
                focusRenderer.setTargetId(owner);
                focusRenderer.setTag(owner);
                focusRenderer.setVisibility(View.VISIBLE);
                // On API 25 and lower the share surface is put in the media-overlay layer. The
                // later bringToFront calls keep the focus overlay and controls above it.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    remoteRenderer.setZOrderMediaOverlay(true);
                }
                mainContainer.addView(remoteRenderer, firstCellParams);
                focusRenderer.bringToFront();
                controlsView.bringToFront();

                sipSession.bindScreenShareView(streamId, remoteRenderer);

                // flag turns true once the first non-null share frame arrives and is cleared when
                // sharing stops.
                remoteRenderer.addFrameListener(new EglRenderer.FrameListener() {
                    @Override
                    public void onFrame(Bitmap bitmap, boolean b) {
                        if (bitmap != null) {
                            flag = true;
                        }
                    }
                }, 1f, false);

                // Controls auto-hide after 5 seconds. The stop branch removes this callback so it
                // cannot fire after sharing ends.
                handler.postDelayed(hideControlsTask, 5000L);

                sipSession.bindLocalView2((VideoRenderer.Callbacks) null);
                if (layoutMode == 2) {
                    localRenderer.setVisibility(View.GONE);
                }

                // The owner's camera is bound only if a remote renderer already exists for it.
                if (remoteRenderers.get(owner) != null) {
                    sipSession.bindRemoteViewFor(owner, focusRenderer);
                }
            } else {
                NgnLog.logMonitor(sipSession.getMeetingLog(), "@updateScreenshare mScreenShareViewRenderer CAN'T CREATE");
                UiHelper.showToast(activity, "Can't create SurfaceRenderer for screenshare!", Toast.LENGTH_LONG);
            }
        } else {
            handler.removeCallbacks(hideControlsTask);
            flag = false;
            mainContainer.setOnTouchListener(null);
            // Lock state 3 is held for the whole teardown and released under the same key at the
            // end.
            sipSession.setLock(3, "choose AUTO " + layoutMode);
            sipSession.bindScreenShareView(streamId, null);
            sipSession.bindRemoteViewFor(screenShareFocusId, (VideoRenderer.Callbacks) null);
            // The renderer count plus the local view no longer matches the tracked count, so the
            // layout is rebuilt from scratch. Resetting participantCount and layoutMode makes
            // handleSwitchViewBySize redraw instead of patching a cell.
            if (participantCount != remoteRenderers.size() + 1) {
                int sessionCount = remoteRenderers.size() + 1;
                participantCount = 0;
                layoutMode = 0;
                handleSwitchViewNewLayout(null, false, sessionCount, 0, "");
            } else {
                localRenderer.setVisibility(View.VISIBLE);
                sipSession.bindLocalView2(localRenderer);
                attachRemoteRenderers();
                mainContainer.removeView(remoteRenderer);
            }
            focusRenderer.setLayoutParams(asidePaneParams);
            focusRenderer.setOnTouchListener(touchListener);
            focusRenderer.setVisibility(View.GONE);
            // Dragging moved the overlay, so its position is reset before it is reused as the
            // aside pane.
            focusRenderer.setX(0.0f);
            focusRenderer.setY(0.0f);
            mainContainer.bringToFront();
            contentContainer.bringToFront();
            controlsView.bringToFront();
            sipSession.releaseLock("choose AUTO");
        }
    }

    private void detachRemoteRenderers() {
        // Iterates over a copy of the keys, so changes to the map during binding do not disturb
        // the loop.
        List<String> keys = new ArrayList<>(remoteRenderers.keySet());
        for (String key : keys) {
            sipSession.bindRemoteViewFor(key, (VideoRenderer.Callbacks) null);
        }
    }

    private void attachRemoteRenderers() {
        List<String> keys = new ArrayList<>(remoteRenderers.keySet());
        for (String key : keys) {
            sipSession.bindRemoteViewFor(key, findRemoteRenderer(key));
        }
    }

    private void handleThumbnailEvent(Intent intent) {
        Bundle b = intent.getExtras();
        String state = b.getString("state");
        String focusId = b.getString("focusId");
        if (state.equals("full") || state.equals("partial")) {
            // A thumbnail that already exists is kept as is. A "partial" event for it sends no
            // second member notification.
            int i2 = indexOfThumbnail(focusId);
            if (i2 != -1) {
                return;
            }
            if (state.equals("partial")) {
                notifyMemberChange(focusId, true);
            }
            appendThumbnail(createAvatarView(focusId));
        } else if (state.equals("delete")) {
            // Only the first thumbnail whose tag matches is removed. Every child is expected to
            // carry a tag.
            for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
                View view = thumbnailContainer.getChildAt(i);
                if (view.getTag().toString().equals(focusId)) {
                    thumbnailContainer.removeView(view);
                    notifyMemberChange(focusId, false);
                    return;
                }
            }
        }
    }

    private boolean isLayoutIdle() {
        // Lock value 0 means no layout or screenshare operation holds the meeting lock.
        return sipSession.getMeetingLock().get() == 0;
    }

    private synchronized void handleNotifyEvent(Intent i) {
        if (viewType != ViewType.ViewInCall) {
            return;
        }
        Bundle b = i.getExtras();
        String state = b.getString("state");
        String focusId = b.getString("focusId");
        int index = b.getInt("index");
        int count = b.getInt("total");
        // The incoming index is shifted up by one, so a received 0 becomes 1. A received -1 stays
        // -1 and is dropped below; any other negative value passes through unchanged.
        if (index >= 0) {
            index++;
        }
        String description = "state = [" + state + "], " +
                "focusId = [" + focusId + "], " +
                "index = [" + index + "]";
        NgnLog.logMonitor(sipSession.getMeetingLog(), "SCREEN-GROUP-CALL received NOTIFY = " + description);
        NgnLog.logMessage("SCREEN-GROUP-CALL received NOTIFY = " + description);

        if (index == -1) {
            NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleNotifyEvent index=-1 do nothing " + description);
            return;
        }

        if (state.equals("full") || state.equals("partial")) {
            VideoRenderer inputRenderer = this.findInputRenderer(focusId);
            if (inputRenderer == null) {
                // A stream with no input renderer is remembered here. Its later "delete" only
                // clears this entry and releases the lock. The two branches must stay paired, or
                // the lock is left held for that id.
                excludedStreams.add(focusId);
                sipSession.releaseLock("Ignore MCU NOTIFY because this session is not exists in PeerConnectionFactory");
                return;
            }
            NgnContact newContact = contactLookup.getContactByNumber(focusId);
            onContactAdded(focusId, newContact);
            if (state.equals("partial")) {
                notifyMemberChange(focusId, true);
            } else if (state.equals("full") && sipSession.isVideoEnabled()) {
                sipSession.setVideoEnabled(false);
            }
            // While isBusy is set, joins and leaves are counted and logged but change no renderer
            // or layout.
            if (isBusy.get()) {
                return;
            }
            createRemoteRenderer(focusId);
            if (fullscreen || autoHandleDisabled) {

                if (autoHandleDisabled) {
                    participantCount++;
                    final ViewGroup contentGroup = (ViewGroup) contentContainer.getChildAt(0);
                    final ViewGroup mainGroup = (ViewGroup) mainContainer.getChildAt(0);
                    if (fixedParticipants.contains(focusId)) {
                        replaceViewOnPolling(mainGroup, focusId, false);
                    }
                    // In polling mode at most extraCount streams run at once. A polled id is added
                    // to the grid only while there is room, and an id already running is never
                    // added twice.
                    if ((pollingIds.contains(focusId) && (pollingIdsOnRunning.size() < extraCount)) || pollingIdsOnRunning.contains(focusId)) {
                        if (!pollingIdsOnRunning.contains(focusId)) {
                            pollingIdsOnRunning.add(focusId);
                            addVideoView2Grid(mainGroup, contentGroup, focusId, 0);
                        }
                    }
                }

                // During screenshare the owner's camera goes to the floating focusRenderer, not to
                // the grid.
                if (fullscreen && (focusId.equalsIgnoreCase(screenShareFocusId))) {
                    sipSession.bindRemoteViewFor(screenShareFocusId, focusRenderer);
                }
                // Lock value 2 marks the screenshare state. The NOTIFY is consumed without a
                // layout pass, so the lock is released here.
                if (sipSession.getMeetingLock().get() == 2) {
                    sipSession.releaseLock("Ignore MCU NOTIFY because showing screenshare");
                }
            } else {
                handleLayoutEvent(true, true, focusId, index, count, state);
            }
        } else if (state.equals("delete")) {
            if (excludedStreams.contains(focusId)) {
                excludedStreams.remove(focusId);
                sipSession.releaseLock("Ignore MCU NOTIFY because this session is not exists in PeerConnectionFactory");
                return;
            }
            if (isBusy.get()) {
                return;
            }
            removeRemoteRenderer(focusId);
            if (autoHandleDisabled) {
                final ViewGroup contentGroup = (ViewGroup) contentContainer.getChildAt(0);
                final ViewGroup mainGroup = (ViewGroup) mainContainer.getChildAt(0);
                if (fixedParticipants.contains(focusId)) {
                    replaceViewOnPolling(mainGroup, focusId, true);
                }
                if (pollingIdsOnRunning.contains(focusId)) {
                    pollingIdsOnRunning.remove(focusId);
                    currentTag = focusId;
                    removeViewInGrid(mainGroup, contentGroup, 0);
                } else {
                    participantCount--;
                }
                if (sipSession.getMeetingLock().get() == 2) {
                    sipSession.releaseLock("Ignore MCU NOTIFY because showing screenshare");
                }
                return;
            }
            // In fullscreen, only the screenshare owner leaving triggers a layout pass. Other
            // leavers only release lock state 2 and fall through to the member notification.
            if (!fullscreen || focusId.equalsIgnoreCase(screenShareFocusId)) {
                if (focusId.equalsIgnoreCase(screenShareFocusId) && fullscreen) {
                    // The owner left mid-share, so the focus overlay and the share surface are
                    // torn down here. This mirrors the stop branch of toggleScreenshare.
                    mainContainer.removeView(remoteRenderer);
                    focusRenderer.setLayoutParams(asidePaneParams);
                    focusRenderer.setOnTouchListener(touchListener);
                    focusRenderer.setVisibility(View.GONE);
                    mainContainer.bringToFront();
                    contentContainer.bringToFront();
                    controlsView.bringToFront();
                    bottomBar.setVisibility(View.VISIBLE);
                    fullscreen = false;
                    localRenderer.setVisibility(View.VISIBLE);
                    if (!sipSession.isSendingVideo2()) {
                        toggleMicrophone();
                    }
                    sipSession.bindLocalView2(localRenderer);
                    attachRemoteRenderers();
                } else if (focusId.equalsIgnoreCase(this.focusId) && destroyed) {
                    sipSession.bindLocalView2(localRenderer);
                    attachRemoteRenderers();
                    focusRenderer.setVisibility(View.GONE);
                    mainContainer.bringToFront();
                    contentContainer.bringToFront();
                    controlsView.bringToFront();
                    emptyView.invalidate();
                    destroyed = false;
                    statusText.setVisibility(View.GONE);
                    contentContainer.setVisibility(View.VISIBLE);
                }
                handleLayoutEvent(true, false, focusId, index, count, state);
            } else if (sipSession.getMeetingLock().get() == 2) {
                sipSession.releaseLock("Ignore MCU NOTIFY because showing screenshare");
            }
            notifyMemberChange(focusId, false);
            onRoomEvent(focusId);
        }
    }

    private synchronized void handleLayoutEvent(boolean resetView, boolean startCall, String focusId, int index, int count, String state) {
        // The lock key encodes every argument, so the matching release can be told apart in the
        // log.
        String lockId = "@handleLayoutEvent: " + resetView + "_" + startCall + "_" + focusId + "_" + index + "_" + count;
        NgnSipService.logSession(sipSession, "@handleLayoutEvent start with :" + lockId + ", at locker = " + sipSession.getMeetingLock().get());
        if (sipSession != null) {
            sipSession.setLock(3, "key = " + lockId);
        }
        if (resetView) {
            if (startCall) {
                handleJoinedUser(focusId, index, count, state);
            } else {
                handleLeftUser(focusId, index, count, state);
            }
            updateParticipantStatus(startCall, focusId);
            updateGroupChatMember(startCall, focusId);
        } else {
            // With resetView false no membership change is applied, and only the fullscreen state
            // is toggled.
            toggleFullScreen();
        }

        NgnSipService.logSession(sipSession, "@handleLayoutEvent release now for key= " + lockId);
        if (sipSession != null) {
            sipSession.releaseLock("@handleLayoutEvent release now for key= " + lockId);
        }
    }

    private void setupMenu() {
        contextMenu = new MeetingParticipantPopup(this, this.meeting);
        contextMenu.setCallback(new MeetingParticipantPopup.AddClickListener() {
            @Override
            public void onAddClick() {
                Intent intent = new Intent(ScreenGroupCall.this, ScreenContactPicker.class);
                intent.putExtra("multiple", true);
                intent.putExtra("add", true);
                // The current participants are passed as the picker's initial selection. Results
                // arrive under request code 201, and the polling screen under 101.
                if (sipSession.hasRemoteUri() && meeting != null) {
                    List<MCUMeetingParticipant> data = meeting.getParticipants().getData();
                    List<NgnContact> participantsData = new ArrayList<>(data.size());
                    for (MCUMeetingParticipant item : data
                    ) {
                        participantsData.add(item.getContact());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("init_contacts", (Serializable) participantsData);
                    intent.putExtras(bundle);
                }
                startActivityForResult(intent, 201);
            }
        });
        if (meeting.getChairmanId().equals(AppEngine.getInstance2().getImpi())) {
            contextMenu.setListener(chairmanMenuItem);
        }
        contextMenu.setIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoHandleDisabled) {
                    DialogHelper.showTwoButtonDialog(activity, -1, getString(com.pelnerio.esfp.R.string.confirm),
                            getString(com.pelnerio.esfp.R.string.warning_stop_polling), getString(com.pelnerio.esfp.R.string.string_yes_dialog),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The current time in milliseconds serves as the key that
                                    // matches this stop request to its later result.
                                    String actionId = String.valueOf(System.currentTimeMillis());
                                    pollingIcon.setVisibility(View.GONE);
                                    headerView.setVisibility(View.VISIBLE);
                                    pendingActions.put(actionId, new ActionMeetingControl("meetingpolling", null, null, 0));
                                    stopPollingVideo(actionId, localId);
                                }
                            },
                            getString(com.pelnerio.esfp.R.string.string_no_dialog), null);
                } else {
                    Intent intent = new Intent(ScreenGroupCall.this, ScreenPollingVideo.class);
                    if (sipSession.hasRemoteUri() && meeting != null) {
                        MCUMeetingParticipantList participantList = meeting.getParticipants();
                        Bundle bundle =  new Bundle();
                        bundle.putSerializable("init_polling_video", participantList);
                        intent.putExtras(bundle);
                    }
                    startActivityForResult(intent, 101);
                    contextMenu.dismiss();
                }
            }
        });
    }

    private synchronized void updateParticipantStatus(boolean startCall, final String focusId) {
        if (meeting != null) {
            MCUMeetingParticipantList participants = meeting.getParticipants();
            if (startCall) {
                MCUMeetingParticipant participant = participants.getParticipantByNorlevanId(focusId);
                // An id unknown to the meeting is added only if the contact service knows it.
                // Status 0 marks a joined participant and 1 a left one.
                if (participant == null) {
                    NgnContact joiningContact = AppEngine.getInstance2().getContactService().getContactByNumber(focusId);
                    if (joiningContact != null) {
                        participant = new MCUMeetingParticipant(joiningContact);
                        participant.setStatus(0);
                        participants.addParticipant(participant);
                    }
                } else {
                    if (participant != null) {
                        participant.setStatus(0);
                    }
                }
            } else {
                MCUMeetingParticipant participant = participants.getParticipantByNorlevanId(focusId);
                if (participant != null) {
                    participant.setStatus(1);
                }
            }
            // The member count in an open popup is refreshed so it tracks status changes.
            if (contextMenu != null && contextMenu.isShowing()) {
                contextMenu.updateCount();
            }
        }
    }

    private synchronized void handleSwitchViewNewLayout(View view, boolean isAdding, int sessionCount, int thumbnailSize, String state) {
        // One session with no fixed layout shows only the local view. Two sessions use the
        // remote-plus-aside layout, and anything else uses a square grid.
        if (fixedLayout || sessionCount != 1) {
            if (!fixedLayout && sessionCount == 2) {
                // layoutMode 2 is the two-party layout. It is already in place, so it is not
                // rebuilt unless screenshare is showing.
                if (layoutMode == 2 && !fullscreen) {
                    return;
                }
                String renderOwnerId = null;
                if ((view == null) && !isAdding) {
                    List<String> keys = new ArrayList<>(remoteRenderers.keySet());
                    // Takes the first key in the map's iteration order as the single remote peer.
                    for (String key : keys) {
                        renderOwnerId = key;
                        break;
                    }
                    if (renderOwnerId != null) {
                        SurfaceViewRenderer objTarget = findRemoteRenderer(renderOwnerId);
                        if (objTarget != null) {
                            bindRenderer(renderOwnerId, objTarget);
                            view = objTarget;
                        }
                    }
                } else if (view != null) {
                    String tag = view.getTag().toString();
                    renderOwnerId = tag;
                }
                if (view != null) {
                    ((SurfaceView) view).setZOrderMediaOverlay(false);
                    ViewParent parent = view.getParent();
                    if ((parent != null) && (parent instanceof ViewGroup)) {
                        ((ViewGroup) parent).removeView(view);
                    }
                } else {
                    view = createEmptyThumbnail();
                }
                handleSwitchTwoLayout(view, renderOwnerId);
                participantCount = 2;
            } else {
                NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleSwitchViewNewLayout count=" + sessionCount + " totalVideoView=" + participantCount);
                String renderOwnerId = null;
                if (isAdding) {
                    String tag = view.getTag().toString();
                    renderOwnerId = tag;
                }
                if (thumbnailSize != 0) {
                    handleSwitchViewBySize(thumbnailSize, true, sessionCount, renderOwnerId);
                } else {
                    // If the tracked count disagrees with the reported one and the event is not
                    // "full", the count is derived from participantCount instead. For example,
                    // participantCount 3 while adding gives 4, so the grid size is ceil(sqrt(4)) =
                    // 2.
                    if (participantCount != 0 && sessionCount != participantCount && !state.equals("full")) {
                        if (isAdding) {
                            sessionCount = participantCount + 1;
                        } else {
                            sessionCount = participantCount - 1;
                        }
                    }
                    // Grid side is the smallest square that fits everyone. For example, 5 sessions
                    // give ceil(2.236) = 3, a 3x3 grid.
                    int calcSize = (int) Math.ceil(Math.sqrt(sessionCount));
                    handleSwitchViewBySize(calcSize, false, sessionCount, renderOwnerId);
                }
            }
        } else {
            handleSwitchOneLayout();
            participantCount = 1;
        }
    }

    private void handleSwitchOneLayout() {
        NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleSwitchOneLayout");
        destroyed = false;
        mainContainer.removeAllViews();
        View view = localRenderer;
        // mainContainer is already cleared at this point, so a missing local renderer leaves it
        // empty.
        if (view == null) {
            return;
        }
        view.setTag(localId);
        ((SurfaceView) view).setZOrderMediaOverlay(false);
        ViewParent parent = view.getParent();
        if ((parent != null) && (parent instanceof ViewGroup)) {
            ((ViewGroup) parent).removeView(view);
        }
        mainContainer.addView(view, firstCellParams);
        sipSession.bindLocalView2(localRenderer);
        contentContainer.setVisibility(View.GONE);
        statusText.setText(findContact("me").getDisplayName());
        statusText.setVisibility(View.VISIBLE);
        layoutMode = 0;
    }

    private void handleSwitchTwoLayout(View renderer, String participantId) {
        NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleSwitchTwoLayout");
        destroyed = false;
        mainContainer.removeAllViews();
        mainContainer.addView(renderer, firstCellParams);
        // The local preview sits in an aside pane of videoWidth x videoHeight at the top. It goes
        // in the overlay layer so it draws above the full-size remote surface.
        RelativeLayout.LayoutParams asideParams = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        asideParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        View asideRenderer = localRenderer;
        asideRenderer.setTag(localId);
        ViewParent parent = asideRenderer.getParent();
        if ((parent != null) && (parent instanceof ViewGroup)) {
            ((ViewGroup) parent).removeView(asideRenderer);
        }
        ((SurfaceView) asideRenderer).setZOrderMediaOverlay(true);
        LinearLayout asideLayout = new LinearLayout(activity);
        asideLayout.addView(asideRenderer, firstCellParams);
        asideLayout.setLayoutParams(asideParams);
        asideLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainContainer.addView(asideLayout);
        sipSession.bindLocalView2(localRenderer);
        layoutMode = 2;
        // Without a participant id, the grid stays as it is and neither the status text nor
        // focusId changes.
        if (participantId == null) {
            return;
        } else {
            contentContainer.setVisibility(View.GONE);
            statusText.setText(findContact(participantId).getDisplayName());
            statusText.setVisibility(View.VISIBLE);
            focusId = participantId;
        }
    }

    private synchronized void handleSwitchViewBySize(int layoutSize, boolean isByTwo, int sessionCount, String participantId) {
        isMicrophoneOn = layoutSize >= 4;
        boolean is4Layout = layoutMode == 4;
        int orientation = UiHelper.getScreenOrientationCode(this);
        Log.e("mon", "LANDSCAPE_MODE = true orientation = " + (orientation == 0) + " sessionCount=" + (sessionCount == 4) + " currentLayout=" + is4Layout + " isFixedLayout=" + fixedLayout);
        // A full redraw happens when the fixed layout is outgrown, when the square size changes,
        // or for 3 or 4 sessions in landscape. Otherwise only one cell is added or removed.
        boolean need2Refresh = (fixedLayout && (isByTwo || sessionCount > layoutMode)) ||
                (!fixedLayout && (layoutMode != (int) Math.pow(layoutSize, 2))) ||
                (orientation == 0 && (sessionCount == 4 || sessionCount == 3) && !fixedLayout);
        if (need2Refresh) {
            int size = layoutSize;
            // A 1x1 size requested from the two-party path is widened to 2x2.
            if ((layoutSize == 1) && (isByTwo)) {
                size = 2;
            }
            contentContainer.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            if (destroyed) {
                focusRenderer.setVisibility(View.GONE);
                contentContainer.bringToFront();
                destroyed = false;
            }
            NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleSwitchViewBySize render layout size=" + size + " sessionCount=" + sessionCount);
            List<String> renderOwnerIds = new ArrayList<>(remoteRenderers.keySet());
            // The local view always takes the first grid cell, ahead of the remote renderers.
            renderOwnerIds.add(0, localId);
            handleOrientationChange((orientation == 0), renderOwnerIds, size, sessionCount, false);
        } else {
            NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleSwitchViewBySize change view");
            final ViewGroup contentGroup = (ViewGroup) contentContainer.getChildAt(0);
            final ViewGroup mainGroup = (ViewGroup) mainContainer.getChildAt(0);
            if (!TextUtils.isEmpty(participantId)) {
                addVideoView2Grid(mainGroup, contentGroup, participantId, sessionCount);
            } else {
                // A cell is removed only when a layout was saved and the meeting lock is held.
                if (savedLayout != -1 && !isLayoutIdle()) {
                    removeViewInGrid(mainGroup, contentGroup, sessionCount);
                }
            }
        }
    }

    private synchronized void handleOrientationChange(boolean isLandscape, Collection<String> renderOwnerIds, int layoutSize, int sessionCount, boolean isScreenShare) {
        // Three sessions in landscape use the vertical three-pane layout. In portrait they use a
        // 2x2 grid. Both cases ignore layoutSize, which is already 2 for 3 sessions.
        if (isLandscape && (sessionCount == 3) && !fixedLayout) {
            sipSession.setLock(3, "onConfigurationChanged ORIENTATION_LANDSCAPE");
            drawVertical3Layout(renderOwnerIds, 2, sessionCount, isScreenShare);
            sipSession.releaseLock("onConfigurationChanged ORIENTATION_LANDSCAPE");
        }
        else if (!isLandscape && (sessionCount == 3) && !fixedLayout) {
            sipSession.setLock(3, "onConfigurationChanged ORIENTATION_PORTRAIT");
            drawGridVideo(renderOwnerIds, 2, sessionCount, isScreenShare);
            sipSession.releaseLock("onConfigurationChanged ORIENTATION_PORTRAIT");
        } else {
            sipSession.setLock(3, "onConfigurationChanged ORIENTATION_PORTRAIT");
            drawGridVideo(renderOwnerIds, layoutSize, sessionCount, isScreenShare);
            sipSession.releaseLock("onConfigurationChanged ORIENTATION_PORTRAIT");
        }
        // layoutMode records the cell count. Size 2 gives 4 and size 3 gives 9, while 0 and 2 are
        // set by the one- and two-party layouts.
        layoutMode = (int) Math.pow(layoutSize, 2);
    }

}
