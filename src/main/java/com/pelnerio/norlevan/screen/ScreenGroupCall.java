/*
 * Runs the in-call screen of a multi-party MCU meeting. onCreate finds the MeetingSession named by
 * the "session-id" extra and shows a trying view until the invite reaches INCALL; loadCallView
 * then builds a video grid for the chairman, one big video with a tappable thumbnail strip for
 * other video participants, or an avatar strip for audio-only calls. One broadcast receiver routes
 * phone, headset, invite, MEETING_NOTIFY and SCREEN_SHARE_NOTIFY events into handlers that add,
 * remove or rearrange SurfaceViewRenderer tiles, keeping remoteRenderers, overlays,
 * participantCount and layoutMode in step, most of them between sipSession.setLock and
 * releaseLock. Microphone, camera, ban and video-polling requests travel as JSON over the
 * session's data channel, and each request sent from here waits in pendingControls under its id
 * until a reply or a 7-second timeout. onTerminated releases the renderers, hangs up, updates
 * history and group chat, and finishes the activity a second later.
 */
package com.pelnerio.norlevan.screen;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.Crashlytics;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.call.CallProximitySensorListener;
import com.pelnerio.norlevan.call.CallStateNotifier;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.customview.ViewOverlay;
import com.pelnerio.norlevan.im.mgroup.BookmarkManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.ChatStartingTask;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.ChatTarget;
import com.pelnerio.norlevan.screen.ui.CallOptionAdapter;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantPopup;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantViewHolder;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.service.HistoryManager;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import com.pelnerio.norlevan.util.UiHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.MediaSessionMgr;
import org.doubango.tinyWRAP.SipStack;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnLog;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Activity for one meeting session. It is the SwipeListener of its own SimpleGestureFilter, which
 * sees every touch through dispatchTouchEvent, and it observes MessageHistory so the unread-chat
 * badge follows new and seen messages. Most fields are written on the UI thread by listeners and
 * by broadcast handlers; the layout methods that rearrange tiles are synchronized on the activity.
 */
