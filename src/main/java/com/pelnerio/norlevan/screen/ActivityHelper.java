package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.pelnerio.norlevan.AppConfig;

import java.util.List;

import org.norlevan.ngn.utils.secure.PreferenceBuilder;

public class ActivityHelper {
	/**
	 * True only when the top activity of the first running task has act's class name, compared
	 * ignoring case.
	 */
	public static boolean isTopActivity(Context context, Class<? extends Activity> act) {
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Since API 21 this returns only the caller's own tasks.
		final List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
				.getRunningTasks(1);
		if (runningTaskInfo != null && !runningTaskInfo.isEmpty()) {
			final String topActivity = runningTaskInfo.get(0).topActivity.getClassName();
			return topActivity.equalsIgnoreCase(act.getName());
		}
		return false;
	}

	/**
	 * Reads the state name from the preference store that BaseScreen.saveActivityState writes to.
	 * A missing key gives "", which yields false.
	 */
	public static boolean isActivityResumedOrStarted(Class<? extends Activity> act) {
		PreferenceBuilder prefBuilder = new PreferenceBuilder(AppConfig.getAppContext(), "");
		String state = prefBuilder.getString(act.getName(), "");
		return state.equalsIgnoreCase(ActivityState.Resumed.name()) || state.equalsIgnoreCase(ActivityState.Started.name());
	}

	/**
	 * Internal class of list of activity states.
	 */
	protected enum ActivityState {

		// Called when the activity is first created
		Created(0x00),

		// called just before the activity becomes visible
		Started(0x01),

		// next method taken when the activity is visible
		Resumed(0x02),

		// When another activity comes into the foreground
		Paused(0x03),

		// next method taken to this one. When the app does not visible for user
		Stopped(0x04),

		// next method taken when the activity peforms a finish() call, or the system calls onDestroy() method to save space
		Destroyed (0x05);

		/**
		 * States are persisted and compared by name(), not by this code, so renaming a constant
		 * changes what is stored.
		 */
		private int code;

		private ActivityState(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}

	}
}
