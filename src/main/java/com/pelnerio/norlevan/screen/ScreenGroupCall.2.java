package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.call.CallProximitySensorListener;
import com.pelnerio.norlevan.call.CallStateNotifier;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantPopup;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import com.pelnerio.norlevan.util.UiHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.doubango.tinyWRAP.ActionConfig;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.NgnInviteSession;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements SimpleGestureFilter.SwipeListener, Observer {
	public static final String TAG = ScreenGroupCall.class.getCanonicalName();
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private RelativeLayout rootLayout;

	private View overlayView;
	private View headerView;
	private View controlsView;
	private View audioLayout;
	private ImageView cameraButton;
	private ImageView hangupButton;
	private ImageView switchCameraButton;
	private ImageView pollingIcon;
	private ImageView deleteLocalRendererButton;
	private ViewGroup mainContainer;
	private ViewGroup contentContainer;	

	private ScaleGestureDetector scaleDetector;

	private CallProximitySensorListener callController;

	private BroadcastReceiver callReceiver;

	OrientationEventListener orientationListener;

	private Activity activity = this;

	private MCUMeeting meeting;
	private LayoutInflater inflater;

	private TextView statusText;

	private View tryingView;

	private Timer callTimer;

	MeetingParticipantPopup contextMenu;

	private ImageView remoteIndicator;

	private Timer hideControlsTimer;

	private MeetingSession sipSession;

	private SurfaceViewRenderer localRenderer;
	private SurfaceViewRenderer remoteRenderer;
	private SurfaceViewRenderer focusRenderer;

	class GridPosition {
		public int column;
		public int row;

		public GridPosition(int column, int row) {
			this.column = column;
			this.row = row;
		}
	}

	private enum ViewType {
		ViewNone, // nothing
		ViewTrying, // ring
		ViewInCall, // call
		ViewTermwait, // term
		ViewReconnecting
	}

	private ViewType viewType;

	View contentView;
	/**
	 * -1 means no layout mode is waiting. It is set by the orientation listener.
	 */
	private int pendingLayoutMode = -1;
	private int fixedCount = -1;
	private int layoutMode = 0;
	private int joinedIndex = -1;
	private String focusId;
	private String localId;
	private boolean speakerEnabled;
	private boolean isScreenshareActive;
	private boolean pendingSpeakerState;
	private boolean isSpeakerChangePending;
	private boolean isInCall;
	private boolean autoRotate;
	private boolean isReverseLandscape;
	private int focusedIndex;
	private int videoWidth;
	private int videoHeight;
	private boolean isCallControlsVisible;
	private boolean isHost;
	AtomicBoolean hangupPending;
	private boolean fullscreen;
	private String screenShareFocusId;
	private float currentZoom;
	private float maxZoom;
	private float currentZoom2;
	private float appliedZoom;
	private boolean draggingDisabled;
	Runnable exitTask;

	private Map<String, ActionMeetingControl> pendingActions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_av);
		if (callController == null) {
			NgnApplication.initialize();
		}
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			autoRotate = true;
		}
		localId = AppEngine.getInstance2().getImpi();
		isReverseLandscape = AppConfig.getScreenRotation(activity) == 270;
		gestureFilter = new SimpleGestureFilter(this, this);

		/**************
		 * ROTATION LISTENER
		 *******************************/
		orientationListener = new OrientationEventListener(AppConfig.getAppContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
				// if rotation orientation unknown
				{
					return;
				}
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
				int newLayoutMode = -1;
				int newRotationValue = orientation;
				boolean unknownRotation = false;
				// Device angles fall into four 90-degree buckets separated by 10-degree dead bands
				// (40-50, 135-145, 215-225, 310-320). A reading in a dead band sets
				// unknownRotation and keeps the last rotation, so the value does not flicker near
				// a boundary.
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
					// This runs before the unknown and unchanged checks. With auto-rotate off,
					// fullscreen and in call, the size swaps on every reading, so the long side
					// becomes the height for rotation 90 or 270 and the width otherwise.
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
					if (unknownRotation) {
						return;
					}
					// focusedIndex holds the last applied rotation value. Returning here means
					// renderer rotation and zoom limits are only touched when the bucket actually
					// changes.
					if (newRotationValue == focusedIndex) {
						return;
					}
					focusedIndex = newRotationValue;

					if (!autoRotate) {
						CameraEnumerationAndroid.extraRotation = focusedIndex;
						// The back camera turns sideways values by 180: 90 becomes -90 and wraps
						// to 270, and 270 becomes 90. 0 and 180 are unchanged.
						if (!sipSession.isUsingFrontCamera2()) {
							if (newRotationValue != 0 && newRotationValue != 180) {
								newRotationValue = newRotationValue - 180;
							}
							if (newRotationValue < 0) {
								newRotationValue += 360;
							}
						}
						localRenderer.setRotationValueChanged(newRotationValue);
						SurfaceViewRenderer.rotation = newLayoutMode;
						if (newRotationValue % 180 == 0) {
							localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
						} else {
							localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
						}
					}

					// Zoom limits depend on orientation: up to 3.0x when sideways and 5.5x when
					// upright, never below 1.0x (currentZoom2).
					if (newRotationValue == 90 || newRotationValue == 270) {
						maxZoom = 3.0f;
						currentZoom2 = 1.f;
					} else {
						maxZoom = 5.5f;
						currentZoom2 = 1.f;
					}
					// The zoom resets to 1x on rotation, except during a pinch, so the scale
					// gesture in progress is not overridden.
					if (fullscreen && !draggingDisabled) {
						currentZoom = 1.f;
						remoteRenderer.setEglScale(currentZoom);
						appliedZoom = currentZoom;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Also reached after a caught exception. The early returns above leave
				// pendingLayoutMode unchanged.
				pendingLayoutMode = newRotationValue;
			}

		};

		/**************
		 * ZOOM LISTENER
		 *******************************/
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Dragging stays off for the whole pinch, and the rotation listener checks this
				// flag before resetting the zoom.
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
				float scale = detector.getScaleFactor();

				// The zoom factor accumulates and is clamped, e.g. 2.0 x 1.2 = 2.4 stays; 2.0 x
				// 2.0 = 4.0 becomes 3.0 when maxZoom is 3.0. The renderer only gets the value in
				// fullscreen and when it differs from appliedZoom.
				currentZoom *= scale;
				if (currentZoom > maxZoom) {
					currentZoom = maxZoom;
				} else if (currentZoom < currentZoom2) {
					currentZoom = currentZoom2;
				}
				if (fullscreen && appliedZoom != currentZoom) {
					remoteRenderer.setEglScale(currentZoom);
					appliedZoom = currentZoom;
				}
				return true;
			}
		});

		// A missing or unknown session id (default 0) closes the screen before any views or
		// receivers are set up.
		MeetingSession session = MeetingSession.findSession(getIntent().getLongExtra("session-id", 0));
		if (session == null) {
			finish();
			return;
		}

		this.sipSession = session;
		this.sipSession.attach();
		this.sipSession.bindLocalView2(this);
		MeetingSession.setLastSessionId(sipSession.getId());
		CallManager.pendingNumber = this.sipSession.getRemoteNumber();
		isInCall = (sipSession.getMediaType() == NgnMediaType.AudioVideo || sipSession.getMediaType() == NgnMediaType.Video);

		inflater = LayoutInflater.from(this);
		rootLayout = (RelativeLayout) findViewById(R.id.screen_av_relativeLayout);
		meeting = AppEngine.getInstance2().getServiceHelper().findMeeting(sipSession.getMeetingId());
		// localId always starts with a single leading 0, so it can be compared with ids used
		// elsewhere in this class.
		if (!localId.startsWith("0")) {
			localId = "0" + localId;
		}
		registerCallReceiver();
		handleInviteState();
		MessageHistory.getInstance().addObserver(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 201 returns selected contacts, and an empty or missing list does nothing. 101 returns
		// the polling setup.
		if (requestCode == 201) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> dtmfs = data.getStringArrayListExtra("selected_contacts");
				if (dtmfs == null || dtmfs.isEmpty()) {
					return;
				}
				AsyncTaskUtil.executeParallel(new SelectedContactsTask(dtmfs, null), new String[0]);
			}

		} else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
				ArrayList<String> pollingVideos = data.getStringArrayListExtra("polling_videos");
				ArrayList<String> fixedVideos = data.getStringArrayListExtra("fixed_videos");
				String pollPeriod = data.getStringExtra("poll_period");
				int pollCount = data.getIntExtra("poll_count", 0);
				// The current time in milliseconds keys the pending action until the matching
				// response arrives.
				String actionid = "" + System.currentTimeMillis();
				pollingIcon.setVisibility(View.GONE);
				headerView.setVisibility(View.VISIBLE);
				pendingActions.put(actionid, new ActionMeetingControl("meetingpolling", fixedVideos, pollingVideos, pollCount));
				setPollingVideo(actionid, localId, true, pollPeriod, pollCount, fixedVideos, pollingVideos);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isCallControlsVisible = true;		
	}

	@Override
	protected void onResume() {
		super.onResume();
		isCallControlsVisible = false;
		if (orientationListener != null && sipSession.hasVideo()) {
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

	@Override
	protected void onDestroy() {		
		if (this.callController != null) {
			this.callController.unregisterSensor();
		}
		if (this.callReceiver != null) {
			try {
				unregisterReceiver(this.callReceiver);
			} catch (Exception e) {
			}
			this.callReceiver = null;
		}
		if (this.callTimer != null) {
			this.callTimer.cancel();
		}
		if (this.hideControlsTimer != null) {
			this.hideControlsTimer.cancel();
		}
		// The TERMINATED notice with the meeting id goes out before cleanup, because sipSession is
		// set to null right after.
		if (this.sipSession != null) {
			CallStateNotifier notifier = CallStateNotifier.getInstance();
			Bundle data = new Bundle();
			data.putString("STATE", NgnInviteEventTypes.TERMINATED.name());
			data.putString("MEETING_ID", sipSession.getMeetingId());
			notifier.setChangedAndNotifyObservers(data);

			this.sipSession.cleanup();
			this.sipSession.setContext(null);
			this.sipSession.detach();
			this.sipSession.releaseLock("onDestroy");
			this.sipSession = null;
		}
		super.onDestroy();
	}

	private void registerCallReceiver() {
		if (NgnApplication.getAudioManager().isWiredHeadsetOn()) {
			this.isSpeakerChangePending = true;
		} else {
			this.isSpeakerChangePending = false;
		}
		// Drops any earlier receiver first so one activity never has two registered.
		// unregisterReceiver throws if the receiver is not registered, and that is ignored.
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
				if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
					String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					// Back to idle after a cellular call restores the speaker and clears the
					// remote-hold flag. Any other phone state ends early-stage calls, puts an
					// active call on hold, and rejects an incoming one with 486.
					if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
						setSpeakerOn(speakerEnabled);
						if (sipSession.isHeldByRemote()) {
							sipSession.setHeldByRemote(false);
						}
					} else {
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
					int state = intent.getIntExtra("state", -1);
					// Headset state 1 is plugged: the speaker setting is saved and turned off.
					// Unplugging restores the saved value.
					if (state == 1) {
						isSpeakerChangePending = true;
						pendingSpeakerState = speakerEnabled;
						speakerEnabled = false;
					} else {
						isSpeakerChangePending = false;
						speakerEnabled = pendingSpeakerState;
					}
					connectXmpp();

				} else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
					handleInviteEvent(intent);
				} else if (action.equals("MEETING_NOTIFY")) {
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

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intentFilter.addAction("MEETING_NOTIFY");
		intentFilter.addAction("SCREEN_SHARE_NOTIFY");
		// The flags argument exists from API 33. Not exported means other apps' broadcasts are not
		// delivered, while system phone and headset broadcasts still are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(this.callReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.callReceiver, intentFilter);
		}
	}
	
	private boolean leaveMeeting() {
		ActionConfig config = new ActionConfig();
		config.addHeader("leave", "yes");
		this.sipSession.hangupWithConfig(config);
		isHost = true;
		return true;
	}
	
	private void scheduleLeaveTimeout() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (hangupPending.get()) {
					leaveMeeting();
				}
			}

		};
		try {
			// The task runs only if hangupPending is still set after 30 seconds; CONNECTED clears
			// it. The scheduler is static and CONNECTED shuts it down, so later schedule calls
			// throw RejectedExecutionException and the catch drops the task.
			scheduler.schedule(task, 30, TimeUnit.SECONDS);
		} catch (Exception e) {
		}
	}

	private synchronized void handleInviteEvent(Intent intent) {
		if (sipSession == null) {
			return;
		}
		NgnInviteEventArgs args = ((NgnInviteEventArgs) intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED));
		// Broadcasts carry events for every invite session, and only this screen's session is
		// handled.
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
				hangupPending.set(false);
				
				try {
					// shutdownNow also cancels a pending leave timeout. The scheduler is shared by
					// all instances of this screen.
					scheduler.shutdownNow();
				} catch (Exception e) {
				}
				if (sipSession.getState() == NgnInviteSession.InviteState.INCALL) {
					loadCallView();
				}
				break;
			}
			case TERMWAIT:
			case TERMINATED: {
				Log.e("av", "SCREEN GROUP CALL get sipcode = " + intent.getShortExtra("sipCode", (short) 0) + ", phrase = "
						+ args.getPhrase());
				String phrasev = args.getPhrase();
				// Null becomes empty so the string checks below cannot throw.
				if (phrasev == null) {
					phrasev = "";
				}
				if (phrasev.startsWith("Transport error") || phrasev.equalsIgnoreCase("Clean up")) {
					UiHelper.showToastById(getApplicationContext(), R.string.call_broken_by_network, Toast.LENGTH_LONG);
				}

				String phrase = "";
				// 200 and 903 close at once, as does any code not listed. Busy, declined, room and
				// availability errors keep their message for 2 seconds first.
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
					getCore().getSipService().setRemoteUnavailable(true);
					break;
				default:
					phrase = getString(R.string.call_terminating);
					delay = 0;
					break;
				}
				final int tme = delay;
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The activity may already be finishing or destroyed when the delayed task
						// runs.
						if (!AppEngine.isActivityInvalid(ScreenGroupCall.this))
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

	private void handleScreenShareEvent(Intent info) {
		Log.e("mon", "@handleScreenShareEvent...");
		Bundle bundle = info.getExtras();
		String focusId = bundle.getString("Focus-Id");
		String streamId = bundle.getString("Stream-Id");
		String callType = bundle.getString("Call-Type");
		String callMode = bundle.getString("Call-Mode");
		String eventAction = bundle.getString("Event-Action");
		// Only MCU screen-share events are handled, and streams in excludedStreams are ignored.
		if (!"MCU".equals(callMode) || !"ScreenShare".equals(callType)) {
			return;
		}
		if(excludedStreams.contains(focusId)){
			return;
		}
		
		if (contextMenu != null) {
			contextMenu.dismiss();
		}
		// Add is acted on only when not fullscreen and Remove only when fullscreen, so a repeated
		// event of either kind is ignored.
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
			// The session lock is held only around the screen-share toggle and is released with
			// the same tag.
			sipSession.setLock(3, "updateScreenshare");
			if(sipSession.isSendingVideo2()){
				toggleMicrophone();
			}
			toggleScreenshare(focusId, streamId, true);
			fullscreen = true;
			sipSession.releaseLock("updateScreenshare");
			deleteLocalRendererButton.setVisibility(View.VISIBLE);
		} else if ("Remove-Stream".equals(eventAction) && fullscreen) { // stop screenShare
			// Layout modes 0 and 2 keep the content container hidden after screen share ends.
			if (layoutMode != 2 && layoutMode != 0) {
				contentContainer.setVisibility(View.VISIBLE);
			}
			if(!sipSession.isSendingVideo2()){
				toggleMicrophone();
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
			// Puts the button back at its origin so the next screen share starts with it in the
			// default place.
			deleteLocalRendererButton.setX(0);
			deleteLocalRendererButton.setY(0);
		}
	}

	LinearLayout.LayoutParams cellParams;
	LinearLayout.LayoutParams remoteParams;
	private SimpleGestureFilter gestureFilter;
	LinearLayout.LayoutParams fullLayoutParams;	

	private List<String> excludedStreams;

}