@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements SimpleGestureFilter.SwipeListener, Observer {

    // Cell position of a video view inside the grid layout
    class GridPosition {
        /**
         * Column index inside a row; findLocationView builds positions as (x, y), so column is the
         * child index within a horizontal row and row is the index of that row in the grid
         * container.
         */
        public int column;
        public int row;

        public GridPosition(int column, int row) {
            this.column = column;
            this.row = row;
        }
    }

    /**
     * Which root view is shown. showRootView sets ViewTrying and ViewInCall; onTerminated stops
     * before hanging up when the type is ViewTermwait, and showTryingState picks its behaviour
     * from the current value.
     */
    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    /**
     * Canonical class name, used as the screen tag given to BaseScreen.
     */
    public static final String TAG = ScreenGroupCall.class.getCanonicalName();
    /**
     * Static single-thread scheduler shared by every instance of this screen, so leave timeouts
     * from different instances run one after another on the same thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the pending leave task from scheduleLeaveTimeout; a CONNECTED invite event cancels
     * it without interrupting a run already in progress.
     */
    private ScheduledFuture<?> leaveTimeout;
    /**
     * Grid and header views below are all looked up from the inflated in-call layout in
     * setupGroupCallView or bindCallControls, so they stay null until loadCallView has run.
     */
    private View inCallView;
    private ViewGroup mainContainer;
    private ViewGroup remoteContainer;
    private View controlsView;
    private View bottomBar;
    private View headerView;
    private TextView durationText;
    private TextView statusText;
    private TextView subStatusText;
    /**
     * Session found in onCreate and set to null in onDestroy; nearly every method reads it without
     * a null check, so they rely on running between those two points.
     */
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
    /**
     * True when the session's media type is Video or AudioVideo. It picks the video layout over
     * the audio one in loadCallView, and routes MEETING_NOTIFY to handleNotifyEvent instead of
     * handleThumbnailEvent.
     */
    private boolean isInCall;
    /**
     * Meeting record looked up by the session's remote address; null when the history has no such
     * meeting, in which case the screen acts as a non-chairman.
     */
    private MCUMeeting meeting;
    private int screenWidth;
    private int screenHeight;
    private boolean isPaused;
    private ImageView screenshareIcon;
    private ImageView cameraOffIcon;
    /**
     * A broadcast "polling_videos" message that arrived before polling started; it is applied by
     * updatePollingVideos once a start or sync notice turns polling on.
     */
    private JSONObject layoutJson;
    private LinearLayout.LayoutParams thumbnailParams;
    private HorizontalScrollView thumbnailScroll;
    private ViewGroup thumbnailContainer;
    private SimpleGestureFilter gestureFilter;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer screenShareRenderer;
    /**
     * Renderer per remote participant id. A LinkedHashMap, so its key order, with localId put in
     * front, gives the order tiles are drawn in; helper methods lock on the map itself while
     * reading or writing it.
     */
    private Map<String, SurfaceViewRenderer> remoteRenderers;
    /**
     * Name and camera-off overlay per participant id, sitting in contentContainer at the same row
     * and column as the participant's video tile in mainContainer; the grid methods move overlays
     * between ids so names follow their videos.
     */
    private Map<String, ViewOverlay> overlays;
    /**
     * Own id, given a leading "0" in onCreate so it matches the ids used by participants and by
     * data-channel messages.
     */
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
    /**
     * Cache used by getContact; loadCallView fills it from the meeting's participant list.
     */
    Map<String, NgnContact> contacts = new LinkedHashMap<>();
    private Activity activity = this;
    private int pendingLayout = -1;
    /**
     * Current grid shape: the cell count of a square grid (4, 9 or 16) as set by
     * handleOrientationChange, 0 for the single local view, and 2 for the two-party view with the
     * local preview aside. Several checks use its square root as the grid side.
     */
    private int layoutMode = 0;
    private int joinedIndex = -1;
    private int selectedIndex = -1;
    /**
     * When set, bindRenderer and removeRenderer do nothing; the layout methods clear it after
     * hiding focusRenderer.
     */
    private boolean destroyed = false;
    /**
     * True once the chairman picks a 2x2, 3x3 or 4x4 grid; the Auto button clears it. While set,
     * the grid keeps its size as people join or leave and the enlarged first tile is not used.
     */
    private boolean fixedLayout = false;
    private boolean autoRotateEnabled;
    private boolean layoutBusy;
    /**
     * Number of occupied tiles, local included. drawGridVideo and drawVertical3Layout recount it
     * when not drawing for polling; addVideoView2Grid, removeViewInGrid and the polling branches
     * adjust it by one.
     */
    private int participantCount;
    /**
     * Id of the last tile touched in a grid layout (not in layouts 0 or 2); double-tap uses it as
     * the participant to enlarge.
     */
    private String focusId;
    private boolean speakerEnabled;
    /**
     * Speaker choice remembered while a wired headset is plugged, restored when it is unplugged.
     */
    private boolean pendingSpeakerState;
    /**
     * True while a wired headset is plugged; setSpeakerOn then stores the request instead of
     * turning the speaker on.
     */
    private boolean isSpeakerChangePending;
    /**
     * Set once by onTerminated; afterwards control clicks, the trying-view hangup and NOTIFY joins
     * or leaves are ignored, and onTerminated itself returns early.
     */
    private AtomicBoolean isBusy;
    private final boolean showThumbnails;
    /**
     * Set by leaveMeeting; onTerminated moves the meeting to History only when the local user is
     * the chairman or this flag is still false.
     */
    private boolean isHost;
    private int lastOrientation;
    private boolean isCallControlsVisible;
    private boolean isClosing;
    /**
     * True from the moment the leave timeout is scheduled until a CONNECTED event clears it; it
     * keeps showTryingView from scheduling a second timeout.
     */
    AtomicBoolean isHangingUp;
    private final int autoHideDelaySeconds;
    /**
     * True while a screenshare fills the screen. bindRenderer and removeRenderer skip binding
     * then, and NOTIFY joins do not redraw the grid.
     */
    private boolean fullscreen;
    /**
     * Participant whose screenshare is shown; their camera is bound to focusRenderer while it
     * lasts, and it is reset to "" when the share stops.
     */
    private String screenShareFocusId;
    /**
     * Set by the screenshare overlay's touch listener and cleared by the screenshare renderer's; a
     * single tap while it is set does not toggle the controls.
     */
    private boolean isTouchActive;
    /**
     * Set when the screenshare renderer itself receives a touch; only then does a double tap
     * switch zoom levels.
     */
    private boolean isTouchMoved;
    /**
     * Pinch zoom of the screenshare renderer, kept between currentZoom2 and maxZoom; appliedZoom
     * is the last value passed to setEglScale, so equal values are not sent again.
     */
    private float currentZoom;
    /**
     * Zoom ceiling: 5.5 in portrait-like rotations, 3.0 when the orientation listener reports 90
     * or 270.
     */
    private float maxZoom;
    private float prevZoom;
    private float appliedZoom;
    private boolean isZooming;
    /**
     * Checked by screenshareFrameCheck, which shows a toast when a screenshare is showing but this
     * is still false.
     */
    boolean screenshareFrameReceived;
    Runnable screenshareFrameCheck;
    private final int screenshareTimeoutSeconds;
    private boolean screenshareStarted;
    private boolean screenshareStopped;
    private View.OnTouchListener touchListener;
    private final boolean debugLayout;
    private boolean layoutInitialized;
    private boolean draggingDisabled;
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
    /**
     * Requests sent over the data channel that still wait for a reply, keyed by the message id (a
     * millisecond timestamp); the reply handler removes the entry and cancels its timer.
     */
    private Map<String, ActionMeetingControl> pendingControls;
    private MeetingParticipantPopup.ParticipantListener participantActionListener;
    private ViewType viewType;
    private final SettingsStore settingsStore;
    private ContactService contactLookup;
    /**
     * Read from the MEETING_LAYOUT_STYLE setting, default 1; when true, pressing a control other
     * than the layout button closes the chairman's open layout popup.
     */
    private final boolean isMeetingLayoutStyle;
    /**
     * Weighted LinearLayout parameters shared by every tile; the constructor gives each a weight
     * of 1 so cells split a row or column evenly.
     */
    LinearLayout.LayoutParams columnParams;
    LinearLayout.LayoutParams rowParams;
    LinearLayout.LayoutParams cellParams;
    LinearLayout.LayoutParams fullParams;
    private LinearLayout.LayoutParams fillParams;
    private RelativeLayout.LayoutParams relativeFillParams;
    private List<String> ids;
	private View audioLayout;
	private ImageView deleteLocalRendererButton;
	private ViewGroup contentContainer;



	private ImageView remoteIndicator;

	private SurfaceViewRenderer focusRenderer;
	/**
	 * Rotation value from the orientation listener's last handled change; it is not updated when
	 * the rotation is unknown or unchanged, since those paths return first.
	 */
	private int pendingLayoutMode = -1;
	/**
	 * layoutMode saved when polling starts, -1 otherwise; stopping polling with a fixed layout
	 * redraws with side sqrt(fixedCount), for example 9 gives a 3x3 grid.
	 */
	private int fixedCount = -1;
	private boolean isScreenshareActive;
	private boolean autoRotate;
	private boolean isReverseLandscape;
	/**
	 * Rotation (0, 90, 180 or 270) last applied by the orientation listener; a reading that maps
	 * to the same value does nothing.
	 */
	private int focusedIndex;
	/**
	 * Size in pixels of the small preview window: height 120dp and width derived from the video
	 * aspect ratio in loadCallView, swapped on rotation so the long side follows the screen.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Zoom floor for the screenshare renderer; both orientation branches reset it to 1.
	 */
	private float currentZoom2;
	Runnable exitTask;


	/**
	 * Stream ids whose NOTIFY had no matching input renderer in the session; their later
	 * screenshare and delete notices are ignored.
	 */
	private List<String> excludedStreams = new ArrayList<>();

    /**
     * Ids the server rotates through during polling; pollingIdsOnRunning holds the ones currently
     * on screen, at most extraCount of them.
     */
    private List<String> pollingIds = new ArrayList<>();
    private List<String> pollingIdsOnRunning = new ArrayList<>();
    /**
     * True while video polling is active; many layout paths then place tiles by fixedParticipants
     * and polling slots instead of by join order.
     */
    private boolean autoHandleDisabled;
    /**
     * Number of polling slots from the server's "count"; set to -1 when polling stops.
     */
    private int extraCount;
    /**
     * Set by the screenshare renderer's frame listener once a frame with a bitmap arrives; cleared
     * when the share stops.
     */
    boolean flag;
    /**
     * True when the grid side is 4 or more; createPlaceholderView then uses the small member icon.
     */
    private boolean isMicrophoneOn;



    // State
    private int cellIndex = -1;
    /**
     * Set by onTerminated; a double tap no longer enlarges a tile once it is set.
     */
    private boolean finishing;
    // Clock task
    // Contact service
    private boolean isChairman;
	private TextView statusText2;
	private ImageView microphoneLockButton;
	private View pendingView;
	private int pendingIndex = -1;
	private boolean isFullScreen = false;
	private boolean controlsVisible;
	boolean relayoutRequested;
	Runnable layoutRunnable;
	/**
	 * Id of the video shown in the big view of the non-chairman layout; handleSwitchView updates
	 * it on every swap.
	 */
	private String focusedUri;

    private int previousLayout = -1;
    private TextView focusedNameView;

    private LinearLayout.LayoutParams participantParams;

    private int focusIndex = -1;

    private int currentIndex = -1;

    /**
     * Builds only listeners and defaults; views and renderers are created later by loadCallView.
     * getCore() is already read here for the settings and contact services, so they must be
     * reachable before onCreate.
     */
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
        // Shows a toast and writes a meeting-log line when a screenshare is showing but no frame
        // has been recorded.
        screenshareFrameCheck = new Runnable() {
            @Override
            public void run() {
                if (!screenshareFrameReceived && fullscreen) {
                    NgnLog.logMonitor(sipSession.getMeetingLog(), "@updateScreenshare DON'T RECEIVE SCREENSHARE FRAME");
                    UiHelper.showToast(activity, "Don't receive screenshare frame", 1);
                }
            }
        };
        screenshareTimeoutSeconds = 30;
        screenshareStarted = false;
        screenshareStopped = false;
        // Set on grid tiles and focusRenderer. It closes open popups, feeds the gesture detector
        // for double and single taps, and in grid layouts (layoutMode other than 0 and 2) records
        // the tile's tag as focusId. contextMenu.dismiss is called without a null check, so
        // setupMenu must have run first.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (isChairman && layoutPopup.isShowing()) {
                    layoutPopup.dismiss();
                }
                contextMenu.dismiss();
                gestureDetector.onTouchEvent(event);
                if (!destroyed && layoutMode != 0 && layoutMode != 2) {
                    focusId = (String) view.getTag();
                }
                return true;
            }
        };
        debugLayout = false;
        layoutInitialized = false;
        draggingDisabled = false;
        // Shared click handler for the call controls and the chairman's layout popup, dispatching
        // on the view id.
        callControlClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Controls stop responding once onTerminated has set isBusy.
                if (isBusy.get()) {
                    return;
                }
                int id = view.getId();
                // In the meeting layout style, any control other than the layout button closes an
                // open layout popup first (the chairman's; only the chairman has one).
                if (id != com.pelnerio.esfp.R.id.incall_control_switchlayout && isMeetingLayoutStyle
                        && isInCall && isChairman && layoutPopup.isShowing()) {
                    layoutPopup.dismiss();
                }
                if (id == com.pelnerio.esfp.R.id.hangup_call) {
                    leaveMeeting();
                } else if (id == com.pelnerio.esfp.R.id.incall_control_speaker) {
                    toggleMode();
                } else if (id == com.pelnerio.esfp.R.id.incall_control_microphone) {
                    // Flips the current mute state. The old mute flag is passed to
                    // controlMicrophone because it equals the new "on" state: muted true unmutes,
                    // deselects the button and sends state "1".
                    boolean muted = sipSession.isMicrophoneMute();
                    setAudioMuted(!muted);
                    ((ImageView) view).setSelected(!muted);
                    if (isInCall) {
                        controlMicrophone(muted);
                    }
                } else if (id == com.pelnerio.esfp.R.id.incall_control_video) {
                    ((ImageView) view).setSelected(sipSession.isSendingVideo());
                    // The button was selected from the sending state before the toggle, so
                    // selected means video is now off. Example: sending true, so selected; after
                    // toggleVideo sending is false and controlCamera(false) sends state "0". The
                    // camera switch is clickable only while video is sent.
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
                    // Reached when the id is none of the three grid buttons, or when a grid button
                    // is pressed while the meeting lock is held; in the latter case no branch
                    // below matches and the press is dropped.
                    if (id == com.pelnerio.esfp.R.id.incall_control_switchlayout) {
                        if (!layoutPopup.isShowing()) {
                            if (contextMenu.isShowing()) {
                                contextMenu.dismiss();
                            }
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
                        // Auto leaves the fixed grid. The mode is passed as thumbnailSize: 1 asks
                        // for a 2x2 grid (size 1 is widened to 2 by handleSwitchViewBySize), 0
                        // lets the size follow the participant count.
                        fixedLayout = false;
                        pollingIcon.setImageResource(com.pelnerio.esfp.R.drawable.layout_auto);
                        int mode;
                        if (participantCount > 4) {
                            mode = 0;
                        } else {
                            mode = 1;
                        }
                        // Example: 6 participants gives side ceil(sqrt 6) = 3; the early return
                        // below fires when layoutMode is already 9, or when exactly 4 people are
                        // already in a 2x2 grid.
                        int gridSize = (int) Math.ceil(Math.sqrt(participantCount));
                        if (mode != 1 && Math.pow(gridSize, 2.0) == layoutMode
                                || mode == 1 && participantCount == 4 && layoutMode == 4) {
                            return;
                        }
                        sipSession.setLock(3, "choose AUTO");
                        handleSwitchViewNewLayout(null, false, participantCount, mode, "");
                        sipSession.releaseLock("choose AUTO");
                    }
                } else {
                    // A grid button pressed while the lock is idle; count is the number of
                    // occupied tiles.
                    int count = participantCount;
                    if (id == com.pelnerio.esfp.R.id.layout2x2) {
                        if (fixedLayout && layoutMode == 4) {
                            return;
                        }
                        // 2x2 applies only with at most four participants; with five or more the
                        // press does nothing and fixedLayout keeps its value.
                        if ((layoutMode != 4 || !fixedLayout) && count <= 4) {
                            fixedLayout = true;
                            // Four people already fill a 2x2 grid, so only the icon and the fixed
                            // flag change.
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
                        // fixedLayout is set even when the 3x3 grid is not drawn, for example with
                        // ten participants, where only the flag changes.
                        fixedLayout = true;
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
        // Posted 5 seconds after a screenshare starts; it fades the controls unless the activity
        // is paused, which sets isCallControlsVisible.
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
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
            // Fetched lazily from the session; until it is available the duration label is not
            // updated.
            private MediaSessionMgr mediaSessionMgr;

            @Override
            public void run() {
                if (sipSession != null && durationText != null) {
                    if (mediaSessionMgr == null) {
                        mediaSessionMgr = sipSession.getMediaSessionMgr();
                    }
                    if (mediaSessionMgr == null) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sipSession == null) {
                                return;
                            }
                            // Seconds since the session's start time. Example: 3725 s gives 1
                            // hour, 2 minutes, 5 seconds, shown as "1:02:05"; 125 s gives "2:05"
                            // because the hour is dropped when zero.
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
        // Scheduled once, 1 second after onTerminated, to close the screen on the UI thread.
        finishTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };
        currentTag = null;
        // Swaps the tapped thumbnail into the big view, unless its tag equals currentTag.
        thumbnailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag().toString().equals(currentTag)) {
                    return;
                }
                handleSwitchView(view);
            }
        };
        // Lets the screenshare overlay be dragged inside its container
        screenshareTouchListener = new View.OnTouchListener() {
            // Raw position of the first event of the current drag; the small-movement filter
            // measures from it.
            private PointF startRawPoint;
            private PointF touchOffset;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                isTouchActive = true;
                isTouchMoved = false;
                if (!fullscreen) {
                    return true;
                }
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // Offset of the finger inside the view, captured on the first event of a gesture
                // and cleared on ACTION_UP so each drag starts fresh.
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
                            touchOffset = null;
                            startRawPoint = null;
                            cameraOffIcon.setVisibility(View.VISIBLE);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            {
                                // New top-left corner kept inside emptyView. Example: container
                                // width 1080, view width 300, computed x 900 is clamped to 780;
                                // negative values become 0.
                                float x = rawX - touchOffset.x;
                                float y = rawY - touchOffset.y;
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
                                // The camera-off icon is moved with the screenshare renderer so
                                // the two stay together.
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
        // Chairman actions from the participant popup; setupMenu installs it only when isChairman
        // is true.
        participantActionListener = new MeetingParticipantPopup.ParticipantListener() {
            @Override
            public void onParticipantClick(MeetingParticipantViewHolder holder) {
                // The microphone image's tag carries the participant it belongs to; its spinner
                // container is shown until the reply or timeout.
                MCUMeetingParticipant tag = (MCUMeetingParticipant) holder.micImage.getTag();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.micImage.setVisibility(View.INVISIBLE);
                        holder.micContainer.setVisibility(View.VISIBLE);
                    }
                });
                NgnLog.debug("onClickMicroPhone state = " + tag.getMicrophoneState());
                // For the local user the change is applied directly: a participant whose
                // microphone is CONTROL_ON gets muted and state "0" is sent, otherwise unmuted and
                // "1" is sent.
                if (tag.getContact().getUserId().equals(localId)) {
                    boolean microphoneStateSet;
                    if (tag.getMicrophoneState() == MCUMeetingParticipant.CONTROL_ON) {
                        microphoneStateSet = true;
                    } else {
                        microphoneStateSet = false;
                    }
                    setAudioMuted(!microphoneStateSet);
                    microphoneButton.setSelected(!microphoneStateSet);
                    controlMicrophone(!microphoneStateSet);
                    return;
                }
                // For another participant a request with the opposite of their current microphone
                // state is sent; the ActionMeetingControl stored under the timestamp id resets the
                // state if no reply arrives in 7 seconds.
                tag.setSendingMicrophoneRequest(true);
                String requestId = String.valueOf(System.currentTimeMillis());
                pendingControls.put(requestId, new ActionMeetingControl("meetingcontrol", tag, "microphone"));
                sendMicrophoneControl(tag.getContact().getUserId(), !tag.isMicrophoneOn(), requestId);
            }

            @Override
            public void onParticipantLongClick(MeetingParticipantViewHolder holder) {
                // Same flow as the microphone handler, driven by the camera image's tag and the
                // camera state.
                MCUMeetingParticipant tag = (MCUMeetingParticipant) holder.camImage.getTag();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.camImage.setVisibility(View.INVISIBLE);
                        holder.cameraContainer.setVisibility(View.VISIBLE);
                    }
                });
                NgnLog.debug("onClickCamera state = " + tag.getCameraState());
                // Local camera: the button's selection takes the current on-state, sending is
                // toggled, and the opposite of the current state is sent.
                if (tag.getContact().getUserId().equals(localId)) {
                    cameraButton.setSelected(tag.isCameraOn());
                    sipSession.updateSendingVideo(!sipSession.isSendingVideo());
                    switchCameraButton.setClickable(!tag.isCameraOn());
                    controlCamera(!tag.isCameraOn());
                    return;
                }
                tag.setSendingCameraRequest(true);
                String requestId = String.valueOf(System.currentTimeMillis());
                pendingControls.put(requestId, new ActionMeetingControl("meetingcontrol", tag, "camera"));
                sendCameraControl(tag.getContact().getUserId(), !tag.isCameraOn(), requestId);
            }

            @Override
            public void onParticipantMute(MeetingParticipantViewHolder holder) {
                // Sends a ban request with the opposite of the participant's banned state, tagged
                // as action "ban".
                MCUMeetingParticipant tag = (MCUMeetingParticipant) holder.kickButton.getTag();
                tag.setSendingKickRequest(true);
                String requestId = String.valueOf(System.currentTimeMillis());
                pendingControls.put(requestId, new ActionMeetingControl("meetingcontrol", tag, "ban"));
                sendBanControl(tag.getContact().getUserId(), !tag.isBanned(), requestId);
            }

            @Override
            public void onParticipantBan(MeetingParticipantViewHolder holder) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.kickButton.setVisibility(View.INVISIBLE);
                        holder.banContainer.setVisibility(View.VISIBLE);
                    }
                });
                // Same request as the mute handler, but tagged "unblock"; a successful reply makes
                // the popup refresh that participant.
                MCUMeetingParticipant tag = (MCUMeetingParticipant) holder.kickButton.getTag();
                tag.setSendingKickRequest(true);
                String requestId = String.valueOf(System.currentTimeMillis());
                pendingControls.put(requestId, new ActionMeetingControl("meetingcontrol", tag, "unblock"));
                sendBanControl(tag.getContact().getUserId(), !tag.isBanned(), requestId);
            }
        };
        viewType = ViewType.ViewNone;
        // Services read in the constructor; settingsStore is final, contactLookup is used by
        // getContact and handleNotifyEvent.
        settingsStore = getCore().getDefaultConfigService();
        contactLookup = getCore().getContactService();
        isMeetingLayoutStyle = settingsStore.getIntOrDefault("MEETING_LAYOUT_STYLE", 1) == 1;
        // -1 is MATCH_PARENT. columnParams and cellParams take zero width and share a horizontal
        // row by weight; rowParams takes zero height and shares a vertical column; fullParams and
        // fillParams fill their parent.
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

    /**
     * While a headset is plugged the request is only remembered and the speaker is forced off; the
     * HEADSET_PLUG handler applies the remembered value on unplug.
     */
    void setSpeakerOn(boolean speakerOn) {
        if (isSpeakerChangePending) {
            pendingSpeakerState = speakerOn;
            speakerEnabled = false;
        } else {
            speakerEnabled = speakerOn;
        }
        applySpeakerState();
    }

    /**
     * Pushes speakerEnabled to the session and to the SIP stack's "speaker_on" value (1 or 0), and
     * shows it as the selection of the speaker control; that control exists only once the video
     * layout is inflated.
     */
    void applySpeakerState() {
        sipSession.setSpeakerOn(speakerEnabled);
        SipStack.b("speaker_on", speakerEnabled ? 1 : 0);
        if (emptyView != null && overlayView != null) {
            overlayView.setSelected(speakerEnabled);
        }
    }

	/**
	 * Builds the orientation and pinch listeners first, then attaches to the session and either
	 * shows the trying view or the call view. Without a session for the id the activity finishes
	 * immediately.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_av);
		if (proximitySensorListener == null) {
			NgnApplication.initialize();
		}
		// Auto-rotate follows the system accelerometer-rotation setting; the orientation listener
		// re-reads it on every change.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			autoRotate = true;
		}
		// Raw IMPI; the "0" prefix is added further down once the session is known.
		localId = AppEngine.getInstance().getImpi();
		isReverseLandscape = AppConfig.getScreenRotation(activity) == 270;
		gestureFilter = new SimpleGestureFilter(this, this);

		/**************
		 * ROTATION LISTENER
		 *******************************/
		orientationListener = new OrientationEventListener(AppConfig.getAppContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			// Turns sensor degrees into a rotation for the local renderer and camera capture, and
			// resets zoom limits.
			@Override
			public void onOrientationChanged(int orientation) {
				// ORIENTATION_UNKNOWN (-1) arrives when the device lies flat.
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
				// if rotation orientation unknown
				{
					return;
				}
				// Nothing to rotate before loadCallView creates the local renderer.
				if (localRenderer == null) {
					return;
				}
				if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
					autoRotate = true;
					localRenderer.setLocalRenderer(false);
				} else {
					autoRotate = false;
					localRenderer.setLocalRenderer(true);
				}
				// Degrees map to four buckets with gaps of 10 degrees around the diagonals (40–50,
				// 135–145, 215–225, 310–320), which count as unknown. Example: 100 degrees gives
				// rotation 270 and renderer value 90; 0 or 350 give 0.
				int newLayoutMode = -1;
				int newRotationValue = orientation;
				boolean unknownRotation = false;
				if (orientation >= 0 && orientation < 40 || orientation >= 320) {
					newRotationValue = 0;
					newLayoutMode = 0;
				} else if (orientation >= 50 && orientation < 135) {
					newRotationValue = 270;
					newLayoutMode = 90;
				} else if (orientation >= 145 && orientation < 215) {
					newRotationValue = 180;
					newLayoutMode = 180;
				} else if (orientation >= 225 && orientation < 310) {
					newRotationValue = 90;
					newLayoutMode = 270;
				} else {
					unknownRotation = true;
				}
				try {
					// With auto-rotate off during a screenshare, the preview's sides are swapped
					// so it is tall for 90 and 270 and wide otherwise. Example: 213x120 becomes
					// width 120, height 213 for 90.
					if (!autoRotate && fullscreen && isInCall) {
						if (newRotationValue == 90 || newRotationValue == 270) {
							int s = videoWidth > videoHeight ? videoHeight : videoWidth;
							videoHeight = videoWidth > videoHeight ? videoWidth : videoHeight;
							videoWidth = s;
						} else {
							int s = videoWidth > videoHeight ? videoWidth : videoHeight;
							videoHeight = videoWidth > videoHeight ? videoHeight : videoWidth;
							videoWidth = s;
						}
						focusRenderer.getLayoutParams().width = videoWidth;
						focusRenderer.getLayoutParams().height = videoHeight;
					}
					// Unknown or unchanged rotations stop here, after the preview resize; the
					// return inside the try also skips the pendingLayoutMode update.
					if (unknownRotation) {
						return;
					}
					if (newRotationValue == focusedIndex) {
						return;
					}
					focusedIndex = newRotationValue;

					// Without system auto-rotate, the capture rotation is driven from here. For
					// the back camera, 90 and 270 are shifted by 180: 90 becomes -90, then 270.
					if (!autoRotate) {
						CameraEnumerationAndroid.extraRotation = focusedIndex;
						if (!sipSession.isFrontCamera()) {
							if (newRotationValue != 0 && newRotationValue != 180) {
								newRotationValue = newRotationValue - 180;
							}
							if (newRotationValue < 0) {
								newRotationValue += 360;
							}
						}
						localRenderer.setRotationValueChanged(newRotationValue);
						SurfaceViewRenderer.rotation = newLayoutMode;
						// Upright rotations fit the whole frame; sideways ones use the balanced
						// scaling type.
						if (newRotationValue % 180 == 0) {
							localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
						} else {
							localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
						}
					}

					// The zoom ceiling is lower in the 90 and 270 rotations; any screenshare zoom
					// is reset to 1 unless a pinch is in progress.
					if (newRotationValue == 90 || newRotationValue == 270) {
						maxZoom = 3.0f;
						currentZoom2 = 1.f;
					} else {
						maxZoom = 5.5f;
						currentZoom2 = 1.f;
					}
					if (fullscreen && !draggingDisabled) {
						currentZoom = 1.f;
						remoteRenderer.setEglScale(currentZoom);
						appliedZoom = currentZoom;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				pendingLayoutMode = newRotationValue;
			}

		};

		/**************
		 * ZOOM LISTENER
		 *******************************/
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			// Pinch zoom for the screenshare renderer; while a pinch runs, draggingDisabled stops
			// the renderer's pan handling.
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				draggingDisabled = true;
				return super.onScaleBegin(detector);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				super.onScaleEnd(detector);
				draggingDisabled = false;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Zoom multiplies by the gesture's factor and is clamped. Example: 2.0 × 1.5 = 3.0
				// stays in portrait (ceiling 5.5) and is also exactly the sideways ceiling; 0.8 ×
				// 1.0 clamps up to 1.
				float scale = detector.getScaleFactor();

				currentZoom *= scale;
				if (currentZoom > maxZoom) {
					currentZoom = maxZoom;
				} else if (currentZoom < currentZoom2) {
					currentZoom = currentZoom2;
				}
				// Only a shown screenshare is scaled, and only when the value changed.
				if (fullscreen && appliedZoom != currentZoom) {
					remoteRenderer.setEglScale(currentZoom);
					appliedZoom = currentZoom;
				}
				return true;
			}
		});

		// The extra defaults to 0 when missing.
		MeetingSession session = MeetingSession.findSession(getIntent().getLongExtra("session-id", 0));
		if (session == null) {
			finish();
			return;
		}

		this.sipSession = session;
		this.sipSession.attach();
		this.sipSession.setLocalVideoRenderer(localRenderer);
		MeetingSession.setLastSessionId(sipSession.getId());
		// Remote party noted as the pending number; onTerminated clears it.
		CallManager.pendingNumber = this.sipSession.getRemoteParty();
		// Any media type with video counts as a video call.
		isInCall = (sipSession.getMediaType() == NgnMediaType.AudioVideo || sipSession.getMediaType() == NgnMediaType.Video);

		inflater = LayoutInflater.from(this);
		rootLayout = (RelativeLayout) findViewById(R.id.screen_av_relativeLayout);
		meeting = AppEngine.getInstance().getHistoryManager().findMeetingById(sipSession.getRemoteAddress());
		// Ids from the meeting start with "0", so the local id is given the same form before
		// comparing with the chairman id.
		if (!localId.startsWith("0")) {
			localId = "0" + localId;
		}
		isChairman = meeting != null && meeting.getChairmanId().equals(localId);
		// The receiver is registered before handleInviteState so invite and NOTIFY events that
		// arrive while the views are built are not missed.
		registerCallReceiver();
		handleInviteState();
		MessageHistory.getInstance().addObserver(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 201) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> dtmfs = data.getStringArrayListExtra("selected_contacts");
				if (dtmfs == null || dtmfs.isEmpty()) {
					return;
				}
				AsyncTaskUtil.executeParallel(new InviteParticipantsTask(dtmfs, null), new String[0]);
			}

		} else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
				// The polling icon is hidden and headerView shown until the reply or the 7-second
				// timeout restores them.
				ArrayList<String> pollingVideos = data.getStringArrayListExtra("polling_videos");
				ArrayList<String> fixedVideos = data.getStringArrayListExtra("fixed_videos");
				String pollPeriod = data.getStringExtra("poll_period");
				int pollCount = data.getIntExtra("poll_count", 0);
				String actionid = "" + System.currentTimeMillis();
				pollingIcon.setVisibility(View.GONE);
				headerView.setVisibility(View.VISIBLE);
				pendingControls.put(actionid, new ActionMeetingControl("meetingpolling", fixedVideos, pollingVideos, pollCount));
				// The pending control carries fixed ids as participantIds, polling ids as the
				// other list and the count as its state.
				setPollingVideo(actionid, localId, true, pollPeriod, pollCount, fixedVideos, pollingVideos);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * isCallControlsVisible set while paused stops the auto-hide fade and the join/leave toasts.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isCallControlsVisible = true;		
	}

	@Override
	protected void onResume() {
		super.onResume();
		isCallControlsVisible = false;
		// The orientation listener only matters when the call carries video.
		if (orientationListener != null && NgnMediaType.isVideoType(sipSession.getMediaType())) {
			orientationListener.enable();
		}
		if (viewType == ViewType.ViewInCall) {
			showControls();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Unregisters listeners first, then reports TERMINATED with the meeting id to
	 * CallStateNotifier observers and releases the session's media before dropping the reference.
	 */
	@Override
	protected void onDestroy() {		
		if (this.proximitySensorListener != null) {
			this.proximitySensorListener.unregisterSensor();
		}
		if (this.orientationListener != null) {
			this.orientationListener.disable();
		}
		MessageHistory.getInstance().deleteObserver(this);
		if (this.callReceiver != null) {
			try {
				unregisterReceiver(this.callReceiver);
			} catch (Exception e) {
			}
			this.callReceiver = null;
		}
		if (this.durationTimer != null) {
			this.durationTimer.cancel();
		}
		if (this.finishTimer != null) {
			this.finishTimer.cancel();
		}
		// releaseLock("onDestroy") runs after detach; the reference is cleared last.
		if (this.sipSession != null) {
			CallStateNotifier notifier = CallStateNotifier.getInstance();
			Bundle data = new Bundle();
			data.putString("STATE", NgnInviteEventTypes.TERMINATED.name());
			data.putString("MEETING_ID", sipSession.getRemoteAddress());
			notifier.setChangedAndNotifyObservers(data);

			this.sipSession.releaseMedia();
			this.sipSession.setContext(null);
			this.sipSession.detach();
			this.sipSession.releaseLock("onDestroy");
			this.sipSession = null;
		}
		super.onDestroy();
	}

	/**
	 * Starts the speaker logic from the current headset state and replaces any earlier receiver so
	 * only one is registered.
	 */
	private void registerCallReceiver() {
		if (NgnApplication.getAudioManager().isWiredHeadsetOn()) {
			this.isSpeakerChangePending = true;
		} else {
			this.isSpeakerChangePending = false;
		}
		if (this.callReceiver != null) {
			try {
				unregisterReceiver(this.callReceiver);
			} catch (Exception e) {
			}
			this.callReceiver = null;
		}
		this.callReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Phone idle again: speaker setting re-applied and remote hold cleared. Any other
				// phone state affects the meeting by session state.
				if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
					String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
						setSpeakerOn(speakerEnabled);
						if (sipSession.isHeldByRemote()) {
							sipSession.setHeldByRemote(false);
						}
					} else {
						// A cellular call before the meeting connects ends the meeting attempt;
						// during the meeting the session is marked held; an incoming meeting
						// invite is refused with 486 Busy Here.
						switch (sipSession.getState()) {
						case EARLY_MEDIA:
						case INPROGRESS:
						case REMOTE_RINGING:
							sipSession.hangup();
							break;
						case INCALL:
							if (!sipSession.isHeldByRemote()) {
								sipSession.setHeldByRemote(true);
							}
							break;
						case INCOMING:
							ActionConfig config = new ActionConfig();
							config.setResponseLine((short) 486, "Busy Here");
							sipSession.hangupWithConfig(config);
							break;
						default:
							break;
						}
					}

				} else if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
					// state 1 means a headset was plugged: speaker choice saved and forced off.
					// Any other value restores the saved choice.
					int state = intent.getIntExtra("state", -1);
					if (state == 1) {
						isSpeakerChangePending = true;
						pendingSpeakerState = speakerEnabled;
						speakerEnabled = false;
					} else {
						isSpeakerChangePending = false;
						speakerEnabled = pendingSpeakerState;
					}
					applySpeakerState();

				} else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
					// Only events whose session id matches this session are handled.
					handleInviteEvent(intent);
				} else if (action.equals("MEETING_NOTIFY")) {
						// Video meetings update tiles; audio meetings update the avatar strip.
						if (isInCall) {
							handleNotifyEvent(intent);
						} else {
							handleThumbnailEvent(intent);
						}
				} else if (action.equals("network_changed") || action.equals(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT)
						|| action.equals("TRANSPORT_ERROR")) {
					// network and registration events are ignored here
				} else if (action.equals("SCREEN_SHARE_NOTIFY")) {
					handleScreenShareEvent(intent);
				}
			}
		};

		// The filter lists the actions the receiver handles; network and registration actions are
		// not added.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intentFilter.addAction("MEETING_NOTIFY");
		intentFilter.addAction("SCREEN_SHARE_NOTIFY");
		// Other apps' broadcasts are not delivered, while system phone and headset broadcasts still are.
		UiHelper.registerAppReceiver(this, this.callReceiver, intentFilter);
	}
	
	/**
	 * Hangs up with a "leave: yes" header so the server treats it as leaving the meeting. isHost
	 * set here keeps a non-chairman who leaves from moving the meeting to History in onTerminated.
	 */
	private boolean leaveMeeting() {
		ActionConfig config = new ActionConfig();
		config.addHeader("leave", "yes");
		this.sipSession.hangupWithConfig(config);
		isHost = true;
		return true;
	}
	
	/**
	 * Used while the invite is in progress: if it has not connected 30 seconds later, the leave is
	 * sent again.
	 */
	private void scheduleLeaveTimeout() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (isHangingUp.get()) {
					leaveMeeting();
				}
			}

		};
		try {
			// The task runs only if isHangingUp is still set after 30 seconds; CONNECTED clears
			// it and cancels the scheduled task.
			leaveTimeout = scheduler.schedule(task, 30, TimeUnit.SECONDS);
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized because broadcasts and the leave timeout can overlap; events for other sessions
	 * are ignored.
	 */
	private synchronized void handleInviteEvent(Intent intent) {
		if (sipSession == null) {
			return;
		}
		NgnInviteEventArgs args = ((NgnInviteEventArgs) intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED));
		if (args.getSessionId() != sipSession.getId()) {
			return;
		}
		switch (args.getEventType()) {
			case INCOMING:
			case INPROGRESS:
			case RINGING: {
				showTryingView(args.getEventType());
				break;
			}
			case CONNECTED: {
				isHangingUp.set(false);
				
				try {
					// This cancels a pending leave timeout. The scheduler is shared by all
					// instances of this screen, so it stays running.
					if (leaveTimeout != null) {
						leaveTimeout.cancel(false);
					}
				} catch (Exception e) {
				}
				// The call view is built only when the session is really in call; loadCallView
				// itself returns if it already ran.
				if (sipSession.getState() == NgnInviteSession.InviteState.INCALL) {
					loadCallView();
				}
				break;
			}
			case TERMWAIT:
			case TERMINATED: {
				Log.e("av", "SCREEN GROUP CALL get sipcode = " + intent.getShortExtra("sipCode", (short) 0) + ", phrase = "
						+ args.getPhrase());
				// A null phrase is treated as empty so the checks below do not fail.
				String phrasev = args.getPhrase();
				if (phrasev == null) {
					phrasev = "";
				}
				if (phrasev.startsWith("Transport error") || phrasev.equalsIgnoreCase("Clean up")) {
					UiHelper.showToastById(getApplicationContext(), R.string.call_broken_by_network, Toast.LENGTH_LONG);
				}

				// SIP code picks the message and how long it stays: 200 and 903 close at once;
				// 486, 603, 484, 488, 404 and 477 keep the message for 2 seconds; other codes
				// close at once. For 484 and 488 the phrase text chooses among codec, not allowed,
				// banned and no room.
				String phrase = "";
				int delay = 2000;
				switch (intent.getShortExtra("sipCode", (short) 0)) {
				case 200:
				case 903:
					phrase = getString(R.string.string_call_terminated);
					delay = 0;
					break;
				case 486:
					phrase = getString(R.string.string_user_busy);
					break;
				case 603:
					phrase = getString(R.string.string_remote_hang_up);
					break;
				case 484:
				case 488:
					if (phrasev.equalsIgnoreCase("No common codecs"))
						phrase = getString(R.string.string_no_common_codec);
					else if (phrasev.contains("User doesn't register in this room"))
						phrase = getString(R.string.string_meeting_not_allowed);
					else if (phrasev.contains("This user is banned by administrator or chairman."))
						phrase = getString(R.string.string_user_banned);
					else
						phrase = getString(R.string.string_no_meeting_room);
					break;
				case 404:
				case 477:
					phrase = getString(R.string.string_not_available);
					// Marks the remote side unavailable in the SIP service.
					getCore().getSipService().setRemoteUnavailable(true);
					break;
				default:
					phrase = getString(R.string.call_terminating);
					delay = 0;
					break;
				}
				// onTerminated runs after the delay unless the activity has already finished.
				final int tme = delay;
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!AppEngine.isActivityFinished(ScreenGroupCall.this))
							onTerminated(false);
					}
				}, tme);
				showTryingState(phrase);
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Starts or stops the full-screen screenshare for a stream. Only MCU ScreenShare events count,
	 * and a stream whose focus was excluded in handleNotifyEvent is ignored.
	 */
	private void handleScreenShareEvent(Intent info) {
		Log.e("mon", "@handleScreenShareEvent...");
		Bundle bundle = info.getExtras();
		String focusId = bundle.getString("Focus-Id");
		String streamId = bundle.getString("Stream-Id");
		String callType = bundle.getString("Call-Type");
		String callMode = bundle.getString("Call-Mode");
		String eventAction = bundle.getString("Event-Action");
		if (!"MCU".equals(callMode) || !"ScreenShare".equals(callType)) {
			return;
		}
		if(excludedStreams.contains(focusId)){
			return;
		}
		
		if (contextMenu != null) {
			contextMenu.dismiss();
		}
		// Add-Stream is taken only when nothing is shown, Remove-Stream only while a share is
		// shown, so repeated notices do nothing.
		if ("Add-Stream".equals(eventAction) && !fullscreen) { // start screenShare
			screenShareFocusId = focusId;
			contentContainer.setVisibility(View.GONE);
			cameraButton.setClickable(false);
			switchCameraButton.setClickable(false);
			if (pollingIcon != null) {
				pollingIcon.setVisibility(View.GONE);
			}
			hangupButton.setVisibility(View.GONE);
			remoteIndicator.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			sipSession.setLock(3, "updateScreenshare");
			// The user's own video sending stops during a share and is turned back on when it
			// ends.
			if(sipSession.isSendingVideo()){
				toggleVideo();
			}
			toggleScreenshare(focusId, streamId, true);
			fullscreen = true;
			sipSession.releaseLock("updateScreenshare");
			deleteLocalRendererButton.setVisibility(View.VISIBLE);
		} else if ("Remove-Stream".equals(eventAction) && fullscreen) { // stop screenShare
			// The name overlays come back only for grid layouts; layouts 0 and 2 show a single
			// name in statusText.
			if (layoutMode != 2 && layoutMode != 0) {
				contentContainer.setVisibility(View.VISIBLE);
			}
			if(!sipSession.isSendingVideo()){
				toggleVideo();
			}
			fullscreen = false;
			toggleScreenshare(focusId, streamId, false);
			cameraButton.setClickable(true);
			switchCameraButton.setClickable(true);
			if (pollingIcon != null) {
				pollingIcon.setVisibility(View.VISIBLE);
			}
			hangupButton.setVisibility(View.VISIBLE);
			remoteIndicator.setVisibility(View.GONE);
			screenShareFocusId = "";
			deleteLocalRendererButton.setVisibility(View.INVISIBLE);
			deleteLocalRendererButton.setX(0);
			deleteLocalRendererButton.setY(0);
		}
	}

    /**
     * Start: the stream fills mainContainer through remoteRenderer while focusRenderer shows the
     * owner's camera as a small movable preview, and all grid tiles stop receiving video. Stop:
     * the stream is unbound and the grid is either reattached or redrawn.
     */
    private void toggleScreenshare(String owner, String streamId, boolean isStarting) {
        if (isStarting) {
            if (remoteRenderer == null) {
                createScreenShareRenderer();
            }
            if (focusRenderer == null) {
                createOverlayRenderer();
            }
            // A cleared binding for focusId is made before the flag is reset.
            if (destroyed) {
                sipSession.bindRemoteViewFor(focusId, (VideoRenderer.Callbacks) null);
                destroyed = false;
            }
            focusRenderer.setOnTouchListener(screenshareTouchListener);
            if (remoteRenderer != null) {
                remoteRenderer.setTargetId(streamId);
                remoteRenderer.setTag(streamId);
                ViewParent parent = remoteRenderer.getParent();
                if ((parent != null) && (parent instanceof ViewGroup)) {
                    ((ViewGroup) parent).removeView(remoteRenderer);
                }

                // Grid renderers are unbound so only the shared stream and the owner's preview
                // receive frames.
                detachRemoteRenderers();

                focusRenderer.getLayoutParams().width = videoWidth;
                focusRenderer.getLayoutParams().height = videoHeight;
                focusRenderer.setTargetId(owner);
                focusRenderer.setTag(owner);
                focusRenderer.setVisibility(View.VISIBLE);
                // On API 25 and lower the share surface is marked as a media overlay.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    remoteRenderer.setZOrderMediaOverlay(true);
                }
                mainContainer.addView(remoteRenderer, fillParams);
                focusRenderer.bringToFront();
                controlsView.bringToFront();

                sipSession.bindScreenShareView(streamId, remoteRenderer);

                // Sets flag once a frame with a bitmap arrives; the listener uses scale 1.
                remoteRenderer.addFrameListener(new EglRenderer.FrameListener() {
                    @Override
                    public void onFrame(Bitmap bitmap, boolean b) {
                        if (bitmap != null) {
                            flag = true;
                        }
                    }
                }, 1f, false);

                // The controls fade 5 seconds after the share starts unless the user shows them
                // again.
                handler.postDelayed(hideControlsRunnable, 5000L);

                // Local capture stops drawing while the share is shown; in the two-party layout
                // the local tile is hidden as well.
                sipSession.setLocalVideoRenderer((VideoRenderer.Callbacks) null);
                if (layoutMode == 2) {
                    localRenderer.setVisibility(View.GONE);
                }

                // The owner's camera goes to the preview only if there is a grid renderer for the
                // owner.
                if (remoteRenderers.get(owner) != null) {
                    sipSession.bindRemoteViewFor(owner, focusRenderer);
                }
            } else {
                NgnLog.logMonitor(sipSession.getMeetingLog(), "@updateScreenshare mScreenShareViewRenderer CAN'T CREATE");
                UiHelper.showToast(activity, "Can't create SurfaceRenderer for screenshare!", Toast.LENGTH_LONG);
            }
        } else {
            // Cancels the pending auto-hide from the start branch.
            handler.removeCallbacks(hideControlsRunnable);
            flag = false;
            mainContainer.setOnTouchListener(null);
            sipSession.setLock(3, "choose AUTO " + layoutMode);
            sipSession.bindScreenShareView(streamId, null);
            sipSession.bindRemoteViewFor(screenShareFocusId, (VideoRenderer.Callbacks) null);
            // If people joined or left during the share, the tracked count is off; the grid is
            // rebuilt from the renderer map plus the local user, with participantCount and
            // layoutMode zeroed so the redraw is not skipped. Example: 3 remote renderers but
            // participantCount 3 gives a redraw for 4.
            if (participantCount != remoteRenderers.size() + 1) {
                int sessionCount = remoteRenderers.size() + 1;
                participantCount = 0;
                layoutMode = 0;
                handleSwitchViewNewLayout(null, false, sessionCount, 0, "");
            } else {
                localRenderer.setVisibility(View.VISIBLE);
                sipSession.setLocalVideoRenderer(localRenderer);
                attachRemoteRenderers();
                mainContainer.removeView(remoteRenderer);
            }
            focusRenderer.setLayoutParams(relativeFillParams);
            focusRenderer.setOnTouchListener(touchListener);
            focusRenderer.setVisibility(View.GONE);
            focusRenderer.setX(0.0f);
            focusRenderer.setY(0.0f);
            mainContainer.bringToFront();
            contentContainer.bringToFront();
            controlsView.bringToFront();
            sipSession.releaseLock("choose AUTO");
        }
    }

    /**
     * Iterates over a copy of the keys; rebinding does not modify the map.
     */
    private void detachRemoteRenderers() {
        List<String> keys = new ArrayList<>(remoteRenderers.keySet());
        for (String key : keys) {
            sipSession.bindRemoteViewFor(key, (VideoRenderer.Callbacks) null);
        }
    }

    /**
     * Rebinds every remote id to its own renderer, undoing detachRemoteRenderers.
     */
    private void attachRemoteRenderers() {
        List<String> keys = new ArrayList<>(remoteRenderers.keySet());
        for (String key : keys) {
            sipSession.bindRemoteViewFor(key, findRemoteRenderer(key));
        }
    }

    /**
     * Audio-only version of join and leave: adds or removes an avatar in the strip. Join notices
     * for an avatar already shown are ignored; "partial" joins also show a toast.
     */
    private void handleThumbnailEvent(Intent intent) {
        Bundle b = intent.getExtras();
        String state = b.getString("state");
        String focusId = b.getString("focusId");
        if (state.equals("full") || state.equals("partial")) {
            int i2 = indexOfThumbnail(focusId);
            if (i2 != -1) {
                return;
            }
            if (state.equals("partial")) {
                notifyMemberChange(focusId, true);
            }
            appendThumbnail(createAvatarView(focusId));
        } else if (state.equals("delete")) {
            // Removes the first avatar whose tag equals the id and announces the departure.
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

    /**
     * The layout lock counter reads 0 when no layout change is in progress.
     */
    private boolean isLayoutIdle() {
        return sipSession.getMeetingLock().get() == 0;
    }

    /**
     * Handles join ("full" or "partial") and "delete" notices from the MCU while the video view is
     * up. Server indexes are shifted up by one; -1 stays -1 and stops processing. Example: index 0
     * becomes 1.
     */
    private synchronized void handleNotifyEvent(Intent i) {
        if (viewType != ViewType.ViewInCall) {
            return;
        }
        Bundle b = i.getExtras();
        String state = b.getString("state");
        String focusId = b.getString("focusId");
        int index = b.getInt("index");
        int count = b.getInt("total");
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

        // A stream the session has no input renderer for is put into excludedStreams and the lock
        // taken for this notice is released.
        if (state.equals("full") || state.equals("partial")) {
            VideoRenderer inputRenderer = this.findInputRenderer(focusId);
            if (inputRenderer == null) {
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
            // After onTerminated, notices stop here, once the remote renderer above is not yet
            // created.
            if (isBusy.get()) {
                return;
            }
            createRemoteRenderer(focusId);
            // During a screenshare or polling the grid is not redrawn; only polling slots and the
            // share preview are updated.
            if (fullscreen || autoHandleDisabled) {

                if (autoHandleDisabled) {
                    participantCount++;
                    final ViewGroup contentGroup = (ViewGroup) contentContainer.getChildAt(0);
                    final ViewGroup mainGroup = (ViewGroup) mainContainer.getChildAt(0);
                    // A fixed polling participant who reconnects gets their video back in place of
                    // the placeholder.
                    if (fixedParticipants.contains(focusId)) {
                        replaceViewOnPolling(mainGroup, focusId, false);
                    }
                    // A polling id is shown when a slot is free or it is already counted as
                    // running. Example: extraCount 2 with one running id, a new polling id takes
                    // the second slot.
                    if ((pollingIds.contains(focusId) && (pollingIdsOnRunning.size() < extraCount)) || pollingIdsOnRunning.contains(focusId)) {
                        if (!pollingIdsOnRunning.contains(focusId)) {
                            pollingIdsOnRunning.add(focusId);
                            addVideoView2Grid(mainGroup, contentGroup, focusId, 0);
                        }
                    }
                }

                // The share owner's camera is rebound to the preview when the owner rejoins.
                if (fullscreen && (focusId.equalsIgnoreCase(screenShareFocusId))) {
                    sipSession.bindRemoteViewFor(screenShareFocusId, focusRenderer);
                }
                // When the meeting lock counter reads 2 it is released here, since no layout
                // change follows.
                if (sipSession.getMeetingLock().get() == 2) {
                    sipSession.releaseLock("Ignore MCU NOTIFY because showing screenshare");
                }
            } else {
                handleLayoutEvent(true, true, focusId, index, count, state);
            }
        } else if (state.equals("delete")) {
            // A delete for an excluded stream only drops the exclusion and releases the lock.
            if (excludedStreams.contains(focusId)) {
                excludedStreams.remove(focusId);
                sipSession.releaseLock("Ignore MCU NOTIFY because this session is not exists in PeerConnectionFactory");
                return;
            }
            if (isBusy.get()) {
                return;
            }
            // The renderer is removed before any layout work, so the redraw no longer finds it.
            removeRemoteRenderer(focusId);
            // During polling a fixed participant's video becomes a placeholder, a running polling
            // slot is emptied with removeViewInGrid, and a participant not on screen only lowers
            // the count.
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
            // Handled outside a share, or when the leaver is the share owner; otherwise only the
            // lock is released.
            if (!fullscreen || focusId.equalsIgnoreCase(screenShareFocusId)) {
                if (focusId.equalsIgnoreCase(screenShareFocusId) && fullscreen) {
                    mainContainer.removeView(remoteRenderer);
                    focusRenderer.setLayoutParams(relativeFillParams);
                    focusRenderer.setOnTouchListener(touchListener);
                    focusRenderer.setVisibility(View.GONE);
                    mainContainer.bringToFront();
                    contentContainer.bringToFront();
                    controlsView.bringToFront();
                    bottomBar.setVisibility(View.VISIBLE);
                    fullscreen = false;
                    localRenderer.setVisibility(View.VISIBLE);
                    if (!sipSession.isSendingVideo()) {
                        toggleVideo();
                    }
                    sipSession.setLocalVideoRenderer(localRenderer);
                    attachRemoteRenderers();
                } else if (focusId.equalsIgnoreCase(this.focusId) && destroyed) {
                    sipSession.setLocalVideoRenderer(localRenderer);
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
            // Toast and room callback happen for every delete that gets this far.
            notifyMemberChange(focusId, false);
            onRoomEvent(focusId);
        }
    }

    /**
     * Runs one layout change under setLock(3, ...). resetView true handles a join or leave and
     * then updates the meeting's participant status and the group chat membership; false toggles
     * the enlarged view of focusId, as used by double tap.
     */
    private synchronized void handleLayoutEvent(boolean resetView, boolean startCall, String focusId, int index, int count, String state) {
        String lockId = "@handleLayoutEvent: " + resetView + "_" + startCall + "_" + focusId + "_" + index + "_" + count;
        NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleLayoutEvent start with :" + lockId + ", at locker = " + sipSession.getMeetingLock().get());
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
            toggleFullScreen();
        }

        NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleLayoutEvent release now for key= " + lockId);
        if (sipSession != null) {
            sipSession.releaseLock("@handleLayoutEvent release now for key= " + lockId);
        }
    }

    /**
     * Participant popup: the add button opens the contact picker with the current participants,
     * and the icon either asks to stop polling or opens the polling setup screen.
     */
    private void setupMenu() {
        contextMenu = new MeetingParticipantPopup(this, this.meeting);
        contextMenu.setCallback(new MeetingParticipantPopup.AddClickListener() {
            @Override
            public void onAddClick() {
                Intent intent = new Intent(ScreenGroupCall.this, ScreenContactPicker.class);
                intent.putExtra("multiple", true);
                intent.putExtra("add", true);
                // Current participants are passed so the picker can show who is already in.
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
        // Only the chairman gets the microphone, camera and ban actions.
        if (isChairman) {
            contextMenu.setListener(participantActionListener);
        }
        contextMenu.setIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While polling, the icon asks to confirm and then sends a stop request tracked
                // like any pending control.
                if (autoHandleDisabled) {
                    DialogHelper.showTwoButtonDialog(activity, -1, getString(com.pelnerio.esfp.R.string.confirm),
                            getString(com.pelnerio.esfp.R.string.warning_stop_polling), getString(com.pelnerio.esfp.R.string.string_yes_dialog),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    String actionId = String.valueOf(System.currentTimeMillis());
                                    pollingIcon.setVisibility(View.GONE);
                                    headerView.setVisibility(View.VISIBLE);
                                    pendingControls.put(actionId, new ActionMeetingControl("meetingpolling", null, null, 0));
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

    /**
     * Keeps the meeting's participant list in step with joins and leaves: a known participant who
     * joins is marked attending, an unknown one is added from contacts when found, and a leaver is
     * marked already left.
     */
    private synchronized void updateParticipantStatus(boolean startCall, final String focusId) {
        if (meeting != null) {
            MCUMeetingParticipantList participants = meeting.getParticipants();
            if (startCall) {
                MCUMeetingParticipant participant = participants.getParticipantByNorlevanId(focusId);
                if (participant == null) {
                    NgnContact joiningContact = AppEngine.getInstance().getContactService().getContactByNumber(focusId);
                    if (joiningContact != null) {
                        participant = new MCUMeetingParticipant(joiningContact);
                        participant.setStatus(MCUMeetingParticipant.PRESENCE_ATTENDING);
                        participants.addParticipant(participant);
                    }
                } else {
                    if (participant != null) {
                        participant.setStatus(MCUMeetingParticipant.PRESENCE_ATTENDING);
                    }
                }
            } else {
                MCUMeetingParticipant participant = participants.getParticipantByNorlevanId(focusId);
                if (participant != null) {
                    participant.setStatus(MCUMeetingParticipant.PRESENCE_ALREADY_LEFT);
                }
            }
            if (contextMenu != null && contextMenu.isShowing()) {
                contextMenu.updateCount();
            }
        }
    }

    /**
     * Chooses the layout for a new session count: one person shows the local view alone, two show
     * the remote video full screen with the local preview aside, more use a grid. thumbnailSize
     * other than 0 forces the grid side; 0 derives it from the count. A fixed layout skips the
     * one- and two-person layouts.
     */
    private synchronized void handleSwitchViewNewLayout(View view, boolean isAdding, int sessionCount, int thumbnailSize, String state) {
        if (fixedLayout || sessionCount != 1) {
            if (!fixedLayout && sessionCount == 2) {
                // Already in the two-party layout outside a screenshare, so nothing changes.
                if (layoutMode == 2 && !fullscreen) {
                    return;
                }
                String renderOwnerId = null;
                // With no view given on a leave, the first remote renderer in map order takes the
                // big view; with none left a placeholder is used.
                if ((view == null) && !isAdding) {
                    List<String> keys = new ArrayList<>(remoteRenderers.keySet());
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
                // The view is detached from its old parent and drawn under the local preview.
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
                    // A count that disagrees with the tracked one is replaced by tracked ±1,
                    // except for a "full" join. Example: participantCount 3, a join reporting 5
                    // becomes 4, so the side is ceil(sqrt 4) = 2.
                    if (participantCount != 0 && sessionCount != participantCount && !state.equals("full")) {
                        if (isAdding) {
                            sessionCount = participantCount + 1;
                        } else {
                            sessionCount = participantCount - 1;
                        }
                    }
                    int calcSize = (int) Math.ceil(Math.sqrt(sessionCount));
                    handleSwitchViewBySize(calcSize, false, sessionCount, renderOwnerId);
                }
            }
        } else {
            handleSwitchOneLayout();
            participantCount = 1;
        }
    }

    /**
     * Local video fills the main area and the overlay names are hidden; statusText shows the
     * user's own name.
     */
    private void handleSwitchOneLayout() {
        NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleSwitchOneLayout");
        destroyed = false;
        mainContainer.removeAllViews();
        View view = localRenderer;
        if (view == null) {
            return;
        }
        view.setTag(localId);
        ((SurfaceView) view).setZOrderMediaOverlay(false);
        ViewParent parent = view.getParent();
        if ((parent != null) && (parent instanceof ViewGroup)) {
            ((ViewGroup) parent).removeView(view);
        }
        mainContainer.addView(view, fillParams);
        sipSession.setLocalVideoRenderer(localRenderer);
        contentContainer.setVisibility(View.GONE);
        statusText.setText(getContact("me").getDisplayName());
        statusText.setVisibility(View.VISIBLE);
        layoutMode = 0;
    }

    /**
     * The remote view fills the area; the local preview sits in a LinearLayout of videoWidth by
     * videoHeight at the top, marked as a media overlay so its surface draws above the remote one.
     */
    private void handleSwitchTwoLayout(View renderer, String participantId) {
        NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleSwitchTwoLayout");
        destroyed = false;
        mainContainer.removeAllViews();
        mainContainer.addView(renderer, fillParams);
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
        asideLayout.addView(asideRenderer, fillParams);
        asideLayout.setLayoutParams(asideParams);
        asideLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainContainer.addView(asideLayout);
        sipSession.setLocalVideoRenderer(localRenderer);
        layoutMode = 2;
        // Without a participant id the name stays as it was; otherwise the name overlays are
        // hidden and the remote name is shown.
        if (participantId == null) {
            return;
        } else {
            contentContainer.setVisibility(View.GONE);
            statusText.setText(getContact(participantId).getDisplayName());
            statusText.setVisibility(View.VISIBLE);
            focusId = participantId;
        }
    }

    /**
     * Redraws the whole grid when its shape must change, otherwise adds or removes a single tile
     * in place.
     */
    private synchronized void handleSwitchViewBySize(int layoutSize, boolean isByTwo, int sessionCount, String participantId) {
        // Grids with side 4 or more use the small placeholder icon.
        isMicrophoneOn = layoutSize >= 4;
        boolean is4Layout = layoutMode == 4;
        int orientation = UiHelper.getScreenOrientationCode(this);
        Log.e("mon", "LANDSCAPE_MODE = true orientation = " + (orientation == 0) + " sessionCount=" + (sessionCount == 4) + " currentLayout=" + is4Layout + " isFixedLayout=" + fixedLayout);
        // Redraw when: fixed and asked by size or more people than cells; auto and the cell count
        // differs from layoutMode; or landscape (code 0) with 3 or 4 people in auto. Example:
        // auto, layoutMode 4, side 2, portrait: no redraw, the tile goes into the existing grid.
        boolean need2Refresh = (fixedLayout && (isByTwo || sessionCount > layoutMode)) ||
                (!fixedLayout && (layoutMode != (int) Math.pow(layoutSize, 2))) ||
                (orientation == 0 && (sessionCount == 4 || sessionCount == 3) && !fixedLayout);
        if (need2Refresh) {
            int size = layoutSize;
            // A by-size request of 1 still draws a 2x2 grid.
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
            // The local user is always the first tile.
            renderOwnerIds.add(0, localId);
            handleOrientationChange((orientation == 0), renderOwnerIds, size, sessionCount, false);
        } else {
            NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleSwitchViewBySize change view");
            final ViewGroup contentGroup = (ViewGroup) contentContainer.getChildAt(0);
            final ViewGroup mainGroup = (ViewGroup) mainContainer.getChildAt(0);
            // A participant id means a join; without one, a tile is removed only while polling set
            // fixedCount and the lock is held.
            if (!TextUtils.isEmpty(participantId)) {
                addVideoView2Grid(mainGroup, contentGroup, participantId, sessionCount);
            } else {
                if (fixedCount != -1 && !isLayoutIdle()) {
                    removeViewInGrid(mainGroup, contentGroup, sessionCount);
                }
            }
        }
    }

    /**
     * Picks the drawing for the grid. Three people in auto mode get columns in landscape and a 2x2
     * grid in portrait; everything else a square grid of layoutSize. layoutMode is then layoutSize
     * squared, so a three-person landscape layout still records 4.
     */
    private synchronized void handleOrientationChange(boolean isLandscape, Collection<String> renderOwnerIds, int layoutSize, int sessionCount, boolean isScreenShare) {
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
        layoutMode = (int) Math.pow(layoutSize, 2);
    }

	// draw grid video layout
	@SuppressWarnings("ResourceType")
	private void drawGridVideo(Collection<String> originals, int grid, int amountCell, boolean isPolling) {
		// Rebuilds both layers: mainContainer gets a vertical stack of grid rows holding video
		// tiles, contentContainer the same shape holding name overlays, so row and column indexes
		// match. Cell i sits in row i / grid, column i % grid.
		List<String> userIds = new ArrayList<>(originals);
		if (!isPolling) {
			participantCount = 0;
		}
		// clear all view before add new
		mainContainer.removeAllViews();
		contentContainer.removeAllViews();
		// create main container for video view
		LinearLayout parent = new LinearLayout(activity);
		parent.setLayoutParams(fillParams);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setWeightSum(grid);
		// create layout for display name view
		LinearLayout nameParent = new LinearLayout(activity);
		nameParent.setLayoutParams(fillParams);
		nameParent.setOrientation(LinearLayout.VERTICAL);
		nameParent.setWeightSum(grid);
		
		// count is 1-based and caps the ids placed at amountCell; column counts cells in the
		// current row.
		int column = 0;
		int count = 1;
		String debug = " ";
		LinearLayout childParent = null;
		LinearLayout nameChildParent = null;
		for (int i = 0; i < grid * grid; i++) {
			String userId;
			// In an auto 2x2 grid with fewer than four people, cell 1 is left empty and hidden so
			// the first tile spans the top row. Example: grid 2, amountCell 3, ids A, B, C give A,
			// hidden, B, C.
			if (userIds.size() > 0 && count <= amountCell
					&& ((i != 1 && !fixedLayout) || grid != 2 || (grid == 2 && (fixedLayout || amountCell == 4)))) {
				userId = userIds.remove(0);
			} else {
				userId = null;
			}
			if (column == 0) {
				childParent = new LinearLayout(activity);
				childParent.setLayoutParams(rowParams);
				childParent.setOrientation(LinearLayout.HORIZONTAL);
				childParent.setWeightSum(grid);

				nameChildParent = new LinearLayout(activity);
				nameChildParent.setLayoutParams(rowParams);
				nameChildParent.setOrientation(LinearLayout.HORIZONTAL);
				nameChildParent.setWeightSum(grid);
			}
			// A participant's overlay is reused from the map and moved; other cells get a freshly
			// inflated one.
			ViewOverlay overlay = null;
			if (!TextUtils.isEmpty(userId)) {
				overlay = overlays.get(userId);
				if (overlay != null) {
					ViewParent view = overlay.getParent();
					if (view != null && view instanceof ViewGroup) {
						((ViewGroup) view).removeView(overlay);
					}
					overlay.setVisibility(View.VISIBLE);
				}
			}
			
			if(overlay == null) {
				overlay = (ViewOverlay)activity.getLayoutInflater().inflate(R.layout.view_camera_off_mcu, null);
				overlay.bindViews();
			}

			if (!TextUtils.isEmpty(userId)) {
				overlays.put(userId, overlay);
				overlay.setDisplayName(userId.equals(localId) ? getContact("me").getDisplayName() : getContact(userId).getDisplayName());
			}

			// The session addresses the local stream as "local".
			String targetId = localId.equals(userId) ? "local" : userId;
			
			View view;
			// The first cell's renderer also has its tag and target set; later cells keep the tag
			// their renderer already carries.
			if (i == 0 && userId != null) {
				//add a fake view when there is no renderer
				view = getRendererById(userId, isPolling);
				if (view != null) {
					if (isPolling && pollingIds.contains(userId) && !pollingIdsOnRunning.contains(userId)) {
						NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo add " +userId+ " to pollingIdsOnRunning");
						pollingIdsOnRunning.add(userId);
					}
					view.setTag(userId);
					((SurfaceViewRenderer) view).setTargetId(targetId);
					// The local renderer is handed to the session as its local output; remote ones
					// are bound by id.
					if (localId.equals(userId)) removeRenderer((SurfaceViewRenderer) view);
					else  bindRenderer(userId, (SurfaceViewRenderer) view);
					((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
					view.setVisibility(View.VISIBLE);
				} else {
					// A placeholder carrying the id stands in when no renderer exists.
					view = createPlaceholderView(userId);
				}
				count++;
				// Polling draws do not recount participants.
				if (!isPolling) {
					participantCount++;
				}
				debug += " " + view.getTag() + " ";
			} else if (i != 0 && userId != null) {
				view = getRendererById(userId, isPolling);
				if (view != null) {
					if (isPolling && pollingIds.contains(userId) && !pollingIdsOnRunning.contains(userId)) {
						NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo add " +userId+ " to pollingIdsOnRunning");
						pollingIdsOnRunning.add(userId);
					}
					if (localId.equals(userId)) removeRenderer((SurfaceViewRenderer) view);
					else  bindRenderer(userId, (SurfaceViewRenderer) view);
					((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
					view.setVisibility(View.VISIBLE);
				} else { //userId != null but the participant left, so add a fake view
					// The participant is listed but has no renderer, so a placeholder is shown;
					// outside polling its name is hidden.
					NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo ON DRAW VIDEO GRID VIEW " + userId + " left so we need to add a fake view");
					view = createPlaceholderView(userId);
					if (!isPolling) {
						overlay.setVisibility(View.GONE);
					}
				}
				count++;
				if (!isPolling) {
					participantCount++;
				}
				debug += " " + view.getTag() + " ";
			} else {
				// Cells without an id get an empty thumbnail with no tag; findLocationView later
				// looks for such untagged images as free slots.
				view = createEmptyThumbnail();
				overlay.setVisibility(View.GONE);
				if(!fixedLayout && i == 1 && (grid == 2) && (!isPolling)) view.setVisibility(View.GONE);
				debug += " null ";
			}
			
			// set listener for view video
			view.setOnTouchListener(touchListener);
			
			// remove attach of  view to parent to add into rootParent view
			ViewParent viewParent =  view.getParent();
			// A renderer may still sit in an old row, so it is detached before being added.
			if (viewParent != null && viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(view);	
			}
			// The enlarged first cell uses fillParams and columnParams; every other cell
			// uses cellParams and fullParams.
			if (i == 0 && grid == 2 && amountCell <=3 && !fixedLayout) { //set bigger view for the first video
				NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo SET FULL YOURSEFT VIDEO");
				childParent.addView(view, fillParams);
				nameChildParent.addView(overlay, columnParams);
			} else {
				childParent.addView(view, cellParams);
				// add overlay view
				nameChildParent.addView(overlay, fullParams);
			}
			column++;
			// After grid cells the row is complete and both layers get their row.
			if (column == grid) {
				NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo created linear =" + childParent.getChildCount() + " " + debug);
				parent.addView(childParent);
				nameParent.addView(nameChildParent);
				column = 0;
				debug = "";
			}
		}

		mainContainer.addView(parent);
		contentContainer.addView(nameParent);
		NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo on finish totalVideoView=" + participantCount);
		// Fixed grids show the matching icon and set each overlay's camera-off state from the
		// meeting's participant list.
		if (fixedLayout) {
			switch (grid) {
				case 2: {
					pollingIcon.setImageResource(R.drawable.layout_2x2);
					break;
				}
				case 3: {
					pollingIcon.setImageResource(R.drawable.layout_3x3);
					break;
				}
				case 4: {
					pollingIcon.setImageResource(R.drawable.layout_4x4);
					break;
				}
			}

			List<MCUMeetingParticipant> participants = meeting.getParticipants().getData();
			for (MCUMeetingParticipant participant: participants) {
				ViewOverlay overlay = overlays.get(participant.getContact().getUserId());
				if (overlay != null) {
					overlay.setCameraOff(participant.getCameraState() != MCUMeetingParticipant.CONTROL_ON);
				}
			}
		}
	}

	// draw video grid layout
	@SuppressWarnings("ResourceType")
	private void drawVertical3Layout(Collection<String> originals, int grid, int amountCell, boolean isPolling) {
		// Same filling rules as drawGridVideo, but the parent lays columns side by side and each
		// column stacks grid cells. Ids therefore fill top to bottom, then left to right. Example:
		// with grid 3, ids 0, 1 and 2 go down the first column. Here both the video and its
		// overlay use rowParams.
		List<String> userIds = new ArrayList<>(originals);
		// Same rules as drawGridVideo; only the orientations and parameters differ.
		if (!isPolling) {
			participantCount = 0;
		}
		// clear all view before add new
		mainContainer.removeAllViews();
		contentContainer.removeAllViews();
		// create main container for video view
		LinearLayout parent = new LinearLayout(activity);
		parent.setLayoutParams(fillParams);
		// The parent is horizontal, so each group of grid cells forms a column.
		parent.setOrientation(LinearLayout.HORIZONTAL);
		parent.setWeightSum(grid);
		// create layout for display name view
		LinearLayout nameParent = new LinearLayout(activity);
		nameParent.setLayoutParams(fillParams);
		nameParent.setOrientation(LinearLayout.HORIZONTAL);
		nameParent.setWeightSum(grid);

		int column = 0;
		int count = 1;
		String debug = " ";
		LinearLayout childParent = null;
		LinearLayout nameChildParent = null;
		for (int i = 0; i < grid * grid; i++) {
			String userId;
			if (userIds.size() > 0 && count <= amountCell
					&& ((i != 1 && !fixedLayout) || grid != 2 || (grid == 2 && (fixedLayout || amountCell == 4)))) {
				userId = userIds.remove(0);
			} else {
				userId = null;
			}
			if (column == 0) {
				childParent = new LinearLayout(activity);
				// Columns share the width through cellParams; inside, rowParams splits the height.
				childParent.setLayoutParams(cellParams);
				childParent.setOrientation(LinearLayout.VERTICAL);
				childParent.setWeightSum(grid);

				nameChildParent = new LinearLayout(activity);
				nameChildParent.setLayoutParams(cellParams);
				nameChildParent.setOrientation(LinearLayout.VERTICAL);
				nameChildParent.setWeightSum(grid);
			}
			ViewOverlay overlay = null;
			if (!TextUtils.isEmpty(userId)) {
				overlay = overlays.get(userId);
				if (overlay != null) {
					ViewParent view = overlay.getParent();
					if (view != null && view instanceof ViewGroup) {
						((ViewGroup) view).removeView(overlay);
					}
					overlay.setVisibility(View.VISIBLE);
				}
			}

			if(overlay == null) {
				overlay = (ViewOverlay)activity.getLayoutInflater().inflate(R.layout.view_camera_off_mcu, null);
				overlay.bindViews();
			}

			if (!TextUtils.isEmpty(userId)) {
				overlays.put(userId, overlay);
				overlay.setDisplayName(userId.equals(localId) ? getContact("me").getDisplayName() : getContact(userId).getDisplayName());
			}

			String targetId = localId.equals(userId) ? "local" : userId;

			View view;
			if (i == 0 && userId != null) {
				//add a fake view when there is no renderer
				view = getRendererById(userId, isPolling);
				if (view != null) {
					if (isPolling && pollingIds.contains(userId) && !pollingIdsOnRunning.contains(userId)) {
						NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo add " +userId+ " to pollingIdsOnRunning");
						pollingIdsOnRunning.add(userId);
					}
					view.setTag(userId);
					((SurfaceViewRenderer) view).setTargetId(targetId);
					if (localId.equals(userId)) removeRenderer((SurfaceViewRenderer) view);
					else  bindRenderer(userId, (SurfaceViewRenderer) view);
					((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
					view.setVisibility(View.VISIBLE);
				} else {
					view = createPlaceholderView(userId);
				}
				count++;
				if (!isPolling) {
					participantCount++;
				}
				debug += " " + view.getTag() + " ";
			} else if (i != 0 && userId != null) {
				view = getRendererById(userId, isPolling);
				if (view != null) {
					if (isPolling && pollingIds.contains(userId) && !pollingIdsOnRunning.contains(userId)) {
						NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawVertical3Layout add " +userId+ " to pollingIdsOnRunning");
						pollingIdsOnRunning.add(userId);
					}
					if (localId.equals(userId)) removeRenderer((SurfaceViewRenderer) view);
					else  bindRenderer(userId, (SurfaceViewRenderer) view);
					((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
					view.setVisibility(View.VISIBLE);
				} else { //userId != null but the participant left, so add a fake view
					NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo ON DRAW VIDEO GRID VIEW " + userId + " left so we need to add a fake view");
					view = createPlaceholderView(userId);
					if (!isPolling) {
						overlay.setVisibility(View.GONE);
					}
				}
				count++;
				if (!isPolling) {
					participantCount++;
				}
				debug += " " + view.getTag() + " ";
			} else {
				view = createEmptyThumbnail();
				overlay.setVisibility(View.GONE);
				if(!fixedLayout && i == 1 && (grid == 2) && (!isPolling)) view.setVisibility(View.GONE);
				debug += " null ";
			}

			// set listener for view video
			view.setOnTouchListener(touchListener);

			// remove attach of  view to parent to add into rootParent view
			ViewParent viewParent =  view.getParent();
			if (viewParent != null && viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(view);
			}
			// The enlarged first tile uses the same parameters as in drawGridVideo.
			if (i == 0 && grid == 2 && amountCell <=3 && !fixedLayout) { //set bigger view for the first video
				NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo SET FULL YOURSEFT VIDEO");
				childParent.addView(view, fillParams);
				nameChildParent.addView(overlay, columnParams);
			} else {
				childParent.addView(view, rowParams);
				// add overlay view
				nameChildParent.addView(overlay, rowParams);
			}
			column++;
			if (column == grid) {
				NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo created linear =" + childParent.getChildCount() + " " + debug);
				parent.addView(childParent);
				nameParent.addView(nameChildParent);
				column = 0;
				debug = "";
			}
		}

		mainContainer.addView(parent);
		contentContainer.addView(nameParent);
		NgnLog.logMonitor(sipSession.getMeetingLog(), "@drawGridVideo on finish totalVideoView=" + participantCount);
		if (fixedLayout) {
			switch (grid) {
				case 2: {
					pollingIcon.setImageResource(R.drawable.layout_2x2);
					break;
				}
				case 3: {
					pollingIcon.setImageResource(R.drawable.layout_3x3);
					break;
				}
				case 4: {
					pollingIcon.setImageResource(R.drawable.layout_4x4);
					break;
				}
			}

			List<MCUMeetingParticipant> participants = meeting.getParticipants().getData();
			for (MCUMeetingParticipant participant: participants) {
				ViewOverlay overlay = overlays.get(participant.getContact().getUserId());
				if (overlay != null) {
					overlay.setCameraOff(participant.getCameraState() != MCUMeetingParticipant.CONTROL_ON);
				}
			}
		}
	}

	/**
	 * Puts the video of a joined participant into the grid without redrawing it. The free slot
	 * comes from findLocationView; the position computed from participantCount is only logged. The
	 * participantCount argument is not used; this.participantCount is.
	 */
	private void addVideoView2Grid(ViewGroup rootParent, ViewGroup nameParent, String tag, int participantCount) {
		int totalView = this.participantCount + 1;
		int index = totalView - 1;
		// In an auto 2x2 grid with fewer than four people, cell 1 is hidden, so the next index
		// skips it.
		if (totalView < 4 && layoutMode == 4 && !fixedLayout) { //the second cell is hidden in this layout, so skip it
			index++;
		}
		int rootCount = (int)Math.sqrt(layoutMode);
		int y = index / rootCount;
		int x = index % rootCount;

		NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid the position has calculated at x="+x+" y="+y);
		// (-1, -1) means the participant is already on the grid (auto mode); null means no free
		// slot.
		GridPosition g = findLocationView(rootParent, tag, false);
		if (g != null) {
			if (g.column == -1 && g.row == -1) {
				NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid session already added to grid in drawGridVideo");
				return;
			}
			int position = g.column;
			int subPosition = g.row;
			NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid View join at position x="+position+" y="+subPosition+" currentLayout="+layoutMode);
			// Second row of name overlays; the four-person rearrangement below writes into it.
			final ViewGroup nameChildParent = (ViewGroup)nameParent.getChildAt(1);
			ViewGroup childParent;
			ViewGroup nameRow;
			// Fourth person in an auto 2x2 grid: the hidden cell (column 1, row 0) is dropped and
			// the enlarged first tile shrinks to a normal cell.
			if (totalView == 4 && layoutMode == 4 && !fixedLayout && position == 1 && subPosition == 0 && !autoHandleDisabled) {
				//change position (1,0) to position (0,1)
				//replace temporary view in position (1,0) to position (0,1)
				childParent = (ViewGroup)rootParent.getChildAt(0);
				NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid AUTO before handle join linear="+childParent.getChildCount()+" must imageView ? "+(childParent.getChildAt(1) instanceof ImageView));
				childParent.removeViewAt(1);
				View firstChild = childParent.getChildAt(0);
				firstChild.setLayoutParams(cellParams);
				nameRow = (ViewGroup)nameParent.getChildAt(0);
				firstChild = nameRow.getChildAt(0);
				firstChild.setLayoutParams(fullParams);
			} else {
				// General case: the placeholder at the slot is removed from its row.
				childParent = (ViewGroup)rootParent.getChildAt(subPosition);
				NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid before handle join linear="+childParent.getChildCount());
				childParent.removeViewAt(position);
				nameRow = (ViewGroup)nameParent.getChildAt(subPosition);
			}

			NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid handle join, removed temporary view linear="+childParent.getChildCount());
			// The local user keeps the "local" target and is routed through the session's local
			// output.
			View view = getRendererById(tag, false);
			if (view != null) {
				if (!localId.equals(tag)) bindRenderer(tag, (SurfaceViewRenderer) view);
				else {
					((SurfaceViewRenderer) view).setTargetId("local");
					view.setTag(tag);
					removeRenderer((SurfaceViewRenderer) view);
				}
				((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
			} else {
				NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid ON HANDLE JOIN " + tag + " not finish but it left ");
				view = createPlaceholderView(tag);
			}
			// set listener for view video
			view.setOnTouchListener(touchListener);

			// remove attach of  view to parent to add into rootParent view
			ViewParent viewParent =  view.getParent();
			if (viewParent != null && viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(view);
			}

			if (totalView == 4 && layoutMode == 4 && !fixedLayout && position == 1 && subPosition == 0 && !autoHandleDisabled) { //join second video from second 0 to position (0,1)
				// Rearrangement trace: rows A,[hidden] and B,C become A,B and C,D. B moves up to
				// row 0, the new video D goes after C.
				final ViewGroup childParentOne = (ViewGroup)rootParent.getChildAt(1);
				View childAtIndex = childParentOne.getChildAt(0);
				childParentOne.removeViewAt(0);
				childParent.addView(childAtIndex, cellParams); //set second video to second view

				childParentOne.addView(view, cellParams); //the last view go to position (1,1)

				// Overlays follow the same move: the hidden overlay takes B's name and camera
				// state, B's old overlay takes C's, C's old one takes D's, and the map is updated
				// to match.
				ViewOverlay lastOverLay = (ViewOverlay)nameRow.getChildAt(1);

				//map the first temporary view one into (1,0) position and remove second video in position (0,1)
				ViewOverlay secondVideoOverlay = overlays.remove(childAtIndex.getTag().toString());

				lastOverLay.setCameraOff(secondVideoOverlay.isCameraOff());
				overlays.put(childAtIndex.getTag().toString(), lastOverLay);

				if (childAtIndex.getTag() == null) {
					Crashlytics.a("Tag of view in position (1,0) null");
				}

				lastOverLay.setDisplayName(getContact(childAtIndex.getTag().toString()).getDisplayName());
				lastOverLay.setVisibility(View.VISIBLE);

				final ViewOverlay mapVideoView = overlays.remove(childParentOne.getChildAt(0).getTag().toString());
				ViewOverlay firstView = (ViewOverlay)nameChildParent.getChildAt(0);
				secondVideoOverlay.setCameraOff(mapVideoView.isCameraOff());
				overlays.put(childParentOne.getChildAt(0).getTag().toString(), secondVideoOverlay);

				if (childParentOne.getChildAt(0).getTag() == null) {
					NgnLog.logMonitor(sipSession.getMeetingLog(), "first linear: "+childParent.getChildAt(0).getTag().toString()+" "+childParent.getChildAt(1).getTag().toString());
					NgnLog.logMonitor(sipSession.getMeetingLog(), "second linear size =" +childParentOne.getChildCount() +" videoView ? "+(childParentOne.getChildAt(0) instanceof SurfaceView));
					Crashlytics.a("Tag of view in position (0,1) null ");
				}

				firstView.setDisplayName(getContact(childParentOne.getChildAt(0).getTag().toString()).getDisplayName());
				firstView.setVisibility(View.VISIBLE);

				ViewOverlay lastView = (ViewOverlay)nameChildParent.getChildAt(1);
				if (view.getTag() == null) {
					Crashlytics.a("Tag of view in position (1,1) null");
				}

				lastView.setDisplayName(getContact(view.getTag().toString()).getDisplayName());
				lastView.setVisibility(View.VISIBLE);
				overlays.put(view.getTag().toString(), lastView);

				MCUMeetingParticipant participant = findParticipantByUserId(view.getTag().toString());
				if (participant != null) {
					lastView.setCameraOff(participant.getCameraState() != MCUMeetingParticipant.CONTROL_ON);
				}


				NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid finished AUTO handle join, linear has added view count="+childParent.getChildCount()+" nextLinear="+childParentOne.getChildCount() + " map = " + overlays.size() );

			} else {
				// The new video goes into the exact slot the placeholder held, with the overlay at
				// the same position.
				childParent.addView(view, position, cellParams);
				ViewOverlay mapLastView = (ViewOverlay)nameRow.getChildAt(position);
				mapLastView.setVisibility(View.VISIBLE);
				mapLastView.setDisplayName(getContact(tag).getDisplayName());
				MCUMeetingParticipant participant = findParticipantByUserId(view.getTag().toString());
				if (participant != null) {
					mapLastView.setCameraOff(participant.getCameraState() != MCUMeetingParticipant.CONTROL_ON);
				}
				overlays.put(tag, mapLastView);
				NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid finished handle join, linear has added view count="+childParent.getChildCount() + " map = " + overlays.size() );
			}

			// During polling the count is handled by the caller.
			if (!autoHandleDisabled) {
				this.participantCount++;
			}
		} else {
			NgnLog.logMonitor(sipSession.getMeetingLog(), "@addVideoView2Grid WRONG SOMETHING (may be grid is added full but increase size)");
		}
	}

    /**
     * Removes the tile of currentTag and closes the gap. In auto mode the cell is first guessed
     * from cellIndex: row cellIndex / side, column cellIndex % side, with the hidden cell skipped
     * in a small 2x2 grid. If that cell is not the matching video, the tile is found by tag.
     * Example: side 3, cellIndex 4 gives row 1, column 1.
     */
    private void removeViewInGrid(ViewGroup container, ViewGroup container2, int pos) {
        ViewGroup currentLinearLayout;
        ViewGroup nextLinearLayout = null;
        int width = (int) Math.sqrt(layoutMode);
        final int x, y;

        if (!autoHandleDisabled) {
            if ((pos + 1 < 4 && layoutMode == 4) && !fixedLayout) {
                cellIndex++;
            }
            int indexX = cellIndex / width;
            int indexY = cellIndex % width;

            View mFocusedView = null;

            try {
                currentLinearLayout = (ViewGroup) container.getChildAt(indexX);
                mFocusedView = currentLinearLayout.getChildAt(indexY);
            } catch (Exception e) {
                // the computed cell may not exist; the view is then looked up by its tag
            }

            // The guess is used only when it is a video surface whose tag equals currentTag.
            if (mFocusedView == null || !(mFocusedView instanceof SurfaceView) || !mFocusedView.getTag().toString().equals(currentTag)) {
                GridPosition pos1 = findLocationView(container, currentTag, true);
                if (pos1 != null) {
                    x = pos1.column;
                    y = pos1.row;
                } else {
                    NgnLog.logMonitor(sipSession.getMeetingLog(), "@removeViewInGrid return: SurfaceView not found");
                    return;
                }
            } else {
                x = indexY;
                y = indexX;
            }
        } else {
            GridPosition pos1 = findLocationView(container, currentTag, true);
            if (pos1 != null) {
                x = pos1.column;
                y = pos1.row;
            } else {
                NgnLog.logMonitor(sipSession.getMeetingLog(), "@removeViewInGrid return: SurfaceView not found");
                return;
            }
        }

        NgnLog.logMonitor(sipSession.getMeetingLog(), "@removeViewInGrid LEFT pos=" + cellIndex + " width=" + width + " x=" + x + " y=" + y);
        // The leaver's overlay leaves the map.
        ViewOverlay removedOverlay = overlays.remove(currentTag);
        currentLinearLayout = (ViewGroup) container.getChildAt(y);
        ViewGroup currentLinearLayout2 = (ViewGroup) container2.getChildAt(y);

        // With four people in an auto 2x2 grid the layout returns to the three-person form:
        // enlarged first tile, hidden cell 1.
        final boolean isFourGrid = participantCount == 4 && layoutMode == 4 && !fixedLayout;
        if (isFourGrid && !autoHandleDisabled) {
            // Two-by-two grid: move the remaining tiles so that the empty cell ends up last
            View leftView = ((ViewGroup) container.getChildAt(0)).getChildAt(0);
            // The first tile and its overlay get the enlarged parameters again.
            leftView.setLayoutParams(fillParams);
            View rightView = ((ViewGroup) container2.getChildAt(0)).getChildAt(0);
            rightView.setLayoutParams(columnParams);
            View hiddenView = createEmptyThumbnail();
            hiddenView.setOnTouchListener(this.touchListener);

            // Top-right leaver: its cell becomes the hidden cell.
            if (y == 0 && x == 1) {
                currentLinearLayout.removeViewAt(x);
                currentLinearLayout.addView(hiddenView, cellParams);
                removedOverlay.setVisibility(View.GONE);
                removedOverlay.clear();
            } else if (y == 1 && x == 0) {
                // Bottom-left leaver: the top-right tile moves into its place and the top-right
                // becomes hidden; the leaver's overlay is reused for the moved tile.
                currentLinearLayout.removeViewAt(x);
                ViewGroup firstLinearLayout = (ViewGroup) container.getChildAt(0);
                View leftOView = firstLinearLayout.getChildAt(1);
                firstLinearLayout.removeViewAt(1);
                firstLinearLayout.addView(hiddenView, cellParams);

                currentLinearLayout.addView(leftOView, x, cellParams);
                NgnLog.logMonitor(sipSession.getMeetingLog(), "@removeViewInGrid AUTO after handleLeft firstLinear count=" + firstLinearLayout.getChildCount());

                ViewOverlay removedLeftOverlay = overlays.remove(leftOView.getTag().toString());
                removedLeftOverlay.setVisibility(View.GONE);
                removedOverlay.setDisplayName(removedLeftOverlay.getDisplayName());
                removedOverlay.setCameraOff(removedLeftOverlay.isCameraOff());

                removedLeftOverlay.clear();
                overlays.put(leftOView.getTag().toString(), removedOverlay);
            } else if (y == 1 && x == 1) {
                // Bottom-right leaver: the top-right tile goes to the bottom-left, the old
                // bottom-left tile shifts right, and overlays are relabelled so each name stays
                // with its video.
                currentLinearLayout.removeViewAt(x);
                ViewGroup firstLinearLayout = (ViewGroup) container.getChildAt(0);
                View rightOView = firstLinearLayout.getChildAt(1);
                firstLinearLayout.removeViewAt(1);
                firstLinearLayout.addView(hiddenView, cellParams);

                currentLinearLayout.addView(rightOView, 0, cellParams);
                NgnLog.logMonitor(sipSession.getMeetingLog(), "@removeViewInGrid AUTO after handleLeft firstLinear count=" + firstLinearLayout.getChildCount());

                ViewOverlay removedRightOverlay = overlays.remove(rightOView.getTag().toString());
                ViewOverlay leftOverlay = overlays.remove(currentLinearLayout.getChildAt(1).getTag().toString());

                removedRightOverlay.setVisibility(View.GONE);
                removedOverlay.setDisplayName(leftOverlay.getDisplayName());
                removedOverlay.setCameraOff(leftOverlay.isCameraOff());
                overlays.put(currentLinearLayout.getChildAt(1).getTag().toString(), removedOverlay);
                leftOverlay.setDisplayName(removedRightOverlay.getDisplayName());
                leftOverlay.setCameraOff(removedRightOverlay.isCameraOff());
                removedRightOverlay.clear();
                overlays.put(rightOView.getTag().toString(), leftOverlay);
            }
            NgnLog.logMonitor(sipSession.getMeetingLog(), "@removeViewInGrid finished handle remove AUTO after handleLeft" + " currentLinea count=" + currentLinearLayout.getChildCount() + " currentLayout=" + layoutMode);
        } else {
            // General case: the cell and its overlay are removed, then each later row gives its
            // first tile to the end of the previous row and an empty tile closes the last row.
            // Example 3x3: removing column 1 of row 0 turns A,B,C / D,E,F / G into A,C,D / E,F,G /
            // empty.
            currentLinearLayout.removeViewAt(x);
            currentLinearLayout2.removeViewAt(x);
            View newView = createEmptyThumbnail();

            View currentEmptyView = activity.getLayoutInflater().inflate(R.layout.view_camera_off_mcu, null);
            ((ViewOverlay) currentEmptyView).bindViews();
            currentEmptyView.setVisibility(View.GONE);

            newView.setOnTouchListener(touchListener);

            if (y < container.getChildCount() - 1) {
                ViewGroup nextLinearLayout2 = null;
                for (int i = y; i < container.getChildCount() - 1; i++) {
                    nextLinearLayout2 = (ViewGroup) container.getChildAt(i + 1);
                    View eView = nextLinearLayout2.getChildAt(0);
                    nextLinearLayout2.removeViewAt(0);
                    currentLinearLayout.addView(eView, cellParams);
                    currentLinearLayout = nextLinearLayout2;
                }

                nextLinearLayout2.addView(newView, cellParams);

                NgnLog.logMonitor(sipSession.getMeetingLog(), "@removeViewInGrid after handleLeft nextLinear count=" + nextLinearLayout2.getChildCount() + " currentLinear count=" + currentLinearLayout.getChildCount() + " currentLayout=" + layoutMode);

                // Overlay rows are shifted the same way so names stay with their videos.
                for (int j = y; j < container2.getChildCount() - 1; j++) {
                    nextLinearLayout = (ViewGroup) container2.getChildAt(j + 1);
                    View eView2 = nextLinearLayout.getChildAt(0);
                    nextLinearLayout.removeViewAt(0);
                    currentLinearLayout2.addView(eView2, fullParams);
                    currentLinearLayout2 = nextLinearLayout;
                }
                nextLinearLayout.addView(currentEmptyView, fullParams);
            } else {
                currentLinearLayout.addView(newView, cellParams);
                currentLinearLayout2.addView(currentEmptyView, fullParams);
                NgnLog.logMonitor(sipSession.getMeetingLog(), "@removeViewInGrid after handleLeft currentLinear count=" + currentLinearLayout.getChildCount() + " currentLayout=" + layoutMode);
            }

            NgnLog.logMonitor(sipSession.getMeetingLog(), "@removeViewInGrid finished handle remove");
        }

        // cellIndex is reset so the next removal starts from a new index.
        participantCount--;
        cellIndex = -1;
    }

    /**
     * During polling, swaps a fixed participant between video and placeholder. isVideo true finds
     * their video and puts a placeholder in its cell; false finds the placeholder by tag and puts
     * the renderer back, bound to its stream.
     */
    private void replaceViewOnPolling(ViewGroup container, String mFocusingId, boolean isVideo) {
        GridPosition position = findLocationView(container, mFocusingId, isVideo);
        if (position != null) {
            int x = position.column;
            int y = position.row;
            NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleReplaceViewOnPolling x=" + x + " y=" + y + " isVideo = " + isVideo + " mFocusingId = " + mFocusingId);
            ViewGroup linearLayout = (ViewGroup) container.getChildAt(y);
            linearLayout.removeViewAt(x);
            View view;
            if (isVideo) {
                view = createPlaceholderView(mFocusingId);
                view.setOnTouchListener(this.touchListener);
                linearLayout.addView(view, x, cellParams);
            } else {
                SurfaceViewRenderer renderer = getRendererById(mFocusingId, true);
                ViewParent parent = renderer.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(renderer);
                }
                renderer.setOnTouchListener(this.touchListener);
                // In a 2x2 grid, the top-left cell takes fillParams when extraCount plus the
                // fixed participants is 3.
                linearLayout.addView(renderer, x, layoutMode == 4 && x == 0 && y == 0 && extraCount + fixedParticipants.size() == 3 ? (fillParams) : cellParams);
                bindRenderer(mFocusingId, renderer);
            }
        } else {
            NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleReplaceViewOnPolling return: SurfaceView not found " + mFocusingId);
        }
    }

    /**
     * Returns (column, row). With isVideo it finds the tile tagged with the id. Without it, a tile
     * with the id is returned as (-1, -1) in auto mode or as its position while polling; otherwise
     * a free untagged image is searched with rules for the 2x2 grid and for polling.
     */
    private GridPosition findLocationView(ViewGroup container, String tag, boolean isVideo) {
        ViewGroup linearLayout;
        GridPosition position = null;
        GridPosition tmpPosition = null;
        for (int y = 0; y < container.getChildCount(); y++) {
            linearLayout = (ViewGroup) container.getChildAt(y);
            for (int x = 0; x < linearLayout.getChildCount(); x++) {
                View view = linearLayout.getChildAt(x);
                Log.e("mon", "@findLocationView x = " + x + " y = " + y + " tag ? " + (view.getTag() != null ? view.getTag().toString() : "null"));
                if (isVideo && (view.getTag() != null && view.getTag().toString().equals(tag))) {
                    return new GridPosition(x, y);
                }

                if (!isVideo && (view.getTag() != null && view.getTag().toString().equals(tag))) {
                    if (!this.autoHandleDisabled) {
                        return new GridPosition(-1, -1);
                    }
                    Log.e("mon", "@findLocationView #1");
                    return new GridPosition(x, y);
                }

                if (!isVideo) {
                    if ((view instanceof ImageView && view.getTag() == null)) {
                        if ((layoutMode == 4 && !this.autoHandleDisabled)
                                || (layoutMode == 4 && this.autoHandleDisabled && extraCount + fixedParticipants.size() == 3)) {
                            if (this.autoHandleDisabled && fixedParticipants.size() == 1 && y == 1) {
                                Log.e("mon", "@findLocationView #3");
                                return new GridPosition(x, y);
                            } else if (this.autoHandleDisabled && fixedParticipants.size() == 2) {
                                Log.e("mon", "@findLocationView #4");
                                return new GridPosition(1, 1);
                            }

                            // Auto 2x2 trace with two people: cells are A, hidden, B, empty. The
                            // first free cell is recorded as position, the later one as
                            // tmpPosition, and tmpPosition (column 1, row 1) is returned so a
                            // third person lands after B. With three people the first free cell,
                            // the hidden one, is returned.
                            if ((participantCount == 3 || participantCount == 2) && position == null) {
                                position = new GridPosition(x, y);
                            } else if (participantCount == 2) {
                                tmpPosition = new GridPosition(x, y);
                            }
                        } else if (layoutMode == 4 && this.autoHandleDisabled && extraCount + fixedParticipants.size() == 4
                                && extraCount == 1) {
                            Log.e("mon", "@findLocationView #5");
                            return new GridPosition(1, 1);
                        } else if (layoutMode == 4 && this.autoHandleDisabled && extraCount + fixedParticipants.size() == 2
                                && extraCount == 1) {
                            Log.e("mon", "@findLocationView #6");
                            return new GridPosition(0, 1);
                        } else if (layoutMode == 4 && !this.autoHandleDisabled) {
                            // keep searching
                        } else if (this.autoHandleDisabled && fixedParticipants.size() > 1) {
                            // Slot index = fixed + running polling ids - 1, returned as (index %
                            // side, index / side). Example: side 3, two fixed, two running gives
                            // index 3, column 0, row 1.
                            Log.e("mon", "@findLocationView #7");
                            int width = (int) Math.sqrt(layoutMode);
                            int columnIndex = (fixedParticipants.size() + pollingIdsOnRunning.size() - 1) / width;
                            int rowIndex = (fixedParticipants.size() + pollingIdsOnRunning.size() - 1) % width;
                            return new GridPosition(rowIndex, columnIndex);
                        } else {
                            return new GridPosition(x, y);
                        }
                    }
                }
            }
        }

        // The 2x2 searches end here; any other layout that found no free cell returns null.
        if (layoutMode == 4 && participantCount == 3) {
            return position;
        } else if (layoutMode == 4 && participantCount == 2 && !fixedLayout) {
            if (tmpPosition != null) {
                return tmpPosition;
            }
        } else if (layoutMode == 4 && participantCount == 2 && fixedLayout) {
            return position;
        }
        return null;
    }

    /**
     * Removes a participant who left. Unknown indexes and the local user are ignored.
     */
    private synchronized void handleLeftUser(String userId, int index, int total, String extra) {
        NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleLeftUser EXTRA = " + userId);
        if (index == -1 || userId.equals(localId)) {
            return;
        }

        // Non-chairman: the leaver's thumbnail goes, and the strip hides when one item or none
        // remains.
        if (!isChairman) {
            updateThumbnails(null, userId, total);
            if (thumbnailContainer.getChildCount() <= 1) {
                thumbnailContainer.setVisibility(View.GONE);
            }
        } else {
            // Stored for removeViewInGrid.
            cellIndex = index;
            currentTag = userId;
            // If the leaver was enlarged, the enlarged surface is removed and the grid shown
            // again.
            if (destroyed && focusId.equals(userId) && layoutMode >= 4) {
                for (int i = 0; i < mainContainer.getChildCount(); i++) {
                    View child = mainContainer.getChildAt(i);
                    if (child instanceof SurfaceView) {
                        mainContainer.removeView(child);
                        break;
                    }
                }

                destroyed = false;
                statusText.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
            }

            // total + 1 is passed as the session count.
            handleSwitchViewNewLayout(null, false, total + 1, 0, extra);
        }
    }

    // Places the tile of a user who joined the meeting.
    private synchronized void handleJoinedUser(String focus, int index, int total, String extra) {
        NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleJoinedUser focus = " + focus + ", index=" + index + ", total=" + total);
        View newView = null;
        // The renderer comes from NOTIFY processing, which creates it before calling here.
        SurfaceViewRenderer mFocusRenderer = findRemoteRenderer(focus);

        if (mFocusRenderer != null) {
            int prevJoinedIndex = joinedIndex;
            bindRenderer(focus, mFocusRenderer);
            newView = mFocusRenderer;
        } else {
            // Without a renderer the chairman gets a placeholder only for indexes above 2; smaller
            // indexes pass a null view.
            if (this.isChairman && index > 2) {
                newView = createPlaceholderView(focus);
            }
        }

        // Non-chairman: the video goes into the strip, and when the strip holds exactly two
        // children it becomes the big view.
        if (!isChairman) {
            updateThumbnails(newView, null, total);
            if (thumbnailContainer.getChildCount() == 2) {
                handleSwitchView(newView);
            }
        } else {
            if (newView != null) {
                newView.setOnTouchListener(this.touchListener);
            }
            handleSwitchViewNewLayout(newView, true, total + 1, 0, extra);
        }
    }

    /**
     * "me" or an empty number gives a new contact built from the user's own profile each call;
     * other numbers are looked up once and cached.
     */
    private NgnContact getContact(String number) {
        NgnContact contact;
        if (TextUtils.isEmpty(number) || number.equals("me")) {
            AccountInfo mAccountInfo = ProfileManager.getInstance().getProfile();
            contact = new NgnContact(mAccountInfo.getUserId(), mAccountInfo.getName());
        } else {
            contact = contacts.get(number);
            if (contact == null) {
                contact = contactLookup.getContactByNumber(number);
                contacts.put(number, contact);
            }
        }
        return contact;
    }


    /**
     * Ends the meeting on this device. The isBusy flag makes it run once.
     */
    private void onTerminated(boolean error) {
        NgnLog.logMonitor(sipSession.getMeetingLog(), "@onTerminated **************************** active=" + error);

        if (this.isBusy.get()) {
            return;
        }
        this.isBusy.set(true);
        this.finishing = true;
        CallManager.pendingNumber = null;

        // Every renderer is released and dropped before the session is hung up.
        if (this.localRenderer != null) {
            this.localRenderer.setOnTouchListener(null);
            this.localRenderer.release();
            this.localRenderer = null;
        }

        if (this.remoteRenderers != null) {
            for (Map.Entry<String, SurfaceViewRenderer> statusEntry : this.remoteRenderers.entrySet()) {
                if (statusEntry.getValue() != null) {
                    statusEntry.getValue().setOnTouchListener(null);
                    statusEntry.getValue().release();
                }
            }
            this.remoteRenderers.clear();
        }

        if (this.remoteRenderer != null) {
            this.remoteRenderer.setOnTouchListener(null);
            this.remoteRenderer.release();
            this.remoteRenderer = null;
        }

        if (this.focusRenderer != null) {
            this.focusRenderer.setOnTouchListener(null);
            this.focusRenderer.release();
            this.focusRenderer = null;
        }

        // In the ViewTermwait state the teardown stops after releasing renderers.
        if (this.viewType == ViewType.ViewTermwait) {
            return;
        }

        // Hangs up, marks the session TERMINATED and turns the stack's speaker flag off;
        // finishTask closes the screen 1 second later.
        this.sipSession.hangup();
        this.sipSession.setState(NgnInviteSession.InviteState.TERMINATED);

        SipStack.b("speaker_on", 0);
        try {
            this.finishTimer = new Timer();
            this.finishTimer.schedule(finishTask, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The duration clock stops.
        try {
            if (this.durationTimer != null) {
                this.durationTask.cancel();
                this.durationTimer.cancel();
                this.durationTimer.purge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (error) {
            this.showTryingState(getString(R.string.string_call_terminated));
        }

        // History is refreshed; without a meeting record nothing more is done.
        HistoryManager historyManager = getCore().getHistoryManager();
        historyManager.notifyCallUpdate();
        if (this.meeting == null) {
            return;
        }

        // The meeting becomes History for the chairman or when the user did not leave through
        // leaveMeeting.
        if (this.localId.equals(meeting.getChairmanId()) || !this.isHost) {
            meeting.setStatus(MCUMeeting.Status.History);
            historyManager.applyMeetingAction(meeting, "modify");
        }

        // Text after a "#" is dropped before ending the meeting. Example: "12345#7" becomes
        // "12345".
        String entered = sipSession.getRemoteParty();
        int posHash = entered.indexOf("#");
        if (posHash > -1) {
            entered = entered.substring(0, posHash);
        }
        getCore().endMeeting(entered);

        // Group chat clean-up runs on a background thread. In that build only the chairman leaves
        // the room and only when it is open; otherwise the room is always left and its bookmark
        // deleted when this side placed the call.
        final String groupJid = ChatUtils.toGroupJid(entered);
        final String chairmanId = meeting.getChairmanId();
        final boolean firstJoined = sipSession.isOutgoing();
        AsyncTaskUtil.executeSerial(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (EsfpProject.isEsfpBuild()) {
                    if (!hasChatRoom(groupJid)) {
                        return true;
                    }
                    if (chairmanId.equals(AppEngine.getInstance().getImpi())) {
                        new GroupChatSession(groupJid).leaveChat();
                    }
                } else {
                    new GroupChatSession(groupJid).leaveChat();
                    DebugLog.logGroupChat("SCREENGROUPCALL @onTerminated isFirstJoined?" + firstJoined);
                    if (firstJoined) {
                        BookmarkManager.getInstance().deleteBookmark(groupJid, false);
                    }
                }

                return true;

            }
        }, new Void[0]);
    }


    /**
     * Chooses the first view from the session state: trying for calls still ringing or connecting,
     * the call view when in call, and the terminated state otherwise.
     */
    private void handleInviteState() {
        switch (sipSession.getState()) {
            case EARLY_MEDIA:
            case INPROGRESS:
            case REMOTE_RINGING:
            case INCOMING: {
                this.showTryingView((NgnInviteEventTypes) null);
                break;
            }
            case INCALL: {
                this.loadCallView();
                break;
            }
            default: {
                this.resetCallViews();
                break;
            }
        }
    }

    // Shows the trying view and, while the call is in progress, schedules the leave timeout.
    private void showTryingView(NgnInviteEventTypes types) {
        boolean showHangup = false;

        // The trying view is inflated only the first time; later calls only update its state.
        if (this.viewType == ViewType.ViewNone) {
            this.tryingView = this.inflater.inflate(R.layout.view_trying_groupcall, null);

            ((TextView) (tryingView.findViewById(R.id.title))).setText(meeting.getTitle());
            ((TextView) (tryingView.findViewById(R.id.sub_title))).setText(sipSession.getRemoteParty());

            // hangup event handler
            tryingView.findViewById(R.id.hangup_call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBusy.get()) {
                        return;
                    }
                    v.setClickable(false);
                    leaveMeeting();
                }
            });

            this.showRootView(this.tryingView, ViewType.ViewTrying);
        }

        // Action codes: 1 incoming, 2 in progress, 3 ringing, 0 anything else.
        // Without an event the state comes from the ordinal of the session's invite state.
        int actionType;
        if (types != null) {
            switch (types) {
                case INCOMING:
                    actionType = 1;
                    break;
                case INPROGRESS:
                    actionType = 2;
                    break;
                case RINGING:
                    actionType = 3;
                    break;
                default:
                    actionType = 0;
                    break;
            }
        } else {
            switch (sipSession.getState().ordinal()) {
                case 1:
                    actionType = 1;
                    break;
                case 2:
                    actionType = 2;
                    showHangup = true;
                    break;
                case 3:
                    actionType = 3;
                    break;
                default:
                    actionType = 0;
                    break;
            }
        }

        // The leave timeout is scheduled only when no event was passed and the session's invite
        // state is at ordinal 2. isHangingUp makes sure it is scheduled once.
        if (actionType != 1 && actionType == 2 && showHangup && !this.isHangingUp.get()) {
            this.isHangingUp.set(true);
            this.scheduleLeaveTimeout();
        }
    }

	/**
	 * Plain pair of ints.
	 */
	class IntPair {
		public int first;
		public int second;

		public IntPair(int first, int second) {
			this.first = first;
			this.second = second;
		}
	}

	/**
	 * Builds the video in-call layout. The order matters: controls are bound before the grid or
	 * name container is chosen, focusRenderer is set up before the local renderer is placed, and
	 * the root view is shown last.
	 */
	private void setupGroupCallView() {
		updateOrientation();
		emptyView = inflater.inflate(R.layout.view_incall_group, null);
		// Main video container
		mainContainer = (ViewGroup) emptyView
				.findViewById(R.id.incall_video_remote);
		bindCallControls(emptyView);

		// Non-chairman users get the thumbnail strip sizes; the chairman gets the name overlay
		// container.
		if (!isChairman) {
			initGridLayout(emptyView);
		} else {
			contentContainer = (ViewGroup) emptyView
					.findViewById(R.id.incall_name_remote);
		}

		durationText = (TextView) emptyView
				.findViewById(R.id.incall_duration);
		statusText = (TextView) emptyView
				.findViewById(R.id.incall_viewing_video);
		statusText.setText(getContact("me")
				.getDisplayName());
		// Non-chairman users see the focused name in statusText.
		if (!isChairman) {
			statusText.setVisibility(View.VISIBLE);
			focusedNameView = statusText;
		}
		statusText2 = (TextView) emptyView
				.findViewById(R.id.incall_tv_unseen_message);

		remoteIndicator = (ImageView) emptyView
				.findViewById(R.id.showLocalPreview);
		// Slides the preview in from the left over 300 ms and hides the indicator.
		remoteIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int w = focusRenderer.getWidth();
				float x = (float) UiHelper.dpToPx(activity, 16.0f);
				// Both start one view width off the left edge and are moved to 0 by the animator.
				deleteLocalRendererButton.setX(-localRenderer.getWidth());
				deleteLocalRendererButton.setY(0);
				focusRenderer.setX(-focusRenderer.getWidth());
				focusRenderer.setY(0);
				// Slide the preview in from the left edge
				ValueAnimator anim = ValueAnimator.ofFloat(focusRenderer.getX(), 0);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						deleteLocalRendererButton.setX((float) animation.getAnimatedValue());
						focusRenderer.setX((float) animation.getAnimatedValue());
					}
				});
				anim.setDuration(300);
				anim.start();
				deleteLocalRendererButton.setVisibility(View.VISIBLE);
				focusRenderer.setVisibility(View.VISIBLE);
				remoteIndicator.setVisibility(View.INVISIBLE);
			}
		});
		deleteLocalRendererButton = (ImageView) emptyView
				.findViewById(R.id.delete_local_renderer);
		// Hides the preview and shows the indicator again.
		deleteLocalRendererButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showControls();
				focusRenderer.setVisibility(View.GONE);
				deleteLocalRendererButton.setVisibility(View.GONE);
				remoteIndicator.setVisibility(View.VISIBLE);
			}
		});
		tryingView = emptyView.findViewById(R.id.requestingPollVideo);
		controlsView = emptyView.findViewById(R.id.incall_video_control);

		// Chat room and badge are set up before the popup menu.
		openGroupChat();
		updateUnreadBadge();
		setupMenu();

		createOverlayRenderer();
		mainContainer.removeAllViews();
		contentView = null;
		mainContainer.setKeepScreenOn(true);

		// The local renderer starts as the main view, tagged with localId.
		contentView = localRenderer;
		if (contentView != null) {
			ViewParent vp = contentView.getParent();
			if (vp != null && vp instanceof ViewGroup) {
				((ViewGroup) vp).removeView(contentView);
			}
			String uri = localId;
			contentView.setTag(uri);
			mainContainer.addView(contentView);
			// The chairman's tile reacts to taps through the gesture detector; for other users the
			// big view is a tappable thumbnail and a hidden name placeholder joins the strip.
			if (isChairman) {
				contentView.setOnTouchListener(touchListener);
			} else {
				focusedUri = uri;
				contentView.setOnClickListener(thumbnailClickListener);
				addThumbnail(createNameView(0, contentView));
			}
		}

		if (isChairman) {

			cellParams.weight = 1f;
			rowParams.weight = 1f;
			// Gestures exist only for the chairman.
			gestureDetector = new GestureDetector(this,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onDoubleTap(MotionEvent event) {
							// Double tap does nothing while polling.
							if (autoHandleDisabled) {
								return super.onDoubleTap(event);
							}
							// Outside a share, double tap enlarges the last touched tile, but only
							// when the lock is idle, the layout is fixed or more than two tiles
							// exist, and the meeting is not ending. Example: participantCount 3
							// gives 2 > 1, allowed; 2 is not.
							if (!fullscreen) {
								int participantCount = ScreenGroupCall.this.participantCount - 1;
								Log.e("mon", "viewIDOnTap=" + (focusId != null)
										+ " isHandle="
										+ ScreenGroupCall.this.isLayoutIdle()
										+ " isFixedLayout=" + fixedLayout
										+ " consumerCount="
										+ participantCount);
								if (focusId != null
										&& ScreenGroupCall.this.isLayoutIdle()
										&& (fixedLayout || participantCount > 1)
										&& !finishing) {
									ScreenGroupCall.this.handleLayoutEvent(false,
											false, null, -1, 0, "");
								}
							} else {
								// During a share a double tap switches between minimum and maximum
								// zoom, only after the renderer itself was touched.
								if (!isTouchMoved) {
									return super.onDoubleTap(event);
								}
								// Toggle between the two zoom levels
								if (currentZoom == currentZoom2){
									currentZoom = maxZoom;
								} else {
									currentZoom = currentZoom2;
								}
								appliedZoom = currentZoom;
								remoteRenderer.setEglScale(currentZoom);
							}

							return super.onDoubleTap(event);
						}

						@Override
						public boolean onSingleTapConfirmed(MotionEvent e) {
							// Taps on the share preview do not toggle the controls.
							if (fullscreen && isTouchActive) {
								return super.onSingleTapConfirmed(e);
							}
							if (controlsVisible) {
								hideControls();
							} else {
								showControls();
							}
							controlsVisible = !controlsVisible;
							return super.onSingleTapConfirmed(e);
						}

						@Override
						public void onLongPress(MotionEvent e) {
							super.onLongPress(e);
						}
					});
		}

		showRootView(emptyView, ViewType.ViewInCall);

		showControls();
	}

	/**
	 * Audio-only layout: own avatar first, then one per session participant, with title and chat
	 * badge.
	 */
	private void setupAudioCallView() {
		audioLayout = inflater.inflate(R.layout.view_incall_group_audio, null);
		bindCallControls(audioLayout);

		thumbnailScroll = (HorizontalScrollView) audioLayout
				.findViewById(R.id.hsv);
		thumbnailContainer = (ViewGroup) audioLayout
				.findViewById(R.id.container);

		appendThumbnail(createAvatarView("me"));
		// Entries are removed from the returned list as they are added.
		List<String> participants = sipSession.getParticipants();
		while (participants.size() > 0) {
			String id = participants.remove(0);
			appendThumbnail(createAvatarView(id));
		}

		durationText = (TextView) audioLayout
				.findViewById(R.id.incall_duration);
		statusText2 = (TextView) audioLayout
				.findViewById(R.id.incall_tv_unseen_message);
		((TextView) audioLayout.findViewById(R.id.title)).setText(meeting
				.getTitle());

		openGroupChat();
		updateUnreadBadge();

		showRootView(audioLayout, ViewType.ViewInCall);
	}

	/**
	 * Toggles the enlarged view of focusId. Entering: outside polling every other binding is
	 * removed, and the stream is bound to focusRenderer. Leaving: the stream goes back to its grid
	 * tile.
	 */
	private synchronized void toggleFullScreen() {
		NgnLog.logMonitor(sipSession.getMeetingLog(), "@handleDoubleTap sessionID=" + focusId
				+ " isFullScreen=" + isFullScreen);
		boolean wasFullScreen = isFullScreen;
		if (!wasFullScreen) {
			// Show the focused participant in the enlarged renderer
			if (!autoHandleDisabled) {
				// Only while not polling are all other bindings removed.
				sipSession.setLocalVideoRenderer((VideoRenderer.Callbacks) null);
				detachRemoteRenderers();
			}
			// The local check uses the unprefixed IMPI here.
			if (focusId.equalsIgnoreCase(AppEngine.getInstance().getImpi())) {
				sipSession.setLocalVideoRenderer(focusRenderer);
			} else {
				sipSession.bindRemoteViewFor(focusId, focusRenderer);
			}
			focusRenderer.setLayoutParams(relativeFillParams);
			focusRenderer.setBackgroundColor(Color.BLACK);
			focusRenderer.setVisibility(View.VISIBLE);
			focusRenderer.bringToFront();
			controlsView.bringToFront();
			statusText.setText(getContact(focusId.equals(localId) ? "me" : focusId)
					.getDisplayName());
		} else {
			// Give the stream back to its normal renderer
			if (focusId.equalsIgnoreCase(AppEngine.getInstance().getImpi())) {
				// Before rebinding, the enlarged binding is cleared.
				sipSession.setLocalVideoRenderer((VideoRenderer.Callbacks) null);
			} else {
				sipSession.bindRemoteViewFor(focusId, (VideoRenderer.Callbacks) null);
			}
			// Outside polling all bindings come back; while polling only the one stream returns to
			// its renderer.
			if (!autoHandleDisabled) {
				sipSession.setLocalVideoRenderer(localRenderer);
				attachRemoteRenderers();
			} else if (focusId.equals(localId)) {
				sipSession.setLocalVideoRenderer(getRendererById(focusId, false));
			} else {
				sipSession.bindRemoteViewFor(focusId, getRendererById(focusId, false));
			}
			focusRenderer.setVisibility(View.GONE);
			mainContainer.bringToFront();
			contentContainer.bringToFront();
			controlsView.bringToFront();
		}
		emptyView.invalidate();
		// The flag flips after the views change; statusText and the name overlays follow it.
		isFullScreen ^= true;
		statusText.setVisibility(isFullScreen ? View.VISIBLE : View.GONE);
		contentContainer.setVisibility(!isFullScreen ? View.VISIBLE : View.GONE);
	}

	/**
	 * Finds and wires the shared controls inside the given root layout. Some controls exist only
	 * for video calls or for the chairman.
	 */
	private void bindCallControls(View root) {
		root.findViewById(R.id.hangup_call).setOnClickListener(callControlClickListener);
		root.findViewById(R.id.hide_call).setOnClickListener(callControlClickListener);

		// overlayView and headerView both refer to the speaker control.
		overlayView = headerView = root.findViewById(R.id.incall_control_speaker);
		microphoneButton = (ImageView) root
				.findViewById(R.id.incall_control_microphone);
		microphoneButton.setOnClickListener(callControlClickListener);
		microphoneButton.setSelected(sipSession.isMicrophoneMute());

		// This field holds the invite control: in a call it toggles the participant popup, outside
		// one it opens the contact picker.
		hangupButton = (ImageView) root
				.findViewById(R.id.incall_control_invite);
		bottomBar = root
				.findViewById(R.id.top_control);
		// Outside a video call the control's parent is made visible instead.
		if (isInCall) {
			hangupButton.setVisibility(View.VISIBLE);
		} else {
			((View) hangupButton.getParent()).setVisibility(View.VISIBLE);
		}
		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				if (isInCall && isChairman) {
					if (layoutPopup.isShowing()) {
						layoutPopup.dismiss();
					}
				}
				if (isInCall) {
					if (!contextMenu.isShowing()) {
						contextMenu.show(bottomBar);
					} else {
						contextMenu.dismiss();
					}

				} else {
					openContactPicker(ScreenGroupCall.this.meeting);
				}
			}
		});

		chatButton = (ImageView) root
				.findViewById(R.id.incall_control_chat);
		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				if (isInCall && isChairman) {
					if (layoutPopup.isShowing()) {
						layoutPopup.dismiss();
					}
				}

				openChat();
			}
		});

		if (isInCall) {
			cameraButton = (ImageView) root
					.findViewById(R.id.incall_control_video);
			cameraOffIcon = (ImageView) root
					.findViewById(R.id.incall_control_video_lock);
			microphoneLockButton = (ImageView) root
					.findViewById(R.id.incall_control_microphone_lock);
			cameraButton.setOnClickListener(callControlClickListener);
			// The camera button is selected when video is not sent.
			boolean isCameraOn = !sipSession.isSendingVideo();
			cameraButton.setSelected(isCameraOn);

			switchCameraButton = (ImageView) root
					.findViewById(R.id.incall_switch_camera);
			switchCameraButton.setOnClickListener(callControlClickListener);
		}

		// The chairman gets the layout popup with Auto, 2x2, 3x3 and 4x4.
		if (isChairman) {
			View popupView = inflater.inflate(
					R.layout.popup_layout_controls, null);
			layoutPopup = new PopupWindow(popupView,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			popupView.findViewById(R.id.btnAuto).setOnClickListener(
					callControlClickListener);
			popupView.findViewById(R.id.layout2x2).setOnClickListener(
					callControlClickListener);
			popupView.findViewById(R.id.layout3x3).setOnClickListener(
					callControlClickListener);
			popupView.findViewById(R.id.layout4x4).setOnClickListener(
					callControlClickListener);
			pollingIcon = (ImageView) root
					.findViewById(R.id.incall_control_switchlayout);
			pollingIcon.setOnClickListener(callControlClickListener);
		}
	}

	/**
	 * Any key press shows the controls before normal handling.
	 */
	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {

		if (!this.controlsVisible) {
			showControls();
			this.controlsVisible = true;
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
	}

	@SuppressWarnings("unchecked")
	private void openContactPicker(MCUMeeting meeting) {
		// Same picker request as the popup's add button, request code 201.
		Intent intent = new Intent(this, ScreenContactPicker.class);
		intent.putExtra("multiple", true);
		intent.putExtra("add", true);
		if (sipSession.hasRemoteUri() && meeting != null) {
			List<MCUMeetingParticipant> participants = meeting
					.getParticipants().getData();
			List participantList = new ArrayList<>(
					participants.size());
			for (MCUMeetingParticipant participant : participants) {
				participantList.add(participant.getContact());
			}

			Bundle bundle = new Bundle();
			bundle.putSerializable("init_contacts", (Serializable) participantList);
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, 201);
	}

	/**
	 * After a successful switch the preview is mirrored only for the front camera; failures show a
	 * toast.
	 */
	private void setupCameraSwitch() {
		sipSession.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
			@Override
			public void onCameraSwitchDone(boolean isFrontCamera) {
				localRenderer.setMirror(isFrontCamera);
			}

			@Override
			public void onCameraSwitchError(String errorDescription) {
				UiHelper.showToast(ScreenGroupCall.this.getBaseContext(),
						"Opps, switching camera unsuccessfully! "
								+ errorDescription, Toast.LENGTH_SHORT);
			}
		});
	}

	private void toggleVideo() {
		final boolean isSending = sipSession.isSendingVideo();
		sipSession.updateSendingVideo(!isSending);
	}

	/**
	 * Flips the speaker without checking the headset flag.
	 */
	private void toggleMode() {
		speakerEnabled ^= true;
		applySpeakerState();
	}

	private void setAudioMuted(boolean muted) {
		sipSession.setMicrophoneMute(muted);
	}

	/**
	 * Cancels the pending auto-hide and any running fade before showing the controls.
	 */
	private void showControls() {
		handler.removeCallbacks(hideControlsRunnable);
		if (controlsView != null) {
			controlsView.clearAnimation();
			controlsView.setAnimation(null);
			controlsView.setVisibility(View.VISIBLE);
			mainContainer.requestLayout();
		}
	}

	private void hideControls() {
		if (controlsView != null) {
			controlsView.setVisibility(View.INVISIBLE);
			controlsView.setAnimation(null);
		}
	}

	/**
	 * Fades the controls over one second, then hides them.
	 */
	private void fadeOutControls() {
		if (controlsView == null) {
			return;
		}
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				hideControls();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		animation.setDuration(1000);
		controlsView.setAnimation(animation);
		animation.start();
	}

	public boolean hasActiveSession() {
		return sipSession != null && sipSession.isRemoteSet();
	}

    /**
     * Starts polling with fixed ids and extraCount slots. The local renderer is added to the map
     * under localId, unmirrored, so polling can swap it like a remote one. The grid side is
     * ceil(sqrt(extra + fixed)); example: two fixed and count 2 give side 2.
     */
    private void startFixedPolling(ArrayList<String> participantIds, ArrayList<String> otherParticipantIds,
                                   int count, String action) {
        contentContainer.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        if (destroyed) {
            focusRenderer.setVisibility(View.GONE);
            contentContainer.bringToFront();
            destroyed = false;
        }
        // The current layout is kept so stopping can restore a fixed grid.
        fixedCount = layoutMode ;
        this.extraCount = count;
        pollingIdsOnRunning.clear();
        fixedParticipants.clear();
        pollingIds.clear();
        fixedParticipants.addAll(participantIds);
        int size = participantIds.size();

        NgnLog.logDataChannel("start polling video fixed size = " + participantIds.size() +
                " count = " + count + " loginUserId = " + localId);
        putRemoteRenderer(localId, localRenderer);
        localRenderer.setMirror(false);
        sipSession.setLock(3, "start polling video fixed size = " + participantIds.size() +
                " count = " + count);
        int rotation = UiHelper.getScreenOrientationCode(activity);
        ArrayList<String> mList = new ArrayList<>();
        mList.addAll(participantIds);
        // On "sync" the polling ids come after the fixed ones.
        if (action.equals("sync")) {
            mList.addAll(otherParticipantIds);
        }
        int fixed_view_type = (int) Math.ceil(Math.sqrt(this.extraCount + size));
        handleOrientationChange(rotation == 0, mList, fixed_view_type,
                this.extraCount + size, true);
        sipSession.releaseLock("RELEASE STOP POLLING with FIXED LAYOUT");
    }

    /**
     * Builds the in-call view once. It caches contacts, sizes the preview, creates renderers and
     * layouts, starts the clock, turns the speaker on and installs the data-channel listener.
     */
    private void loadCallView() {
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
        // Own contact built from the profile.
        final AccountInfo info = ProfileManager.getInstance().getProfile();
        NgnContact contact = new NgnContact(info.getUserId(), info.getName());
        contact.setAvatarRemoteUrl(info.getAvatar());
        this.onContactAdded("me", contact);

        this.sipSession.attach();
        this.eglBase = this.sipSession.getRootEglBase();

        // Screen size without the status bar, replaced by the session's video size when known.
        ScreenSize screenInfo = UiHelper.getScreenInfo((Context) activity);
        int screenHeight = (screenInfo.height - screenInfo.statusBarHeight);
        int screenWidth = screenInfo.width;
        videoHeight = UiHelper.dpToPx(activity, 120.0F);

        try {
            int width = this.sipSession.getVideoWidth();
            int height = this.sipSession.getVideoHeight();
            if (width != 0 && height != 0) {
                screenWidth = width;
                screenHeight = height;
            }
        } catch (Throwable ignored) {}

        // width = 120dp / (long side / short side). Example: a 1920x1080 video gives ratio 1.78,
        // so a 360 px height gives about 202 px width.
        videoWidth = (int) (videoHeight / (screenWidth > screenHeight ? (screenWidth / (screenHeight * 1f)) : (screenHeight / (screenWidth * 1f))));

        int rotation = UiHelper.getScreenOrientationCode(this);
        // landscape orientations: swap thumbnail dimensions
        if (rotation == 0 || rotation == 8) {
            int temp = videoHeight;
            videoHeight = videoWidth;
            videoWidth = temp;
        }

        // Video calls get new renderer and overlay maps each time this runs.
        if (isInCall) {
            remoteRenderers = new LinkedHashMap<>();
            overlays = new LinkedHashMap<>();

            createLocalRenderer();
            setupGroupCallView();
            NgnLog.logMonitor(this.sipSession.getMeetingLog(), "@loadCallView INCALL drawing");
            this.sipSession.setLock(3, "LOAD CALL VIEW");
            if (isChairman) {
                // A renderer is created for every stream the session already has.
                if (this.sipSession.getRemoteVideoRenderers() != null) {
                    Map<String, VideoRenderer> data = this.sipSession.getRemoteVideoRenderers();
                    data = Collections.unmodifiableMap(data);

                    ArrayList<String> mKeyset = new ArrayList<>(data.keySet());
                    for (String key : mKeyset) {
                        createRemoteRenderer(key);
                    }
                }
                // Remote renderers plus the local user. Example: two remote renderers give 3 and
                // side 2.
                int mCount = remoteRenderers.size() + 1;
                int view_type = (int) Math.ceil(Math.sqrt(mCount));
                this.handleSwitchViewNewLayout(null, false, mCount, view_type, "");
                // The local user is marked attending, everyone else invited, until NOTIFY events
                // say otherwise.
                if (meeting != null) {
                    final List<MCUMeetingParticipant> list = meeting.getParticipants().getData();
                    for (MCUMeetingParticipant participant : list) {
                        NgnContact mContact = participant.getContact();
                        contacts.put(mContact.getUserId(), mContact);
                        if (participant.getContact().getKey().equals(localId)) {
                            participant.setStatus(MCUMeetingParticipant.PRESENCE_ATTENDING);
                        } else {
                            participant.setStatus(MCUMeetingParticipant.PRESENCE_INVITED);
                        }
                    }
                }
            } else {
                updateThumbnails(null, null, -1);
            }

            NgnLog.logMonitor(this.sipSession.getMeetingLog(), "@loadCallView INCALL drawing done!");
            this.sipSession.releaseLock("LOAD CALL VIEW");
            this.sipSession.setLocalVideoRenderer(this.localRenderer);
        } else {
            setupAudioCallView();
        }

        try {
            // The clock updates once per second.
            durationTimer = new Timer();
            // A TimerTask can be scheduled only once. If this runs again with the same durationTask,
            // the Timer throws IllegalStateException, which is caught here, and the clock is not
            // rescheduled.
            durationTimer.schedule(durationTask, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setSpeakerOn(true);
        overlayView.setOnClickListener(callControlClickListener);
        // Data-channel messages are parsed on the UI thread. member_states carries a full
        // snapshot; messages with an id answer a request from pendingControls; meetingpolling
        // messages start, sync, stop or rotate polling; target, type and state messages change a
        // participant's media state.
        sipSession.setDataChannelListener(new MeetingSession.DataChannelEvents() {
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
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jobj = new JSONObject(description);
                            // A snapshot updates all participants and ends processing.
                            if (jobj.has("member_states")) {
                                if (TextUtils.isEmpty(jobj.getString("member_states"))) {
                                    return;
                                }
                                updateMemberStates(jobj);
                                return;
                            }
                            if (!jobj.has("id")) {
                                NgnLog.logDataChannel("#Rowan @DC_onMessage > NO ID ");
                                return;
                            }

                            String reqId = jobj.getString("id");

                            // A reply ends the request's timeout.
                            ActionMeetingControl action = pendingControls.remove(reqId);
                            if (action != null) {
                                action.cancelTimer();
                                if (action.getCategory().equals("meetingpolling")) {
                                    headerView.setVisibility(View.GONE);
                                    // Code "1" means success. A success while not polling starts
                                    // it, otherwise it stops it.
                                    if (jobj.getString("code").equals("1")) {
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
                                                // During polling localRenderer may have been swapped
                                                // to show another participant. Its id and the
                                                // renderer under localId trade places again, and
                                                // localRenderer returns to the local stream.
                                                SurfaceViewRenderer renderer = removeRemoteRenderer(localId);
                                                String firstKey = localRenderer.getTag().toString();
                                                renderer.setTargetId(firstKey);
                                                renderer.setTag(firstKey);
                                                putRemoteRenderer(firstKey, renderer);
                                                localRenderer.setTargetId("local");
                                                localRenderer.setTag(localId);
                                                localRenderer.setMirror(sipSession.isFrontCamera());
                                            }
                                            // Auto layout picks mode as with the Auto button; a
                                            // fixed layout is restored from fixedCount.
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
                                                sipSession.releaseLock("STOP POLLING choose AUTO");
                                            } else {
                                                int rotation = UiHelper.getScreenOrientationCode(activity);
                                                ArrayList<String> mKeyset = new ArrayList(remoteRenderers.keySet());
                                                mKeyset.add(0, localId);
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

                                // A failed request sets the same stored state again and refreshes
                                // the popup count.
                                if (!jobj.getString("code").equals("1")) {
                                    MCUMeetingParticipant participant =
                                            findParticipantByUserId(action.getUserId());
                                    String actionName = action.getAction();
                                    NgnLog.logDataChannel("#Rowan @DC_onMessage > " +
                                            "meetingControl " + " FAILED " + action.getAction());
                                    if (actionName.equals("microphone")) {
                                        participant.setMicrophoneState(participant.getMicrophoneState());
                                    } else if (actionName.equals("camera")) {
                                        participant.setCameraState(participant.getCameraState());
                                    } else if (actionName.equals("ban")) {
                                        participant.setBanned(participant.getBannedState());
                                    }
                                    if (contextMenu != null) {
                                        contextMenu.updateCount();
                                    }
                                    return;
                                } else if (action.getAction().equals("unblock")) {
                                    contextMenu.updateParticipant(meeting.getId(), action.getUserId());
                                }
                            }

                            // Polling notices sent by the server.
                            if (jobj.has("category")
                                    && jobj.getString("category").equals("meetingpolling")) {
                                if (jobj.has("action")) {
                                    if (jobj.getString("action").equals("start")) {
                                        pollingIcon.setVisibility(View.GONE);
                                        contextMenu.setIconResource(R.drawable.ic_polling_stop, R.drawable.bg_rounded_action_item_3);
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
                                        if (layoutJson != null) {
                                            updatePollingVideos(layoutJson);
                                            layoutJson = null;
                                        }
                                    } else if (jobj.getString("action").equals("sync")) {
                                        // sync also records the polling ids and appends them to
                                        // the drawn list.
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
                                        // stop: same restoration as the chairman's stop reply.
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
                                            localRenderer.setMirror(sipSession.isFrontCamera());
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
                                    // Broadcast updates wait in layoutJson until polling starts.
                                    if (autoHandleDisabled) {
                                        updatePollingVideos(jobj);
                                    } else {
                                        layoutJson = jobj;
                                    }
                                }
                                return;
                            }
                            // A reply to an own request, or a notice carrying target, type and
                            // state.
                            if (action != null ||
                                    (jobj.has("target") && jobj.has("type") && jobj.has("state"))) {
                                String target = action != null ?
                                        action.getUserId() : jobj.getString("target");
                                String sender = action != null ?
                                        localId : jobj.getString("sender");
                                String type = action != null ?
                                        action.getAction() : jobj.getString("type");
                                // A reply with code "1" flips the participant's current state; a
                                // failed reply keeps it. Example: microphone 1 and success gives
                                // 0.
                                int state = -1;
                                if (type.equals("unblock")) type = "ban";
                                if (action != null) {
                                    state = (action.getState() == 1) ? 0 : 1;
                                }
                                state = action != null ? jobj.getString("code").equals("1") ?
                                        state : action.getState() :
                                        Integer.valueOf(jobj.getString("state"));

                                // Targets get the "0" prefix before lookup.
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
    /**
     * Applies the server's new rotation list. If it names fewer ids than are shown, it is ignored.
     * Shown ids not in the new list are replaced one by one by swapping renderers, and free slots
     * get new tiles.
     */
    private synchronized void updatePollingVideos(JSONObject message) throws JSONException {
        String[] pollingVideos = message.getString("polling_videos").split(",");
        List<String> listPolling = new ArrayList<String>(Arrays.asList(pollingVideos));

        List<String> willRemove = new ArrayList<>();

        pollingIds.clear();
        pollingIds.addAll(listPolling);

        if (pollingIds.size() < pollingIdsOnRunning.size()) {
            NgnLog.logDataChannel("return listPolling = " + listPolling + " pollingIdsOnRunning = " + pollingIdsOnRunning);
            return;
        }

        // willRemove lists the shown ids missing from the new list.
        for (String item : pollingIdsOnRunning) {
            if (!listPolling.contains(item)) {
                willRemove.add(item);
            }
        }

        NgnLog.logDataChannel("willRemove = " + willRemove + " pollingIdsOnRunning = " + pollingIdsOnRunning + " listPolling = " + listPolling);

        ViewGroup headline = (ViewGroup) contentContainer.getChildAt(0);
        ViewGroup miniline = (ViewGroup) mainContainer.getChildAt(0);

        for (int i = 0; i < pollingVideos.length; i++) {
            String focusId = pollingVideos[i];

            if (pollingIdsOnRunning.contains(focusId)) {
                // do nothing
            }
            else {
                // Ids without a renderer are skipped.
                if (getRendererById(focusId, true) == null) {
                    NgnLog.logDataChannel("ignore = " + focusId);
                    continue;
                }

                // All slots are full, so an outgoing id gives its on-screen renderer to the
                // incoming one.
                if (extraCount == pollingIdsOnRunning.size()) {

                    String removeItem = willRemove.remove(0);

                    NgnLog.logDataChannel("bind focusId = " + focusId);

                    // map lai renderer
                    if (localId.equals(focusId) == false) {
                        // unbind bind local view
                        if (localId.equals(removeItem)) {
                            sipSession.setLocalVideoRenderer(null);
                        }
                        else {
                            sipSession.bindRemoteViewFor(removeItem, null);
                        }

                        pollingIdsOnRunning.remove(removeItem);
                        if (!pollingIdsOnRunning.contains(focusId)) {
                            pollingIdsOnRunning.add(focusId);
                        }

                        // The two renderers trade ids: the on-screen renderer now shows focusId,
                        // and focusId's previous renderer takes the outgoing id.
                        SurfaceViewRenderer rendererRemove = removeRemoteRenderer(removeItem);
                        rendererRemove.setTargetId(focusId);
                        rendererRemove.setTag(focusId);

                        SurfaceViewRenderer masterRenderer = removeRemoteRenderer(focusId);
                        masterRenderer.setTargetId(localId.equals(removeItem) ? "local" : removeItem);
                        masterRenderer.setTag(removeItem);

                        putRemoteRenderer(focusId, rendererRemove);
                        putRemoteRenderer(removeItem, masterRenderer);

                        bindRenderer(focusId, rendererRemove);
                    }
                    else {
                        // swap local with first renderer
                        // unbind bind view
                        sipSession.bindRemoteViewFor(removeItem, null);

                        // Incoming local user: the on-screen renderer becomes the local output.
                        pollingIdsOnRunning.remove(removeItem);
                        if (!pollingIdsOnRunning.contains(focusId)) {
                            pollingIdsOnRunning.add(focusId);
                        }

                        SurfaceViewRenderer rendererRemove = removeRemoteRenderer(removeItem);
                        rendererRemove.setTargetId("local");
                        rendererRemove.setTag(focusId);
                        rendererRemove.setMirror(sipSession.isFrontCamera());

                        SurfaceViewRenderer masterRenderer = removeRemoteRenderer(focusId);
                        masterRenderer.setTargetId(removeItem);
                        masterRenderer.setTag(removeItem);

                        putRemoteRenderer(focusId, rendererRemove);

                        putRemoteRenderer(removeItem, masterRenderer);
                        sipSession.setLocalVideoRenderer(rendererRemove);
                    }
                }
                else if (extraCount > pollingIdsOnRunning.size()) {
                    // A free slot gets a new tile.
                    if (pollingIdsOnRunning.contains(focusId)) {
                        // do nothing
                    } else {
                        // newItem == focusId
                        NgnLog.logDataChannel("addVideoView2Grid focusId = " + focusId);
                        pollingIdsOnRunning.add(focusId);
                        addVideoView2Grid(miniline, headline, focusId, 0);
                    }
                }

                // The overlay in the same cell gets the participant's name.
                GridPosition position = findLocationView(
                        (ViewGroup) mainContainer.getChildAt(0), focusId, true);
                if (position == null) {
                    NgnLog.logDataChannel("not found focusId = " + focusId + " to update name");
                } else {
                    ViewGroup line = (ViewGroup) contentContainer.getChildAt(0);
                    ViewOverlay view = (ViewOverlay) ((ViewGroup) line.getChildAt(position.row)).getChildAt(position.column);
                    String name;
                    if (focusId.equals(localId)) {
                        NgnContact contact = getContact("me");
                        name = contact.getDisplayName();
                    } else {
                        NgnContact contact = getContact(focusId);
                        name = contact.getDisplayName();
                    }
                    NgnLog.logDataChannel("found focusId = " + focusId + " at x = " + position.column
                            + " y = " + position.row + " name = " + name);
                    view.setDisplayName(name);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Applies a participant's microphone, camera or ban state. A 0 sent by the chairman is stored
     * as 2. For the local user the controls follow.
     */
    private void applyMediaState(String state, String sender, String target, int value) {
        boolean hasFound = true;

        MCUMeetingParticipant participant = findParticipantByUserId(target);

        ImageView button = null;
        ImageView lockButton = null;
        String warning = null;

        if (state.equals("microphone")) {
            participant.setSendingMicrophoneRequest(false);
            // Example: chairman sends microphone 0, so state 2; the button becomes unclickable and
            // the lock icon shows.
            if (value == 0 && sender.equals(meeting.getChairmanId())) {
                value = 2;
            }
            participant.setMicrophoneState(value);
            button = microphoneButton;
            lockButton = microphoneLockButton;
            warning = value == 1 ? null : getString(R.string.meeting_control_microphone_off_notice);
            if (target.equals(localId)) {
                button.setSelected(value != 1);
                setAudioMuted(value != 1);
            }
        } else if (state.equals("camera")) {
            participant.setSendingCameraRequest(false);
            if (value == 0 && sender.equals(meeting.getChairmanId())) {
                value = 2;
            }
            participant.setCameraState(value);
            if (overlays != null) {
                ViewOverlay view = overlays.get(target);
                if (view != null) {
                    view.setCameraOff(value != 1);
                }
            }
            button = cameraButton;
            lockButton = cameraOffIcon;
            warning = value == 1 ? null : getString(R.string.meeting_control_camera_off_notice);
            if (target.equals(localId)) {
                button.setSelected(value != 1);
                sipSession.updateSendingVideo(value == 1);
            }
        } else if (state.equals("ban")) {
            participant.setSendingKickRequest(false);
            participant.setBanned(value);
            // Ban only updates the participant and the popup count.
            hasFound = false;
            if (contextMenu != null) {
                contextMenu.updateCount();
            }
        } else {
            hasFound = false;
        }

        if (!hasFound) {
            return;
        }

        // Only changes made by someone else lock or unlock the local control and show a warning.
        if (target.equals(localId) && !sender.equals(localId)) {
            button.setClickable(value == 1);
            lockButton.setVisibility(value == 1 ? View.GONE : View.VISIBLE);
            if (warning != null) {
                Toast.makeText(this, warning, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        if (contextMenu != null) {
            contextMenu.updateCount();
        }
    }

    /**
     * Applies the member_states snapshot. Same 0-to-2 rule as applyMediaState, but local controls
     * are locked only when the chairman sent the state.
     */
    private void updateMemberStates(JSONObject message)
    {
        try {
            JSONArray members = message.getJSONArray("member_states");
            for(int i = 0; i < members.length(); i++)
            {
                JSONObject item = members.getJSONObject(i);
                String target = item.getString("target");
                // Targets get the "0" prefix.
                if(!target.startsWith("0")){
                    target = "0" + target;
                }
                MCUMeetingParticipant participant = findParticipantByUserId(target);
                if(item.has("ban")){
                    participant.setBanned(Integer.valueOf(item.getString("ban")));
                }
                if(item.has("info")){
                    JSONArray info = item.getJSONArray("info");
                    for(int j = 0; j < info.length(); j++){
                        boolean hasChanged = true;
                        JSONObject state = info.getJSONObject(j);
                        ImageView button = null;
                        ImageView lockButton = null;
                        int value = Integer.valueOf(state.getString("state"));
                        if(value == 0 && state.has("sender") && state.getString("sender").equals(meeting.getChairmanId())){
                            value = 2;
                        }
                        String type = state.getString("type");
                        if (type.equals("microphone")) {
                            participant.setMicrophoneState(value);
                            button = microphoneButton;
                            lockButton = microphoneLockButton;
                            if (target.equals(localId)) {
                                setAudioMuted(value != 1);
                            }
                        } else if (type.equals("camera")) {
                            participant.setCameraState(value);
                            if (overlays != null) {
                                ViewOverlay view = overlays.get(target);
                                if (view != null) {
                                    view.setCameraOff(value != 1);
                                }
                            }
                            button = cameraButton;
                            lockButton = cameraOffIcon;
                            if (target.equals(localId)) {
                                sipSession.updateSendingVideo(value == 1);
                            }
                        } else {
                            hasChanged = false;
                        }
                        if(!hasChanged){
                            continue;
                        }
                        if(target.equals(localId)){
                            button.setSelected(value != 1);
                            if (state.has("sender") && state.getString("sender").equals(meeting.getChairmanId())) {
                                button.setClickable(value == 1);
                                lockButton.setVisibility(value == 1 ? View.GONE : View.VISIBLE);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows the ending state on the trying view or disables the in-call hide and hangup buttons.
     */
    private void showTryingState(String status) {
        if (viewType == ViewType.ViewTrying) {
            if (hasActiveSession()) {
                tryingView.findViewById(R.id.hangup_call).setEnabled(false);
                ((TextView) tryingView.findViewById(R.id.sub_title)).setText(status == null?getString(R.string.meeting_terminating_text):status);
            }
            else {
                tryingView.findViewById(R.id.accept_call).setEnabled(false);
                tryingView.findViewById(R.id.hangup_call).setEnabled(false);
                ((CallOptionAdapter)((GridView)tryingView.findViewById(R.id.trying_call_options)).getAdapter()).disableAllItems();
            }
        } else if (viewType == ViewType.ViewInCall) {
            // Video and audio layouts have their own controls.
            View rootView = isInCall ? emptyView : audioLayout;
            rootView.findViewById(R.id.hide_call).setClickable(false);
            rootView.findViewById(R.id.hangup_call).setClickable(false);
        } else {
            View tryingLayout = inflater.inflate(R.layout.view_trying_groupcall, null);
            tryingLayout.findViewById(R.id.hangup_call).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isBusy.get()) {
                        return;
                    }
                    v.setClickable(false);
                    leaveMeeting();
                }
            });
            tryingLayout.findViewById(R.id.hangup_call).setEnabled(false);
        }
    }

    private void resetCallViews() {
        hideControls();
        showTryingState(null);
    }

    /**
     * Replaces the whole root with the view and records its type.
     */
    private void showRootView(View view, ViewType type) {
        rootLayout.removeAllViews();
        rootLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
        viewType = type;
    }

    /**
     * Thumbnail size: long side 80dp, short side 80dp divided by the screen's aspect ratio.
     * Example: 1080x1920 with a 63 px status bar gives ratio 1.72, so 240 px and 139 px; landscape
     * thumbnails are 240 wide, portrait ones 139 wide.
     */
    private void initGridLayout(View aView) {
        thumbnailScroll = (HorizontalScrollView) aView.findViewById(R.id.hsv);
        thumbnailContainer = (ViewGroup) aView.findViewById(R.id.container);
        ScreenSize screenSize = UiHelper.getScreenInfo((Context) activity);
        int mw = screenSize.height - screenSize.statusBarHeight;
        int ms = screenSize.width;
        int sp = UiHelper.dpToPx(activity, 80.0f);
        float mdistance2 = ms;
        if (ms > mw) {
            mdistance2 = ms / (mw * 1.0f);
        } else {
            mdistance2 = mw / (ms * 1.0f);
        }
        int gw = (int) (sp / mdistance2);
        int orientation = UiHelper.getScreenOrientationCode(this);
        switch (orientation) {
            case 8:
            case 0:
                participantParams = new LinearLayout.LayoutParams(sp, gw);
                break;
            case 1:
            default:
                participantParams = new LinearLayout.LayoutParams(gw, sp);
                break;
        }
        participantParams.setMargins(2, 2, 2, 2);
    }

    /**
     * The strip is shown only when it holds more than one child.
     */
    private void addThumbnail(View view) {
        ViewParent currentParent = view.getParent();
        if (currentParent != null && currentParent instanceof ViewGroup) {
            ((ViewGroup) currentParent).removeView(view);
        }
        view.setOnClickListener(thumbnailClickListener);
        thumbnailContainer.addView(view, participantParams);
        if (thumbnailContainer.getChildCount() > 1 && thumbnailContainer.getVisibility() == View.GONE)
            thumbnailContainer.setVisibility(View.VISIBLE);
        else if (thumbnailContainer.getChildCount() <= 1)
            thumbnailContainer.setVisibility(View.GONE);
    }

    /**
     * Scrolls to the end 100 ms later, after the new child is laid out.
     */
    private void appendThumbnail(View view) {
        thumbnailContainer.addView(view);
        //scroll to last
        thumbnailScroll.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                thumbnailScroll.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);

        if (thumbnailContainer.getChildCount() >= 1 && thumbnailContainer.getVisibility() == View.GONE)
            thumbnailContainer.setVisibility(View.VISIBLE);
        else if (thumbnailContainer.getChildCount() <= 0)
            thumbnailContainer.setVisibility(View.GONE);
    }

    /**
     * The first child is skipped.
     */
    private int indexOfThumbnail(String uri) {
        for (int i = 1; i < thumbnailContainer.getChildCount(); i++) {
            if (thumbnailContainer.getChildAt(i).getTag().toString().equalsIgnoreCase(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * added adds a video to the strip, removed drops one, and neither rebuilds the strip from
     * every remote renderer.
     */
    private synchronized void updateThumbnails(View added, String removed, int mode) {
        if (added != null && removed == null) {
            int index = indexOfThumbnail(removed);
            if (added != null && index == -1) {
                ((SurfaceView) added).setZOrderMediaOverlay(true);
                ((SurfaceView) added).setZOrderOnTop(true);
                addThumbnail(added);
            }
        } else if (removed != null && added == null) {
            int index = indexOfThumbnail(removed);
            if (index == -1) return;
            if (!focusedUri.equals(removed)) {
                thumbnailContainer.removeViewAt(index);
            } else {
                // If the big view shows the leaver, another thumbnail is switched in first.
                int firstIdx = 0;
                if (mode == 1) {
                    for (int i = 1; i < thumbnailContainer.getChildCount(); i++) {
                        if (!((String) thumbnailContainer.getChildAt(i).getTag()).equals(removed)) {
                            firstIdx = i;
                        }
                    }
                }
                handleSwitchView(thumbnailContainer.getChildAt(firstIdx));
                thumbnailContainer.removeViewAt(index);
            }

        } else if (added == null && removed == null) {
            for (String key : remoteRenderers.keySet()) {
                SurfaceViewRenderer renderer = findRemoteRenderer(key);
                if (renderer != null) {
                    bindRenderer(key, renderer);
                    ((SurfaceView) renderer).setZOrderMediaOverlay(true);
                    ((SurfaceView) renderer).setZOrderOnTop(true);
                    addThumbnail(renderer);
                }

            }
        }
    }

    /**
     * Swaps the tapped video into the big view; the old big video goes back into the strip.
     */
    synchronized void handleSwitchView(View view) {
        Object tag = view.getTag();
        String selectedUri;
        if (tag == null) {
            selectedUri = null;
        } else {
            selectedUri = (String) tag;
        }
        Log.e("av",
                "@handleSwitchView, selectedUri = " + selectedUri + ", mFocusing = " + focusedUri + ", video-count = = "
                + thumbnailContainer.getChildCount());
        int newIndex = -1;
        int oldIndex = 0;
        for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
            View child = thumbnailContainer.getChildAt(i);
            if (child.getTag() == tag) {
                newIndex = i;
            } else if (child.getTag() == focusedUri) {
                oldIndex = i;
            }
        }
        logError("AV @handleSwitchView, newIdx = " + newIndex + ", oldIndex= " + oldIndex);
        logError("AV @handleSwitchView, STEP #1: REMOVE current consumer at " + newIndex);
        // The tapped child is removed from the strip and a hidden name placeholder keeps its
        // index.
        thumbnailContainer.removeViewAt(newIndex);
        logError("AV @handleSwitchView, STEP #2: ZOOM view to big view now > ");
        View bigView = mainContainer.getChildAt(0);
        mainContainer.removeAllViews();
        ((SurfaceView) view).setZOrderOnTop(false);
        mainContainer.addView(view, fillParams);
        View nameView = createNameView(newIndex, view);
        logError("AV @handleSwitchView, ADD NAME VIEW at " + newIndex);
        thumbnailContainer.addView(nameView, newIndex, participantParams);
        // The old big view replaces the placeholder at its index.
        if (oldIndex >= 0) {
            logError("AV @handleSwitchView, REMOVE NAME VIEW old at " + oldIndex);
            View oldNameView = thumbnailContainer.getChildAt(oldIndex);
            thumbnailContainer.removeView(oldNameView);
            ((SurfaceView) bigView).setZOrderOnTop(true);
            logError("AV @handleSwitchView, ADD back video view at " + oldIndex);
            thumbnailContainer.addView(bigView, oldIndex, participantParams);
        }
        focusedNameView.setText(getContact(selectedUri == null ? "me" : selectedUri).getDisplayName());
        String previousUri = focusedUri;
        focusedUri = view.getTag().toString();
    }

    /**
     * Hidden placeholder with the same tag.
     */
    View createNameView(int index, View aView) {
        ImageView v = new ImageView(activity);
        v.setBackgroundColor(Color.rgb(53,157,246));
        v.setTag(aView.getTag());
        v.setImageResource(com.pelnerio.esfp.R.drawable.default_conference_member);
        v.setVisibility(View.GONE);
        return v;
    }

    View createEmptyThumbnail() {
        return createPlaceholderView((String) null);
    }

    /**
     * Placeholder with the member icon and the given tag.
     */
    View createPlaceholderView(String tag) {
        ImageView v = new ImageView(activity);
        v.setBackgroundResource(R.drawable.bg_default_meeting_participant);
        v.setTag(tag);
        v.setImageResource(isMicrophoneOn ?
                com.pelnerio.esfp.R.drawable.default_conference_member_small_2 :
                com.pelnerio.esfp.R.drawable.default_conference_member_2);
        v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        v.setPadding(1, 1, 1, 1);
        return v;
    }

    View createAvatarView(String uri) {
        NgnContact contact = getContact(uri);
        View v = inflater.inflate(R.layout.avatar_item, null);
        ImageView avatarView = (ImageView) v.findViewById(R.id.contact_item_avatar);
        UiHelper.loadContactAvatar(contact, avatarView);
        TextView nameView = (TextView) v.findViewById(R.id.contact_item_name);
        nameView.setText(contact.getDisplayName());

        v.setTag(uri);
        return v;
    }

    /**
     * Skipped while paused.
     */
    void notifyMemberChange(String uri, boolean plus) {
        if (isCallControlsVisible) {
            return;
        }
        NgnContact contact = getContact(uri);
        int notifyTextId = plus ? R.string.user_x_joined_into_meeting : R.string.user_x_left__meeting;
        String text = getString(notifyTextId, contact.getDisplayName());
        Spanned notifyText = Html.fromHtml(text);
        UiHelper.showToast(activity, notifyText, Toast.LENGTH_SHORT);
    }

    /**
     * Pushes the current rotation once, then enables sensor updates.
     */
    void updateOrientation() {
        int rotation = AppConfig.getScreenRotation(activity);
        orientationListener.onOrientationChanged(rotation);
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * Opens the meeting's group chat with current participants.
     */
    private void openChat()
    {
        Intent intent = new Intent(this, ScreenChat.class);
        intent.putExtra("chat.partnerid", ChatUtils.toGroupJid(sipSession.getRemoteAddress()));
        intent.putExtra("chat.isgroupchat", true);

        if(meeting != null){
            List<MCUMeetingParticipant> participants = meeting.getParticipants().getData();
            List<NgnContact> contacts = new ArrayList<>(participants.size());
            for(MCUMeetingParticipant participant: participants){
                contacts.add(participant.getContact());
            }
            Bundle extras = new Bundle();
            extras.putSerializable("init_contacts", (Serializable) contacts);
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /**
     * Starts the chat room silently when none is open, else marks the stored room as a meeting
     * room with the meeting title.
     */
    private void openGroupChat() {
        String callId = sipSession.getRemoteAddress();
        if (sipSession != null) {
            if (!this.hasChatRoom(ChatUtils.toGroupJid(callId))) {
                final String partnerId = ChatUtils.toGroupJid(callId);

                ChatStartingTask task =
                        new ChatStartingTask(null, partnerId);
                task.silence();
                task.setAutoInvite(false);
                task.setShowDialog(false);
                task.setExtras(new Bundle());
                task.setListener(new ChatStartingTask.ChatCreateListener() {
                    @Override
                    public void onCreated(String partnerId, int responseCode) {
                        // A nonzero response updates the stored room.
                        if (responseCode != 0) {
                            syncGroupChat(partnerId);
                        }
                    }
                });
                task.execute();

            } else {

                final NgnGroupChat room =
                        AppEngine.getInstance().getHistoryService().getGroupChat(
                                ChatUtils.toGroupJid(callId));
                if (room != null) {
                    if (room.getMode() != 1) {
                        room.setMode(1);
                        room.setName(meeting.getTitle());
                        AppEngine.getInstance().getHistoryService().updateGroupChat(room);
                    }
                }
            }
        }
    }

    /**
     * On join, adds the member to the stored room and broadcasts a rejoin-finish intent when the
     * list changed.
     */
    private synchronized void updateGroupChatMember(boolean isJoin, String updateMember) {
        /**
         * when new participant join to group call -> auto add its to groupchat
         */
        DebugLog.logGroupChat("SCRGROUPCALL @updateGroupChatMember isJoin?" + isJoin + ", updateMember = " + updateMember);
        if (isJoin) {
            final NgnGroupChat room =
                    AppEngine.getInstance().getHistoryService().getGroupChat(
                            ChatUtils.toGroupJid(sipSession.getRemoteAddress()));
            if (room != null) {
                String memOld = room.getMembers();
                String memNew = ChatUtils.computeNewMemberList(memOld, ChatUtils.toUserJid(updateMember), false);
                if (!memOld.equals(memNew)) {
                    room.setMembers(memNew);
                    AppEngine.getInstance().getHistoryService().updateGroupChat(room);
                    Intent intent = new Intent(IMService.rejoinFinishAction);
                    intent.putExtra("finish", true);
                    getActivity().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Creates or updates the stored room with every participant except the user.
     */
    private void syncGroupChat(String id) {
        if (meeting != null) {
            List<String> members = new ArrayList<String>();
            for (MCUMeetingParticipant p :meeting.getParticipants().getData()) {
                String impi = p.getContact().getKey();
                if (!impi.equals(AppEngine.getInstance().getImpi())) {
                    members.add(ChatUtils.toUserJid(impi));
                }
            }
            String groupJid = ChatUtils.toGroupJid(sipSession.getRemoteAddress());
            NgnGroupChat group = AppEngine.getInstance().getHistoryService().getGroupChat(groupJid);
            if (group == null) {
                group = new NgnGroupChat();
                group.setId(id);
                group.setMode(1);
                group.setName(meeting.getTitle());
                group.setCreatorId(meeting.getChairmanId());
                group.setCreatedTime(meeting.getCreatedTime());
                group.setAvatar("");
                group.setMembers(TextUtils.join(",", members));
                AppEngine.getInstance().getHistoryService().addGroupChat(group);
            }else{
                if(group.getMode() != 1)group.setMode(1);
                group.setMembers(TextUtils.join(",", members));
                AppEngine.getInstance().getHistoryService().updateGroupChat(group);
            }
        }

    }

    /**
     * True when an open multi-user chat exists for the id.
     */
    private boolean hasChatRoom(String groupJid) {
        ChatTarget target = ChatEngine.getInstance().getChatSession(groupJid);
        return target != null && ((MultiUserChat)target.getChat() != null);
    }

    /**
     * Badge shows 1 to 5, then "5+".
     */
    private void updateUnreadBadge() {
        if (statusText2 == null) return;
        int count = 0;
        if (sipSession != null) {
            String groupJid = ChatUtils.toGroupJid(sipSession.getRemoteAddress());
            MessageHistory mh = MessageHistory.getInstance();
            count = mh.getUnseenCount(groupJid);
        }

        if (count > 0) {
            statusText2.setVisibility(View.VISIBLE);
            if (count > 5) {
                statusText2.setText("5+");
            } else {
                statusText2.setText(String.valueOf(count));
            }
        } else {
            statusText2.setVisibility(View.GONE);
        }
    }

    void logError(String err) {
        Log.e("view", err);
    }

    /**
     * The swipe filter sees every touch first.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {

        this.gestureFilter.onTouch(me);

        return super.dispatchTouchEvent(me);

    }

    @Override
    public void onSwipe(int direction) {

    }

    /**
     * Back does nothing; the meeting is left through the controls.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Invites picked contacts on a background thread; 0 success, 1 failure.
     */
    private class InviteParticipantsTask extends AsyncTask<String,String,Integer> {

        private String jid;
        private ArrayList<String> ids;

        public InviteParticipantsTask(ArrayList<String> ids, String jid) {
            this.ids = ids;
            this.jid = jid;
        }

        @Override
        protected Integer doInBackground(String[] id) {
            return inviteParticipants(id);
        }

        @Override
        protected void onPostExecute(Integer id) {
            onInviteResult(id);
        }


        protected Integer inviteParticipants(String...id) {
            int resultCode = 0;

            if(MeetingApi.inviteParticipants(sipSession.getRemoteAddress(), ids, jid)){
                resultCode = 0;
            }else {
                resultCode = 1;
            }
            return resultCode;
        }

        protected void onInviteResult(Integer code){
            super.onPostExecute(code);
            if(code == 0){
                // On success the contacts are added to the meeting's participant list.
                MCUMeetingParticipantList mcuMeetingParticipantList = getCore().getHistoryManager().findMeetingById(sipSession.getRemoteAddress()).getParticipants();
                for (NgnContact contact: getCore().getContactService().findContacts(ids)){
                    mcuMeetingParticipantList.addParticipant(new MCUMeetingParticipant(contact));
                }
                if(contextMenu.isShowing()){
                    contextMenu.updateCount();
                }
            }else if(code == 6060) {
                UiHelper.showToastById(activity, R.string.user_can_not_invite_friends, Toast.LENGTH_SHORT);
            }else{
                UiHelper.showToastById(activity, R.string.mcu_meeting_error_request_failed, Toast.LENGTH_SHORT);
            }
        }

    }

    /**
     * Refreshes the badge on new or seen messages.
     */
    @Override
    public void update(final Observable o, final Object arg) {

        if (o instanceof MessageHistory) {
            Bundle data2 = (Bundle) arg;
            if (data2.containsKey("add")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUnreadBadge();
                    }
                });
            } else if (data2.containsKey("type")) {
                String e = data2.getString("type", "");
                if (e.equals("seen")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUnreadBadge();
                        }
                    });
                }
            }
        }
    }

    private void onContactAdded(final String otherKey, final NgnContact contact) {

    }

    private void onRoomEvent(String groupJid) {

    }

    /**
     * Creates the renderer that shows a shared screen. Touches feed the pinch and gesture
     * detectors, and once zoomed in a drag pans the image.
     */
    private SurfaceViewRenderer createScreenShareRenderer() {
        try {
                // Create renderer
                remoteRenderer = new SurfaceViewRenderer(ScreenGroupCall.this);
                remoteRenderer.setVisibility(View.VISIBLE);
                if (sipSession.getRootEglBase() != null) {
                    remoteRenderer.init(sipSession.getRootEglBase().getEglBaseContext(), null);
                }
                remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                remoteRenderer.setEnableHardwareScaler(false /* enabled */);

                remoteRenderer.setMirror(false);

                remoteRenderer.setOnTouchListener(new View.OnTouchListener() {
                    private boolean pressed = false;
                    private PointF startPoint = new PointF();

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        isTouchActive = false;
                        isTouchMoved = true;
                        scaleDetector.onTouchEvent(event);
                        gestureDetector.onTouchEvent(event);

                        // Panning is ignored at zoom 1.
                        if (appliedZoom == 1.0f) {
                            return true;
                        }
                        float currentX = event.getX();
                        float currentY = event.getY();

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                pressed = true;
                                startPoint.set(currentX, currentY);
                                break;

                            case MotionEvent.ACTION_MOVE:
                                if (!pressed || draggingDisabled) {
                                    Log.e("gl", "Dragging but stop now: " + pressed + ", " + draggingDisabled);
                                    return false;
                                }

                                float distanceX = currentX - startPoint.x;
                                float distanceY = currentY - startPoint.y;
                                // Moves only when both deltas are nonzero.
                                if (distanceX != 0 && distanceY != 0) {
                                    remoteRenderer.setTranslate(distanceX, distanceY);
                                }
                                startPoint.set(currentX, currentY);
                                break;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                pressed = false;
                                break;

                            default:
                                break;
                        }

                        return true;
                    }
                });

            return remoteRenderer;
        } catch (Exception ex) {
            NgnLog.logMonitor(sipSession.getMeetingLog(), "@createScreenShareViewRenderer Exception " + ex.getMessage());
            return null;
        }
    }

    /**
     * Uses the renderer from the inflated video layout, so emptyView must exist.
     */
    private SurfaceViewRenderer createOverlayRenderer() {
        focusRenderer = (SurfaceViewRenderer) emptyView.findViewById(R.id.overlay_renderer);
        focusRenderer.setDisplayMode(1);
        if (sipSession.getRootEglBase() != null) {
            focusRenderer.init(sipSession.getRootEglBase().getEglBaseContext(), null);
        }
        focusRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        focusRenderer.setEnableHardwareScaler(false /* enabled */);

        focusRenderer.setMirror(false);

        focusRenderer.setZOrderMediaOverlay(true);

        focusRenderer.setOnTouchListener(touchListener);
        return focusRenderer;
    }


    /**
     * Local renderer with hardware scaling, mirrored for the front camera, tagged with the
     * unprefixed IMPI.
     */
    private void createLocalRenderer() {
        localRenderer = new SurfaceViewRenderer(ScreenGroupCall.this);
        localRenderer.setTargetId("local");
        localRenderer.setDisplayMode(1);

        if (!autoRotate)
            localRenderer.setLocalRenderer(true);

        if(sipSession.getRootEglBase() != null) {
            localRenderer.init(sipSession.getRootEglBase().getEglBaseContext(), null);
        }
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localRenderer.setZOrderMediaOverlay(true);
        localRenderer.setEnableHardwareScaler(true /* enabled */);
        localRenderer.setMirror(sipSession.isFrontCamera());
        localRenderer.setTag(AppEngine.getInstance().getImpi());
    }

    /**
     * Standard remote renderer.
     */
    private synchronized SurfaceViewRenderer newRenderer() {
        SurfaceViewRenderer result = new SurfaceViewRenderer(ScreenGroupCall.this);
        result.setVisibility(View.VISIBLE);
        result.setDisplayMode(1);
        if (sipSession.getRootEglBase() != null) {
                result.init(sipSession.getRootEglBase().getEglBaseContext(), null);
            }
        result.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        result.setEnableHardwareScaler(false /* enabled */);
        result.setMirror(false);
        return result;
    }

    /**
     * Creates a renderer only once per id.
     */
    private synchronized void createRemoteRenderer(final String id) {
        SurfaceViewRenderer ex = remoteRenderers.get(id);
        if (ex != null) return;
        NgnLog.logMessage("SGC @createRemoteRenderer > " + id);
        SurfaceViewRenderer renderer = newRenderer();

        renderer.setTargetId(id);

        renderer.setTag(id);

        synchronized (remoteRenderers) {
            remoteRenderers.put(id, renderer);
        }
    }


    private SurfaceViewRenderer removeRemoteRenderer(String id) {
        synchronized (remoteRenderers) {
            return remoteRenderers.remove(id);
        }
    }

    private void putRemoteRenderer(String id, SurfaceViewRenderer renderer) {
        synchronized (remoteRenderers) {
            remoteRenderers.put(id, renderer);
        }
    }

    /**
     * localId gives the local renderer; anything else a remote one.
     */
    private SurfaceViewRenderer getRendererById(String id, boolean input) {
        if (localId.equals(id)) {
            SurfaceViewRenderer localRenderer = this.localRenderer;
            NgnLog.logMessage("SGC @getRendererById focus=" + id + ", SurfaceViewRenderer return null ? " + (localRenderer == null));
            return localRenderer;
        }
        else {
            return findRemoteRenderer(id);
        }
    }

    private SurfaceViewRenderer findRemoteRenderer(String id) {
        synchronized (remoteRenderers) {
            SurfaceViewRenderer renderer = remoteRenderers.get(id);
            NgnLog.logMessage("SGC @findOutputRemoteRenderer focus=" + id + ", SurfaceViewRenderer return null ? " + (renderer == null));
            return renderer;
        }
    }

    private VideoRenderer findInputRenderer(String id) {
       VideoRenderer videoRenderer = sipSession.getRemoteVideoRenderer(id);
        NgnLog.logMessage("SGC @findInputRemoteRenderer focus=" + id + ", VideoRenderer return null ? " + (videoRenderer == null));
        return videoRenderer;

    }

    /**
     * Skipped while destroyed or during a share. Binds the stream and points its proxy at the
     * output.
     */
    private void bindRenderer(String id, SurfaceViewRenderer output) {
        if (!destroyed && !fullscreen) {
            sipSession.bindRemoteViewFor(id, output);
            VideoRenderer renderer =  sipSession.getRemoteVideoRenderer(id);
            if(renderer == null) return;
            NgnLog.logMessage("SGC @bindRenderer focus=" + id + ", VideoRenderer from lib null ? " + (renderer == null) + ", outputRendererTag = " + (output.getTag() ==  null ? "null-tag" : output.getTag().toString()));
            ((PeerConnectionFactory.ProxyRenderer)renderer.getCallbacks()).setTarget(output);
        }
    }

    /**
     * Sets the local output unless destroyed or during a share.
     */
    private void removeRenderer(SurfaceViewRenderer render){

            if (!destroyed && !fullscreen) {
                sipSession.setLocalVideoRenderer(render);
            }

    }

    /**
     * Sends the user's own microphone state and tracks it as a pending control.
     */
    private void controlMicrophone(boolean microphoneLocalState) {
        AccountInfo profile = ProfileManager.getInstance().getProfile();
        // The current time in milliseconds is the message id and the pendingControls key, so two
        // requests issued within the same millisecond share a key and the later replaces the
        // earlier.
        final String messageId = String.valueOf(System.currentTimeMillis());
        String userId = profile.getUserId();
        userId = !userId.startsWith("0") ? "0" + userId : userId;

        NgnLog.logDataChannel("@controlMyMicrophoneState user id = " + userId);
        MCUMeetingParticipant participant = findParticipantByUserId(userId);

        ActionMeetingControl actionMeetingControl = new ActionMeetingControl("meetingcontrol", participant, "microphone");
        pendingControls.put(messageId, actionMeetingControl);

        participant.setSendingMicrophoneRequest(true);
        sendMicrophoneControl(userId, microphoneLocalState, messageId);
    }

    /**
     * Builds the JSON; example: id "17", sender "0123", target "0456", type microphone, state "1".
     */
    private void sendMicrophoneControl(String userId, boolean microphoneLocalState, String messageId) {
        final String myId = ProfileManager.getInstance().getProfile().getUserId();
        final JSONObject microphoneControlJSON = buildJson("id", messageId,
                    "category", "meetingcontrol",
                    "mode", "direct",
                    "sender", myId.startsWith("0") ? myId : "0" + myId,
                    "target", userId.startsWith("0") ?  userId : "0" + userId,
                    "type", "microphone",
                    "state", microphoneLocalState ? "1" : "0");

           sipSession.sendDataChannelMessage(microphoneControlJSON);
    }

    private void controlCamera(boolean cameraState) {
        AccountInfo profile = ProfileManager.getInstance().getProfile();
        String messageId = String.valueOf(System.currentTimeMillis());
        String userId = profile.getUserId();

        userId = !userId.startsWith("0") ? "0" + userId : userId;
        NgnLog.logDataChannel("@controlMyCameraState user id = " + userId);
        MCUMeetingParticipant participant = findParticipantByUserId(userId);

        ActionMeetingControl actionMeetingControl = new ActionMeetingControl("meetingcontrol", participant, "camera");
        pendingControls.put(messageId, actionMeetingControl);

        participant.setSendingCameraRequest(true);
        sendCameraControl(userId, cameraState, messageId);
    }

    private void sendCameraControl(String participantId, boolean state, String messageId) {
        String myId = ProfileManager.getInstance().getProfile().getUserId();
        JSONObject cameraControlJSON = buildJson("id", messageId,
                "category", "meetingcontrol",
                "mode", "direct",
                "sender", myId.startsWith("0") ? myId : "0" + myId,
                "target", participantId.startsWith("0") ? participantId : "0" + participantId,
                "type", "camera",
                "state", state ? "1" : "0");
           sipSession.sendDataChannelMessage(cameraControlJSON);
    }

    private void sendBanControl(String userId, boolean state, String messageId) {
        String myId = ProfileManager.getInstance().getProfile().getUserId();
        JSONObject banControlJSON = buildJson("id", messageId,
                "category", "meetingcontrol",
                "mode", "direct",
                "sender", myId.startsWith("0") ? myId : "0" + myId,
                "target", userId.startsWith("0") ?  userId : "0" + userId,
                "type", "ban",
                "state", state ? "1" : "0");
           sipSession.sendDataChannelMessage(banControlJSON);
    }

    /**
     * Sends a stop request.
     */
    public void stopPollingVideo(String id, String sender){
        setPollingVideo(id, sender, false, null, -1, null, null);
    }

    /**
     * Lists are joined with commas; example: a and b give "a,b".
     */
    public void setPollingVideo(String id, String sender, boolean enabledState, String gapTime, int count, ArrayList<String> fixedIds, ArrayList<String> pollingIds) {
        JSONObject startPollingVideoJSON = null;
        if(enabledState) {
            String polling = "";
            for(int i = 0; i<pollingIds.size(); i++){
                polling+=pollingIds.get(i);
                if (i<pollingIds.size() - 1){
                    polling += ",";
                }
            }
            String fixed = "";
            for(int i = 0; i<fixedIds.size(); i++){
                fixed+=fixedIds.get(i);
                if (i<fixedIds.size() - 1){
                    fixed += ",";
                }
            }
            startPollingVideoJSON = buildJson("id", id,
                    "category", "meetingpolling",
                    "sender", sender,
                    "action", "start",
                    "period", gapTime,
                    "count", String.valueOf(count),
                    "polling", polling,
                    "fixed", fixed);
        }else{
            startPollingVideoJSON = buildJson("id", id,
                    "category", "meetingpolling",
                    "sender", sender,
                    "action", "stop");
        }
        NgnLog.logDataChannel("startPollingVideo json = " + startPollingVideoJSON.toString());
        sipSession.sendDataChannelMessage(startPollingVideoJSON);
    }

    /**
     * Alternating keys and values; an odd count throws IllegalStateException.
     */
    public static JSONObject buildJson(String... kv) {
        int length = kv.length;
        if(length % 2 != 0) throw new IllegalStateException("Not devide by 2!");
        JSONObject json = new JSONObject();
        for(int i = 0; i < length; i+=2) {
            try {
                json.put(kv[i], kv[i+1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        NgnLog.logDataChannel("JSON= " + json.toString());
        return json;
    }


    /**
     * Exact id match, so callers pass "0"-prefixed ids.
     */
    public MCUMeetingParticipant findParticipantByUserId(String userId){
        for(MCUMeetingParticipant participant : meeting.getParticipants().getData()){
            if(participant.getContact().getUserId().equals(userId)){
                NgnLog.logDataChannel("@findMCUMeetingParticipantByUserId participant =" + userId );
                return participant;
            }
        }
        NgnLog.logDataChannel("@findMCUMeetingParticipantByUserId participant not found");
        return null;
    }

    /**
     * Redraws a three-tile 2x2 grid on rotation and resizes the previews.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && layoutMode == 4
                && (participantCount == 3 && !fixedLayout && !fullscreen
                || autoHandleDisabled && extraCount + fixedParticipants.size() == 3)) {
            NgnLog.logMonitor(sipSession.getMeetingLog(), "onConfigurationChanged ORIENTATION_LANDSCAPE");
            ArrayList<String> ids = new ArrayList<>();
            int count;
            if (autoHandleDisabled) {
                ids.addAll(0, fixedParticipants);
                ids.addAll(pollingIds);
                count = extraCount + fixedParticipants.size();
            } else {
                ids.add(0, localId);
                ids.addAll(remoteRenderers.keySet());
                count = participantCount;
            }
            handleOrientationChange(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, ids, 2, count, autoHandleDisabled);
            NgnLog.logMonitor(sipSession.getMeetingLog(), "choose GRID 2X2");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && layoutMode == 4
                && (participantCount == 3 && !fixedLayout && !fullscreen
                || autoHandleDisabled && extraCount + fixedParticipants.size() == 3)) {
            NgnLog.logMonitor(sipSession.getMeetingLog(), "onConfigurationChanged ORIENTATION_PORTRAIT");
            ArrayList<String> ids = new ArrayList<>();
            int count;
            if (autoHandleDisabled) {
                ids.addAll(0, fixedParticipants);
                ids.addAll(pollingIds);
                count = extraCount + fixedParticipants.size();
            } else {
                ids.add(0, localId);
                ids.addAll(remoteRenderers.keySet());
                count = participantCount;
            }
            handleOrientationChange(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, ids, 2, count, autoHandleDisabled);
            NgnLog.logMonitor(sipSession.getMeetingLog(), "choose GRID 2X2");
        }
        if (fullscreen && focusRenderer != null) {
            // keep the wider side as width
            int width = videoWidth > videoHeight ? videoWidth : videoHeight;
            videoHeight = videoWidth > videoHeight ? videoHeight : videoWidth;
            videoWidth = width;
            focusRenderer.getLayoutParams().width = videoWidth;
            focusRenderer.getLayoutParams().height = videoHeight;
        } else if (!fixedLayout && layoutMode == 2 && localRenderer != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int width = videoWidth > videoHeight ? videoWidth : videoHeight;
                videoHeight = videoWidth > videoHeight ? videoHeight : videoWidth;
                videoWidth = width;
            } else {
                int width = videoWidth > videoHeight ? videoHeight : videoWidth;
                videoHeight = videoWidth > videoHeight ? videoWidth : videoHeight;
                videoWidth = width;
            }
            params.width = videoWidth;
            params.height = videoHeight;
            ((LinearLayout) localRenderer.getParent()).setLayoutParams(params);
        }
    }

    /**
     * Pending request with a 7-second timeout.
     */
    private class ActionMeetingControl{
       private String category;
       private String action;
       private int state = 0;

       private MCUMeetingParticipant participant;

       private ArrayList<String> participantIds;
       private ArrayList<String> otherParticipantIds;
       private Timer timer;

       String userId;
       public String getAction() {
           return action;
       }

       public String getUserId() {
           return userId;
       }

       public int getState() {
           if(action .equals( "microphone")) {
               return participant.getMicrophoneState();
           }else if (action .equals("camera")){
               return participant.getCameraState();
           }else{
               return participant.getBannedState();
           }
       }


       public String getCategory() {
           return category;
       }

       /**
        * Each action owns its own java.util.Timer, and so its own timer thread, until cancelTimer
        * is called or its timeout has run.
        */
       public ActionMeetingControl(String category, MCUMeetingParticipant participant, String action) {
           // Each action owns a Timer for its timeout.
           this.category = category;
           this.participant = participant;
           this.userId = participant.getContact().getUserId();
           this.action = action;
           this.timer = new Timer();

           timer.schedule(new TimerTask() {
               @Override
               public void run() {
                   timer.cancel();
                   NgnLog.logDataChannel("ActionMeetingControl on action time out action = " + action);
                   activity.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if (action.equals("microphone")) {
                               participant.setMicrophoneState(participant.getMicrophoneState());
                           } else if (action.equals("camera")) {
                               participant.setCameraState(participant.getCameraState());
                           }else if (action.equals("ban")){
                               participant.setBanned(participant.getBannedState());
                           }
                           if(contextMenu != null){
                               contextMenu.updateCount();
                           }
                       }
                   });
               }
           }, 7000);
       }


       /**
        * Polling request: state holds the count.
        */
       public ActionMeetingControl(String category, ArrayList<String> participantIds, ArrayList<String> otherParticipantIds, int layoutMode) {
           this.category = category;
           this.state = layoutMode;
           this.participantIds = participantIds;
           this.otherParticipantIds = otherParticipantIds;
           this.timer = new Timer();

           timer.schedule(new TimerTask() {
               @Override
               public void run() {
                   timer.cancel();
                   NgnLog.logDataChannel("ActionMeetingControl on action time out action = " + category);
                   activity.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           UiHelper.showToastById(activity, R.string.mcu_meeting_error_request_failed, Toast.LENGTH_SHORT);
                           pollingIcon.setVisibility(View.VISIBLE);
                           headerView.setVisibility(View.GONE);
                       }
                   });
               }
           }, 7000);
       }
         /**
          * Stops the timer.
          */
         public void cancelTimer() {
           NgnLog.logDataChannel("ActionMeetingControl on stop timer action = " + action + " category = " + category);
           timer.cancel();
       }

    }
}
