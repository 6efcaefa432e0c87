package com.pelnerio.norlevan.screen;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.call.CallProximitySensorListener;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantPopup;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import com.pelnerio.norlevan.util.UiHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.sip.MeetingSession;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements
		SimpleGestureFilter.SwipeListener, Observer {

	public static final String TAG = ScreenGroupCall.class.getCanonicalName();

	private View audioLayout;
	private ViewGroup mainContainer;
	private ViewGroup nameContainer;
	private View controlsView;
	private View bottomBar;
	private View tryingView;
	private TextView durationText;
	private TextView statusText;
	private TextView statusText2;
	private MeetingSession sipSession;
	private ImageView chatButton;
	private ImageView hangupButton;
	private ImageView cameraButton;
	private ImageView cameraOffIcon;
	private ImageView switchCameraButton;
	private ImageView microphoneButton;
	private ImageView microphoneLockButton;
	private PopupWindow layoutPopup;
	private ImageView pollingIcon;
	private View headerView;
	private boolean isInCall;
	private MCUMeeting meeting;
	private ImageView remoteIndicator;
	private ImageView deleteLocalRendererButton;
	private HorizontalScrollView thumbnailScroll;
	private ViewGroup thumbnailContainer;
	private SurfaceViewRenderer localRenderer;
	private SurfaceViewRenderer remoteRenderer;
	private SurfaceViewRenderer focusRenderer;
	private String localId;
	GestureDetector gestureDetector;
	MeetingParticipantPopup contextMenu;
	View contentView;
	OrientationEventListener orientationListener;
	private LayoutInflater inflater;
	private RelativeLayout rootLayout;
	private CallProximitySensorListener proximityListener;
	private View pendingView;
	private View emptyView;
	private Activity activity = this;
	private int pendingIndex = -1;
	private boolean isFullScreen = false;
	private boolean fixedLayout = false;
	private boolean controlsVisible;
	private int participantCount;
	private String focusId;
	private boolean speakerEnabled;
	AtomicBoolean layoutBusy;
	private boolean fullscreen;
	private boolean isTouchActive;
	private boolean isTouchMoved;
	private float currentZoom;
	private float maxZoom;
	private float currentZoom2;
	private float appliedZoom;
	boolean relayoutRequested;
	Runnable layoutRunnable;
	private View.OnTouchListener touchListener;
	private boolean finishing;
	private View.OnClickListener clickListener;
	Runnable hideControlsRunnable;
	private boolean autoHandleDisabled;
	private String focusedUri;
	private View.OnClickListener participantClickListener;
	private ViewType viewType;
	private final boolean isChairman;
	LinearLayout.LayoutParams cellParams;
	LinearLayout.LayoutParams remoteParams;
	private RelativeLayout.LayoutParams previewLayoutParams;

	class IntPair {
		public int first;
		public int second;

		public IntPair(int first, int second) {
			this.first = first;
			this.second = second;
		}
	}

	private void setupGroupCallView() {
		updateOrientation();
		emptyView = inflater.inflate(R.layout.view_incall_group, null);
		// Main video container
		mainContainer = (ViewGroup) emptyView
				.findViewById(R.id.incall_video_remote);
		bindCallControls(emptyView);

		if (!isChairman) {
			initGridLayout(emptyView);
		} else {
			nameContainer = (ViewGroup) emptyView
					.findViewById(R.id.incall_name_remote);
		}

		durationText = (TextView) emptyView
				.findViewById(R.id.incall_duration);
		statusText = (TextView) emptyView
				.findViewById(R.id.incall_viewing_video);
		statusText.setText(getContact("me")
				.getDisplayName());
		if (!isChairman) {
			statusText.setVisibility(View.VISIBLE);
		}
		statusText2 = (TextView) emptyView
				.findViewById(R.id.incall_tv_unseen_message);

		remoteIndicator = (ImageView) emptyView
				.findViewById(R.id.showLocalPreview);
		remoteIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int w = focusRenderer.getWidth();
				float x = (float) UiHelper.dpToPx(activity, 16.0f);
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

		openGroupChat();
		updateUnreadBadge();
		setupMenu();

		createOverlayRenderer();
		mainContainer.removeAllViews();
		contentView = null;
		mainContainer.setKeepScreenOn(true);

		contentView = localRenderer;
		// A view can have only one parent, and addView throws if it already has one. The renderer
		// is detached from any previous container before it is added here.
		if (contentView != null) {
			ViewParent vp = contentView.getParent();
			if (vp != null && vp instanceof ViewGroup) {
				((ViewGroup) vp).removeView(contentView);
			}
			String uri = localId;
			// The view is tagged with the local id it renders.
			contentView.setTag(uri);
			mainContainer.addView(contentView);
			// The chairman gets raw touch handling for gestures. Others get a click listener and a
			// name thumbnail instead.
			if (isChairman) {
				contentView.setOnTouchListener(touchListener);
			} else {
				focusedUri = uri;
				contentView.setOnClickListener(participantClickListener);
				addThumbnail(createNameView(0, contentView));
			}
		}

		if (isChairman) {

			// A weight of 1 makes both cells take an equal share of their row.
			cellParams.weight = 1f;
			remoteParams.weight = 1f;
			gestureDetector = new GestureDetector(this,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onDoubleTap(MotionEvent event) {
							if (autoHandleDisabled) {
								return super.onDoubleTap(event);
							}
							// When not full screen, a double tap asks for a relayout. This happens
							// only with a focused id, no layout in progress, a fixed layout or
							// more than one other participant, and no finish under way.
							if (!fullscreen) {
								// This local shadows the field and holds one less than the stored
								// participant count.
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
								// In full screen, a double tap switches between currentZoom2 and
								// maxZoom, but only once a touch has moved.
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
							// In full screen, a tap during an active touch does not toggle the
							// controls.
							if (fullscreen && isTouchActive) {
								return super.onSingleTapConfirmed(e);
							}
							if (controlsVisible) {
								hideControls();
							} else {
								showControls();
							}
							// Flipped after calling show or hide, so the flag always records the
							// state that was just applied.
							controlsVisible = !controlsVisible;
							return super.onSingleTapConfirmed(e);
						}

						@Override
						public void onLongPress(MotionEvent e) {
							super.onLongPress(e);
						}
					});
		}

		setContentView2(emptyView, ViewType.ViewInCall);

		showControls();
	}

	private void setupAudioCallView() {
		audioLayout = inflater.inflate(R.layout.view_incall_group_audio, null);
		bindCallControls(audioLayout);

		thumbnailScroll = (HorizontalScrollView) audioLayout
				.findViewById(R.id.hsv);
		thumbnailContainer = (ViewGroup) audioLayout
				.findViewById(R.id.container);

		appendThumbnail(createAvatarView("me"));
		List<String> participants = sipSession.getParticipants();
		// The loop drains the list that getParticipants returned, so that list is empty
		// afterwards. Thumbnails follow "me" in list order.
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

		setContentView2(audioLayout, ViewType.ViewInCall);
	}

	/**
	 * Moves the focused stream between its normal renderer and focusRenderer. focusId must be
	 * non-null because both branches call methods on it. isFullScreen is flipped only at the end,
	 * so each branch reads the state from before the toggle.
	 */
	private synchronized void toggleFullScreen() {
		NgnLog.log(sipSession.getTag(), "@handleDoubleTap sessionID=" + focusId
				+ " isFullScreen=" + isFullScreen);
		boolean wasFullScreen = isFullScreen;
		// Unless autoHandleDisabled is set, every renderer is detached first so the focused stream
		// can go to focusRenderer alone.
		if (!wasFullScreen) {
			// Show the focused participant in the enlarged renderer
			if (!autoHandleDisabled) {
				sipSession.setLocalRenderer((VideoRenderer.Callbacks) null);
				detachRemoteRenderers();
			}
			// The own id goes through the local-renderer call and any other id through the
			// remote-renderer call. The same split is used when restoring.
			if (focusId.equalsIgnoreCase(AppEngine.getInstance().getMyId())) {
				sipSession.setLocalRenderer(focusRenderer);
			} else {
				sipSession.setRemoteRenderer(focusId, focusRenderer);
			}
			focusRenderer.setLayoutParams(previewLayoutParams);
			focusRenderer.setBackgroundColor(Color.BLACK);
			focusRenderer.setVisibility(View.VISIBLE);
			focusRenderer.bringToFront();
			controlsView.bringToFront();
			statusText.setText(getContact(focusId.equals(localId) ? "me" : focusId)
					.getDisplayName());
		} else {
			// Give the stream back to its normal renderer
			if (focusId.equalsIgnoreCase(AppEngine.getInstance().getMyId())) {
				sipSession.setLocalRenderer((VideoRenderer.Callbacks) null);
			} else {
				sipSession.setRemoteRenderer(focusId, (VideoRenderer.Callbacks) null);
			}
			if (!autoHandleDisabled) {
				sipSession.setLocalRenderer(localRenderer);
				attachRemoteRenderers();
			} else if (focusId.equals(localId)) {
				sipSession.setLocalRenderer(getParticipantRenderer(focusId, false));
			} else {
				sipSession.setRemoteRenderer(focusId, getParticipantRenderer(focusId, false));
			}
			focusRenderer.setVisibility(View.GONE);
			mainContainer.bringToFront();
			nameContainer.bringToFront();
			controlsView.bringToFront();
		}
		emptyView.invalidate();
		// The visibility lines below use the new value: the status text is shown only while full
		// screen, and the name strip only while not.
		isFullScreen ^= true;
		statusText.setVisibility(isFullScreen ? View.VISIBLE : View.GONE);
		nameContainer.setVisibility(!isFullScreen ? View.VISIBLE : View.GONE);
	}

	private void bindCallControls(View root) {
		root.findViewById(R.id.hangup_call).setOnClickListener(clickListener);
		root.findViewById(R.id.hide_call).setOnClickListener(clickListener);

		headerView = root.findViewById(R.id.incall_control_speaker);
		microphoneButton = (ImageView) root
				.findViewById(R.id.incall_control_microphone);
		microphoneButton.setOnClickListener(clickListener);
		microphoneButton.setSelected(sipSession.isMuted());

		hangupButton = (ImageView) root
				.findViewById(R.id.incall_control_invite);
		bottomBar = root
				.findViewById(R.id.top_control);
		// Outside a call, the button's parent is made visible as well as the button.
		if (isInCall) {
			hangupButton.setVisibility(View.VISIBLE);
		} else {
			((View) hangupButton.getParent()).setVisibility(View.VISIBLE);
		}
		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramAnonymousView) {
				// layoutPopup is created only for the chairman, so it is read only under
				// isChairman. It is closed before the next popup opens.
				if (isInCall && isChairman) {
					if (layoutPopup.isShowing()) {
						layoutPopup.dismiss();
					}
				}
				// During a call the button toggles the context menu, anchored to bottomBar.
				// Outside a call it opens the contact picker.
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

		// The camera, camera-off and microphone-lock views are looked up only during a call and
		// stay null otherwise.
		if (isInCall) {
			cameraButton = (ImageView) root
					.findViewById(R.id.incall_control_video);
			cameraOffIcon = (ImageView) root
					.findViewById(R.id.incall_control_video_lock);
			microphoneLockButton = (ImageView) root
					.findViewById(R.id.incall_control_microphone_lock);
			cameraButton.setOnClickListener(clickListener);
			boolean isCameraOn = !sipSession.isSendingVideo2();
			cameraButton.setSelected(isCameraOn);

			switchCameraButton = (ImageView) root
					.findViewById(R.id.incall_switch_camera);
			switchCameraButton.setOnClickListener(clickListener);
		}

		// The layout popup and the layout switch icon exist only for the chairman.
		if (isChairman) {
			View popupView = inflater.inflate(
					R.layout.popup_layout_controls, null);
			layoutPopup = new PopupWindow(popupView,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			popupView.findViewById(R.id.btnAuto).setOnClickListener(
					clickListener);
			popupView.findViewById(R.id.layout2x2).setOnClickListener(
					clickListener);
			popupView.findViewById(R.id.layout3x3).setOnClickListener(
					clickListener);
			popupView.findViewById(R.id.layout4x4).setOnClickListener(
					clickListener);
			pollingIcon = (ImageView) root
					.findViewById(R.id.incall_control_switchlayout);
			pollingIcon.setOnClickListener(clickListener);
		}
	}

	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {

		// Any key press brings the controls back before the key is passed on.
		if (!this.controlsVisible) {
			showControls();
			this.controlsVisible = true;
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
	}

	@SuppressWarnings("unchecked")
	private void openContactPicker(MCUMeeting meeting) {
		Intent intent = new Intent(this, ScreenContactPicker.class);
		intent.putExtra("multiple", true);
		intent.putExtra("add", true);
		// The current participants are preselected only when the session has a remote URI and a
		// meeting is given. The result comes back under request code 201.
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

	private void setupCameraSwitch() {
		sipSession.switchCamera2(new CameraVideoCapturer.CameraSwitchHandler() {
			@Override
			public void onCameraSwitchDone(boolean isFrontCamera) {
				// The local preview is mirrored only for the front camera.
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
		final boolean isSending = sipSession.isSendingVideo2();
		sipSession.updateSendingVideo(!isSending);
	}

	private void toggleMode() {
		// Flips the speaker flag and applies it at once.
		speakerEnabled ^= true;
		updateSpeaker();
	}

	private void setAudioMuted(boolean muted) {
		sipSession.setMuted(muted);
	}

	private void showControls() {
		// Cancels any scheduled hide. Clearing the animation also stops a running fade, whose end
		// callback would otherwise hide the controls again.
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
	 * Fades the controls out over 1000 ms and then hides them. showControls cancels this by
	 * clearing the animation.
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

	/**
	 * Returns false when there is no session as well as when the remote side is not set.
	 */
	public boolean hasActiveSession() {
		return sipSession != null && sipSession.isRemoteSet();
	}

	private enum ViewType {
		ViewNone, ViewTrying, ViewInCall, ViewTermwait, ViewReconnecting
	}

}
