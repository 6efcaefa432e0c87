/*
 * Runs a floating overlay window that shows the local video view of the most recent meeting
 * session above other apps. onCreate looks up that session, and only if one exists does
 * attachVideo build the window through setupViews and addHeadView, move the local view into it and
 * set isConnected. The window can be dragged, pinch-scaled, collapsed to its show/hide button and
 * closed; closing stops the service, and onDestroy then removes the window. The shared
 * layoutParams hold the window's position and size, and every gesture changes them and applies
 * them with updateViewLayout.
 */
package com.pelnerio.norlevan.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnerio.esfp.R;

import org.norlevan.ngn.sip.MeetingSession;

public class HeadVideoCallService extends Service {
	
	private final boolean enabled = false;
	private WindowManager windowManager;

	public static boolean isRunning = false;
	private RelativeLayout rootLayout, mainLayout;
	LinearLayout videoLayout;
	View videoView;
	ImageView showHideButton, closeButton;
	Context context;
	WindowManager.LayoutParams layoutParams;
	MeetingSession sipEngine;
	private ScaleGestureDetector scaleDetector;
	public static boolean isConnected = false;
	boolean dragEnabled = true;
	View.OnTouchListener touchListener;
	int videoWidth = 500;
	int videoHeight = 300;
	boolean shown = true;
	/**
	 * The expanded width and height and the x shift applied on collapse, restored when the window
	 * is shown again.
	 */
	int savedWidth = 0, savedHeight = 0, savedY = 0, savedOffsetX = 0;
	
