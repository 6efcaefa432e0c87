package com.pelnerio.norlevan.util;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
	
	public final static int SWIPE_UP = 1;
	public final static int SWIPE_DOWN = 2;

	public final static int MODE_SOLID = 1;
	public final static int MODE_DYNAMIC = 2;

	// action code marking an event that should be turned back into ACTION_UP
	private final static int ACTION_FAKE = -13;

	private int mode = MODE_DYNAMIC;
	private boolean enabled = true; // enable or disable feature when you need to turn off temporarily
	private boolean spyingForDown = false; // when set, the next unhandled event is turned into ACTION_DOWN
	private SwipeListener listener;
	private GestureDetector detector;

	public enum Direction {
		
		UP,
		DOWN,
		LEFT,
		RIGHT;

		public static Direction get(double angle) {
			if (inRange(angle, 45, 135)) {
				return UP;
			} else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
				return RIGHT;
			} else if (inRange(angle, 225, 315)) {
				return DOWN;
			} else {
				return LEFT;
			}

		}

		private static boolean inRange(double angle, float init, float end) {
			return (angle >= init) && (angle < end);
		}
	}

	public interface SwipeListener {
		
		public void onSwipe(int direction);

	} // SwipeListener

	public SimpleGestureFilter(Activity context, SwipeListener listener) {		
		this.detector = new GestureDetector(context, this);		
		this.listener = listener;		
	} 
	
	public void onTouch(MotionEvent event) {

		if (!enabled)
			return;		

		boolean dgResult = this.detector.onTouchEvent(event); // Send a touch event to detector

		if (this.mode == MODE_SOLID) {
			// every event is taken by the detector, children only get a cancel
			event.setAction(MotionEvent.ACTION_CANCEL);
		} else if (this.mode == MODE_DYNAMIC) {

			if (event.getAction() == ACTION_FAKE)
				event.setAction(MotionEvent.ACTION_UP);

			else if (dgResult)
				event.setAction(MotionEvent.ACTION_CANCEL); // the detector handled the gesture,
															// so it is cancelled for everyone else
			else if (this.spyingForDown) {
				event.setAction(MotionEvent.ACTION_DOWN);
				this.spyingForDown = false;
			}

		}

	} 

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if ((e1 == null || e2 == null)) {
			return false;
		}
		Direction direction = getDirection(e1.getX(), e1.getY(), e2.getX(),
				e2.getY());
		
		if(direction.equals(Direction.DOWN))
			listener.onSwipe(SWIPE_DOWN);
		else if(direction.equals(Direction.UP))
			listener.onSwipe(SWIPE_UP);
		
		return true;
	}
	
	public Direction getDirection(float x1, float y1, float x2, float y2) {
        double angle = computeAngle(x1, y1, x2, y2);
        return Direction.get(angle);
    }
	
	public double computeAngle(float x1, float y1, float x2, float y2) {
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }

}
