/*
 * Application class that sets up libraries and process-wide hooks at start-up and holds a few
 * pieces of global state. onCreate initialises networking, crash and ANR reporting, optional
 * directories and debug mode. It then installs a crash handler that schedules a restart of Main
 * through AlarmManager before handing the crash to the handler installed earlier. A static
 * foreground flag written by Main's onResume and onPause, a shared wake lock for notifications and
 * a lazily created location service also live here.
 */
package com.pelnerio.norlevan;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.androidnetworking.AndroidNetworking;
import com.crashlytics.android.Crashlytics;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.pelnerio.norlevan.feature.DebugMode;
import com.pelnerio.norlevan.maps.LocationService;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.List;

import org.norlevan.wifi.NgnApplication;
import org.norlevan.ngn.utils.LogUtils;
import org.norlevan.ngn.utils.PinyinUtils;

public class NorleVan extends NgnApplication {
	/**
	 * Starts false and changes only through markForeground and markBackground.
	 */
	private static boolean foreground = false;
	/**
	 * Captured in onCreate before crashHandler replaces it, so the crash path can pass the crash
	 * on.
	 */
	private static Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		AndroidNetworking.initialize(this);
		
		appPackage = "com.pelnerio.esfp";
		versionName = "3.1.29";
		
		// legacyCookies is true below API 21; any error while creating the sync manager is
		// ignored.
		if (legacyCookies) {
			try {
				CookieSyncManager.createInstance(this);
			} catch (Exception e) {}
		}
		
		// force the overflow menu even on devices with a hardware menu key
		try{
	        // Reflection failures, such as the field being absent, are ignored and leave the
	        // platform default in place.
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null){
	                menuKeyField.setAccessible(true);
	                menuKeyField.setBoolean(config, false);
	        }
		} catch (Exception e){}

		
		Fabric.with(this, new Crashlytics());
		Crashlytics.b(EsfpProject.getProjectName() + "@" + EsfpProject.buildName + (EsfpProject.hasNewBuildDate ? "2018-04-25" : "20170101"));
		
		// Each ANR is logged as a non-fatal exception, and the process keeps running.
		new ANRWatchDog()
			.setANRListener(new ANRWatchDog.ANRListener() {
				@Override
				public void onAppNotResponding(ANRError e) {
					Crashlytics.logException(e.fillInStackTrace());
				}
			}).start();
		
		
		if (AppConfig.isPremium()) {
			String filePath = AppConfig.documentDir;
	        if (!PinyinUtils.exists(filePath)) {
	        	PinyinUtils.mkdirs(filePath);
	        }
		}
		
		if(!EsfpProject.isReleaseMode()) DebugMode.load();
		
		// The previous handler must be saved before it is replaced, because crashHandler calls it
		// after scheduling the restart.
		NorleVan.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(NorleVan.crashHandler); 
		
		try {
			// Existing WebView cookies are cleared on every app start; on API 21 and above the
			// asynchronous removal runs with no callback.
			boolean hasCookies = CookieManager.getInstance().hasCookies();
			if (hasCookies) {
				if (Build.VERSION.SDK_INT >= 21) {
					CookieManager.getInstance().removeAllCookies(null);
				} else {
					CookieManager.getInstance().removeAllCookie();
				}
			}
		} catch (Exception e){}
	}

	private static Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable uncaughtException) {
			uncaughtException.printStackTrace();
			LogUtils.error("app", "EXCEPTION UNCAUGHT > " + uncaughtException.getMessage());
			
			// The alarm fires about 1000 ms later. The previous handler then runs and normally
			// ends the process, so Main relaunches in a new one.
			scheduleRestart(AppConfig.getAppContext(), 1000);
			defaultExceptionHandler.uncaughtException(thread, uncaughtException);
		}
	};
	
	public static boolean isForeground() {
		return NorleVan.foreground;
	}
	
	public static void markForeground() {
		NorleVan.foreground = true;
	}
	
	public static void markBackground() {
		NorleVan.foreground = false;
	}

	/**
	 * Field initialisers run before onCreate, so this value is already set when onCreate checks
	 * it.
	 */
	private final boolean legacyCookies = Build.VERSION.SDK_INT < 21;
    
    private LocationService locationService;
    
    /**
     * Created on the first call and reused afterwards; builds that are not domestic switch the
     * source to Google.
     */
    public LocationService getLocationService() {
		if (this.locationService == null) {
			LocationService.SourceService source = LocationService.SourceService.Baidu;
			if (!EsfpProject.isDomesticBuild()) {
				source = LocationService.SourceService.Google;
			}
			
			this.locationService = new LocationService(this.getApplicationContext(), source); 				
		}

        return this.locationService;
    }
    
    /**
     * Returns a new, uncached instance on every call, separate from the one getLocationService
     * keeps.
     */
    public LocationService createLocationService(LocationService.SourceService source) {
		return new LocationService(this.getApplicationContext(), source); 				
    }
    
	/**
	 * Stop the app and restart automatically
	 * @param context
	 * @param delay the delay time in millisecond, 0 is treated as 1
	 */
	public static void scheduleRestart(Context context, int delay) {
		if (delay == 0) {
			delay = 1;
		}

		Intent startActivity = new Intent(context, Main.class);
		startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_CANCEL_CURRENT drops any earlier pending restart with request code 0, so repeated
		// calls keep only the latest alarm. An RTC alarm does not wake a sleeping device.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startActivity,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
	}
	
	private static PowerManager.WakeLock notificationLock;

	/**
	 * Keeps the CPU awake while a notification is built and posted (up to 10 s).
	 */
	public static synchronized void beginNotification() {
		// The lock is created once and reused, and each acquire has a 10 s timeout, so it is
		// released even if endNotification is never called.
		if (notificationLock == null) {
			notificationLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "norlevan:notification");
		}
		notificationLock.acquire(10000);
	}

	public static synchronized void endNotification() {
		// Checking isHeld avoids the exception that release throws once the timeout has already
		// freed the lock.
		if (notificationLock != null && notificationLock.isHeld()) {
			notificationLock.release();
		}
	}

	public static boolean isEnabledByDefault() {
		return true;
	}

	public static boolean isAllowed() {
		return true;
	}
	
	/**
	 * Check if the app is running in the foreground
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isAppInForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);

		if (runningTaskInfo == null || runningTaskInfo.isEmpty()) {
			return false;
		}
		
		ComponentName componentName = runningTaskInfo.get(0).topActivity;
		
		LogUtils.error("activity", "@isActivityRunningForeground: "
				+ componentName.getClassName() + ", app-package=" + NorleVan.class.getPackage().getName());
		
		// Only the top task's top activity is checked, by class-name prefix. For example,
		// com.pelnerio.norlevan.screen.ScreenHome matches, while an activity from another app does
		// not.
		return componentName.getClassName().startsWith(NorleVan.class.getPackage().getName());
	}

}