    public static final String TAG = HeadVideoCallService.class.getCanonicalName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		
		sipEngine = MeetingSession.findSession(MeetingSession.getLastSessionId());
		this.context = this;
		if (sipEngine != null) {
			attachVideo();
			isConnected = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// The video surface leaves the top layer before its window is removed. If onCreate
			// found no session, no window was ever added, and the exception raised here is caught
			// and printed.
			if (videoView != null && videoView instanceof SurfaceView) {
				((SurfaceView) videoView).setZOrderOnTop(false);
			}
			windowManager.removeView(rootLayout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		isConnected = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	// schedules a restart of this service one second after its task is removed
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
		restartServiceIntent.setPackage(getPackageName());

		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, so the one-shot restart fires a second later
		// or at the next wake.
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
	}

	public void setupViews() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.head_video, null);
		videoLayout = (LinearLayout)rootLayout.findViewById(R.id.head_video_layoutVideo);
		mainLayout = (RelativeLayout)rootLayout.findViewById(R.id.head_video_mainLayout);
		showHideButton = (ImageView)rootLayout.findViewById(R.id.head_video_btnShowHide);
		closeButton = (ImageView)rootLayout.findViewById(R.id.head_video_btnClose);
		shown = true;
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});

		showHideButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleVisibility();
			}
		});
		addHeadView();
	}
	
	private void toggleVisibility() {
		shown = !shown;
		// Expanding restores the saved size and moves x back by the collapse offset, clamped at 0.
		// For example, a window collapsed at x 500 with an offset of 400 returns to 100, but one
		// dragged while collapsed to 200 returns to 0. The drag listener is taken off the button
		// so that taps toggle again.
		if (shown) {
			showHideButton.setImageResource(R.drawable.headvideo_hide);
			showHideButton.setOnTouchListener(null);
			mainLayout.setVisibility(View.VISIBLE);
			if (videoView != null) {
				videoView.setVisibility(View.VISIBLE);
			}
			layoutParams.width = savedWidth;
			layoutParams.height = savedHeight;
			layoutParams.x = layoutParams.x - savedOffsetX;
			if (layoutParams.x < 0) {
				layoutParams.x = 0;
			}
			windowManager.updateViewLayout(rootLayout, layoutParams);
			scaleWindow(1f);
		} else {
			savedWidth = layoutParams.width;
			savedHeight = layoutParams.height;
			// Collapsing keeps the height, narrows the window to the button and shifts it right by
			// the video area's width; the button gets the drag listener so the collapsed window
			// can still be moved.
			layoutParams.width = showHideButton.getWidth();
			// videoLayout is as wide as the video it holds, and keeps that width without one.
			savedOffsetX = videoLayout.getWidth();
			layoutParams.x = layoutParams.x + savedOffsetX;
			mainLayout.setVisibility(View.INVISIBLE);
			if (videoView != null) {
				videoView.setVisibility(View.INVISIBLE);
			}
			showHideButton.setImageResource(R.drawable.headvideo_show);
			showHideButton.setOnTouchListener(touchListener);
			windowManager.updateViewLayout(rootLayout, layoutParams);
		}
	}

	public void addHeadView() {

		// The window starts at 500 by 300 in the top-left corner; it is not focusable, so key
		// input keeps going to whatever is underneath.
		layoutParams = new WindowManager.LayoutParams(
				videoWidth,
				videoHeight, 
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = 0;
		layoutParams.y = 0;

		try {
			// Removing first lets this run again with the same root view, since adding an already
			// attached view fails; the failure when the view is not attached is ignored.
			windowManager.removeView(rootLayout);
		} catch (Exception e) {
			
		}
		windowManager.addView(rootLayout, layoutParams);
		
		this.scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.OnScaleGestureListener() {
		    @Override
		    public boolean onScale(ScaleGestureDetector detector) {
		    	// The factor is relative to the previous scale event, so successive events
		    	// compound: 500 by 300 at 1.1 becomes 550 by 330.
		    	float scaleFactor = detector.getScaleFactor();
		    	scaleWindow(scaleFactor);
		        return true;
		    }

		    @Override
		    public boolean onScaleBegin(ScaleGestureDetector detector) {
		        return true;
		    }

		    @Override
		    public void onScaleEnd(ScaleGestureDetector detector) {}
		});

		touchListener = new View.OnTouchListener() {
			private int startParamX;
			private int startParamY;
			private float rawStartX;
			private float rawStartY;
			float startX;
			float startY;
			float endX;
			float endY;
			final int slop = 5;

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        scaleDetector.onTouchEvent(event);
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                startParamX = layoutParams.x;
		                startParamY = layoutParams.y;
		    			rawStartX = event.getRawX();
		    			rawStartY = event.getRawY();
		                startX = event.getX();
		                startY = event.getY();
		                break;
		            case MotionEvent.ACTION_UP:
		            	endX = event.getRawX();
		            	endY = event.getRawY();
		            	float diffX = endX - rawStartX;
		            	float diffY = endY - rawStartY;
		            	// A release more than 5 px from the press on either axis counts as a drag
		            	// and is consumed, so the view's click listener does not fire; a shorter
		            	// release falls through as a tap.
		            	if (Math.abs(diffX) > slop || Math.abs(diffY) > slop) {
		            		//Scroll
		            		return true;
		            	}
		                break;
		            case MotionEvent.ACTION_MOVE:
		            	// With two or more fingers the move is left to the pinch instead of
		            	// dragging the window.
		            	if (event.getPointerCount() > 1) {
		            		return false;
		            	}
		    		    // Raw screen coordinates are used because the window moves under the
		    		    // finger, which would shift view-relative ones; e.g. a start x of 50 with
		    		    // the finger moved from 200 to 260 gives x 110.
		    		    layoutParams.x = startParamX + (int) (event.getRawX() - rawStartX);
		                layoutParams.y = startParamY + (int) (event.getRawY() - rawStartY);
		                windowManager.updateViewLayout(rootLayout, layoutParams);
		        		break;
		            default:
		            	break;
		        }
		        return false;
		    }
		};
		
		rootLayout.setOnTouchListener(touchListener);
	}
	
	public void scaleWindow(float scale) {
		int currentWidth = layoutParams.width;
		int currentHeight = layoutParams.height;
		layoutParams.width = (int)(currentWidth * scale);
		layoutParams.height = (int)(currentHeight * scale);
		windowManager.updateViewLayout(rootLayout, layoutParams); 	
	}

	public void attachVideo() {
		try {
			if (sipEngine != null) {
				setupViews();
				// setupViews builds a new window on each call, and the video container is emptied
				// before the local view goes in.
				videoLayout.removeAllViews();
				// This local layoutParams sizes the video inside its container; the window's field
				// of the same name is untouched.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				        LinearLayout.LayoutParams.MATCH_PARENT, 
				        LinearLayout.LayoutParams.MATCH_PARENT
				        );
				videoView = sipEngine.getLocalView();
				if (videoView != null) {
					ViewParent vp = videoView.getParent();
					// A view can have only one parent, so the local view is detached from wherever
					// the session placed it before it is added here.
					if (vp != null && vp instanceof ViewGroup) {
						ViewGroup vpGroup = (ViewGroup)vp;
						vpGroup.removeView(videoView);
					}
				}
				if (videoView != null) {
					videoLayout.addView(videoView, layoutParams);
				}
				// The surface is raised so the video draws on top of the overlay window rather
				// than behind it.
				if (videoView instanceof SurfaceView) {
					((SurfaceView) videoView).setZOrderMediaOverlay(true);
					((SurfaceView) videoView).setZOrderOnTop(true);
				}
				scaleWindow(1f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
