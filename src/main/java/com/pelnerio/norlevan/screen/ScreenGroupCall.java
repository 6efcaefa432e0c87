package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.pelnerio.norlevan.call.CallProximitySensorListener;
import com.pelnerio.norlevan.customview.ViewOverlay;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantPopup;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantViewHolder;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import com.pelnerio.norlevan.util.UiHelper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.SipStack;
import org.json.JSONObject;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.sip.MeetingSession;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements SimpleGestureFilter.SwipeListener, Observer {

    // Cell position of a video view inside the grid layout
    class GridPosition {
        public int column;
        public int row;

        public GridPosition(int column, int row) {
            this.column = column;
            this.row = row;
        }
    }

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    public static final String TAG = ScreenGroupCall.class.getCanonicalName();
    /**
     * Static, so every instance of this screen shares one scheduling thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private View inCallView;
    private ViewGroup mainContainer;
    private ViewGroup remoteContainer;
    private View controlsView;
    private View bottomBar;
    private View headerView;
    private TextView durationText;
    private TextView statusText;
    private TextView subStatusText;
    private MeetingSession sipSession;
    private Timer durationTimer;
    private Timer finishTimer;
    private BroadcastReceiver callReceiver;
    private ScaleGestureDetector scaleDetector;
    private EglBase eglBase;
    private ImageView hideCallButton;
    private ImageView hangupButton;
    private ImageView cameraButton;
    private ImageView layoutButton;
    private ImageView switchCameraButton;
    private ImageView microphoneButton;
    private ImageView chatButton;
    private String meetingId;
    private PopupWindow layoutPopup;
    private ImageView pollingIcon;
    private View overlayView;
    private boolean isInCall;
    private MCUMeeting meeting;
    private int screenWidth;
    private int screenHeight;
    private boolean isPaused;
    private ImageView screenshareIcon;
    private ImageView cameraOffIcon;
    private JSONObject layoutJson;
    private LinearLayout.LayoutParams thumbnailParams;
    private HorizontalScrollView thumbnailScroll;
    private ViewGroup thumbnailContainer;
    private SimpleGestureFilter gestureFilter;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer screenShareRenderer;
    private Map<String, SurfaceViewRenderer> remoteRenderers;
    private Map<String, ViewOverlay> overlays;
    private String localId;
    GestureDetector gestureDetector;
    MeetingParticipantPopup contextMenu;
    View contentView;
    OrientationEventListener orientationListener;
    private LayoutInflater inflater;
    private RelativeLayout rootLayout;
    private CallProximitySensorListener proximitySensorListener;
    private View tryingView;
    private View emptyView;
    Map<String, NgnContact> contacts = new LinkedHashMap<>();
    /**
     * Lets the anonymous listeners below refer to this screen as an Activity.
     */
    private Activity activity = this;
    private int pendingLayout = -1;
    private int layoutMode = 0;
    private int joinedIndex = -1;
    private int selectedIndex = -1;
    private boolean destroyed = false;
    private boolean fixedLayout = false;
    private boolean autoRotateEnabled;
    private boolean layoutBusy;
    private int participantCount;
    private String focusId;
    private boolean speakerEnabled;
    private boolean pendingSpeakerState;
    private boolean isSpeakerChangePending;
    private AtomicBoolean isBusy;
    private final boolean showThumbnails;
    private boolean isHost;
    private int lastOrientation;
    private boolean isCallControlsVisible;
    private boolean isClosing;
    AtomicBoolean isHangingUp;
    private final int autoHideDelaySeconds;
    private boolean fullscreen;
    private String screenShareFocusId;
    private boolean isTouchActive;
    private boolean isTouchMoved;
    private float currentZoom;
    private float maxZoom;
    private float prevZoom;
    private float appliedZoom;
    private boolean isZooming;
    boolean screenshareFrameReceived;
    Runnable screenshareFrameCheck;
    private final int screenshareTimeoutSeconds;
    private boolean screenshareStarted;
    private boolean screenshareStopped;
    private View.OnTouchListener touchListener;
    private final boolean debugLayout;
    private boolean layoutInitialized;
    private final boolean draggingDisabled;
    private View.OnClickListener callControlClickListener;
    Runnable hideControlsRunnable;
    private List<String> fixedParticipants;
    private List<String> pendingJoinIds;
    private List<String> pendingLeaveIds;
    private boolean layoutUpdatePending;
    private int lastParticipantCount;
    private final TimerTask durationTask;
    private final TimerTask finishTask;
    private String currentTag;
    private View.OnClickListener thumbnailClickListener;
    private View.OnTouchListener screenshareTouchListener;
    private boolean thumbnailsHidden;
    private boolean videoPaused;
    private Map<String, ActionMeetingControl> pendingControls;
    private MeetingParticipantPopup.OnParticipantActionListener participantActionListener;
    private ViewType viewType;
    private final SettingsStore settingsStore;
    private ContactService contactLookup;
    private final boolean isMeetingLayoutStyle;
    LinearLayout.LayoutParams columnParams;
    LinearLayout.LayoutParams rowParams;
    LinearLayout.LayoutParams cellParams;
    LinearLayout.LayoutParams fullParams;
    private LinearLayout.LayoutParams fillParams;
    private RelativeLayout.LayoutParams relativeFillParams;
    private List<String> ids;

    public ScreenGroupCall() {
        super(BaseScreen.SCREEN_TYPE.GROUP_CALL, TAG);
        autoRotateEnabled = true;
        layoutBusy = false;
        participantCount = 0;
        focusId = "";
        speakerEnabled = false;
        pendingSpeakerState = false;
        isSpeakerChangePending = false;
        isBusy = new AtomicBoolean(false);
        showThumbnails = true;
        isHost = false;
        lastOrientation = -1;
        isCallControlsVisible = false;
        isClosing = false;
        isHangingUp = new AtomicBoolean(false);
        autoHideDelaySeconds = 30;
        fullscreen = false;
        screenShareFocusId = "";
        isTouchActive = false;
        isTouchMoved = false;
        currentZoom = 1.0F;
        maxZoom = 5.5F;
        prevZoom = 1.0F;
        appliedZoom = 1.0F;
        isZooming = false;
        screenshareFrameReceived = false;
        screenshareFrameCheck = new Runnable() {
            @Override
            public void run() {
                // Warns only if no screenshare frame has arrived while in fullscreen.
                if (!screenshareFrameReceived && fullscreen) {
                    NgnLog.logMonitor(sipSession.getMeetingLog(), "@updateScreenshare DON'T RECEIVE SCREENSHARE FRAME");
                    UiHelper.showToast(activity, "Don't receive screenshare frame", 1);
                }
            }
        };
        screenshareTimeoutSeconds = 30;
        screenshareStarted = false;
        screenshareStopped = false;
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (layoutPopup.isShowing()) {
                    layoutPopup.dismiss();
                }
                contextMenu.dismiss();
                gestureDetector.onTouchEvent(event);
                // In layouts 0 and 2 a touch never changes the focused participant; in the others
                // the touched view's tag becomes focusId.
                if (!destroyed && layoutMode != 0 && layoutMode != 2) {
                    focusId = (String) view.getTag();
                }
                // Touches are always consumed, so views underneath never get them.
                return true;
            }
        };
        debugLayout = false;
        layoutInitialized = false;
        draggingDisabled = false;
        callControlClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While isBusy is set, every call control click is ignored.
                if (isBusy.get()) {
                    return;
                }
                int id = view.getId();
                // In the meeting layout style, any control other than the layout button closes an
                // open layout popup first.
                if (id != com.pelnerio.esfp.R.id.incall_control_switchlayout && isMeetingLayoutStyle
                        && isInCall && layoutPopup.isShowing()) {
                    layoutPopup.dismiss();
                }
                if (id == com.pelnerio.esfp.R.id.hangup_call) {
                    leaveMeeting();
                } else if (id == com.pelnerio.esfp.R.id.incall_control_speaker) {
                    toggleSpeaker();
                } else if (id == com.pelnerio.esfp.R.id.incall_control_microphone) {
                    // muted is read before the toggle, so the button's selected state shows the
                    // new muted state, and controlMicrophone receives the value from before the
                    // toggle.
                    boolean muted = sipSession.isMuted();
                    setAudioMuted(!muted);
                    ((ImageView) view).setSelected(!muted);
                    if (isInCall) {
                        controlMicrophone(muted);
                    }
                } else if (id == com.pelnerio.esfp.R.id.incall_control_video) {
                    ((ImageView) view).setSelected(sipSession.isSendingVideo());
                    toggleVideo();
                    switchCameraButton.setClickable(sipSession.isSendingVideo());
                    if (isInCall) {
                        controlCamera(sipSession.isSendingVideo());
                    }
                } else if (id == com.pelnerio.esfp.R.id.incall_switch_camera && sipSession.isSendingVideo()) {
                    setupCameraSwitch();
                } else if (id == com.pelnerio.esfp.R.id.hide_call) {
                    finish();
                } else if (id != com.pelnerio.esfp.R.id.layout2x2 && id != com.pelnerio.esfp.R.id.layout3x3
                        && id != com.pelnerio.esfp.R.id.layout4x4 || !isLayoutIdle()) {
                    if (id == com.pelnerio.esfp.R.id.incall_control_switchlayout) {
                        if (!layoutPopup.isShowing()) {
                            if (contextMenu.isShowing()) {
                                contextMenu.dismiss();
                            }
                            // The showAsDropDown overload with a gravity argument needs API 19, so
                            // older devices place the popup by hand, below the bar and the status
                            // bar.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ScreenSize screenInfo = UiHelper.getScreenInfo((Context) activity);
                                layoutPopup.showAtLocation(controlsView, Gravity.TOP | Gravity.RIGHT, 0,
                                        bottomBar.getHeight() + screenInfo.statusBarHeight);
                            } else {
                                layoutPopup.showAsDropDown(bottomBar, 0, 0, Gravity.BOTTOM | Gravity.RIGHT);
                            }
                        } else {
                            layoutPopup.dismiss();
                        }
                    } else if (id == com.pelnerio.esfp.R.id.btnAuto && fixedLayout) {
                        fixedLayout = false;
                        pollingIcon.setImageResource(com.pelnerio.esfp.R.drawable.layout_auto);
                        int mode;
                        // Auto picks mode 0 above 4 participants and mode 1 for 4 or fewer.
                        if (participantCount > 4) {
                            mode = 0;
                        } else {
                            mode = 1;
                        }
                        // Smallest square grid that fits everyone, e.g. 5 participants gives
                        // ceil(sqrt(5)) = 3, a 3x3 grid of 9 cells.
                        int gridSize = (int) Math.ceil(Math.sqrt(participantCount));
                        // Leaves the layout alone when auto would change nothing: with 5
                        // participants and layoutMode already 9, or exactly 4 participants already
                        // shown in mode 4.
                        if (mode != 1 && Math.pow(gridSize, 2.0) == layoutMode
                                || mode == 1 && participantCount == 4 && layoutMode == 4) {
                            return;
                        }
                        // The lock is taken and released with the same label around the layout
                        // switch.
                        sipSession.setLock(3, "choose AUTO");
                        handleSwitchViewNewLayout(null, false, participantCount, mode, "");
                        sipSession.releaseLock("choose AUTO");
                    }
                } else {
                    int count = participantCount;
                    if (id == com.pelnerio.esfp.R.id.layout2x2) {
                        if (fixedLayout && layoutMode == 4) {
                            return;
                        }
                        // 2x2 is applied only for up to 4 participants, and fixedLayout is set
                        // only then; the 3x3 and 4x4 branches set fixedLayout even when the count
                        // is too large to switch.
                        if ((layoutMode != 4 || !fixedLayout) && count <= 4) {
                            fixedLayout = true;
                            // Already a 4-cell layout with 4 people, so only the icon changes and
                            // the layout switch is skipped.
                            if (count == 4 && layoutMode == 4) {
                                pollingIcon.setImageResource(com.pelnerio.esfp.R.drawable.layout_2x2);
                                return;
                            }
                            sipSession.setLock(3, "choose GRID 2X2");
                            handleSwitchViewNewLayout(null, false, count, 2, "");
                            sipSession.releaseLock("choose GRID 2X2");
                        }
                    } else if (id == com.pelnerio.esfp.R.id.layout3x3) {
                        if (fixedLayout && layoutMode == 9) {
                            return;
                        }
                        fixedLayout = true;
                        // With more than 9 participants the layout stays as it is, but it is still
                        // marked fixed.
                        if (count <= 9 && layoutMode != 9) {
                            sipSession.setLock(3, "choose GRID 3X3");
                            handleSwitchViewNewLayout(null, false, count, 3, "");
                            sipSession.releaseLock("choose GRID 3X3");
                        } else if (layoutMode == 9) {
                            pollingIcon.setImageResource(com.pelnerio.esfp.R.drawable.layout_3x3);
                        }
                    } else if (id == com.pelnerio.esfp.R.id.layout4x4) {
                        if (fixedLayout && layoutMode == 16) {
                            return;
                        }
                        fixedLayout = true;
                        if (count <= 16 && layoutMode != 16) {
                            if (layoutMode != 16) {
                                sipSession.setLock(3, "choose GRID 4X4");
                                handleSwitchViewNewLayout(null, false, count, 4, "");
                                sipSession.releaseLock("choose GRID 4X4");
                            }
                        } else if (layoutMode == 16) {
                            pollingIcon.setImageResource(com.pelnerio.esfp.R.drawable.layout_4x4);
                        }
                    }
                }
            }
        };
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                // Controls fade out only when they are not marked as shown.
                if (!isCallControlsVisible) {
                    fadeOutControls();
                }
            }
        };
        fixedParticipants = new ArrayList<>();
        pendingJoinIds = new ArrayList<>();
        pendingLeaveIds = new ArrayList<>();
        layoutUpdatePending = false;
        lastParticipantCount = -1;
        // Refreshes the call duration label
        durationTask = new TimerTask() {
            private MediaSessionMgr mediaSessionMgr;

            @Override
            public void run() {
                if (sipSession != null && durationText != null) {
                    // The media manager is cached once found; until the session has one, ticks
                    // leave the label unchanged.
                    if (mediaSessionMgr == null) {
                        mediaSessionMgr = sipSession.getMediaSessionMgr();
                    }
                    if (mediaSessionMgr == null) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The session is checked again here because this runs later on the UI
                            // thread, after the timer thread's check.
                            if (sipSession == null) {
                                return;
                            }
                            // Whole seconds since the session started, e.g. 3725 s shows as
                            // 1:02:05 and 125 s as 2:05; positional arguments let the short format
                            // skip the hours.
                            long elapsed = (System.currentTimeMillis() - sipSession.getStartTime()) / 1000L;
                            int hours = (int) (elapsed / 3600L);
                            int minutes = (int) (elapsed / 60L % 60L);
                            int seconds = (int) (elapsed % 60L);
                            durationText.setText(String.format(hours > 0 ? "%1$d:%2$02d:%3$02d" : "%2$d:%3$02d",
                                    hours, minutes, seconds));
                        }
                    });
                }
            }
        };
        finishTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so finish() is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };
        currentTag = null;
        thumbnailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the thumbnail already in focus is ignored; the tag must be non-null
                // for this comparison.
                if (view.getTag().toString().equals(currentTag)) {
                    return;
                }
                switchFocusView(view);
            }
        };
        // Lets the screenshare overlay be dragged inside its container
        screenshareTouchListener = new View.OnTouchListener() {
            private PointF startRawPoint;
            private PointF touchOffset;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Gestures are passed on even when not fullscreen; dragging only happens in
                // fullscreen.
                gestureDetector.onTouchEvent(event);
                isTouchActive = true;
                isTouchMoved = false;
                if (!fullscreen) {
                    return true;
                }
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // The offset is the touch point inside the view on the first event, so the view
                // keeps the same spot under the finger while it is dragged.
                if (touchOffset == null) {
                    touchOffset = new PointF(event.getX(), event.getY());
                }
                if (startRawPoint == null) {
                    startRawPoint = new PointF(event.getRawX(), event.getRawY());
                }
                int action = event.getAction();
                if (action != MotionEvent.ACTION_POINTER_UP) {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            cameraOffIcon.setVisibility(View.INVISIBLE);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Cleared on release so the next drag takes a fresh offset and start
                            // point.
                            touchOffset = null;
                            startRawPoint = null;
                            cameraOffIcon.setVisibility(View.VISIBLE);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            {
                                float x = rawX - touchOffset.x;
                                float y = rawY - touchOffset.y;
                                // Clamps the overlay inside emptyView, e.g. emptyView 1080 wide,
                                // view 300 wide and x 900 gives x = 780.
                                if (x < 0.0F) {
                                    x = 0.0F;
                                }
                                if (view.getWidth() + x > emptyView.getWidth()) {
                                    x = emptyView.getWidth() - view.getWidth();
                                }
                                if (y < 0.0F) {
                                    y = 0.0F;
                                }
                                if (view.getHeight() + y > emptyView.getHeight()) {
                                    y = emptyView.getHeight() - view.getHeight();
                                }
                                // Ignore small movements around the starting point
                                if (rawX <= startRawPoint.x + 5.0F && rawX >= startRawPoint.x - 5.0F
                                        && rawY <= startRawPoint.y + 5.0F && rawY >= startRawPoint.y - 5.0F) {
                                    return true;
                                }
                                cameraOffIcon.setX(x);
                                cameraOffIcon.setY(y);
                                screenShareRenderer.setX(x);
                                screenShareRenderer.setY(y);
                                break;
                            }
                        case MotionEvent.ACTION_CANCEL:
                            cameraOffIcon.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
                emptyView.invalidate();
                return true;
            }
        };
        thumbnailsHidden = false;
        videoPaused = false;
        pendingControls = new LinkedHashMap<>();
        participantActionListener = new MeetingParticipantPopup.OnParticipantActionListener() {
            @Override
            public void onMicrophoneClick(MeetingParticipantViewHolder holder) {
                MCUMeetingParticipant tag = (MCUMeetingParticipant) holder.microphoneButton.getTag();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.microphoneButton.setVisibility(View.INVISIBLE);
                        holder.microphoneProgress.setVisibility(View.VISIBLE);
                    }
                });
                NgnLog.debug("onClickMicroPhone state = " + tag.getMicrophoneState());
                // The local user's own microphone is switched directly, without a control request.
                if (tag.getContact().getUserId().equals(localId)) {
                    boolean microphoneStateSet;
                    // State 1 counts as the microphone being on, so the local user ends up muted
                    // when it was on.
                    if (tag.getMicrophoneState() == 1) {
                        microphoneStateSet = true;
                    } else {
                        microphoneStateSet = false;
                    }
                    setAudioMuted(!microphoneStateSet);
                    microphoneButton.setSelected(!microphoneStateSet);
                    controlMicrophone(!microphoneStateSet);
                    return;
                }
                tag.setSendingMicrophoneRequest(true);
                // The request id is the current time in milliseconds, so two requests in the same
                // millisecond share a key and the later entry replaces the earlier one.
                String requestId = String.valueOf(System.currentTimeMillis());
                pendingControls.put(requestId, new ActionMeetingControl("meetingcontrol", tag, "microphone"));
                sendMicrophoneControl(tag.getContact().getUserId(), !tag.isMicrophoneOn(), requestId);
            }

            @Override
            public void onCameraClick(MeetingParticipantViewHolder holder) {
                MCUMeetingParticipant tag = (MCUMeetingParticipant) holder.cameraButton.getTag();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.cameraButton.setVisibility(View.INVISIBLE);
                        holder.cameraProgress.setVisibility(View.VISIBLE);
                    }
                });
                NgnLog.debug("onClickCamera state = " + tag.getCameraState());
                if (tag.getContact().getUserId().equals(localId)) {
                    // The camera button shows the state from before the toggle, and clickability
                    // and controlCamera use the inverse of the participant's current camera state.
                    cameraButton.setSelected(tag.isCameraOn());
                    sipSession.setSendingVideo(!sipSession.isSendingVideo());
                    switchCameraButton.setClickable(!tag.isCameraOn());
                    controlCamera(!tag.isCameraOn());
                    return;
                }
                // For other participants the request is recorded in pendingControls under its id
                // before it is sent.
                tag.setSendingCameraRequest(true);
                String requestId = String.valueOf(System.currentTimeMillis());
                pendingControls.put(requestId, new ActionMeetingControl("meetingcontrol", tag, "camera"));
                sendCameraControl(tag.getContact().getUserId(), !tag.isCameraOn(), requestId);
            }

            @Override
            public void onBanClick(MeetingParticipantViewHolder holder) {
                // Unlike the other actions, ban shows no progress indicator.
                MCUMeetingParticipant tag = (MCUMeetingParticipant) holder.banButton.getTag();
                tag.setSendingKickRequest(true);
                String requestId = String.valueOf(System.currentTimeMillis());
                pendingControls.put(requestId, new ActionMeetingControl("meetingcontrol", tag, "ban"));
                sendBanControl(tag.getContact().getUserId(), !tag.isBanned(), requestId);
            }

            @Override
            public void onUnblockClick(MeetingParticipantViewHolder holder) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.unblockButton.setVisibility(View.INVISIBLE);
                        holder.unblockProgress.setVisibility(View.VISIBLE);
                    }
                });
                MCUMeetingParticipant tag = (MCUMeetingParticipant) holder.unblockButton.getTag();
                // Unblock sends the same ban control as ban does; the "unblock" action label is
                // what tells the two apart in pendingControls.
                tag.setSendingKickRequest(true);
                String requestId = String.valueOf(System.currentTimeMillis());
                pendingControls.put(requestId, new ActionMeetingControl("meetingcontrol", tag, "unblock"));
                sendBanControl(tag.getContact().getUserId(), !tag.isBanned(), requestId);
            }
        };
        viewType = ViewType.ViewNone;
        settingsStore = getEngine().getSettingsStore();
        contactLookup = getEngine().getContactService();
        // The meeting layout style is on when the setting is 1, and also when the setting is
        // missing, since the default is 1.
        isMeetingLayoutStyle = settingsStore.getInt("MEETING_LAYOUT_STYLE", 1) == 1;
        // -1 is MATCH_PARENT; a 0 size with weight 1 splits the space evenly, e.g. three cells in
        // a row each get a third.
        columnParams = new LinearLayout.LayoutParams(0, -1);
        rowParams = new LinearLayout.LayoutParams(-1, 0);
        cellParams = new LinearLayout.LayoutParams(0, -1);
        fullParams = new LinearLayout.LayoutParams(-1, -1);
        fillParams = new LinearLayout.LayoutParams(-1, -1);
        relativeFillParams = new RelativeLayout.LayoutParams(-1, -1);
        cellParams.weight = 1.0F;
        rowParams.weight = 1.0F;
        columnParams.weight = 1.0F;
        ids = new ArrayList<>();
    }

    void setSpeakerOn(boolean speakerOn) {
        // While a speaker change is pending, the requested state is only stored and the speaker is
        // forced off for now.
        if (isSpeakerChangePending) {
            pendingSpeakerState = speakerOn;
            speakerEnabled = false;
        } else {
            speakerEnabled = speakerOn;
        }
        applySpeakerState();
    }

    /**
     * Pushes speakerEnabled to the session and the SIP stack; the overlay's selected state is set
     * only when both views exist.
     */
    void applySpeakerState() {
        sipSession.setSpeakerOn(speakerEnabled);
        SipStack.b("speaker_on", speakerEnabled ? 1 : 0);
        if (emptyView != null && overlayView != null) {
            overlayView.setSelected(speakerEnabled);
        }
    }
}
