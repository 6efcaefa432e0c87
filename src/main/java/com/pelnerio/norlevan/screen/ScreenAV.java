/*
 * Runs one audio or video call session on screen, from ringing through the in-call view to
 * termination, and swaps in a fresh session when the network, the transport or SIP registration
 * fails. onCreate finds the MeetingSession named by the "session-id" extra and registers one
 * broadcast receiver; its SIP, registration, network, messaging and screen-share handlers pick the
 * view that showView puts into rootLayout and records in currentView. Those handlers share
 * session, previousSessionId, isCaller, needReconnect and the terminated flag, and the reconnect
 * paths depend on the order of delayed posts on handler. For remote-guidance calls it binds
 * PhotoEditorService through a pair of Messengers and routes remote control commands through a
 * RemoteCommandHandler. terminateCall marks the call ended once and schedules finish about one
 * second later.
 */
package com.pelnerio.norlevan.screen;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.call.CallProximitySensorListener;
import com.pelnerio.norlevan.call.CallStateNotifier;
import com.pelnerio.norlevan.customview.DrawingView;
import com.pelnerio.norlevan.customview.MenuGlassControl;
import com.pelnerio.norlevan.customview.indicatorseekbar.IndicatorSeekBar;
import com.pelnerio.norlevan.messaging.AttachmentPicker;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.ChatStartingTask;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.mcu.FileListPopup;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.mcu.RemoteCommandHandler;
import com.pelnerio.norlevan.screen.ui.CallOptionAdapter;
import com.pelnerio.norlevan.screen.ui.CallOptionItem;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.service.HistoryManager;
import com.pelnerio.norlevan.service.PhotoEditorService;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.FileUtils;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.SipStack;
import org.json.JSONObject;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.events.NgnMessagingEventTypes;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.AudioService;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.MessageSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.IdentityUtils;
import org.norlevan.ngn.utils.StringUtils2;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen implements Observer {
    /**
     * Request code that handleCaptureFrame passes to startActivityForResult when it opens the
     * overlay-permission settings screen; onActivityResult forwards every result to
     * conferenceControl, which is expected to match it and call retryCapture.
     */
    public static int overlayRequestCode = 77;
    public static String pendingChatId = "";
    public static final String TAG = ScreenAV.class.getCanonicalName();
    private final boolean avEnabled = true;

    /**
     * True while a frame capture is in flight. The glass-control capture buttons set it and return
     * early while it is already set; it is cleared by frameCaptureListener on a null frame, by
     * captureTimeoutTask, one second after a service reply with what 0, or through
     * clearCapturingFlag.
     */
    boolean isCapturingFrame;
    private LayoutInflater inflater;

    /**
     * Which view rootLayout currently holds. showView sets it for trying, in-call and
     * reconnecting, showTerminatedState sets ViewTermwait, and an adopted callback session resets
     * it to ViewNone, the only state in which loadTryingView inflates a new trying view.
     */
    private ViewType currentView = ViewType.ViewNone;

    private RelativeLayout rootLayout;
    private View tryingView;
    private View audioInCallView;
    private View videoInCallView;
    private View reconnectingView;
    private View controlsView;
    private View cameraOffView;
    /**
     * True while the outgoing-call timeout from scheduleHangupTimeout is armed. loadTryingView
     * sets it once for outgoing calls, CONNECTED and hangUpCall clear it, and the timeout runnable
     * hangs up only if it is still true when it fires.
     */
    AtomicBoolean hangupCountdown = new AtomicBoolean(false);
    /**
     * Set by hangUpCall. While false, TERMWAIT and TERMINATED events for previousSessionId are
     * swallowed as the end of a superseded session; it also stops a 477 termination from
     * scheduling a redial.
     */
    private AtomicBoolean userHangup = new AtomicBoolean(false);
    private Runnable hangupTimeoutTask;
    private String remoteParty;
    private NgnMediaType mediaType;
    private boolean isVideoCall;
    /**
     * Value of connecting at the end of the previous loadInCallView. With connecting it lets a
     * second load after a "connecting" load only re-attach the renderers instead of inflating the
     * video view again.
     */
    boolean previousConnecting = false;
    boolean connecting;
    /**
     * Set when a RINGING event arrives; terminateCall sends the missed-call chat message only for
     * outgoing calls where it stayed false.
     */
    private boolean ringed;
    /**
     * Start time of a session being replaced by a reconnect. On CONNECTED it is copied onto the
     * new session, so durationTask keeps counting from the first connection rather than restarting
     * at zero.
     */
    private long sessionStartTime;
    private boolean protocolSwitched = false;
    /**
     * remoteHold and remoteResumePending let handleTransportError ignore transport errors while
     * the far end holds the call and for three seconds after it resumes.
     */
    private boolean remoteHold = false;
    private AtomicBoolean remoteResumePending = new AtomicBoolean(false);
    private boolean ringingPending = false;
    /**
     * True between onPause and onResume; hideControlsTask does nothing while it is set.
     */
    private boolean paused = false;

    private NgnContact contact;
    private String remoteDisplayName;
    private MeetingSession session;
    private Timer durationTimer;
    private Timer finishTimer;
    /**
     * Same object as this, kept as a field so anonymous listeners and runnables can pass the
     * activity as a Context.
     */
    private Activity activity = this;

    private TextView durationText;
    private TextView callStatusText;
    private TextView unseenMessageText;

    private OrientationEventListener orientationListener;
    private Dialog menuDialog;
    private PopupWindow popupWindow;

    ImageView chatButton;
    ImageView speakerButton;
    ImageView microphoneButton;
    ImageView videoButton;
    ImageView switchCameraButton;

    TextView messageText;
    TextView speakerText;
    TextView microphoneText;

    /**
     * Mirrors whether controlsView is shown. showControls and hideControls keep it in step; single
     * taps toggle it and onKeyDown shows the controls when it is false.
     */
    private boolean controlsVisible = true;

    private CallProximitySensorListener callHelper; // Proximity sensor object

    /**
     * Set as replyTo on every message sent to the photo editor service, so its replies reach
     * ServiceMessageHandler; the handler is bound to the looper of the thread that constructs the
     * activity.
     */
    private Messenger replyMessenger = new Messenger(new ServiceMessageHandler());
    private BroadcastReceiver callReceiver;

    WindowManager.LayoutParams overlayLayoutParams;
    private ImageView showLocalPreviewButton;
    private ImageView localRendererCloseButton;
    /**
     * Copy of the system auto-rotate setting, read in onCreate and refreshed on every sensor
     * callback. When true the display rotates itself and the renderers get no extra rotation; when
     * false the orientation listener rotates the video.
     */
    private boolean accelerometerRotation = false;
    /**
     * A Configuration orientation constant (portrait or landscape), not degrees; onCreate and
     * onConfigurationChanged keep it current for the screen-share and glass-control layouts.
     */
    private int orientation = 1;

    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;

    /**
     * speakerOn is the speaker state pushed to the session. While a wired headset is plugged in it
     * is forced false and the wanted value waits in speakerBeforeHeadset until unplug restores it.
     */
    private boolean speakerOn = false;
    private boolean speakerBeforeHeadset = false;
    private boolean wiredHeadsetOn = false;

    /**
     * Guards terminateCall so its body runs only once; it also turns every click handler into a
     * no-op and stops applySpeakerState from touching the session after the call has ended.
     */
    private AtomicBoolean terminated = new AtomicBoolean(false);

    /**
     * Speaker starts on for video calls (onCreate sets this to isVideoCall); loadInCallView
     * applies it through setSpeakerOn, so a plugged headset still wins.
     */
    private boolean speakerDefault = true;
    /**
     * loadInCallView mutes the microphone with !sendVideoDefault, so with true the call starts
     * with the microphone open.
     */
    private boolean sendVideoDefault = true;
    int initialRotation = -1;
    /**
     * Last camera rotation in degrees applied by the orientation listener; a reading that maps to
     * the same value is ignored. -1 forces the next reading through, and switchCamera resets it to
     * -1 after a switch.
     */
    private int lastRotation = -1;

    /**
     * States of the screen as tracked in currentView; ViewTermwait means the session already ended
     * remotely and no controls are rebuilt.
     */
    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    }

    /**
     * serviceMessenger and serviceBound are set only by serviceConnection; isServiceConnected
     * needs both.
     */
    private Messenger serviceMessenger;
    private boolean serviceBound;

    /**
     * Created only in bindInCallVideoControls for remote-guidance calls; every path that calls it
     * runs only in that mode or after that view has been built.
     */
    RemoteCommandHandler conferenceControl;
    private boolean remoteGuidance;

    private WindowManager windowManager;
    ValueAnimator controlAnimator;
    ValueAnimator glassAnimator;
    /**
     * Upload flag of a capture deferred while the user grants overlay permission; retryCapture
     * replays handleCaptureFrame with it.
     */
    private boolean pendingCaptureUpload;

    private final SettingsStore configurationService;

    /**
     * Screen type AV_T and TAG go to BaseScreen; the configuration store is fetched once from the
     * core.
     */
    public ScreenAV() {
        super(BaseScreen.SCREEN_TYPE.AV_T, TAG);
        configurationService = getCore().getConfigService();
    }

    /**
     * Wraps the service binder in a Messenger. conferenceControl may have been built before the
     * service connected and been handed a null messenger, so it is updated here as well.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            serviceBound = true;
            if (conferenceControl != null) {
                conferenceControl.setSendMessenger(serviceMessenger);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    /**
     * Replies from PhotoEditorService, keyed by msg.what; codes it does not handle go to Handler's
     * default handling.
     */
    class ServiceMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                // The service took over the frame: chat is ready, the capture timeout is
                // cancelled, the renderer feeding the big view is detached from the session, and
                // isCapturingFrame is cleared one second later so a second capture cannot start at
                // once.
                case 0:
                    isChatReady = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isCapturingFrame = false;
                        }
                    }, 1000);
                    handler.removeCallbacks(captureTimeoutTask);
                    if (remoteInBigArea) {
                        session.setRemoteVideoRenderer((VideoRenderer.Callbacks) null);
                    } else {
                        session.setLocalVideoRenderer((VideoRenderer.Callbacks) null);
                    }
                    break;
                // Five bundle strings are forwarded as one command to the other side through
                // conferenceControl.
                case 2:
                    String command = data.getString("action");
                    String id = data.getString("value");
                    String size = data.getString("width");
                    String color = data.getString("color");
                    String timestamp = data.getString("position");
                    conferenceControl.sendFiveArgCommand(command, id, size, color, timestamp);
                    break;
                // The service saved a frame at "path". The camera side only reports it; the other
                // side uploads it under the "share_frame" label.
                case 3:
                    if (session.isCameraSide()) {
                        UiHelper.showToast(activity, getString(R.string.capture_frame_success, data.getString("path")), Toast.LENGTH_SHORT);
                    } else {
                        conferenceControl.uploadFile("share_frame", data.getString("path"));
                    }
                    break;
                // The service ended the call: terminateCall first so the UI is marked ended, then
                // the SIP hangup.
                case 4:
                    terminateCall(true);
                    hangUpCall();
                    break;
                // Re-attaches the big-view renderer, but only after a what-0 reply set
                // isChatReady; clearing the flag makes repeated what-7 messages no-ops.
                case 7:
                    if (!isChatReady) return;
                    if (remoteInBigArea) {
                        session.setRemoteVideoRenderer(remoteRenderer);
                    } else {
                        session.setLocalVideoRenderer(remoteRenderer);
                    }
                    isChatReady = false;
                    break;
                // Sends "stop" to the other side and re-attaches the big-view renderer without the
                // isChatReady check that what 7 uses.
                case 8:
                    conferenceControl.sendOneArgCommand("stop");
                    if (remoteInBigArea) {
                        session.setRemoteVideoRenderer(remoteRenderer);
                    } else {
                        session.setLocalVideoRenderer(remoteRenderer);
                    }
                    break;
                case 10:
                    openChat(true);
                    break;
                // Whiteboard-style commands from the service are relayed with one argument each:
                // "clear", "undo" and "redo".
                case 12:
                    conferenceControl.sendOneArgCommand("clear");
                    break;
                case 13:
                    conferenceControl.sendOneArgCommand("undo");
                    break;
                case 14:
                    conferenceControl.sendOneArgCommand("redo");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Reads the headset state before registering so setSpeakerOn honours a headset that is already
     * plugged in; an older receiver is unregistered first so events are not delivered twice.
     */
    private void registerCallReceivers() {
        wiredHeadsetOn = NgnApplication.getAudioManager().isWiredHeadsetOn();
        if (callReceiver != null) {
            try {
                ScreenAV.this.unregisterReceiver(callReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callReceiver = null;
        }

        // Intents Filters
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dispatches on the intent action; every branch except the headset one reads
                // session, so the receiver relies on onCreate having assigned it before
                // registration.
                String action = intent.getAction();
                DebugLog.logSip("RECEIVED action = " + action);
                if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    // Back to idle after a phone call: the wanted speaker state is re-applied and
                    // a local hold placed by this receiver is released.
                    if (extraState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        setSpeakerOn(speakerOn);
                        if (session.isLocalHold()) {
                            session.setLocalHold(false);
                        }
                    } else {
                        // A phone call is ringing or active: a call that is not yet connected is
                        // abandoned, a connected call is put on local hold.
                        switch (session.getState()) {
                            case EARLY_MEDIA:
                            case INPROGRESS:
                            case REMOTE_RINGING:
                                session.hangup();
                                break;

                            case INCALL:
                                if (!session.isLocalHold()) {
                                    session.setLocalHold(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // ACTION_HEADSET_PLUG carries state 1 when plugged. Example: speaker on, plug
                    // in gives speakerBeforeHeadset true and speakerOn false; unplug sets
                    // speakerOn back to true.
                    int state = intent.getIntExtra("state", -1);
                    if (state == 1) {
                        wiredHeadsetOn = true;
                        speakerBeforeHeadset = speakerOn;
                        speakerOn = false;
                    } else {
                        wiredHeadsetOn = false;
                        speakerOn = speakerBeforeHeadset;
                    }
                    applySpeakerState();
                    // The button exists only after an in-call view is built, hence the null check.
                    if (speakerButton != null) {
                        speakerButton.setSelected(speakerOn);
                        setOptionState(speakerButton, speakerOn ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
                    }
                } else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
                    handleSipEvent(intent);
                } else if (action.equals("network_changed")) {
                    handleNetworkStateChanged(intent);
                } else if (action.equals(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT)) {
                    handleRegistrationChanged(intent);
                } else if (action.equals("TRANSPORT_ERROR")) {
                    handleTransportError(intent);
                } else if (action.equals(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT)) {
                    handleMessagingEvent(intent);
                } else if (action.equals("SCREEN_SHARE_NOTIFY")) {
                    handleScreenShareEvent(intent);
                } else if (action.equals("NOTIFY_CONNECTION_STATE")) {
                    handleIceStateChanged(intent);
                } else if (action.equals("ACTION_NEW_MISSED_CALL")) {
                    DebugLog.logSip("CALL_MGR RECEIVE 486 NOW");
                    String remoteParty = intent.getStringExtra("REMOTE_PARTY");
                    NgnContact contact = getCore().getContactService().findContact(remoteParty);
                    String name = contact != null ? contact.getDisplayName() : remoteParty;
                    String string = ScreenAV.this.getString(R.string.notify_new_missed_call_during_conference, name);
                    UiHelper.showToast(ScreenAV.this, string, Toast.LENGTH_LONG);
                }
            }
        };

        // Ten actions go through one receiver; the custom string actions are broadcast by other
        // parts of the app, and UiHelper.registerAppReceiver registers them together.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction("network_changed");
        intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intentFilter.addAction("TRANSPORT_ERROR");
        intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        intentFilter.addAction("SCREEN_SHARE_NOTIFY");
        intentFilter.addAction("NOTIFY_CONNECTION_STATE");
        intentFilter.addAction("ACTION_NEW_MISSED_CALL");
        UiHelper.registerAppReceiver(this, callReceiver, intentFilter);
    }

    /**
     * With a headset plugged in the request is only remembered for when it is unplugged and the
     * speaker stays off; otherwise it is applied at once. Either way applySpeakerState pushes the
     * result.
     */
    void setSpeakerOn(boolean speakerOn) {
        if (wiredHeadsetOn) {
            speakerBeforeHeadset = speakerOn;
            this.speakerOn = false;
        } else {
            this.speakerOn = speakerOn;
        }
        applySpeakerState();
    }

    /**
     * Pushes speakerOn to the session and to the stack setting "speaker_on" as 1 or 0; does
     * nothing before a session exists or after termination.
     */
    void applySpeakerState() {
        if (session != null && !terminated.get()) {
            session.setSpeakerOn(speakerOn);
            SipStack.b("speaker_on", speakerOn ?
                    1 : 0);
            DebugLog.logSip("ScreenAV @setSpeakerphone speaker_on = " + SipStack.k("speaker_on") + " mSpeakerphoneOn ? " + speakerOn);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logSip("SCREENAV onCreate");
        // Lets the call screen appear over the lock screen, turn the display on and stay awake;
        // landscape starts fullscreen, and onConfigurationChanged keeps that in step later.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.screen_av);

        // Auto-rotate is on when the system setting reads 1; the default 0 is used when it is
        // missing.
        if (Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            accelerometerRotation = true;
        }
        orientation = this.getResources().getConfiguration().orientation;
        // A missing extra gives 0; when no session matches the id the screen finishes before any
        // other setup.
        long sessionId = getIntent().getLongExtra("session-id", 0);
        MeetingSession session = MeetingSession.findSession(sessionId);
        if (session == null) {
            finish();
            return;
        }
        this.session = session;
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        remoteGuidance = this.session.isRemoteGuidance();
        // The proximity listener is created only for non-video calls and only when the app has not
        // disabled it; onDestroy unregisters it.
        if (callHelper == null && !NgnApplication.isProximitySensorDisabled() && (!NgnMediaType.isVideoType(this.session.getMediaType()))) {
            callHelper = new CallProximitySensorListener();   // create proximitySensorListener
            callHelper.registerSensor();
        }
        // The session is attached and given this context before any view is built, so session
        // callbacks reach the screen from the start.
        this.session.attach();
        this.session.setContext(this);

        MeetingSession.setLastSessionId(this.session.getId());
        remoteParty = this.session.getRemoteParty();
        // Published for CallManager while the screen owns the call; terminateCall clears it.
        CallManager.pendingNumber = remoteParty;
        mediaType = this.session.getMediaType();
        isVideoCall = NgnMediaType.isVideoType(this.session.getMediaType());
        speakerDefault = isVideoCall;

        // Display name comes from the contact book, else from the user part of the remote party
        // with a leading zero stripped.
        contact = getCore().getContactService().findContact(remoteParty);
        if (contact != null) {
            remoteDisplayName = contact.getDisplayName();
        } else {
            remoteDisplayName = UiHelper.stripLeadingZero(IdentityUtils.getUserPart(remoteParty));
        }

        inflater = LayoutInflater.from(this);
        // Must follow the session assignment, because every receiver branch except the headset one
        // dereferences session.
        registerCallReceivers();

        // Turns the sensor angle into a camera rotation and a display rotation. Readings near the
        // cardinal angles snap to 0, 90, 180 or 270; those in the dead zones 40–50, 135–145,
        // 215–225 and 310–320 set skipUpdate and change no rotation.
        orientationListener = new OrientationEventListener(AppConfig.getAppContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int myOrientation = -1;
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // For video calls nothing is done until loadInCallVideoView has created both
                // renderers.
                if (isVideoCall && (localRenderer == null || remoteRenderer == null)) return;

                boolean skipUpdate = false;
                // With auto-rotate on the display rotates itself, so extra camera rotation and
                // renderer rotation are reset to 0 and no renderer rotates as a local preview.
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    ScreenAV.this.accelerometerRotation = true;
                    if (remoteGuidance) {
                        remoteRenderer.setLocalRenderer(false);
                    } else {
                        if (localRenderer != null) {
                            localRenderer.setLocalRenderer(false);
                        }
                    }
                    CameraEnumerationAndroid.extraRotation = 0;
                    SurfaceViewRenderer.rotation = 0;
                    if (localRenderer != null) localRenderer.setRotationValueChanged(0);
                    // While a screen is shared with auto-rotate on, the small box is forced
                    // landscape-shaped: 68×120 becomes 120×68.
                    if (screenSharing && isVideoCall && localRenderer != null) {
                        int tmp = localWidth > localHeight ? localWidth : localHeight;
                        localHeight = localWidth > localHeight ? localHeight : localWidth;
                        localWidth = tmp;
                        localRenderer.getLayoutParams().width = localWidth;
                        localRenderer.getLayoutParams().height = localHeight;
                    }
                } else {
                    // With auto-rotate off the renderer showing the local camera is marked local
                    // so it applies the rotation; in remote guidance that is remoteRenderer unless
                    // it shows the far end or a shared screen.
                    ScreenAV.this.accelerometerRotation = false;
                    if (remoteGuidance) {
                        if (remoteInBigArea || screenSharing) {
                            remoteRenderer.setLocalRenderer(false);
                        } else {
                            remoteRenderer.setLocalRenderer(true);
                        }
                    } else {
                        if (localRenderer != null) localRenderer.setLocalRenderer(true);
                    }
                }

                // camera rotation (tempOrientation) and display rotation (myOrientation) for the sensor angle
                int tempOrientation = orientation;
                // Example: a sensor reading of 100° gives a camera rotation of 270 and a display
                // rotation of 90; 250° gives 90 and 270; 10° and 330° give 0 and 0.
                if ((orientation >= 0 && orientation < 40) || (orientation >= 320)) {
                    tempOrientation = 0;
                    myOrientation = tempOrientation;
                } else if (orientation >= 50 && orientation < 135) {
                    tempOrientation = 270;
                    myOrientation = 90;
                } else if (orientation >= 145 && orientation < 215) {
                    tempOrientation = 180;
                    myOrientation = tempOrientation;
                } else if (orientation >= 225 && orientation < 310) {
                    tempOrientation = 90;
                    myOrientation = 270;
                } else {
                    skipUpdate = true;
                }
                try {
                    // With auto-rotate off during a share, the small box follows the device: for
                    // 90 or 270 it becomes portrait-shaped (width the shorter side), otherwise
                    // landscape-shaped. This runs before the dead-zone check, so dead-zone
                    // readings still reshape it.
                    if (!accelerometerRotation && screenSharing && isVideoCall) {
                        if (tempOrientation == 90 || tempOrientation == 270) {
                            int tmp = localWidth > localHeight ? localHeight : localWidth;
                            localHeight = localWidth > localHeight ? localWidth : localHeight;
                            localWidth = tmp;
                        } else {
                            int tmp = localWidth > localHeight ? localWidth : localHeight;
                            localHeight = localWidth > localHeight ? localHeight : localWidth;
                            localWidth = tmp;
                        }
                        localRenderer.getLayoutParams().width = localWidth;
                        localRenderer.getLayoutParams().height = localHeight;
                    }
                    if (skipUpdate) {
                        return;
                    }
                    // Repeated readings in the same bucket return here, so the rotation is
                    // reapplied only on an actual change.
                    if (tempOrientation == lastRotation) return;
                    lastRotation = tempOrientation;

                    if (!accelerometerRotation) {
                        CameraEnumerationAndroid.extraRotation = tempOrientation;
                        // For the rear camera 90 and 270 swap: 90 − 180 = −90, then +360 gives
                        // 270; 270 − 180 gives 90. 0 and 180 are left as they are.
                        if (isVideoCall && !ScreenAV.this.session.isFrontCamera()) {
                            if (tempOrientation != 0 && tempOrientation != 180) {
                                tempOrientation -= 180;
                            }
                            if (tempOrientation < 0) {
                                tempOrientation += 360;
                            }
                        }
                        if (localRenderer != null) {
                            // While a screen is shared the display rotation is used instead of the
                            // camera rotation.
                            localRenderer.setRotationValueChanged(screenSharing ? myOrientation : tempOrientation);
                        }
                        if (remoteGuidance && !remoteInBigArea) {
                            remoteRenderer.setRotationValueChanged(screenSharing ? myOrientation : tempOrientation);
                        }

                        SurfaceViewRenderer.rotation = myOrientation;
                        // Upright (0 or 180) video is fitted inside the view; sideways video fills
                        // it and is cropped.
                        if (tempOrientation % 180 == 0) {
                            if (localRenderer != null) {
                                localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                            }
                            remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                        } else {
                            if (localRenderer != null) {
                                localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                            }
                            remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        }
                    }

                    // Pinch zoom is capped at 3× when sideways and 5.5× when upright; the minimum
                    // stays at 1×.
                    if (tempOrientation == 90 || tempOrientation == 270) {
                        maxZoom = 3f;
                        minZoom = 1f;
                    } else {
                        maxZoom = 5.5f;
                        minZoom = 1f;
                    }
                    // A share resets zoom to 1× on each handled reading unless a pinch is under
                    // way, so a rotation does not leave the shared screen zoomed.
                    if (screenSharing && !pinchInProgress) {
                        zoomFactor = 1;
                        remoteRenderer.setEglScale(zoomFactor);
                        currentScale = zoomFactor;
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        };
        // Pinch zoom for a shared screen: the scale factor accumulates and is clamped. Example:
        // zoomFactor 5 with a factor of 1.2 gives 6, clamped to maxZoom 5.5.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinchInProgress = true;
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                pinchInProgress = false;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                zoomFactor *= factor;
                if (zoomFactor > maxZoom) {
                    zoomFactor = maxZoom;
                } else if (zoomFactor < minZoom) {
                    zoomFactor = minZoom;
                }

                // The renderer is updated only during a share and only when the clamped value
                // changed.
                if (screenSharing && (currentScale != zoomFactor)) {
                    remoteRenderer.setEglScale(zoomFactor);
                    currentScale = zoomFactor;
                }
                return true;
            }
        });

        rootLayout = findViewById(R.id.screen_av_relativeLayout);

        // Picks the first view from the session's current state.
        loadInitialView();

        // Unseen-message changes reach update(), which refreshes the badge; onDestroy removes the
        // observer.
        MessageHistory.getInstance().addObserver(this);

        createP2pChat();
    }

    @Override
    protected void onStart() {
        // Bound before super.onStart so the service connection starts as early as possible in
        // remote-guidance calls.
        if (remoteGuidance) {
            bindService(new Intent(this, PhotoEditorService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        super.onStart();
    }

    /**
     * Rebinds the photo service if remote guidance is on but no binding is recorded; the
     * data-channel handler calls it before dispatching a command.
     */
    public void ensurePhotoServiceBound() {
        if (remoteGuidance && !serviceBound) {
            Log.e("mon", "********************* WRONG SOMETHING ON START PHOTO SERVICE ***************************");
            Intent intent = new Intent(this, PhotoEditorService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True only after onServiceConnected and before onServiceDisconnected.
     */
    public boolean isServiceConnected() {
        return serviceMessenger != null && serviceBound;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (serviceBound && remoteGuidance) {
            // Tells the bound photo service the screen is pausing, with what 5; onResume sends
            // what 6. The replyTo lets the service answer through ServiceMessageHandler.
            Message msg = Message.obtain(null, 5, 0, 0);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        DebugLog.logSip("SCREENAV onResume");
        if (serviceBound && remoteGuidance) {
            Message msg = Message.obtain(null, 6, 0, 0);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Coming back from chat clears the flag, and any pending "call" push notification is
        // cancelled now that the call screen is visible.
        chatOpened = false;
        AppEngine.getInstance().cancelPushNotification("call");
        // The orientation listener runs for video calls and for audio calls showing a shared
        // screen, and only while the session is active.
        if ((isVideoCall || (!isVideoCall && screenSharing)) && orientationListener != null && session.isActive()) {
            orientationListener.enable();
        }
        // Returning to an active video call shows the controls again.
        if (currentView == ViewType.ViewInCall && isVideoCall) {
            showControls();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: sensor, observer and receiver first so no more events arrive, then
        // timers, then the session's media and context, then the service binding.
        // CallManager.checkPendingSession runs only after super.onDestroy, and uploads are
        // cancelled last.
        DebugLog.logSip("SCREENAV @onDestroy");
        if (callHelper != null) {
            callHelper.unregisterSensor();
        }
        MessageHistory.getInstance().deleteObserver(this);
        if (callReceiver != null) {
            try {
                ScreenAV.this.unregisterReceiver(callReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callReceiver = null;
        }
        if (hangupTimeoutTask != null) handler.removeCallbacks(hangupTimeoutTask);
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer.purge();
        }
        if (finishTimer != null) {
            finishTimer.cancel();
            finishTimer.purge();
        }
        if (this.session != null) {
            // The session is told it is no longer reconnecting and detached, so it stops using
            // this activity as its context.
            session.setReconnecting(false);
            session.releaseMedia();
            session.setContext((Context) null);
            session.detach();
        }
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        if (serviceBound && remoteGuidance) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
        CallManager.checkPendingSession();

        if (conferenceControl != null) {
            conferenceControl.cancelUploads();
        }
    }

    /**
     * Removes the pending redial tasks first so a queued reconnect cannot start a new session
     * after the user hung up, marks the hangup as the user's and disarms the outgoing timeout. It
     * returns true on every path that completes.
     */
    private boolean hangUpCall() {
        logDebug("@@@@@@@@@@@@@@@@@@@@@@@hangUpCall.........................");
        handler.removeCallbacks(outgoingCallTask);
        handler.removeCallbacks(retryCallTask);
        handler.removeCallbacks(hideControlsTask);
        userHangup.set(true);
        hangupCountdown.set(false);
        // The shared audio service is muted before the SIP hangup.
        AppEngine.getInstance().getAudioService().setMuted(true);

        session.hangup();
        session.hangupWithConfig((ActionConfig) null);
        return true;
    }

    /**
     * Redials the same party with the same media type as a new session (last argument false) and,
     * when CallManager returns a positive id, adopts that session, attaching it and setting its
     * context. Posted 3.5 s after a 477 termination in the trying view.
     */
    Runnable outgoingCallTask = new Runnable() {
        @Override
        public void run() {
            if (session == null) return;

            long sessionId = CallManager.reconnectCall(activity, remoteParty, mediaType, false);
            if (sessionId > 0) {
                // Locks on the outgoing session object while the field is replaced.
                synchronized (session) {
                    session = MeetingSession.findSession(sessionId);
                    session.attach();
                    session.setContext(activity);
                }
            }
        }
    };

    /**
     * Same as outgoingCallTask with the last argument true; used by every reconnect path. A
     * non-positive id leaves the old session in place.
     */
    Runnable retryCallTask = new Runnable() {
        @Override
        public void run() {
            long sessionId = CallManager.reconnectCall(activity, remoteParty, mediaType, true);
            if (sessionId > 0) {
                synchronized (session) {
                    session = MeetingSession.findSession(sessionId);
                    session.attach();
                    session.setContext(activity);
                }
            }
        }
    };

    private Runnable transportFailTask = new Runnable() {
        @Override
        public void run() {
            if (AppEngine.isActivityFinished(ScreenAV.this)) {
                return;
            }
            if (terminated.get()) {
                return;
            }
            UiHelper.showToastById(getBaseContext(), R.string.string_transport_fail, Toast.LENGTH_LONG);
            hangUpCall();
        }
    };

    /**
     * Broadcasts an INPROGRESS event with code 101 before accepting; handleSipEvent sees that code
     * and, for video calls, loads the in-call view in connecting mode while media is negotiated.
     */
    private boolean acceptCall() {
        if (session != null) {
            NgnInviteEventArgs eventArgs = new NgnInviteEventArgs(session.getId(), NgnInviteEventTypes.INPROGRESS, session.getMediaType(), "connecting");
            NgnSipService.broadcastInviteEvent(eventArgs, (short) 101);
            return session.acceptCall();
        }
        return false;
    }

    /**
     * Outgoing calls that get no answer are hung up after 120000 ms (two minutes) unless CONNECTED
     * or a hangup disarmed hangupCountdown first.
     */
    private void scheduleHangupTimeout() {
        hangupTimeoutTask = new Runnable() {
            @Override
            public void run() {
                DebugLog.logSip("@countTimeForHangup timer run now, ok ? " + hangupCountdown.get());
                if (hangupCountdown.get()) {
                    hangUpCall();
                }
            }
        };
        DebugLog.logSip("@countTimeForHangup schedule now!");
        handler.postDelayed(hangupTimeoutTask, 120000);
    }

    /**
     * Synchronized so SIP events, network changes, registration changes and transport errors do
     * not interleave their session swaps. Events for any other session id are dropped unless they
     * are INCOMING, which may be a callback that replaces this session.
     */
    private synchronized void handleSipEvent(Intent intent) {
        if (session == null) {
            logDebug("handleSipEvent return now, null mAVSession!");
            return;
        }
        NgnInviteEventArgs eventArgs = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
        final long sid = eventArgs.getSessionId();
        logDebug("handleSipEvent for sid = " + sid + ", event type = " + eventArgs.getEventType().name() + ", remoteDisconnected ? " + remoteDisconnected + ", CURRENT SESSION: id=" + session.getId() + ", rparty=" + session.getRemoteParty() + ", needReconnect = " + needReconnect);
        DebugLog.logSip("SCREENAV @handleSipEvent for sid = " + sid + ", event type = " + eventArgs.getEventType().name() + ", remoteDisconnected ? " + remoteDisconnected + ", CURRENT SESSION: id=" + session.getId() + ", rparty=" + session.getRemoteParty());

        if (eventArgs.getEventType() != NgnInviteEventTypes.INCOMING) {
            if (sid != session.getId()) {
                logDebug("handleSipEvent RETURN NOW");
                return;
            }
        }
        // Looks up the session the event belongs to; for INCOMING this is the new callback
        // session, otherwise it is the current one.
        MeetingSession avsession = MeetingSession.findSession(sid);
        DebugLog.logSip("SCREENAV new session ok ? " + (avsession != null));

        if (avsession != null) {
            logDebug("SESSION INFO: id=" + avsession.getId() + ", rparty=" + avsession.getRemoteParty());
        }
        switch (eventArgs.getEventType()) {
            // A remote hold also sets the pending flag; REMOTE_RESUME clears the flag only 3 s
            // later, so transport errors right after a resume are ignored.
            case REMOTE_HOLD:
                remoteHold = true;
                remoteResumePending.set(true);
                break;

            case REMOTE_RESUME:
                remoteHold = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        remoteResumePending.set(false);
                    }
                }, 3000);
                break;

            case INCOMING: {
                // A new incoming call is adopted only when it comes from the same remote party and
                // is marked as a reconnect; any other incoming call leaves this screen alone.
                if (avsession == null) return;

                String newRemoteParty = avsession.getRemoteParty();
                logDebug("newRemoteParty = " + newRemoteParty + ", is callback session ? " + avsession.isReconnecting());
                // we only switch to other incoming call if it's the same phone and it's our callback videoCall
                if (!newRemoteParty.equalsIgnoreCase(session.getRemoteParty())) {
                    return;
                }

                // Past the party check: an unmarked call from the same party is also left alone.
                if (!avsession.isReconnecting()) {
                    return;
                }
                // A reconnect that is already scheduled is cancelled because the far end called
                // back first.
                if (reconnectTask != null) {
                    synchronized (reconnectTask) {
                        handler.removeCallbacks(reconnectTask);
                    }
                }

                // treat incoming recall as main session, we hangup this temporarily and update member
                if (session != null) {
                    // The old session is remembered in previousSessionId so its later TERMWAIT or
                    // TERMINATED events are swallowed instead of ending the screen.
                    previousSessionId = session.getId();
                    session.hangupTemporarily((ActionConfig) null);
                }

                // This flag and the start time are taken from the old session before the swap;
                // CONNECTED later copies the start time onto the new session.
                session.setReconnecting(true);
                reconnectStep = 0;
                currentView = ViewType.ViewNone;
                sessionStartTime = session.getStartTime();
                session = avsession;
                session.attach();
                session.setContext(activity);
                // The callback is answered at once, without showing the trying view.
                session.acceptCall();

                ringingPending = false;
                break;
            }

            case INPROGRESS:
                // Code 101 is the one acceptCall broadcasts; for video the in-call view is loaded
                // in connecting mode, for audio nothing happens yet.
                if (intent.getShortExtra("sipCode", (short) 0) == 101) {
                    if (isVideoCall) {
                        loadInCallView(true);
                    }
                    break;
                }
                // Other INPROGRESS events matter only for outgoing calls, which then take the
                // RINGING path below.
                if (!session.isOutgoing()) return;
                // falls through
            case RINGING:
                // Marks this side as the caller, which decides who redials after a network or
                // transport failure, and cancels any scheduled reconnect.
                DebugLog.logSip("SAV handleSipEvent now RINGING");
                if (eventArgs.getEventType() == NgnInviteEventTypes.RINGING) {
                    ringed = true;
                }
                isCaller = true;
                ringingPending = false;
                if (reconnectTask != null) {
                    synchronized (reconnectTask) {
                        handler.removeCallbacks(reconnectTask);
                    }
                }
                // A reconnect session keeps the current view; only a first call shows trying and
                // ringing.
                if (avsession == null || !avsession.isReconnecting()) {
                    loadTryingView(eventArgs.getEventType());
                }
                break;

            case CONNECTED: {
                // The connection is up: no reconnect is pending, the original start time is
                // restored if this is a replacement session, and the two-minute timeout is
                // disarmed.
                needReconnect = false;
                if (sessionStartTime > 0) {
                    session.setStartTime(sessionStartTime);
                }
                hangupCountdown.set(false);
                protocolSwitched = false;
                if (hangupTimeoutTask != null) handler.removeCallbacks(hangupTimeoutTask);
                // The in-call view is loaded only when the session really is in the INCALL state.
                if (session.getState() == NgnInviteSession.InviteState.INCALL) {
                    loadConnectedView();
                }
                break;
            }

            case TERMWAIT:
                if (sid == previousSessionId && !userHangup.get()) {
                    break;
                }
                // falls through
            case TERMINATED: {
                // TERMWAIT or TERMINATED of the superseded session, when the user did not hang up,
                // are ignored; TERMWAIT also falls through to this check.
                if (sid == previousSessionId && !userHangup.get()) {
                    break;
                }
                // After "NOTIFY recall" a TERMINATED means redial rather than end: the caller
                // retries 100 ms later, the callee only shows a toast and waits to be called back.
                if (needReconnect && eventArgs.getEventType() == NgnInviteEventTypes.TERMINATED) {
                    sessionStartTime = session.getStartTime();
                    if (isCaller) {
                        reconnectStep = 3;
                        handler.postDelayed(retryCallTask, 100);
                    } else {
                        UiHelper.showToast(this, "Connection is unstable, connecting again...", Toast.LENGTH_LONG);
                    }
                    return;
                }

                // The superseded session ended (only reached when the user hung up); the id is
                // cleared and the screen stays as it is.
                if (sid == previousSessionId) {
                    previousSessionId = 0;
                    return;
                }
                if (hangupTimeoutTask != null) handler.removeCallbacks(hangupTimeoutTask);

                int delay = 0;
                String phrase;
                short sipCode = intent.getShortExtra("sipCode", (short) 0);
                if (TextUtils.isEmpty(eventArgs.getPhrase())) {
                    phrase = "";
                } else {
                    phrase = eventArgs.getPhrase();
                }
                logDebug("---- TERMINATED with sipcode = " + (int) sipCode + ", phrase = " + phrase);

                // Terminations with the phrase "discard", a transport-error phrase or "Clean up"
                // return here and leave the screen as it is.
                if (phrase.equalsIgnoreCase("discard")) {
                    return;
                }
                if (phrase.startsWith("Transport error") || phrase.equalsIgnoreCase("Clean up")) {
                    return;
                }

                // Maps the SIP code to a message and a delay before terminateCall. Example: 486
                // shows "user busy" and waits 2000 ms; 200 shows "call terminated" at once; 600
                // shows the terminating text with the suffix " (600)".
                int messageId = R.string.string_not_available;
                String suffix = null;
                switch (sipCode) {
                    case 200:
                    case 903:
                        messageId = R.string.string_call_terminated;
                        break;

                    case 404:
                        delay = 2000;
                        break;

                    case 477:
                        // A 477 while still trying, and not caused by the user, redials after 3.5
                        // s and keeps the screen open instead of ending.
                        if (currentView == ViewType.ViewTrying && !userHangup.get()) {
                            handler.postDelayed(outgoingCallTask, 3500);
                            return;
                        }
                        break;

                    case 484:
                    case 488:
                        logDebug("488/484, current protocol = " + SipStack.k("media_transport_tcp") + ", switched ? " + protocolSwitched);

                        if (phrase.equalsIgnoreCase("No common codecs")) {
                            messageId = R.string.string_no_common_codec;
                        } else if (phrase.equalsIgnoreCase("Bad protocol")) {
                            messageId = R.string.string_call_terminated;
                        } else {
                            // For 484 and 488 with other phrases, the message depends on whether
                            // the session reports a remote set: if so no meeting room, otherwise
                            // no common codec.
                            if (session.isRemoteSet()) {
                                messageId = R.string.string_no_meeting_room;
                            } else {
                                messageId = R.string.string_no_common_codec;
                            }
                        }
                        delay = 2000;
                        break;

                    case 486:
                        messageId = R.string.string_user_busy;
                        delay = 2000;
                        break;

                    case 600:
                    case 601:
                    case 602:
                        messageId = R.string.call_terminating;
                        suffix = " (" + (int) sipCode + ")";
                        break;
                    case 603:
                        messageId = R.string.string_remote_hang_up;
                        delay = 2000;
                        break;
                    default:
                        messageId = R.string.call_terminating;
                        break;
                }
                // Every pending timer and redial is cleared so nothing restarts the call once
                // termination is under way.
                if (hangupTimeoutTask != null) {
                    handler.removeCallbacks(hangupTimeoutTask);
                    hangupTimeoutTask = null;
                }
                handler.removeCallbacks(outgoingCallTask);
                if (reconnectTask != null) {
                    synchronized (reconnectTask) {
                        handler.removeCallbacks(reconnectTask);
                    }
                }
                // terminateCall waits for the chosen delay so the message stays readable, and is
                // skipped if the activity is already finishing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logDebug(">>>>>>>>>>>>>>>> HANDLE TERMINATED SIP EVENT!");
                        if (!AppEngine.isActivityFinished(ScreenAV.this)) {
                            terminateCall(false);
                        }
                    }
                }, delay);
                // The message is shown at once, before the delayed terminateCall.
                showTerminatedState(getString(messageId) + (suffix == null ? "" : suffix));
                break;
            }
            default:
                break;
        }
    }


    /**
     * Only a loss is handled: renderers are detached first, the session is hung up with reason
     * "discard" and marked reconnecting, and the reconnecting view is shown. Recovery comes from
     * handleRegistrationChanged, not from a "connected" event here.
     */
    private synchronized void handleNetworkStateChanged(Intent intent) {
        boolean connected = intent.getBooleanExtra("connected", false);
        logDebug("handleNetworkStateChanged = " + connected);
        if (!connected) {
            UiHelper.showToast(activity, "Your Internet connection has broken!", Toast.LENGTH_SHORT);
            previousSessionId = session.getId();

            // release renderers first
            session.setLocalVideoRenderer((VideoRenderer.Callbacks) null);
            session.setRemoteVideoRenderer((VideoRenderer.Callbacks) null);
            session.setReconnecting(true);
            hangUpWithReason("reason", "discard");
            logDebug("---- HANGUP sid= " + previousSessionId);
            loadReconnectingView();
        }
    }

    private synchronized void handleRegistrationChanged(Intent intent) {
        // The registration event type comes from the parcelable stored under the embedded extra.
        NgnRegistrationEventTypes regType = ((NgnRegistrationEventArgs) intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED)).getEventType();
        logDebug("handleSipRegistrationChanged type = " + regType.name() + ", isCaller = " + isCaller);
        // Registration is back: failed network candidates are regathered, then the caller redials
        // 100 ms later while the callee sends "NOTIFY recall" so the caller redials instead.
        if (regType == NgnRegistrationEventTypes.REGISTRATION_OK) {
            MeetingSession.regatherFailedNetwork();
            if (isCaller) {
                long previousId = session.getId();
                handler.postDelayed(retryCallTask, 100);
                // The lookup runs before retryCallTask swaps the field, so previousId still names
                // the old session, which is permanently hung up with reason "discard".
                MeetingSession s = MeetingSession.findSession(previousId);
                if (s != null) hangUpSession(s, "reason", "discard");
            } else {
                logDebug("handleSipRegistrationChanged => OK, but not caller, now send NOTIFY back to caller");
                MessageSession.sendMessageWithType("NOTIFY recall", session.getRemoteParty(), "application/cmd+xml");
            }
        } else if (regType == NgnRegistrationEventTypes.REGISTRATION_NOK || regType == NgnRegistrationEventTypes.REGISTRATION_TRANSPORT_ERROR) {
            // Registration lost: renderers are detached for audio-video calls and the session
            // waits as reconnecting.
            if (NgnMediaType.isAudioVideoType(session.getMediaType())) {
                session.setLocalVideoRenderer((VideoRenderer.Callbacks) null);
                session.setRemoteVideoRenderer((VideoRenderer.Callbacks) null);
            }
            session.setReconnecting(true);
        }
    }

    private void hangUpWithReason(String key, String value) {
        hangUpSession(session, key, value);
    }

    /**
     * Builds an ActionConfig carrying one key/value pair and hangs the given session up
     * permanently with it.
     */
    private static void hangUpSession(MeetingSession s, String key, String value) {
        ActionConfig config = new ActionConfig();
        config.a(key, value);
        s.hangupPermanently(config);
        logDebug(">>>>>>>>>>>>>> HANGING UP with config: " + key + "-" + value + ", sesssion id = " + s.getId());
    }

    /**
     * Reacts only in an active call, not while held or just resumed, and only for the current
     * session id. The caller redials after 100 ms and hangs up the old session after 50 ms; the
     * callee asks the caller to redial.
     */
    private synchronized void handleTransportError(Intent intent) {
        if (currentView != ViewType.ViewInCall) {
            return;
        }
        if (remoteHold) {
            return;
        }
        if (remoteResumePending.get()) {
            return;
        }
        long sid = intent.getLongExtra("session_id", 0);
        String phrase = intent.getStringExtra("phrase");
        logDebug("handleTransportErrorEvent for sid = " + sid + ", current sid = " + session.getId() + ", phrase=" + phrase + ", network ok ? " + NetworkUtils.isNetworkAvailableWithToast(activity, false));

        if (sid != session.getId()) {
            return;
        }

        // The old id is stored before the view changes so the delayed hangup and the SIP handler
        // both recognise the superseded session.
        previousSessionId = session.getId();
        loadReconnectingView();

        if (isCaller) {
            handler.postDelayed(retryCallTask, 100);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    MeetingSession s = MeetingSession.findSession(previousSessionId);
                    if (s != null) {
                        logDebug("---- HANGUP PREVIOUS = " + previousSessionId);
                        hangUpSession(s, "reason", "discard");
                    }
                }
            };
            handler.postDelayed(r, 50);
        } else {
            MessageSession.sendMessageWithType("NOTIFY streaming-error", session.getRemoteParty(), "application/cmd+xml");
        }
    }

    /**
     * Handles only incoming "application/cmd+xml" messages from the current remote party with a
     * non-empty payload; these are the recall and streaming-error notices sent by the registration
     * and transport handlers.
     */
    private void handleMessagingEvent(Intent intent) {
        NgnMessagingEventArgs eventArgs = intent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);
        if (eventArgs.getEventType() == NgnMessagingEventTypes.INCOMING) {
            String remoteParty = intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY);
            if (!remoteParty.equalsIgnoreCase(session.getRemoteParty())) {
                return;
            }
            if (eventArgs.getPayload() == null || eventArgs.getPayload().length == 0) return;

            String msgContent = new String(eventArgs.getPayload());
            String cmdType = intent.getStringExtra(NgnMessagingEventArgs.EXTRA_CONTENT_TYPE);
            if (!cmdType.equals("application/cmd+xml")) {
                return;
            }
            logDebug("handleMessagingEvent, msg content = [" + msgContent + "]");
            // "NOTIFY recall" makes this side the redialer: the session is hung up temporarily,
            // needReconnect turns its TERMINATED into a redial, and retryCallTask runs after 100
            // ms.
            if (msgContent.equals("NOTIFY recall")) {
                needReconnect = true;
                previousSessionId = session.getId();
                if (session != null) {
                    session.hangupTemporarily((ActionConfig) null);
                }

                session.setReconnecting(true);
                handler.postDelayed(retryCallTask, 100);
            } else if (msgContent.equals("NOTIFY streaming-error")) {
                handler.postDelayed(retryCallTask, 100);
            } else {
                return;
            }
            // For both notices the old session is hung up with reason "discard" 50 ms later,
            // before the 100 ms redial swaps the field.
            previousSessionId = session.getId();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    MeetingSession s = MeetingSession.findSession(previousSessionId);
                    if (s != null) {
                        logDebug("---- HANGUP PREVIOUS = " + previousSessionId);
                        hangUpSession(s, "reason", "discard");
                    }
                }
            };
            handler.postDelayed(r, 50);
        }
    }

    private void handleIceStateChanged(Intent intent) {
        String iceState = intent.getStringExtra("connection_state");
        DebugLog.logSip("PCF @onIceConnectionChange UI = " + iceState);
    }

    /**
     * True when the big renderer shows the far end's video. It is false on the camera side of a
     * remote-guidance call, where the big view shows the local camera, and swapVideoViews flips
     * it.
     */
    private boolean remoteInBigArea = true;
    private boolean screenSharing = false;
    /**
     * Which renderer received the last touch; the gesture listener uses them to decide whether a
     * tap toggles controls and whether a double tap zooms.
     */
    private boolean touchOnLocal = false;
    private boolean touchOnRemote = false;

    DrawingView drawingView;

    /**
     * current zoom for pinch in/out
     */
    private float zoomFactor = 1f;
    /**
     * maximum zoom
     */
    private float maxZoom = 5.5f;
    /**
     * minimum scale, when we back to normal size
     */
    private float minZoom = 1f;
    /**
     * Scale last pushed to remoteRenderer for a shared screen; panning is handled only when it is
     * not 1.
     */
    private float currentScale;

    private boolean pinchInProgress = false;
    private ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    /**
     * Set when an outgoing call reaches INPROGRESS or RINGING; after a network or transport
     * failure only the caller redials and the callee asks for a recall.
     */
    private boolean isCaller = false;

    private final int maxCallSeconds = 180;
    private boolean remoteDisconnected = false;
    private long previousSessionId;
    private Runnable reconnectTask;
    private final boolean autoRotate = true;
    /**
     * Size in pixels of the small local preview. loadInCallView computes it, and orientation
     * changes and screen sharing swap it between portrait and landscape shapes.
     */
    int localHeight;
    int localWidth;

    SimpleDateFormat frameDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    Random random = new Random();

    /**
     * Saves a captured frame as Frame_<timestamp>-<suffix>.jpg; nextInt(900000000) + 100000000
     * yields 100000000 to 999999999, so the suffix has nine digits. Upload captures go to
     * conferenceControl as "freeze", others to the photo service with what 0.
     */
    private EglRenderer.FrameListener frameCaptureListener = new EglRenderer.FrameListener() {
        @Override
        public void onFrame(Bitmap bitmap, boolean isUpload) {
            // A null frame ends the capture with an error toast and cancels its timeout.
            if (bitmap == null) {
                isCapturingFrame = false;
                handler.removeCallbacks(captureTimeoutTask);
                UiHelper.showToastById(activity, R.string.failed_on_capture_frame, Toast.LENGTH_SHORT);
                return;
            }
            int suffix = random.nextInt(900000000) + 100000000;
            String path = AppConfig.framesDirectory + "/Frame_" + frameDateFormat.format(new Date(System.currentTimeMillis())).toString()
                    + "-" + suffix + ".jpg";
            Log.e("monframe", "ScreenAV onFrame path = " + path);
            if (!FileUtils.saveBitmap(bitmap, path)) {
                UiHelper.showToastById(activity, R.string.failed_on_save_frame, Toast.LENGTH_SHORT);
            } else if (isUpload) {
                conferenceControl.uploadFile("freeze", path);
            } else {
                Message msg = Message.obtain(null, 0, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                bundle.putBoolean("receiver", false);
                msg.setData(bundle);
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Fires 7 s after a capture starts; if no frame arrived it stops listening on the renderer and
     * reports the failure.
     */
    private Runnable captureTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (isCapturingFrame) {
                isCapturingFrame = false;
                remoteRenderer.removeFrameListener(frameCaptureListener);
                UiHelper.showToastById(activity, R.string.update_info_failed, Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Lets the user drag the small preview while a screen is shared; without a share the touch
     * only feeds the gesture detector.
     */
    private View.OnTouchListener localTouchListener = new View.OnTouchListener() {
        private PointF downPoint;
        private PointF touchOffset;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            touchOnLocal = true;
            touchOnRemote = false;
            if (!screenSharing) {
                return true;
            }
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            // touchOffset is the finger's position inside the preview on the first event, so the
            // preview keeps the same grab point while it moves; both points reset on ACTION_UP.
            if (touchOffset == null) {
                touchOffset = new PointF(event.getX(), event.getY());
            }
            if (downPoint == null) {
                downPoint = new PointF(event.getRawX(), event.getRawY());
            }
            View container;
            if (isVideoCall) {
                container = videoInCallView;
            } else {
                container = audioInCallView;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    localRendererCloseButton.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                    touchOffset = null;
                    downPoint = null;
                    localRendererCloseButton.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // The new position is clamped inside the container and moves under 5 px from
                    // the down point are ignored. Example: container 1080 wide, preview 200 wide,
                    // newX 950 becomes 880.
                    float newX = rawX - touchOffset.x;
                    float newY = rawY - touchOffset.y;
                    if (newX < 0) {
                        newX = 0;
                    }
                    if (view.getWidth() + newX > container.getWidth()) {
                        newX = container.getWidth() - view.getWidth();
                    }
                    if (newY < 0) {
                        newY = 0;
                    }
                    if (view.getHeight() + newY > container.getHeight()) {
                        newY = container.getHeight() - view.getHeight();
                    }
                    // ignore moves within 5px of the touch-down point
                    if (rawX <= downPoint.x + 5 && rawX >= downPoint.x - 5 && rawY <= downPoint.y + 5 && rawY >= downPoint.y - 5) {
                        return true;
                    }
                    localRendererCloseButton.setX(newX);
                    localRendererCloseButton.setY(newY);
                    localRenderer.setX(newX);
                    localRenderer.setY(newY);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    localRendererCloseButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            container.invalidate();
            return true;
        }
    };

    /**
     * Touches on the big renderer only feed taps and double taps to the gesture detector.
     */
    private View.OnTouchListener remoteTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Slides the hidden preview back in from the left edge over 300 ms, with its close button
     * moving alongside.
     */
    private View.OnClickListener showLocalPreviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            localRendererCloseButton.setX(-localRenderer.getWidth());
            localRendererCloseButton.setY(0);
            localRenderer.setX(-localRenderer.getWidth());
            localRenderer.setY(0);
            ValueAnimator animator = ValueAnimator.ofFloat(localRenderer.getX(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    localRendererCloseButton.setX((Float) animation.getAnimatedValue());
                    localRenderer.setX((Float) animation.getAnimatedValue());
                }
            });
            animator.setDuration(300);
            animator.start();
            localRendererCloseButton.setVisibility(View.VISIBLE);
            localRenderer.setVisibility(View.VISIBLE);
            showLocalPreviewButton.setVisibility(View.GONE);
        }
    };

    /**
     * Add-Stream is handled only when no share is active and Remove-Stream only while one is, so
     * duplicate notices are ignored. Video calls move the far end to the small box and the shared
     * screen to the big one; audio calls overlay a renderer on the audio view.
     */
    private void handleScreenShareEvent(Intent intent) {
        Bundle bundle = intent.getExtras();
        String focusId = bundle.getString("Focus-Id");
        String sid = bundle.getString("Stream-Id");
        String ct = bundle.getString("Call-Type");
        String cm = bundle.getString("Call-Mode");
        String event = bundle.getString("Event-Action");
        NgnLog.logMessage("@handleScreenshareEvent: " + focusId + ", sid=" + sid + ", type=" + ct + ", mode=" + cm + ", event=" + event);
        if ("Add-Stream".equals(event) && !screenSharing) {
            screenSharing = true;
            if (isVideoCall) {
                // The condition reduces to auto-rotate off or portrait. Example: a 68×120 box
                // becomes 120×68 for the share and is turned back on removal.
                if ((!accelerometerRotation) || (accelerometerRotation && (orientation == Configuration.ORIENTATION_PORTRAIT))) {
                    int tmp = localWidth > localHeight ? localWidth : localHeight;
                    localHeight = localWidth > localHeight ? localHeight : localWidth;
                    localWidth = tmp;
                    localRenderer.getLayoutParams().width = localWidth;
                    localRenderer.getLayoutParams().height = localHeight;
                }
                // Camera controls are locked and local video sending is paused for the length of
                // the share; removal unlocks them and resumes sending.
                videoButton.setClickable(false);
                switchCameraButton.setClickable(false);
                if (session.isSendingVideo()) {
                    toggleVideoSending();
                }
                updateScreenShareSmallArea(true);
                updateScreenShareBigArea(sid, true);
                localRendererCloseButton.setVisibility(View.VISIBLE);
            } else {
                toggleRemoteInAudioView(true, sid);
            }
        } else if ("Remove-Stream".equals(event) && screenSharing) {
            screenSharing = false;
            if (isVideoCall) {
                if ((!accelerometerRotation) || (accelerometerRotation && (orientation == Configuration.ORIENTATION_PORTRAIT))) {
                    int tmp = localWidth > localHeight ? localHeight : localWidth;
                    localHeight = localWidth > localHeight ? localWidth : localHeight;
                    localWidth = tmp;
                    localRenderer.getLayoutParams().width = localWidth;
                    localRenderer.getLayoutParams().height = localHeight;
                }
                updateScreenShareBigArea(sid, false);
                updateScreenShareSmallArea(false);
                if (!session.isSendingVideo()) {
                    toggleVideoSending();
                }
                showLocalPreviewButton.setVisibility(View.GONE);
                videoButton.setClickable(true);
                switchCameraButton.setClickable(true);
                localRendererCloseButton.setVisibility(View.INVISIBLE);
            } else {
                toggleRemoteInAudioView(false, sid);
            }
            screenSharing = false;
        } else {
            NgnLog.logMessage("KAKA out of event now for screenshare!");
        }
        NgnLog.logMonitor(session.getMeetingLog(), "Handle SSHARE done on UI!");
    }

    /**
     * On add, the big renderer gets a pan handler and is bound to the shared stream id; on removal
     * it goes back to the remote or local camera feed, depending on remoteInBigArea.
     */
    private void updateScreenShareBigArea(String sid, boolean add) {
        NgnLog.logMessage("@updateScreenshareAtBigArea > " + sid + ", " + add);
        if (add) {
            if (!remoteInBigArea) {
                remoteRenderer.setMirror(false);
            }
            remoteRenderer.setOnTouchListener(new View.OnTouchListener() {
                private boolean down = false;
                private PointF anchor = new PointF();

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchOnLocal = false;
                    touchOnRemote = true;
                    scaleDetector.onTouchEvent(event);
                    gestureDetector.onTouchEvent(event);

                    // Panning applies only while zoomed in. Each move translates by the distance
                    // since the previous event and then re-anchors, so the image follows the
                    // finger.
                    if (currentScale == 1) return true;
                    float x = event.getX();
                    float y = event.getY();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            down = true;
                            anchor.set(x, y);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // A second finger ends the pan; returning false hands the event back
                            // while pinching.
                            if (down && !pinchInProgress) {
                                float dx = x - anchor.x;
                                float dy = y - anchor.y;
                                if (dx != 0 || dy != 0) {
                                    remoteRenderer.setTranslate(dx, dy);
                                }
                                anchor.set(x, y);
                            } else {
                                return false;
                            }
                            break;

                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_UP:
                            down = false;
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            session.bindScreenShareView(sid, remoteRenderer);
        } else {
            if (remoteInBigArea) {
                remoteRenderer.setTargetId("remote");
                remoteRenderer.setOnTouchListener(remoteTouchListener);
                session.setRemoteVideoRenderer(remoteRenderer);
            } else {
                remoteRenderer.setMirror(session.isFrontCamera());
                remoteRenderer.setTargetId("local");
                session.setLocalVideoRenderer(remoteRenderer);
            }
        }
    }

    /**
     * During a share the small renderer shows the far end's camera instead of the local preview.
     * On removal it becomes the local preview again, hidden in remote-guidance calls.
     */
    private void updateScreenShareSmallArea(boolean add) {
        NgnLog.logMessage("@updateScreenshareAtSmallArea > " + add);
        if (add) {
            localRenderer.setVisibility(View.VISIBLE);
            localRenderer.setMirror(false);
            localRenderer.setTargetId("remote");
            localRenderer.setLocalRenderer(false);
            if (isVideoCall) {
                session.setLocalVideoRenderer((VideoRenderer.Callbacks) null);
            }
            session.setRemoteVideoRenderer(localRenderer);
        } else {
            localRenderer.setMirror(session.isFrontCamera());
            localRenderer.setTargetId("local");
            localRenderer.setLocalRenderer(true);
            localRenderer.setX(0);
            localRenderer.setY(0);
            if (remoteGuidance) {
                localRenderer.setVisibility(View.GONE);
            } else {
                localRenderer.setVisibility(View.VISIBLE);
                session.setLocalVideoRenderer(localRenderer);
            }
        }
    }

    public static void logDebug(String msg) {
        DebugLog.logSip(msg);
    }

    private void terminateCall(boolean cancel) {
        logDebug(">>>>>>>>>>>>>>>> ON TERMINATED!");
        // Later calls return at once.
        if (terminated.get()) return;
        terminated.set(true);

        session.setReconnecting(false);
        if (serviceBound && remoteGuidance) {
            // Tells the photo service the call ended, with what 4.
            Message msg = Message.obtain(null, 4, 0, 0);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // For an outgoing call that never rang, a missed-call message with its call code is sent to
        // the remote party's chat.
        if (!ringed && session.isOutgoing()) {
            final String userId = ChatUtils.toUserJid(IdentityUtils.getUserPart(session.getRemoteParty()));
            GroupChatSession chatSession = new GroupChatSession(userId);
            chatSession.sendMediaMessage(session.getMediaType(), session.getLocalId());
        }
        // Touch listeners are removed before the renderers are released so no touch reaches a
        // released renderer.
        if (isVideoCall && remoteRenderer != null) {
            remoteRenderer.setOnTouchListener(null);
            localRenderer.setOnTouchListener(null);
            remoteRenderer.release();
            localRenderer.release();
        }
        CallManager.pendingNumber = null;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }

        // A session already shown as remotely ended skips the finish timer and the rest of the
        // cleanup below.
        if (currentView == ViewType.ViewTermwait) {
            return;
        }

        try {
            // Finishes the activity about one second later, on the UI thread, through finishTask.
            finishTimer = new Timer();
            finishTimer.schedule(finishTask, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (durationTimer != null) {
                durationTask.cancel();
                durationTimer.cancel();
                durationTimer.purge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // cancel is true for user hangups; SIP-driven terminations have already shown their own
        // message.
        if (cancel) {
            showTerminatedState(getString(R.string.string_call_terminated));
        }
        HistoryManager historyManager = getCore().getHistoryManager();
        // Call history is refreshed only when the session has no remote set and this is not a
        // meeting; the remote URI is always passed to onCallEnded.
        if (!isSessionTerminated() && !isMeeting()) {
            historyManager.notifyCallUpdate();
        }
        historyManager.onCallEnded(session.getRemoteUri());
        if (isMeeting()) {
            // The conference URI is cut at the first "#": "room#2" becomes "room".
            String confUri = session.getRemoteUri();
            int idx = confUri.indexOf("#");
            if (idx > -1) {
                confUri = confUri.substring(0, idx);
            }
            getCore().removeConference(confUri);
        }
    }

    private void loadInitialView() {
        // Ringing and in-progress states show the trying view, INCALL the in-call view, and any
        // other state ends the screen at once.
        NgnInviteSession.InviteState callState = session.getState();
        switch (callState) {
            case EARLY_MEDIA:
            case INPROGRESS:
            case REMOTE_RINGING:
            case INCOMING:
                loadTryingView(null);
                break;
            case INCALL:
                loadConnectedView();
                break;
            default:
                loadTerminatedView();
                break;
        }
    }

    private void bindInCallAudioControls(View audioView) {
        // Wires the audio controls through the shared click listener; the speaker and microphone
        // icons start from the defaults and the session's mute state.
        audioInCallView.findViewById(R.id.hangup_call).setOnClickListener(controlClickListener);
        audioInCallView.findViewById(R.id.hide_call).setOnClickListener(controlClickListener);
        chatButton = audioInCallView.findViewById(R.id.start_chat);
        speakerButton = audioInCallView.findViewById(R.id.incall_control_speaker);
        microphoneButton = audioInCallView.findViewById(R.id.incall_control_microphone);

        messageText = audioInCallView.findViewById(R.id.incall_control_message_text);
        speakerText = audioInCallView.findViewById(R.id.incall_control_speaker_text);
        microphoneText = audioInCallView.findViewById(R.id.incall_control_microphone_text);

        chatButton.setOnClickListener(controlClickListener);
        speakerButton.setOnClickListener(controlClickListener);
        microphoneButton.setOnClickListener(controlClickListener);

        speakerButton.setSelected(speakerDefault);
        setOptionState(speakerButton, speakerDefault ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
        setOptionState(microphoneButton, session.isMicrophoneMute() ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
    }

    private void loadInCallAudioView() {
        // Inflates the audio in-call layout and fills in the remote name and a 128×128 avatar
        // before showing it.
        audioInCallView = inflater.inflate(R.layout.view_call_incall_audio, null);
        controlsView = audioInCallView.findViewById(R.id.incall_audio_control);
        durationText = audioInCallView.findViewById(R.id.incall_duration);
        unseenMessageText = audioInCallView.findViewById(R.id.incall_tv_unseen_message);
        TextView remoteDisplayText = audioInCallView.findViewById(R.id.contact_item_displayname);
        ImageView remoteAvatarImage = audioInCallView.findViewById(R.id.contact_item_avatar);
        remoteDisplayText.setText(remoteDisplayName);
        UiHelper.loadContactAvatarWithSize(contact, remoteAvatarImage, 128, 128);
        bindInCallAudioControls(audioInCallView);
        showView(audioInCallView, ViewType.ViewInCall);
    }

    private boolean chatOpened = false;

    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every control is ignored once the call has ended.
            if (terminated.get()) return;

            switch (v.getId()) {
                case R.id.hangup_call:
                    // terminateCall runs before the SIP hangup so the UI is marked ended first;
                    // the TERMINATED event that follows finds terminated set and does no second
                    // cleanup.
                    terminateCall(true);
                    hangUpCall();
                    break;
                case R.id.incall_control_speaker:
                    toggleSpeaker();
                    v.setSelected(speakerOn);
                    break;
                case R.id.incall_control_microphone:
                    // The button shows the new mute state; setMicrophoneEnabled(true) mutes.
                    boolean currentMuting = session.isMicrophoneMute();
                    setMicrophoneEnabled(!currentMuting);
                    v.setSelected(!currentMuting);
                    break;
                case R.id.incall_control_video:
                    // The button is marked with the sending state from before the toggle. The
                    // camera-off overlay follows the new state only where the overlay covers the
                    // local camera, and camera switching is allowed only while video is sent.
                    v.setSelected(session.isSendingVideo());
                    toggleVideoSending();
                    if (!remoteGuidance || (remoteGuidance && !remoteInBigArea))
                        cameraOffView.setVisibility(session.isSendingVideo() ? View.GONE : View.VISIBLE);
                    switchCameraButton.setClickable(session.isSendingVideo());
                    break;
                case R.id.incall_switch_camera:
                    if (session.canSwitchCamera()) {
                        switchCamera();
                    } else {
                        UiHelper.showToastById(getBaseContext(), R.string.not_allow_switch_camera, Toast.LENGTH_SHORT);
                    }
                    break;
                case R.id.hide_call:
                    finish();
                    break;
                case R.id.start_chat:
                    openChat(true);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds a two-column option grid for the trying view: Message always, Mute only for incoming
     * calls. Meetings hide the grid.
     */
    private void setupCallOptions(View tryingView) {
        GridView gridView = tryingView.findViewById(R.id.trying_call_options);
        if (isMeeting()) {
            gridView.setVisibility(View.GONE);
            return;
        }
        gridView.setVisibility(View.VISIBLE);
        gridView.setNumColumns(2);
        List<CallOptionItem> options = new ArrayList<>();
        options.add(new CallOptionItem(getString(R.string.message),
                R.drawable.videocall_chat,
                CallOptionItem.Type.Message));
        if (!session.isOutgoing()) {
            CallOptionItem item = new CallOptionItem(getString(R.string.mute),
                    R.drawable.call_microphone_light,
                    CallOptionItem.Type.Microphone);
            item.setIconForState(CallOptionItem.State.Selected, R.drawable.call_microphone_mute_light);
            options.add(item);
        }

        final CallOptionAdapter adapter = new CallOptionAdapter(activity);
        adapter.setItems(options);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (terminated.get()) return;

                CallOptionItem option = adapter.getOption(position);
                boolean selectedMic;
                if (option.type == CallOptionItem.Type.Microphone) {
                    // Selected means muted, so a selected item unmutes and flips to Normal, and
                    // the reverse.
                    selectedMic = (option.getState() == CallOptionItem.State.Selected);
                    setMicrophoneMute(!selectedMic);
                    option.setState(selectedMic ? CallOptionItem.State.Normal : CallOptionItem.State.Selected);
                    adapter.notifyDataSetChanged();
                } else if (option.type == CallOptionItem.Type.Message) {
                    openChat(true);
                } else if (option.type == CallOptionItem.Type.Keyboard) {
                    showDialpad();
                }
            }
        });
    }

    private void loadConnectedView() {
        loadInCallView(false);
    }

    /**
     * type is true for a "connecting" load triggered by acceptCall. The first load builds the
     * view; a later load while in call returns unless the previous load was a connecting one, in
     * which case it completes that view.
     */
    private void loadInCallView(boolean type) {
        connecting = type;
        logDebug("@loadInCallView > connecting ? " + type + ", " + previousConnecting);
        // ignore if already reached and it's not disconnected status
        if (currentView == ViewType.ViewInCall && !remoteDisconnected) {
            if (!previousConnecting) {
                return;
            }
        } else {
            // Marks the session as in call; an open menu dialog is dismissed unless the session
            // has a remote set.
            session.setInCall(true);

            // clear menu dialog
            if (!isSessionTerminated() && menuDialog != null) {
                menuDialog.dismiss();
            }
        }

        // Preview height is fixed at 120 dp and width follows the video aspect ratio, taken from
        // the session's video size or else from the screen minus the status bar.
        ScreenSize screenSize = UiHelper.getScreenInfo(activity);
        int working = screenSize.height - screenSize.statusBarHeight;
        int actual = screenSize.width;
        int width = actual, height = working;

        localHeight = UiHelper.dpToPx(activity, 120.0f);

        try {
            int sessionW = session.getVideoWidth();
            int sessionH = session.getVideoHeight();
            if (!(sessionW == 0 || sessionH == 0))
            {
                width = sessionW;
                height = sessionH;
            }
        } catch (Throwable ignored) {
        }

        // The ratio is always at least 1. Example: 1280×720 gives 1.778; with 120 dp = 360 px the
        // width is 202, and in landscape the two swap to 360×202.
        float ratio = width > height ? (width / (height * 1.0f)) : (height / (width * 1.0f));
        localWidth = (int) (localHeight / ratio);

        int orientation = UiHelper.getScreenOrientationCode(this);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {

            int tmp = localWidth > localHeight ? localWidth : localHeight;
            localHeight = localWidth > localHeight ? localHeight : localWidth;
            localWidth = tmp;
        }
        // Applies the default speaker (headset permitting) and opens the microphone.
        setSpeakerOn(speakerDefault);
        session.setMicrophoneMute(!sendVideoDefault);
        // Single taps toggle the controls, except a tap on the preview during a share. Double taps
        // on the shared screen jump between 1× and the current maximum zoom.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (screenSharing && touchOnLocal) {
                    return super.onSingleTapConfirmed(e);
                }

                if (controlsVisible) {
                    hideControls();
                } else {
                    showControls();
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!screenSharing) return super.onDoubleTap(e);
                if (touchOnRemote) {
                    if(zoomFactor == minZoom) {
                        zoomFactor =  maxZoom;
                    }
                    else {
                        zoomFactor = minZoom;
                    }
                    currentScale = zoomFactor;
                    remoteRenderer.setEglScale(zoomFactor);
                }
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }
        });
        // Media starts before the renderers are created and attached.
        session.startMedia();
        if (isVideoCall) {
            loadInCallVideoView();
        } else {
            if (isSessionTerminated()) {
                loadConnectingView();
            } else {
                loadInCallAudioView();
            }
        }
        updateUnseenBadge();
        try {
            // The duration timer is created once and ticks every second; terminateCall and
            // onDestroy cancel it.
            if (durationTimer == null) {
                durationTimer = new Timer();
                durationTimer.schedule(durationTask, 0, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        previousConnecting = type;
        // Data-channel messages arrive off the UI thread and are handled on it. A call "hold"
        // message hides the controls and expands the preview; other messages in remote-guidance
        // calls go to conferenceControl.
        session.setDataChannelListener(new MeetingSession.DataChannelEvents() {
            @Override
            public void onChannelOpen(String message) {
                NgnLog.logMessage("#Robin @DC_onOpened > " + message);
            }

            @Override
            public void onChannelClose(String message) {
                NgnLog.logMessage("#Robin @DC_onClosed > " + message);
            }

            @Override
            public void onChannelError(String message) {
                NgnLog.logMessage("#Robin @DC_onError > " + message);
            }

            @Override
            public void onChannelMessage(final String message) {
                NgnLog.logMessage("#Robin @DC_onMessage > " + message);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject eventJson = new JSONObject(message);
                            // Expected shape, for example
                            // {"category":"call","type":"hold","state":"1"}; state "1" holds, any
                            // other value resumes.
                            if (eventJson.has("category") == true && eventJson.getString("category").equals("call")) {
                                if (eventJson.getString("type").equals("hold")) {
                                    boolean hold = eventJson.getString("state").equals("1");
                                    if (isVideoCall) {
                                        speakerButton.setVisibility(hold ? View.INVISIBLE : View.VISIBLE);
                                        videoButton.setVisibility(hold ? View.INVISIBLE : View.VISIBLE);
                                        switchCameraButton.setVisibility(hold ? View.INVISIBLE : View.VISIBLE);
                                        microphoneButton.setVisibility(hold ? View.INVISIBLE : View.VISIBLE);
                                        // On hold the preview fills the whole video view; on
                                        // resume it returns to localWidth × localHeight.
                                        localRenderer.getLayoutParams().width = hold ? videoInCallView.getWidth() : localWidth;
                                        localRenderer.getLayoutParams().height = hold ? videoInCallView.getHeight() : localHeight;
                                        localRenderer.requestLayout();
                                        videoInCallView.invalidate();

                                        session.setMicrophoneMute(hold);
                                        session.updateSendingVideo(!hold);
                                        videoInCallView.findViewById(R.id.connectingCall).setVisibility(hold ? View.VISIBLE : View.GONE);
                                        ((TextView) videoInCallView.findViewById(R.id.tvConnectState)).setText(activity.getString(hold ? R.string.string_hold_call : R.string.text_connecting));
                                    } else {
                                        session.setMicrophoneMute(hold);
                                    }
                                }
                            } else if (remoteGuidance) {
                                if (!ScreenAV.this.isServiceConnected()) {
                                    ScreenAV.this.ensurePhotoServiceBound();
                                }
                                conferenceControl.dispatchCommandById(message);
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
     * Recurses through every nested group, setting the same clickable flag on all descendants.
     */
    private void setChildrenClickable(ViewGroup group, boolean flag, boolean ignoreThis) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setClickable(flag);
            if (child instanceof ViewGroup) {
                setChildrenClickable((ViewGroup) child, flag, ignoreThis);
            }
        }
    }

    private void showTerminatedState(String state) {
        // A session with a remote set only marks ViewTermwait and skips the UI and notifier
        // updates below.
        if (isSessionTerminated()) {
            currentView = ViewType.ViewTermwait;
            return;
        }
        // In the trying view the accept and hang-up buttons and every option are disabled and the
        // status shows the reason, or "call terminated" when it is empty.
        if (currentView == ViewType.ViewTrying) {
            if (isMeeting()) {
                tryingView.findViewById(R.id.hangup_call).setEnabled(false);
                tryingView.findViewById(R.id.meeting_name).setVisibility(View.GONE);
                ((TextView) tryingView.findViewById(R.id.contact_item_displayname)).setText(state == null ? getString(R.string.meeting_terminating_text) : state);
            } else {
                tryingView.findViewById(R.id.accept_call).setEnabled(false);
                tryingView.findViewById(R.id.hangup_call).setEnabled(false);
                callStatusText.setText(StringUtils2.isEmpty(state) ? getString(R.string.string_call_terminated) : state);
                CallOptionAdapter adapter = (CallOptionAdapter) ((GridView) tryingView.findViewById(R.id.trying_call_options)).getAdapter();
                adapter.disableAllItems();
            }
        } else if (currentView == ViewType.ViewInCall) {
            // In the in-call view all video controls, or the audio buttons, are disabled, along
            // with hide and hang-up.
            View view;
            if (isVideoCall) {
                view = videoInCallView;
                setChildrenClickable((ViewGroup) view.findViewById(R.id.incall_video_control_main), false, false);
            } else {
                view = audioInCallView;
                chatButton = audioInCallView.findViewById(R.id.start_chat);
                speakerButton = audioInCallView.findViewById(R.id.incall_control_speaker);
                microphoneButton = audioInCallView.findViewById(R.id.incall_control_microphone);
                chatButton.setEnabled(false);
                speakerButton.setEnabled(false);
                microphoneButton.setEnabled(false);
            }
            view.findViewById(R.id.hide_call).setClickable(false);
            view.findViewById(R.id.hangup_call).setClickable(false);
        }

        // Observers of CallStateNotifier learn that the call with this remote party is TERMINATED.
        CallStateNotifier notifier = CallStateNotifier.getInstance();
        Bundle data = new Bundle();
        data.putString("STATE", NgnInviteEventTypes.TERMINATED.name());
        data.putString("REMOTE_PARTY", session.getRemoteParty());
        notifier.setChangedAndNotifyObservers(data);
    }

    private void loadTerminatedView() {
        logDebug(">>>>>>>>>>>>>>>> LOAD TERM VIEW!");
        // Ends the call first, then shows the terminated state.
        terminateCall(false);
        showTerminatedState(null);
    }

    private void loadReconnectingView() {
        logDebug(">>>>>>>>>>>>>>>> @loadReconnectingView, currrent view = " + currentView.name());
        // Built once per reconnect; repeated failures leave the existing view in place.
        if (currentView == ViewType.ViewReconnecting) {
            return;
        }
        reconnectingView = inflater.inflate(R.layout.view_call_reconnecting, null);
        reconnectingView.findViewById(R.id.hangup_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (terminated.get()) return;
                v.setClickable(false);
                // The button ends the call the same way the in-call hang-up does; with no network
                // the session is also released directly.
                terminateCall(true);
                hangUpCall();
                terminateCall(true);
                if (!NetworkUtils.isNetworkAvailableWithToast(activity, false)) {
                    MeetingSession.releaseSession(session);
                }
            }
        });
        TextView stateText = reconnectingView.findViewById(R.id.tv);
        // The text tells whether the far end or this device lost the connection.
        if (remoteDisconnected) {
            stateText.setText(R.string.call_reconnecting_remote_broken);
        } else {
            stateText.setText(R.string.call_reconnecting_myself_broken);
        }
        showView(reconnectingView, ViewType.ViewReconnecting);
    }

    private void showView(View view, ViewType type) {
        // Only one view is in the layout at a time; the previous one is removed along with its
        // listeners' views.
        rootLayout.removeAllViews();
        rootLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        currentView = type;
    }

    /**
     * Set by a "NOTIFY recall" message and cleared on CONNECTED; while true a TERMINATED event
     * triggers a redial instead of ending the screen.
     */
    private boolean needReconnect = false;
    Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Fades the controls out unless the activity is paused.
            if (!paused) {
                fadeOutControls();
            }
        }
    };
    TextView fileCountView;
    FileListPopup fileTransfer;
    MenuGlassControl glassControl;
    private int reconnectStep = 0;
    /**
     * Set by a what-0 service reply and cleared by what 7; openChat and sendUnseenUpdate message
     * the service only while it is true.
     */
    boolean isChatReady = false;

    private void loadTryingView(NgnInviteEventTypes eventType) {
        DebugLog.logSip("SCREENAV @loadTryingView inviteType=" + (eventType == null ? "null-type" : eventType.name()) + ", mCurrentView=" + currentView.name());
        // The trying view is built only from ViewNone, so repeated ringing events only update the
        // status text; meetings and ordinary calls use different layouts.
        if (currentView == ViewType.ViewNone) {
            if (!isSessionTerminated()) {
                if (isMeeting()) {
                    tryingView = inflater.inflate(R.layout.view_call_trying_meeting, null);
                    tryingView.findViewById(R.id.hangup_call).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (terminated.get()) return;
                            v.setClickable(false);
                            terminateCall(true);
                            hangUpCall();
                        }
                    });
                } else {
                    tryingView = inflater.inflate(R.layout.view_call_trying, null);
                    setupCallOptions(tryingView);
                    callStatusText = tryingView.findViewById(R.id.trying_call_status);
                    TextView remoteDisplayText = tryingView.findViewById(R.id.contact_item_displayname);
                    remoteDisplayText.setText(remoteDisplayName);
                    ImageView remoteAvatarView = tryingView.findViewById(R.id.contact_item_avatar);
                    UiHelper.loadContactAvatarWithSize(contact, remoteAvatarView, 128, 128);

                    View acceptButton = tryingView.findViewById(R.id.accept_call);
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (terminated.get()) return;
                            v.setClickable(false);
                            acceptCall();
                        }
                    });
                    // The accept button's row is shown only for an incoming call.
                    if (session.getState() != NgnInviteSession.InviteState.INCOMING) {
                        ((ViewGroup) acceptButton.getParent()).setVisibility(View.GONE);
                    }
                    tryingView.findViewById(R.id.hangup_call).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (terminated.get()) return;
                            v.setClickable(false);
                            terminateCall(true);
                            hangUpCall();
                        }
                    });
                }
            }
            if (tryingView != null) {
                showView(tryingView, ViewType.ViewTrying);
            }
        }

        // Meetings and sessions with a remote set get no status text or timeout.
        if (isMeeting() || isSessionTerminated()) {
            return;
        }

        // Display state: 1 incoming, 2 in progress, 3 ringing, 0 none; taken from the event type
        // when given, otherwise from the session state.
        int type = 0;
        if (eventType != null) {
            switch (eventType) {
                case INCOMING:
                    type = 1;
                    break;
                case INPROGRESS:
                    type = 2;
                    break;
                case RINGING:
                    type = 3;
                    break;
                default:
                    break;
            }
        } else {
            // ordinals 1..3 of the invite state map to the same display states
            switch (session.getState().ordinal()) {
                case 1:
                    type = 1;
                    break;
                case 2:
                    type = 2;
                    break;
                case 3:
                    type = 3;
                    break;
                default:
                    break;
            }
        }
        DebugLog.logSip("SCREENAV @loadTryingView final state=" + type + ", isCountTimeForHangup = " + hangupCountdown.get());
        // The two-minute hangup timeout is armed once, for outgoing calls only.
        if (!hangupCountdown.get() && session.isOutgoing()) {
            hangupCountdown.set(true);
            scheduleHangupTimeout();
        }
        // Incoming calls also get the audio or video indicator; state 2 is shown only for outgoing
        // calls.
        if (type == 1) {
            callStatusText.setText(getString(R.string.call_incoming));
            setCallIndicator(false);
        } else if (type == 2 && session.isOutgoing()) {
            callStatusText.setText(getString(R.string.call_outgoing));
        } else if (type == 3) {
            callStatusText.setText(getString(R.string.call_ringing));
        }
    }

    /**
     * Places an audio or video icon left of the status text with 8 px padding, or removes it when
     * clear is true.
     */
    void setCallIndicator(boolean clear) {
        if (clear) {
            callStatusText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (NgnMediaType.isAudioType(mediaType)) {
            callStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.indicator_audio_call), null, null, null);
            callStatusText.setCompoundDrawablePadding(8);
        } else if (NgnMediaType.isVideoType(mediaType)) {
            callStatusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.indicator_video_call), null, null, null);
            callStatusText.setCompoundDrawablePadding(8);
        }
    }

    /**
     * Disabled dims the icon to half alpha (128 of 255) and disables it; Selected and Normal
     * re-enable it and set the selected state.
     */
    private void setOptionState(ImageView icon, CallOptionItem.State state) {
        if (state == CallOptionItem.State.Disabled) {
            icon.setEnabled(false);
            icon.setAlpha(128);
        } else if (state == CallOptionItem.State.Selected) {
            icon.setSelected(true);
            icon.setEnabled(true);
        } else {
            icon.setSelected(false);
            icon.setEnabled(true);
        }
    }

    private void loadInCallVideoView() {
        logDebug("@loadInCallVideoView previousConnecting = " + previousConnecting);
        // Completes a connecting load: renderers that were held back are attached to the session
        // and the connecting overlay is hidden, without inflating again.
        if (previousConnecting && !connecting) {
            if (remoteGuidance) {
                if (session.isCameraSide()) {
                    session.setLocalVideoRenderer(remoteRenderer);
                    session.setRemoteVideoRenderer((VideoRenderer.Callbacks) null);
                } else {
                    session.setLocalVideoRenderer((VideoRenderer.Callbacks) null);
                    session.setRemoteVideoRenderer(remoteRenderer);
                }
            } else {
                session.setLocalVideoRenderer(localRenderer);
                session.setRemoteVideoRenderer(remoteRenderer);
            }
            controlsView.setVisibility(View.VISIBLE);
            videoInCallView.findViewById(R.id.connectingCall).setVisibility(View.GONE);
            return;
        }
        // The current rotation is applied once straight away; afterwards the listener runs only if
        // the device can detect orientation.
        int orient = AppConfig.getScreenRotation(activity);
        orientationListener.onOrientationChanged(orient);
        if (orientationListener.canDetectOrientation()) orientationListener.enable();
        videoInCallView = inflater.inflate(remoteGuidance ? R.layout.view_call_incall_video_webrtc_remote_guidance : R.layout.view_call_incall_video_webrtc, null);
        controlsView = videoInCallView.findViewById(R.id.incall_video_control);
        cameraOffView = videoInCallView.findViewById(R.id.fill_state_camera_off);
        durationText = videoInCallView.findViewById(R.id.incall_duration);
        unseenMessageText = videoInCallView.findViewById(R.id.incall_tv_unseen_message);
        showLocalPreviewButton = videoInCallView.findViewById(R.id.showLocalPreview);
        showLocalPreviewButton.setOnClickListener(showLocalPreviewListener);

        localRendererCloseButton = videoInCallView.findViewById(R.id.delete_local_renderer);
        localRendererCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls();
                localRenderer.setVisibility(View.GONE);
                localRendererCloseButton.setVisibility(View.GONE);
                showLocalPreviewButton.setVisibility(View.VISIBLE);
            }
        });
        bindInCallVideoControls(videoInCallView);

        // Both renderers share the session's EGL context and are initialised only when the session
        // provides one.
        EglBase eglBase = session.getRootEglBase();

        localRenderer = videoInCallView.findViewById(R.id.local_renderer);
        localRenderer.setTargetId("local");
        if (!accelerometerRotation) {
            localRenderer.setLocalRenderer(true);
        }
        if (eglBase != null) {
            localRenderer.init(eglBase.getEglBaseContext(), null);
        }
        localRenderer.setZOrderMediaOverlay(true);
        localRenderer.setEnableHardwareScaler(true);
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        localRenderer.setMirror(session.isFrontCamera());
        localRenderer.getLayoutParams().width = localWidth;
        localRenderer.getLayoutParams().height = localHeight;
        cameraOffView.getLayoutParams().width = localWidth;
        cameraOffView.getLayoutParams().height = localHeight;
        // Remote-guidance calls hide the small preview and stretch the camera-off overlay to
        // MATCH_PARENT (-1).
        if (remoteGuidance) {
            localRenderer.setVisibility(View.GONE);
            cameraOffView.getLayoutParams().width = -1;
            cameraOffView.getLayoutParams().height = -1;
        } else if (!connecting) {
            session.setLocalVideoRenderer(localRenderer);
        }
        localRenderer.setOnTouchListener(localTouchListener);

        remoteRenderer = videoInCallView.findViewById(R.id.remote_renderer);
        // The remote frame size is recorded so focus coordinates can be scaled from screen to
        // frame pixels.
        remoteRenderer.addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap, boolean isShare) {
                frameWidth = bitmap.getWidth();
                frameHeight = bitmap.getHeight();
                updateFrameScale();
            }
        }, 1f, false);
        remoteRenderer.setVisibility(View.VISIBLE);
        if (eglBase != null) {
            remoteRenderer.init(eglBase.getEglBaseContext(), null);
        }
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        remoteRenderer.setEnableHardwareScaler(false);
        // On the camera side of remote guidance the big renderer shows the local camera, mirrored
        // for the front camera.
        if (remoteGuidance && session.isCameraSide()) {
            remoteInBigArea = false;
            remoteRenderer.setTargetId("local");
            remoteRenderer.setMirror(session.isFrontCamera());
            if (!connecting) {
                session.setLocalVideoRenderer(remoteRenderer);
            }
            if (!accelerometerRotation){
                remoteRenderer.setLocalRenderer(true);
            }
        } else {
            remoteRenderer.setTargetId("remote");
            remoteRenderer.setMirror(false);
            if (!connecting) {
                session.setRemoteVideoRenderer(remoteRenderer);
            }
        }
        remoteRenderer.setOnTouchListener(remoteTouchListener);
        videoInCallView.invalidate();

        showView(videoInCallView, ViewType.ViewInCall);
        showControls();
        if (!connecting) {
            controlsView.setVisibility(View.VISIBLE);
            videoInCallView.findViewById(R.id.connectingCall).setVisibility(View.GONE);
        }
        // Remote-guidance calls lay the glass control out for the current orientation.
        if (remoteGuidance && videoInCallView != null) {
            setLandscapeLayout(orientation);
        }
        remoteRenderer.setLandscape(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * For audio calls, a shared screen covers the avatar, name, controls and duration with a
     * full-size renderer; removal restores them and stops the orientation listener.
     */
    private void toggleRemoteInAudioView(boolean remote, String sid) {
        if (remoteRenderer == null) {
            createRemoteRenderer();
        }
        int visibility = remote ? View.GONE : View.VISIBLE;
        View remoteImage = audioInCallView.findViewById(R.id.contact_item_avatar);
        remoteImage.setVisibility(visibility);
        View remoteText = audioInCallView.findViewById(R.id.contact_item_displayname);
        remoteText.setVisibility(visibility);
        controlsView.setVisibility(visibility);
        durationText.setVisibility(visibility);

        if (remote) {
            int orient = AppConfig.getScreenRotation(activity);
            orientationListener.onOrientationChanged(orient);
            if (orientationListener.canDetectOrientation()) orientationListener.enable();
            ((ViewGroup) audioInCallView).addView(remoteRenderer, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            session.bindScreenShareView(sid, remoteRenderer);
        } else {
            orientationListener.disable();
            ((ViewGroup) audioInCallView).removeView(remoteRenderer);
        }
    }

    /**
     * Builds the renderer used to show a shared screen in an audio call, with the same pinch, tap
     * and pan handling the video view gets during a share.
     */
    private void createRemoteRenderer() {
        remoteRenderer = new SurfaceViewRenderer(activity);
        remoteRenderer.setTargetId("remote");
        remoteRenderer.setVisibility(View.VISIBLE);
        if (session.getRootEglBase() != null)
            remoteRenderer.init(session.getRootEglBase().getEglBaseContext(), null);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        remoteRenderer.setEnableHardwareScaler(false);
        remoteRenderer.setMirror(false);
        remoteRenderer.setOnTouchListener(new View.OnTouchListener() {
            private boolean down = false;
            private PointF anchor = new PointF();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchOnLocal = false;
                touchOnRemote = true;
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                if (currentScale == 1) return true;
                float x = event.getX();
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        down = true;
                        anchor.set(x, y);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (down && !pinchInProgress) {
                            float dx = x - anchor.x;
                            float dy = y - anchor.y;
                            if (dx != 0 || dy != 0) {
                                remoteRenderer.setTranslate(dx, dy);
                            }
                            anchor.set(x, y);
                        } else {
                            return false;
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        down = false;
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    private ViewGroup moreActionsLayout;
    private ViewGroup personalControlLayout;
    private ViewGroup videoMoreLayout;

    private ImageView localZoomButton;
    private ImageView screenshotButton;
    private ImageView flashButton;
    private ImageView focusButton;
    private IndicatorSeekBar zoomSeekBar;

    /**
     * Remote microphone state reported by conferenceControl; fabMicro sends its inverse.
     */
    private boolean microphoneMuted;
    private boolean flashOn;
    private boolean cameraSwitching = false;
    /**
     * Local camera zoom on a 0–100 scale; switchCamera and swapVideoViews restore it on the
     * camera.
     */
    private float zoomLevel = 1f;

    /**
     * Records the flash state and switches the flash icon to match.
     */
    public void setFlashIcon(boolean isOn) {
        flashOn = isOn;
        flashButton.setImageResource(flashOn ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
    }

    public void clearCapturingFlag() {
        isCapturingFrame = false;
    }

    /**
     * Wires the video controls and, for remote-guidance calls, builds the extra panels, the glass
     * control, conferenceControl, the file popup and the focus overlay. Non-camera sides get the
     * glass menu instead of local camera buttons.
     */
    private void bindInCallVideoControls(final View videoView) {
        videoView.findViewById(R.id.hangup_call).setOnClickListener(controlClickListener);
        videoView.findViewById(R.id.hide_call).setOnClickListener(controlClickListener);
        speakerButton = videoView.findViewById(R.id.incall_control_speaker);
        speakerButton.setOnClickListener(controlClickListener);
        speakerButton.setSelected(speakerDefault);
        setOptionState(speakerButton, speakerDefault ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
        microphoneButton = videoView.findViewById(R.id.incall_control_microphone);
        microphoneButton.setOnClickListener(controlClickListener);
        microphoneButton.setSelected(session.isMicrophoneMute());
        setOptionState(microphoneButton, session.isMicrophoneMute() ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
        chatButton = videoView.findViewById(R.id.start_chat);
        chatButton.setOnClickListener(controlClickListener);
        videoButton = videoView.findViewById(R.id.incall_control_video);
        videoButton.setOnClickListener(controlClickListener);
        videoButton.setSelected(!session.isSendingVideo());
        switchCameraButton = videoView.findViewById(R.id.incall_switch_camera);
        switchCameraButton.setOnClickListener(controlClickListener);
        // The menu dialog is built here; loadInCallView and terminateCall dismiss it if it is
        // showing.
        menuDialog = new Dialog(activity);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_dialog_bright_holo_dark));
        menuDialog.setContentView(R.layout.view_call_incall_video_menu);
        if (remoteGuidance) {
            windowManager = getWindowManager();
            overlayLayoutParams = new WindowManager.LayoutParams(100, 100);
            moreActionsLayout = videoView.findViewById(R.id.incall_control_more_action);
            personalControlLayout = videoView.findViewById(R.id.incall_personal_control);
            videoMoreLayout = videoView.findViewById(R.id.incall_video_control_more);
            localZoomButton = videoView.findViewById(R.id.incall_control_local_zoom);
            screenshotButton = videoView.findViewById(R.id.incall_control_take_screenshot);
            flashButton = videoView.findViewById(R.id.incall_control_flash);
            focusButton = videoView.findViewById(R.id.incall_control_focus);
            zoomSeekBar = videoView.findViewById(R.id.seekbar_zoom_extents);
            glassControl = videoView.findViewById(R.id.glasscontrolview);
            focusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawingView.setVisibility(drawingView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFlash();
                }
            });
            screenshotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Captures one frame from the big renderer through frameCaptureListener,
                    // without the permission check and timeout used by the glass-control captures.
                    remoteRenderer.addFrameListener(frameCaptureListener, 1f, false);
                }
            });
            localZoomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (zoomSeekBar.getVisibility() != View.VISIBLE) zoomSeekBar.setVisibility(View.VISIBLE);
                    else zoomSeekBar.setVisibility(View.GONE);
                }
            });
            // Seek progress 0–1 maps to a zoom level of 0–100. Only onStopTrackingTouch
            // acts; the others are empty.
            zoomSeekBar.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekChangeListener() {
                @Override
                public void onStopTrackingTouch(IndicatorSeekBar seekBar) { applyZoom(seekBar); }
                @Override
                public void onStartTrackingTouch(IndicatorSeekBar seekBar, int position) {}
                @Override
                public void onProgressChanged(IndicatorSeekBar seekBar, int pos, float floatProgress, boolean fromUserTouch) {}
                @Override
                public void onSectionChanged(IndicatorSeekBar seekBar, int pos, String tickBelowText, boolean fromUserTouch) {}
            });
            // The non-camera side toggles the glass control. The camera side swaps the personal
            // control row with the extra video row, sliding one down off screen and the other into
            // place over 300 ms.
            moreActionsLayout.setOnClickListener(new View.OnClickListener() {
                ValueAnimator personalAnimator;
                ValueAnimator moreAnimator;
                @Override
                public void onClick(View v) {
                    if (!session.isCameraSide())
                        toggleGlassControl();
                    else if (session.isCameraSide()) {
                        if (personalControlLayout.getVisibility() != View.VISIBLE) {
                            moreAnimator = ValueAnimator.ofFloat(videoMoreLayout.getY(), videoView.getHeight());
                            moreAnimator.setDuration(300);
                            moreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    Float value = (Float)animation.getAnimatedValue();
                                    videoMoreLayout.setY(value);
                                }
                            });
                            moreAnimator.start();
                            videoMoreLayout.setVisibility(View.INVISIBLE);

                            personalAnimator = ValueAnimator.ofFloat(personalControlLayout.getY(), moreActionsLayout.getY());
                            personalAnimator.setDuration(300);
                            personalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    Float value = (Float)animation.getAnimatedValue();
                                    personalControlLayout.setY(value);
                                }
                            });
                            personalAnimator.start();
                            personalControlLayout.setVisibility(View.VISIBLE);
                        } else {
                            personalAnimator = ValueAnimator.ofFloat(personalControlLayout.getY(), videoView.getHeight());
                            personalAnimator.setDuration(300);
                            personalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    Float value = (Float)animation.getAnimatedValue();
                                    personalControlLayout.setY(value);
                                }
                            });
                            personalAnimator.start();
                            personalControlLayout.setVisibility(View.INVISIBLE);

                            videoMoreLayout.setY(videoView.getHeight());
                            moreAnimator = ValueAnimator.ofFloat(videoMoreLayout.getY(), videoView.getHeight() - videoMoreLayout.getHeight());
                            moreAnimator.setDuration(300);
                            moreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    Float value = (Float)animation.getAnimatedValue();
                                    videoMoreLayout.setY(value);
                                }
                            });
                            moreAnimator.start();
                            videoMoreLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            videoMoreLayout.setVisibility(View.INVISIBLE);
            // The non-camera side cannot change the far camera directly, so video and switch
            // buttons are dimmed and commands go through the glass menu.
            if (!session.isCameraSide()) {
                videoButton.setClickable(false);
                videoButton.setAlpha(0.4f);
                switchCameraButton.setClickable(false);
                switchCameraButton.setAlpha(0.4f);

                glassControl.setOnGlassControlClickListener(new MenuGlassControl.OnGlassControlClickListener() {
                    @Override
                    public void onItemClick(int id) {
                        switch (id) {
                            case R.id.fabCapture:
                                // A capture already in flight makes both capture buttons return
                                // early.
                                if (isCapturingFrame) {
                                    Log.e("monframe", "fabCapture isCapturingFrame ? true");
                                    return;
                                }
                                isCapturingFrame = true;
                                handleCaptureFrame(false);
                                break;
                            case R.id.fabCaptureWithLiveBoard:
                                if (isCapturingFrame) {
                                    Log.e("monframe", "fabCaptureWithLiveBoard isCapturingFrame ? true");
                                    return;
                                }
                                isCapturingFrame = true;
                                handleCaptureFrame(true);
                                break;
                            case R.id.fabFocus:
                                boolean isFocusVisible = drawingView.getVisibility() != View.VISIBLE;
                                drawingView.setVisibility(isFocusVisible ? View.VISIBLE : View.GONE);
                                break;
                            case R.id.fabLight:
                                // When the far camera fills the big view the command goes to the
                                // other side; otherwise the local flash toggles.
                                if (remoteInBigArea) {
                                    conferenceControl.setFlashlight(false);
                                } else {
                                    toggleFlash();
                                }
                                break;
                            case R.id.fabLocation:
                                conferenceControl.sendStatusRequest();
                                break;
                            case R.id.fabMicro:
                                boolean isEnabled = microphoneMuted;
                                conferenceControl.sendToggleCommand(!isEnabled);
                                break;
                            case R.id.fabShowGlassControl:
                                toggleGlassControl();
                                break;
                            case R.id.fabSwapVideo:
                                swapVideoViews();
                                break;
                            case R.id.fabSwitch:
                                // When the big view shows the far end a reset command is sent to
                                // it; otherwise the local camera switches if allowed.
                                if (remoteInBigArea) {
                                    conferenceControl.sendResetCommand();
                                } else {
                                    if (session.canSwitchCamera()) {
                                        switchCamera();
                                    } else {
                                        UiHelper.showToastById(getBaseContext(), R.string.not_allow_switch_camera, Toast.LENGTH_SHORT);
                                    }
                                }
                                break;
                            case R.id.fabTransferFile:
                                conferenceControl.notifyDirectoryChange();
                                break;
                            case R.id.fabZoom:
                                glassControl.toggleZoom();
                                break;
                            default:
                                break;
                        }
                    }
                });
                glassControl.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekChangeListener() {
                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                        // Seek progress 0–1 becomes 0–100. With the far end in the big view the
                        // value is sent to it; otherwise it zooms the local camera.
                        float value = seekBar.getProgressFloat() * 100;
                        if (remoteInBigArea) {
                            conferenceControl.sendOnCommand(String.valueOf(value));
                        } else {
                            applyZoom(seekBar);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar, int position) {}

                    @Override
                    public void onProgressChanged(IndicatorSeekBar seekBar, int pos, float floatProgress, boolean fromUserTouch) {}

                    @Override
                    public void onSectionChanged(IndicatorSeekBar seekBar, int pos, String tickBelowText, boolean fromUserTouch) {}
                });
            }

            AttachmentPicker attachmentPicker = new AttachmentPicker(this);
            // Gives the handler the activity, the session, the attachment picker and both
            // messengers; serviceMessenger may still be null here and is set later by
            // onServiceConnected.
            conferenceControl = new RemoteCommandHandler();
            conferenceControl.setActivity(this);
            conferenceControl.setSipClient(session);
            conferenceControl.setImManager(attachmentPicker);
            conferenceControl.setSendMessenger(serviceMessenger);
            conferenceControl.setReplyMessenger(replyMessenger);
            conferenceControl.setControlListener(new RemoteCommandHandler.ControlListener() {
                @Override
                public void onSwitchCamera() {
                    if (session.canSwitchCamera()) {
                        switchCamera();
                    } else {
                        UiHelper.showToastById(getBaseContext(), R.string.not_allow_switch_camera, Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onMuteMicrophone(boolean isMuting) {
                    // A true argument mutes; the microphone icon shows Selected while muted.
                    setMicrophoneEnabled(isMuting);
                    setOptionState(microphoneButton, isMuting ? CallOptionItem.State.Selected : CallOptionItem.State.Normal);
                }

                @Override
                public void onZoom(float value) {
                    // Remote zoom values on 0–100 are shown on both seek bars as 0–1.
                    zoomSeekBar.setProgress(value / 100);
                    glassControl.getZoom().setProgress(value / 100);
                }

                @Override
                public void onFile(FileListPopup.FileItem file) {
                    // A downloaded file joins the popup list, updates the count and is recorded as
                    // an unseen incoming chat file.
                    fileTransfer.addFile(file);
                    fileCountView.setText(String.valueOf(fileTransfer.getFileCount()));
                    UiHelper.showToast(ScreenAV.this, getString(R.string.downloaded_file_x, file.getFile().getName()), Toast.LENGTH_SHORT);
                    addFileEvent(file.getFile(), true);
                }

                @Override
                public void onFileUploaded(FileListPopup.FileItem file, String fromUser) {
                    fileTransfer.addFile(file);
                    fileCountView.setText(String.valueOf(fileTransfer.getFileCount()));
                    addFileEvent(file.getFile(), false);
                }

                @Override
                public void onSwap(boolean isEnabled) {
                    swapVideoViews();
                }

                @Override
                public void onFocus(int[] coords, int[] oriSize) {
                    // oriSize holds height then width; zero entries fall back to the last measured
                    // frame size. Example: width 1280 and coords[0] 640 give 2000 × 640 / 1280 −
                    // 1000 = 0, the horizontal centre.
                    int oriH, oriW;
                    if (oriSize[0] == 0) {
                        oriH = frameHeight;
                    } else {
                        oriH = oriSize[0];
                    }

                    if (oriSize[1] == 0) {
                        oriW = frameWidth;
                    } else {
                        oriW = oriSize[1];
                    }

                    // camera focus area uses the -1000..1000 coordinate space
                    int left = 2000 * coords[0] / oriW - 1000;
                    int top = 2000 * coords[1] / oriH - 1000;
                    int right = 2000 * coords[2] / oriW - 1000;
                    int bot = 2000 * coords[3] / oriH - 1000;

                    int[] rect = new int[] {
                            left,
                            top,
                            right,
                            bot
                    };

                    try {
                        session.setFocus(rect);
                    } catch (Exception ignored) {
                    }

                    // Frame coordinates are scaled back to screen pixels for the overlay,
                    // comparing a landscape frame with the screen's swapped sides. Example: frame
                    // 1920×1080 on a 1080×2340 screen gives scaleX 1920/2340 ≈ 0.82 and scaleY 1.
                    ScreenSize size = UiHelper.getScreenInfo(AppConfig.getAppContext());
                    int screenW = size.width;
                    int screenH = size.height;

                    float scaleX, scaleY;
                    if (oriW < oriH) {
                        scaleX = (float) oriW / screenW;
                        scaleY = (float) oriH / screenH;
                    } else {
                        scaleX = (float) oriW / screenH;
                        scaleY = (float) oriH / screenW;
                    }

                    final int viewLeft = Math.round(coords[0] / scaleX);
                    final int viewTop = Math.round(coords[1] / scaleY);
                    final int viewRight = Math.round(coords[2] / scaleX);
                    final int viewBottom = Math.round(coords[3] / scaleY);

                    // The overlay is drawn on the main thread and cleared after 2 s; the drawing
                    // view is hidden again only if it was hidden before.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            boolean added = drawingView.getVisibility() == View.VISIBLE;
                            drawingView.setVisibility(View.VISIBLE);
                            Rect circlePos = new Rect(viewLeft, viewTop, viewRight, viewBottom);
                            drawingView.showFocusRect(true, circlePos);
                            drawingView.invalidate();
                            final boolean wasVisible = added;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    drawingView.showFocusRect(false, new Rect(0, 0, 0, 0));
                                    drawingView.invalidate();
                                    if (!wasVisible) {
                                        drawingView.setVisibility(View.GONE);
                                    }
                                }
                            }, 2000);
                        }
                    });
                }
            });
            // Flash and microphone state reported by the other side updates the glass-control
            // icons; a zoom reset reloads the stored level.
            conferenceControl.setTorchListener(new RemoteCommandHandler.TorchListener() {
                @Override
                public void onFlashlight(boolean toggleOn) {
                    glassControl.getLightButton().setImageResource(toggleOn ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                }

                @Override
                public void onMicrophone(boolean toggleOn) {
                    microphoneMuted = toggleOn;
                    glassControl.getMicroButton().setImageResource(toggleOn ? R.drawable.call_microphone_off_selected : R.drawable.call_microphone_off);
                }

                @Override
                public void onResetZoom() {
                    glassControl.getZoom().setProgress(conferenceControl.getZoomLevel() / 100);
                }
            });
            // Flash changes are stored in conferenceControl so swapVideoViews can show them when
            // the far end moves back to the big view.
            conferenceControl.setZoomListener(new RemoteCommandHandler.ZoomListener() {
                @Override
                public void onFlashlightChanged(boolean toggleOn) {
                    conferenceControl.setFlashlightOn(toggleOn);
                    glassControl.getLightButton().setImageResource(toggleOn ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                }

                @Override
                public void onZoomChanged(float value) {
                    glassControl.getZoom().setProgress(value / 100);
                }
            });

            // File transfer popup
            fileTransfer = new FileListPopup(this);
            fileTransfer.setFileSelectListener(new FileListPopup.FileSelectListener() {
                @Override
                public void onFileSelected(FileListPopup.FileItem file) {
                    // Only entries labelled "file" or "share_frame" open in an external viewer; a
                    // missing viewer shows a toast.
                    if (file.getLabel().equals("file") || file.getLabel().equals("share_frame")) {
                        try {
                            Intent viewIntent = new Intent("android.intent.action.VIEW");
                            viewIntent.setDataAndType(Uri.fromFile(file.getFile()), UiHelper.getMimeType(getActivity(), file.getFile().getAbsolutePath()));
                            startActivity(viewIntent);
                        } catch (Exception e) {
                            Toast.makeText(getBaseContext(), getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }
            });
            fileCountView = videoView.findViewById(R.id.tvFileCount);
            fileCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup opens anchored to the local renderer and is not opened twice.
                    if (!fileTransfer.isShowing()) fileTransfer.showAt(localRenderer);
                }
            });

            drawingView = videoInCallView.findViewById(R.id.dv);

            // On touch-down the next remote frame fixes the frame size, then a 200 px square
            // centred on the touch is drawn and scaled into frame pixels. Example: a touch at x
            // 500 with frameScaleX 0.5 gives left round(400 × 0.5) = 200.
            drawingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, final MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        EglRenderer.FrameListener focusListener = new EglRenderer.FrameListener() {
                            @Override
                            public void onFrame(Bitmap bitmap, boolean isSharing) {
                                frameHeight = bitmap.getHeight();
                                frameWidth = bitmap.getWidth();
                                updateFrameScale();
                                final float x1 = event.getX();
                                final float y1 = event.getY();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Rect focusPos = new Rect((int)(x1 - 100), (int)(y1 - 100), (int)(x1 + 100), (int)(y1 + 100));
                                        drawingView.showFocusRect(true, focusPos);
                                        drawingView.invalidate();
                                        int left = Math.round(focusPos.left * frameScaleX);
                                        int top = Math.round(focusPos.top * frameScaleY);
                                        int right = Math.round(focusPos.right * frameScaleX);
                                        int bot = Math.round(focusPos.bottom * frameScaleY);

                                        // With the far camera in the big view the focus square is
                                        // sent to the other side; otherwise the local camera
                                        // focuses if it supports it.
                                        if (!session.isCameraSide() && remoteInBigArea) {
                                            conferenceControl.sendFocusCommand(left, top, right, bot, frameHeight, frameWidth);
                                        } else {
                                            if (conferenceControl.canFocus()) {
                                                int[] rect = new int[] {
                                                        left,
                                                        top,
                                                        right,
                                                        bot
                                                };
                                                try {
                                                    session.setFocus(rect);
                                                } catch (Exception ignored) {
                                                }
                                            } else {
                                                UiHelper.showToastById(activity, R.string.notify_camera_not_support_focus_capability, Toast.LENGTH_LONG);
                                            }
                                        }
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                drawingView.showFocusRect(false, new Rect(0, 0, 0, 0));
                                                drawingView.invalidate();
                                            }
                                        }, 2000);
                                    }
                                });
                            }
                        };
                        remoteRenderer.addFrameListener(focusListener, 1f, false);
                    }
                    return true;
                }
            });
            drawingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                }
            });
        }
    }

    /**
     * Ratio of frame pixels to screen pixels, set by updateFrameScale; focus squares multiply
     * screen coordinates by them.
     */
    float frameScaleX;
    float frameScaleY;
    int frameWidth;
    int frameHeight;

    /**
     * A portrait frame is compared with the screen's width and height, a landscape frame with them
     * swapped. Example: a 720×1280 frame on a 1080×1920 screen gives 0.667 on both axes.
     */
    private void updateFrameScale() {
        ScreenSize screenSize = UiHelper.getScreenInfo(AppConfig.getAppContext());
        int screenW = screenSize.width;
        int screenH = screenSize.height;

        if (frameWidth < frameHeight) {
            frameScaleX = (float)frameWidth / screenW;
            frameScaleY = (float)frameHeight / screenH;
        } else {
            frameScaleX = (float)frameWidth / screenH;
            frameScaleY = (float)frameHeight / screenW;
        }
    }

    private void handleCaptureFrame(boolean isUpload) {
        Log.e("monframe", "handleCheckPopupPermissionAndCaptureFrame isUpload = " + isUpload);
        // From Android 6.0 on, overlay permission is requested first and the capture is deferred
        // until retryCapture; below that the capture starts at once with a warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                pendingCaptureUpload = isUpload;
                Toast.makeText(this, R.string.string_grant_overlay, Toast.LENGTH_LONG).show();
                Intent in = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                startActivityForResult(in, overlayRequestCode);
            } else {
                remoteRenderer.addFrameListener(frameCaptureListener, 1f, isUpload);
                scheduleCaptureTimeout();
            }
        } else {
            remoteRenderer.addFrameListener(frameCaptureListener, 1f, isUpload);
            scheduleCaptureTimeout();
            Toast.makeText(this, R.string.warning_overlay_permission, Toast.LENGTH_LONG).show();
        }
    }

    private void scheduleCaptureTimeout() {
        // captureTimeoutTask reports failure if no frame arrives within 7000 ms.
        handler.postDelayed(captureTimeoutTask, 7000);
    }

    public void retryCapture() {
        // Replays the capture that waited for overlay permission, with its original upload flag.
        handleCaptureFrame(pendingCaptureUpload);
    }

    private void toggleFlash() {
        // Ignored while a camera switch is running; needs both the flash hardware feature and
        // session support, otherwise a toast explains.
        if (cameraSwitching) return;
        if (AppConfig.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                && session.supportsFlashlight()) {
            flashOn = !flashOn;

            session.setFlashlight(flashOn);
            // The camera side also informs the other side; the icon updated is the one belonging
            // to the side showing the local camera.
            if (session.isCameraSide()) {
                conferenceControl.setFlashlight(true);
            }
            if (!session.isCameraSide() && !remoteInBigArea) {
                glassControl.getLightButton().setImageResource(flashOn ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
            }
            if (session.isCameraSide() && !remoteInBigArea) {
                flashButton.setImageResource(flashOn ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
            }
        } else {
            UiHelper.showToastById(getActivity(), R.string.notify_camera_not_support_flashlight, Toast.LENGTH_LONG);
        }
    }

    private void applyZoom(IndicatorSeekBar seekBar) {
        // When zoom is unsupported the bar snaps back to the last applied level and nothing is
        // sent.
        if (!session.supportsZoom()) {
            seekBar.setProgress(zoomLevel / 100);
            UiHelper.showToastById(activity, R.string.notify_camera_not_support_zoom_capability, Toast.LENGTH_LONG);
            return;
        }
        // Example: progress 0.35 becomes zoom 35, stored in zoomLevel and sent to the other side
        // from the camera side.
        float value = seekBar.getProgressFloat() * 100;
        zoomLevel = value;
        session.setZoom(value);
        if (session.isCameraSide()) {
            conferenceControl.sendOffCommand(String.valueOf(value));
        }
    }

    private void swapVideoViews() {
        // The non-camera side tells the other side about every swap. During a share only the flag
        // flips, and the renderers are left as they are.
        remoteInBigArea = !remoteInBigArea;
        if (!session.isCameraSide()) {
            conferenceControl.sendNoArgCommand();
        }
        if (screenSharing) return;
        // Far end in the big view: the renderer switches to the remote feed, local camera controls
        // are dimmed, and the glass control shows the far end's flash and zoom.
        if (remoteInBigArea) {
            remoteRenderer.setTargetId("remote");
            session.setLocalVideoRenderer((VideoRenderer.Callbacks) null);
            session.setRemoteVideoRenderer(remoteRenderer);

            remoteRenderer.setMirror(false);
            cameraOffView.setVisibility(View.GONE);

            videoButton.setClickable(false);
            videoButton.setAlpha(0.4f);
            switchCameraButton.setClickable(false);
            switchCameraButton.setAlpha(0.4f);
            focusButton.setClickable(false);
            focusButton.setAlpha(0.4f);

            if (session.isCameraSide()) {
                localZoomButton.setClickable(false);
                localZoomButton.setAlpha(0.4f);
                flashButton.setClickable(false);
                flashButton.setAlpha(0.4f);
                drawingView.setVisibility(View.GONE);
                zoomSeekBar.setVisibility(View.GONE);
            } else {
                glassControl.getLightButton().setImageResource(conferenceControl.isFlashlightOn() ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                glassControl.getZoom().setProgress(conferenceControl.getZoomLevel() / 100);
            }
        } else {
            // Local camera in the big view: it is mirrored for the front camera, camera controls
            // come back, and the stored flash and zoom are reapplied on the non-camera side.
            remoteRenderer.setTargetId("local");
            session.setLocalVideoRenderer(remoteRenderer);
            session.setRemoteVideoRenderer((VideoRenderer.Callbacks) null);
            remoteRenderer.setMirror(session.isFrontCamera());
            cameraOffView.setVisibility(session.isSendingVideo() ? View.GONE : View.VISIBLE);

            videoButton.setClickable(true);
            videoButton.setAlpha(1f);
            switchCameraButton.setClickable(true);
            switchCameraButton.setAlpha(1f);
            focusButton.setClickable(true);
            focusButton.setAlpha(1f);

            if (session.isCameraSide()) {
                localZoomButton.setClickable(true);
                localZoomButton.setAlpha(1f);
                flashButton.setClickable(true);
                flashButton.setAlpha(1f);
            } else {
                glassControl.getLightButton().setImageResource(flashOn ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                glassControl.getZoom().setProgress(zoomLevel / 100);

                if (session.supportsZoom()) {
                    session.setZoom(zoomLevel);
                }
                if (AppConfig.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && session.supportsFlashlight()) {
                    session.setFlashlight(flashOn);
                }
            }
        }
        controlsView.invalidate();
    }

    /**
     * Swaps the main control row and the glass control, sliding one off the bottom and the other
     * into place over 300 ms; the file count label is re-anchored above whichever is showing.
     */
    private void toggleGlassControl() {
        final View mainControls = videoInCallView.findViewById(R.id.incall_video_control_main);
        final boolean isMoreVisible = videoMoreLayout.getVisibility() == View.VISIBLE;
        // Keeps the extra video row at the same offset from the main row while both slide.
        final int moreHeightMargin = videoMoreLayout.getHeight() - mainControls.getHeight();
        if (glassControl.getVisibility() != View.VISIBLE) {
            controlAnimator = ValueAnimator.ofFloat(mainControls.getY(), videoInCallView.getHeight());
            controlAnimator.setDuration(300);
            controlAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float)animation.getAnimatedValue();
                    mainControls.setY(value);
                    if (isMoreVisible) videoMoreLayout.setY(value + moreHeightMargin);
                    if (value >= videoInCallView.getHeight()) {
                        mainControls.setVisibility(View.INVISIBLE);
                    }
                }
            });
            controlAnimator.start();

            glassControl.setY(videoInCallView.getHeight());
            glassAnimator = ValueAnimator.ofFloat(glassControl.getY(), videoInCallView.getHeight() - glassControl.getHeight());
            glassAnimator.setDuration(300);
            glassAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float glassValue = (Float)animation.getAnimatedValue();
                    glassControl.setY(glassValue);
                }
            });
            glassAnimator.start();
            glassControl.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fileCountView.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.glasscontrolview);
            fileCountView.setLayoutParams(params);
        } else {
            glassAnimator = ValueAnimator.ofFloat(glassControl.getY(), videoInCallView.getHeight());
            glassAnimator.setDuration(300);
            glassAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float glassValue = (Float)animation.getAnimatedValue();
                    glassControl.setY(glassValue);
                }
            });
            glassAnimator.start();
            glassControl.setVisibility(View.INVISIBLE);

            controlAnimator = ValueAnimator.ofFloat(mainControls.getY(), videoInCallView.getHeight() - mainControls.getHeight());
            controlAnimator.setDuration(300);
            controlAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float)animation.getAnimatedValue();
                    mainControls.setY(value);
                    if (isMoreVisible) videoMoreLayout.setY(value - moreHeightMargin);
                }
            });
            controlAnimator.start();
            mainControls.setVisibility(View.VISIBLE);
            drawingView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fileCountView.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.incall_video_control_main);
            fileCountView.setLayoutParams(params);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // conferenceControl receives every activity result, including the overlay-permission one.
        conferenceControl.onActivityResult(requestCode, resultCode, data);
    }

    private void switchCamera() {
        // A second switch request during a switch is dropped until the switch handler reports
        // back.
        if (cameraSwitching) return;
        cameraSwitching = true;
        session.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                cameraSwitching = false;
                // After a switch the mirror follows the new camera, and in remote guidance the
                // flash and zoom are restored and queued commands are flushed.
                if (remoteGuidance) {
                    if (!remoteInBigArea) {
                        remoteRenderer.setMirror(isFrontCamera);

                        if (session.supportsFlashlight())
                            session.setFlashlight(flashOn); // restore after camera switch

                        if (session.supportsZoom()) {
                            session.setZoom(zoomLevel);
                        }
                    }
                    if (conferenceControl != null) conferenceControl.flushQueuedCommands();
                } else {
                    localRenderer.setMirror(isFrontCamera);
                }
                // Forces the orientation listener to reapply the rotation, since the rear camera
                // swaps 90 and 270.
                lastRotation = -1;
            }

            @Override
            public void onCameraSwitchError(String s) {
                cameraSwitching = false;
                UiHelper.showToast(getBaseContext(), "Opps, switching camera unsuccessfully! " + s, Toast.LENGTH_SHORT);
            }
        });
    }

    private void toggleVideoSending() {
        // Flips video sending on the session.
        session.updateSendingVideo(!session.isSendingVideo());
    }

    private void setMicrophoneMute(boolean muted) {
        // Mutes or unmutes the shared audio service rather than the session; used by the
        // trying-view Mute option.
        if (muted) {
            AppEngine.getInstance().getAudioService().setMuted(true);
        } else {
            AppEngine.getInstance().getAudioService().setMuted(false);
        }
    }

    private void toggleSpeaker() {
        // Flips the wanted state without the headset check that setSpeakerOn makes.
        speakerOn = !speakerOn;
        applySpeakerState();
    }

    private void setMicrophoneEnabled(boolean enabled) {
        // A true argument mutes the microphone and disables audio on the session.
        session.setMicrophoneMute(enabled);
        session.setAudioEnabled(!enabled);
    }

    private void showDialpad() {
        // The dialog reuses the activity window's attributes, with content height and three
        // quarters of the display width. Example: 1080 px wide gives 810 px.
        menuDialog = new Dialog(this, R.style.Theme_NoBackground_NoTitle);

        menuDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_dialog_bright_holo_dark));

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        wmlp.width = 3*width/4;
        menuDialog.getWindow().setAttributes(wmlp);

        View personView = getLayoutInflater().inflate(R.layout.dialpad_activity, null);
        menuDialog.setContentView(personView);

        final EditText viewnumber = personView.findViewById(R.id.number_display_edt);
        viewnumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Places the cursor where the user touched: past the end of the text it goes
                    // to the touched offset, inside the text one character before it. Example:
                    // touching offset 3 selects position 2.
                    Layout layout = ((EditText) v).getLayout();
                    float x = event.getX() + viewnumber.getScrollX();
                    int offset = layout.getOffsetForHorizontal(0, x);
                    if (offset >= 0) {
                        if (x > layout.getLineMax(0)) {
                            viewnumber.setSelection(offset);
                        } else {
                            viewnumber.setSelection(offset > 0 ? offset - 1 : 0);
                        }
                        viewnumber.setFocusableInTouchMode(true);
                    }
                }
                return true;
            }
        });
        final AudioService audio = getCore().getAudioService();
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Each key types into the number field; digit keys also pass the digit as a tone
                // to the audio service and the session and start the tone. Star and pound only
                // type.
                int keyCode = -1;
                int tone = -1;
                if (button.getId() == R.id.one) {
                    keyCode = KeyEvent.KEYCODE_1;
                    tone = 1;
                } else if (button.getId() == R.id.two) {
                    keyCode = KeyEvent.KEYCODE_2;
                    tone = 2;
                } else if (button.getId() == R.id.three) {
                    keyCode = KeyEvent.KEYCODE_3;
                    tone = 3;
                } else if (button.getId() == R.id.four) {
                    keyCode = KeyEvent.KEYCODE_4;
                    tone = 4;
                } else if (button.getId() == R.id.five) {
                    keyCode = KeyEvent.KEYCODE_5;
                    tone = 5;
                } else if (button.getId() == R.id.six) {
                    keyCode = KeyEvent.KEYCODE_6;
                    tone = 6;
                } else if (button.getId() == R.id.seven) {
                    keyCode = KeyEvent.KEYCODE_7;
                    tone = 7;
                } else if (button.getId() == R.id.eight) {
                    keyCode = KeyEvent.KEYCODE_8;
                    tone = 8;
                } else if (button.getId() == R.id.nine) {
                    keyCode = KeyEvent.KEYCODE_9;
                    tone = 9;
                } else if (button.getId() == R.id.zero) {
                    keyCode = KeyEvent.KEYCODE_0;
                    tone = 0;
                } else if (button.getId() == R.id.star) {
                    keyCode = KeyEvent.KEYCODE_STAR;
                } else if (button.getId() == R.id.sharp) {
                    keyCode = KeyEvent.KEYCODE_POUND;
                } else if (button.getId() == R.id.delete) {
                    keyCode = KeyEvent.KEYCODE_DEL;
                }
                if (keyCode != -1) {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                    viewnumber.onKeyDown(keyCode, event);
                }
                if (tone != -1) {
                    audio.setAudioMode(tone);
                    session.setMediaMode(tone);
                    audio.startRinging();
                }
            }
        };
        // Twelve keys share the listener; delete is wired separately because a long press also
        // clears the field.
        int[] buttonIds = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.zero, R.id.star, R.id.sharp};
        for (int i = 0; i < buttonIds.length; i++) {
            personView.findViewById(buttonIds[i]).setOnClickListener(l);
        }

        View view = personView.findViewById(R.id.delete);
        view.setOnClickListener(l);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                viewnumber.setText("");
                return true;
            }
        });

        menuDialog.show();

        InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden so only the dial pad is used.
        immhide.hideSoftInputFromWindow(viewnumber.getWindowToken(), 0);
    }

    private void openChat(boolean loadHistory) {
        // The photo service is told the chat opened (what 10) only when remote guidance is on, the
        // service is bound and the chat is ready; the chat screen opens for the remote party's
        // user JID either way.
        if (loadHistory) {
            chatOpened = true;
            if (serviceBound && remoteGuidance && isChatReady) {
                Message msg = Message.obtain(null, 10, 0, 0);
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            ScreenChat.startChat(this, ChatUtils.toUserJid(IdentityUtils.getUserPart(session.getRemoteParty())));
        }
    }

    // display duration task
    private final TimerTask durationTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the timer thread every second and posts the update to the UI thread.
            if (session == null || durationText == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (session == null) return;

                    // Elapsed time since the session start, including any time carried over from a
                    // replaced session. Example: 125000 ms is 125 s, formatted by DateTimeUtils.
                    long duration = System.currentTimeMillis() - session.getStartTime();
                    long seconds = (duration / 1000);
                    durationText.setText(DateTimeUtils.formatDuration(seconds));
                }
            });
        }
    };

    private final TimerTask finishTask = new TimerTask() {
        @Override
        public void run() {
            // Timer tasks run off the UI thread, so finish is posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };

    private void showControls() {
        // Any running fade is cancelled so it cannot hide the controls again after they are shown.
        if (controlsView != null) {
            controlsView.clearAnimation();
            controlsView.setAnimation(null);
            controlsView.setVisibility(View.VISIBLE);
        }
        controlsVisible = true;
    }

    private void hideControls() {
        if (controlsView != null) {
            controlsView.setVisibility(View.GONE);
            controlsView.setAnimation(null);
        }
        controlsVisible = false;
    }

    private void fadeOutControls() {
        // A one-second fade whose end hides the controls and updates controlsVisible.
        if (controlsView == null) return;
        AlphaAnimation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideControls();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        hideAnimation.setDuration(1000);
        controlsView.setAnimation(hideAnimation);
        hideAnimation.start();
    }

    @Override
    public void onBackPressed() {
        // Back only dismisses an open menu dialog; super is not called, so Back does not leave the
        // call screen.
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press brings the controls back before normal key handling.
        if (!controlsVisible) {
            showControls();
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isSessionTerminated() {
        // True when the session has a remote set; many branches treat this as an already-ended
        // session.
        return (session != null) && session.isRemoteSet();
    }

    private void updateUnseenBadge() {
        // Skipped during a share. Counts above five show as "5+": 7 shows "5+", 5 shows "5", and 0
        // hides the badge.
        if (unseenMessageText != null && !screenSharing) {
            int unseenCount;
            if (session != null) {
                unseenCount = MessageHistory.getInstance().getUnseenCount(ChatUtils.toUserJid(IdentityUtils.getUserPart(session.getRemoteParty())));
            } else {
                unseenCount = 0;
            }
            if (unseenCount > 0) {
                unseenMessageText.setVisibility(View.VISIBLE);
                if (unseenCount > 5) {
                    unseenMessageText.setText("5+");
                } else {
                    unseenMessageText.setText(String.valueOf(unseenCount));
                }
            } else {
                unseenMessageText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only "add" and "seen" changes refresh the badge and notify the service; observers may be
        // called off the UI thread, so both run on it.
        if (observable instanceof MessageHistory) {
            Bundle bundle = (Bundle) data;
            if (bundle.containsKey("add")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUnseenBadge();
                        sendUnseenUpdate();
                    }
                });
            } else if (bundle.containsKey("type") && bundle.getString("type", "").equals("seen")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUnseenBadge();
                        sendUnseenUpdate();
                    }
                });
            }
        }
    }

    private void sendUnseenUpdate() {
        // The unseen count change (what 11) goes to the service only after chat is ready.
        if (isChatReady) {
            Message msg = new Message();
            msg.replyTo = replyMessenger;
            msg.what = 11;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        DebugLog.logSip("SCREENAV >>>>>> onConfigurationChanged");
        // Landscape is fullscreen and portrait is not, matching onCreate.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        orientation = configuration.orientation;
        if (remoteRenderer != null) {
            remoteRenderer.setLandscape(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        if (isVideoCall && localRenderer != null) {
            if (remoteGuidance && videoInCallView != null) {
                setLandscapeLayout(configuration.orientation);
            }
            // During a share the preview stays landscape-shaped; otherwise it takes the new
            // orientation's shape. Example: portrait 202×360 becomes landscape 360×202.
            if (screenSharing) {
                int tmp = localWidth > localHeight ? localWidth : localHeight;
                localHeight = localWidth > localHeight ? localHeight : localWidth;
                localWidth = tmp;
            } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int tmp = localWidth > localHeight ? localWidth : localHeight;
                localHeight = localWidth > localHeight ? localHeight : localWidth;
                localWidth = tmp;
            } else {
                int tmp = localWidth > localHeight ? localHeight : localWidth;
                localHeight = localWidth > localHeight ? localWidth : localHeight;
                localWidth = tmp;
            }
            localRenderer.getLayoutParams().width = localWidth;
            localRenderer.getLayoutParams().height = localHeight;
        }
    }

    private void setLandscapeLayout(int orientation) {
        // The camera side has no glass control to lay out.
        if (session.isCameraSide()) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            glassControl.setLandscapeLayout(true);
        } else {
            glassControl.setLandscapeLayout(false);
        }
    }

    public boolean isChatReady() {
        return isChatReady;
    }

    /**
     * Makes a JPEG thumbnail at most 512 px on its longer side. Example: 2048×1536 scales by 0.25
     * to 512×384. Returns the saved path, or null if decoding or saving fails.
     */
    private String createThumbnail(String path) {
        Bitmap bitmap;
        try {
            FileInputStream stream = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(stream);
            try {
                stream.close();
            } catch (Exception ignored) {
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int max = Math.max(width, height);
            if (max > 512) {
                float scale = 512.0f / max;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(scale * height), true);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        // The name is cut after the last separator; a name with an extension gets a random UUID
        // plus "_thumbnail.jpg", a name without one is kept.
        int lastIndexOf = path.lastIndexOf(System.getProperty("path_separator", File.separator));
        String fileName;
        if (lastIndexOf >= 0) {
            fileName = path.substring(lastIndexOf + 1).trim().replace(" ", "_");
        } else {
            fileName = String.valueOf(UUID.randomUUID().toString());
        }
        String thumbnailName = fileName.lastIndexOf(".") > 0 ? UUID.randomUUID() + "_thumbnail.jpg" : fileName;
        File file = new File(AppConfig.thumbnailsDirectory + "/" + thumbnailName);
        String absolutePath = file.getAbsolutePath();
        if (bitmap == null) {
            return null;
        }
        if (FileUtils.saveBitmapFile(bitmap, file)) {
            return absolutePath;
        }
        return null;
    }

    /**
     * Records a transferred file in the remote party's chat history with a thumbnail. Incoming
     * files are marked unseen and incoming with the remote user as sender; outgoing ones get a
     * fixed remote URL.
     */
    private void addFileEvent(File file, boolean incoming) {
        String user = IdentityUtils.getUserPart(session.getRemoteParty());
        String userJid = ChatUtils.toUserJid(user);
        GroupChatSession chatSession = new GroupChatSession(userJid);
        String path = file.getPath();
        NgnHistorySMSEvent event = chatSession.createOutgoingFileEvent(path, "", UiHelper.getMimeType(NorleVan.getContext(), path), createThumbnail(path));
        if (incoming) {
            event.setSender(user);
            event.setSeen(false);
            event.setStatus(NgnHistoryEvent.StatusType.Incoming);
            MessageHistory.getInstance().addUnseenMessage(event);
        } else {
            event.setRemoteUrl("http://files.example");
        }
        MessageHistory.getInstance().saveMessage(event);
    }

    private void createP2pChat() {
        // Starts an asynchronous task that creates the one-to-one chat with the remote party; the
        // result is only logged.
        String userJid = ChatUtils.toUserJid(IdentityUtils.getUserPart(session.getRemoteParty()));
        ChatStartingTask chatCreator = new ChatStartingTask(this, userJid);
        chatCreator.setListener(new ChatStartingTask.ChatCreateListener() {
            @Override
            public void onCreated(String jid, int code) {
                DebugLog.logGroupChat("SCRAV @createP2pChat " + jid + ", code = " + code);
            }
        });
        chatCreator.execute();
    }

    /**
     * An audio call to the conference on the PTT host, on this screen. endPrevSession marks the
     * session ended, which is how CallManager tells a PTT session from a call or a meeting.
     */
    public static void startPttConference(Activity activity, PTTConference conf) {
        // Starts an audio call to the conference URI through CallManager; the true argument is the
        // endPrevSession flag the comment above describes.
        CallManager.startCall(activity, conf.getConferenceUri(), NgnMediaType.Audio, null, null, true, null);
    }

    private void loadConnectingView() {
    }

    public boolean isMeeting() {
        // Always false here, so the meeting branches in the trying view, call options and
        // terminateCall are not taken.
        return false;
    }
}
