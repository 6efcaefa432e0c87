package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.ReconnectionManager;
import com.pelnerio.norlevan.messaging.Utils.XmppLogger;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.utils.secure.PreferenceBuilder;
import org.norlevan.ngn.utils.DebugLog;

/**
 * Base class for all application screens.
 * 
 */
public abstract class BaseScreen extends Activity {

	/**
	 * Screen types enumeration.
	 */
	public static enum SCREEN_TYPE {
		/**
		 * The registration receiver compares against these constants. START_LOGIN and SPLASH_T are
		 * the only types that stay open when the registration is replaced.
		 */
		AV_QUEUE_T, NETWORK_T, SETTINGS_T, AV_T, HOME_T, TWO_D_BUDDY, SPLASH_T, WELCOME, START_LOGIN, ONLINE_REGISTRATION, SIGNUP, SIGNUP_EMAIL, USER_ADD_CONTACT, ADD_CONTACT, USER_ACCOUNT_MANAGER, USER_ACCOUNT_UPDATE, CONTACTS_PICKER, MEETING_DETAILS, DETAIL_CONTACT, DETAIL_HIS, CHAT_T, SEARCH_CHAT, FORWARD_MESSAGE, CHAT_PARTICIPANTS, CHAT_MEDIA_GROUPING, SCHEDULE_MESSAGE, SCHEDULED_MESSAGE, MAP_VIEW, FEATURE_INTRODUCTION, DIALER, GROUP_CALL, JOIN_MEETING_BY_ID, PICK_CONTACT_FROM_GROUP
	}

	/**
	 * Created in onCreate. saveActivityState depends on it, so no state can be saved before
	 * onCreate.
	 */
	private PreferenceBuilder prefs;
	protected SCREEN_TYPE screenType;
	protected String screenId;
	protected Dialog dialog;
	protected ProgressDialog progressDialog;
	protected Handler handler;
	protected BroadcastReceiver registrationReceiver = null;

	/**
	 * Default constructor for creating instance of the screen.
	 */
	public BaseScreen() {

	}

	/**
	 * Constructor for creating instance of the screen.
	 * 
	 * @param type
	 *            : the screen type.
	 * @param id
	 *            : the screen Id.
	 * 
	 */
	public BaseScreen(SCREEN_TYPE type, String id) {
		// screenId is the key passed to Main.saveState and the engine. With the default
		// constructor it stays null, and onResume then only logs.
		this.screenType = type;
		this.screenId = id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Main.saveState codes per lifecycle step: 1 create, 2 start, 3 resume, 4 pause, 8 stop, 9
		// destroy. FragmentBaseScreen uses the same numbers.
		Main.saveState(this.getScreenId(), 1);
		// Must come before the first saveActivityState call below.
		prefs = new PreferenceBuilder(this, "");
		saveActivityState(ActivityHelper.ActivityState.Created);
		handler = new Handler();

		registrationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Every registration broadcast must carry the event args extra, because args is
				// used without a null check.
				NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args.getEventType() == NgnRegistrationEventTypes.REGISTRATION_REPLACED) {

					// A screen built with the default constructor has no type and is always
					// finished.
					if (screenType == null) {
						finish();
					} else {
						if (!screenType.equals(SCREEN_TYPE.START_LOGIN) && !screenType.equals(SCREEN_TYPE.SPLASH_T)) {
							finish();
						}
					}
				}
			}

		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		// Registered on every create and released in onDestroy. Keep the two paired.
		UiHelper.registerAppReceiver(this, registrationReceiver, intentFilter);

	}

	public boolean checkNetwork() {
		return checkNetwork(null);
	}

	/**
	 * Returns true when the network is available. Offline, it shows a non-cancelable dialog
	 * offering settings or cancel and returns false. onCancel may be null. The dialog is held in
	 * the dialog field so that onStop can dismiss it.
	 */
	public boolean checkNetwork(DialogInterface.OnClickListener onCancel) {
		if (!NetworkUtils.isNetworkAvailableWithToast(this, false)) {
			dialog = DialogHelper.showTwoButtonDialog(this, 0, getString(R.string.app_name), getString(R.string.string_no_network_access), getString(R.string.string_network), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// EsfpProject.useSystemSettings chooses between the general settings page and
					// the Wi-Fi page.
					String action = EsfpProject.useSystemSettings() ? Settings.ACTION_SETTINGS : Settings.ACTION_WIFI_SETTINGS;
					Intent intent = new Intent(action);
					startActivity(intent);
				}
			}, getString(R.string.string_cancel), onCancel);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Main.saveState(this.getScreenId(), 2);

	}

	@Override
	protected void onResume() {
		super.onResume();
		saveActivityState(ActivityHelper.ActivityState.Resumed);
		NorleVan.markForeground();
		Main.saveState(this.getScreenId(), 3);
		
		// The engine notification and XMPP connect run only when logged in with a known id.
		// Splash, sign-in and network settings are excluded by comparing canonical class names,
		// ignoring case.
		if (AppEngine.isLoggedIn() && getScreenId() != null && !getScreenId().equalsIgnoreCase(ScreenSplash.class.getCanonicalName()) && !getScreenId().equalsIgnoreCase(ScreenSignIn.class.getCanonicalName()) && !getScreenId().equalsIgnoreCase(ScreenNetworkSettings.class.getCanonicalName())) {
			// Offline, nothing reconnects here. The next resume tries again.
			if (NetworkUtils.isNetworkAvailableWithToast(this, false)) {
				
				getCore().onScreenResumed(getScreenId());
				connectXmpp();
			}
		} else if (AppEngine.isLoggedIn() || getScreenId() == null) {
			DebugLog.logSip("BASESCREEN onResume fine with " + AppEngine.isLoggedIn() + ", id=" + getScreenId());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Provide the hook for the hide keyboard event.

		hideKeyboard();

		// Pairs with markForeground in onResume.
		NorleVan.markBackground();
		Main.saveState(this.getScreenId(), 4);
	}

	/**
	 * Provide the hook for the hide keyboard event.
	 * 
	 */
	protected void hideKeyboard() {
		View currentView = this.getCurrentFocus();
		if (currentView != null) {
			// Passing true hides the keyboard.
			setSoftInputVisible(currentView, true);
		}
	}

	/**
	 * Hide or show the virtual keyboard.
	 * 
	 * @param hide
	 *            true to hide the keyboard, false to show it
	 */
	protected void setKeyboardShown(boolean hide) {
		// true hides and false shows, acting on the focused view. With no focused view nothing
		// happens.
		if (hide) {
			hideKeyboard();
		} else {
			View currentView = this.getCurrentFocus();
			if (currentView != null) {
				setSoftInputVisible(currentView, false);
			}
		}
	}

	protected void setSoftInputVisible(View view, boolean hide) {
		if (hide) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// With SHOW_FORCED the keyboard stays up until it is hidden explicitly.
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		saveActivityState(ActivityHelper.ActivityState.Stopped);

		Main.saveState(this.getScreenId(), 8);

		// Dismiss the dialog if it's visible
		if (dialog != null) {
			// Dismissing here keeps the dialog window from outliving the activity.
			dialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// For Destroyed the key is removed rather than kept, so a destroyed screen reads as having
		// no state.
		saveActivityState(ActivityHelper.ActivityState.Destroyed);
		Main.saveState(this.getScreenId(), 9);
		if (registrationReceiver != null) {
			unregisterReceiver(registrationReceiver);
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button closes this screen rather than navigating up to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Allows displaying standard alert popups.
	 * 
	 */
	protected Dialog showAlert(String title, String message, String button) {
		return showAlert(title, message, button, null);
	}

	protected Dialog showAlert(String title, String message, String button, final DialogInterface.OnClickListener click) {
		// Returns null without showing anything when AppEngine reports the activity invalid.
		if (AppEngine.isActivityFinished(this)) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		} else {
			// A null or empty title falls back to the notice string.
			builder.setTitle(R.string.notice);
		}
		builder.setMessage(message);
		builder.setPositiveButton(button, click);
		builder.setCancelable(false);
		try {
			dialog = builder.create();
			dialog.show();
			// The message view exists only after show(), so it is centered here.
			TextView tvText = (TextView) dialog.findViewById(android.R.id.message);
			tvText.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			return null;
		}
		return dialog;
	}

	private void saveActivityState(ActivityHelper.ActivityState state) {
		PreferenceBuilder.PreferenceEditor editor = prefs.edit();
		editor.putString(getClass().getName(), state.name());
		// For Destroyed the put and the remove go through the same editor before apply.
		if (ActivityHelper.ActivityState.Destroyed.equals(state)) {
			editor.remove(getClass().getName());
		}
		editor.apply();
	}

	/**
	 * Starts any screen.
	 * 
	 * @param fromScreen
	 *            : screen providing context to start.
	 * @param toscreenClass
	 *            : class specifying target screen.
	 * 
	 */
	public static void startScreen(Context fromScreen, Class<? extends Activity> toscreenClass) {
		BaseScreen.startScreen(fromScreen, toscreenClass, null);
	}

	/**
	 * Starts any screen to pass data extras.
	 * 
	 * @param fromScreen
	 *            : screen providing context to start.
	 * @param toscreenClass
	 *            : class specifying target screen.
	 * @param extras
	 *            : extras containing any needed data for target screen.
	 * 
	 */
	public static void startScreen(Context fromScreen, Class<? extends Activity> toscreenClass, Bundle extras) {
		// No task flag is added, so fromScreen must be an Activity. Use startScreenNewTask from
		// other contexts.
		Intent intent = new Intent(fromScreen, toscreenClass);

		if (extras != null) {
			intent.putExtras(extras);
		}

		// Open the screen.
		fromScreen.startActivity(intent);
	}

	public static void startScreenNewTask(Context fromScreen, Class<? extends Activity> toscreenClass, Bundle extras) {
		Intent intent = new Intent(fromScreen, toscreenClass);

		if (extras != null) {
			intent.putExtras(extras);
		}
		// Required when fromScreen is not an Activity, e.g. an application or service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Open the screen.
		fromScreen.startActivity(intent);
	}

	/**
	 * Starts Main Screen providing an action.
	 * 
	 * @param action
	 *            : action value to execute.
	 * @param extras
	 *            : extras containing any needed data for target screen.
	 * 
	 */
	public static void startMainWithAction(int action, Bundle extras) {
		Context context = AppConfig.getAppContext();
		Intent intent = new Intent(context, Main.class);
		// Start in a new, cleared task
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("action", action);
		// extras must not be null here. Because it is added after "action", a key named "action"
		// in extras replaces the int.
		intent.putExtras(extras);
		context.startActivity(intent);
	}

	/**
	 * Starts required screen.
	 * 
	 * @param toscreenClass
	 *            : class specifying target screen.
	 * 
	 */
	protected void launchScreen(Class<? extends Activity> toscreenClass) {
		launchScreenWithExtras(toscreenClass, null);
	}

	/**
	 * Starts required screen passing if necessary additional extras data.
	 * 
	 * @param toscreenClass
	 *            : class specifying target screen.
	 * @param extras
	 *            : extras containing any needed data for target screen.
	 */
	protected void launchScreenWithExtras(Class<? extends Activity> toscreenClass, Bundle extras) {
		BaseScreen.startScreen(this, toscreenClass, extras);
	}

	/**
	 * Starts required screen for result.
	 * 
	 * @param toscreenClass
	 *            : class specifying target screen.
	 * @param requestCode
	 *            : request code to get data for (used in
	 *            onActivityResult(response, requestCode, data)).
	 */
	protected void launchScreenForResult(Class<? extends Activity> toscreenClass, int requestCode) {
		launchScreenForResultWithExtras(toscreenClass, null, requestCode);
	}

	/**
	 * Starts required screen for result passing if necessary additional extras
	 * data.
	 * 
	 * @param toscreenClass
	 *            : class specifying target screen.
	 * @param extras
	 *            : extras containing any needed data for target screen.
	 * @param requestCode
	 *            : request code to get data for (used in
	 *            onActivityResult(response, requestCode, data)).
	 */
	protected void launchScreenForResultWithExtras(Class<? extends Activity> toscreenClass, Bundle extras, int requestCode) {
		Intent intent = new Intent(this, toscreenClass);

		if (extras != null) {
			intent.putExtras(extras);
		}

		startActivityForResult(intent, requestCode);
	}

	public String getScreenId() {
		return screenId;
	}

	protected AppEngine getCore() {
		return AppEngine.getInstance();
	}

	public static void openMeetingDetails(Activity from, MCUMeeting meeting) {
		Bundle extra = new Bundle();
		// MCUMeeting is passed as a Serializable under "meeting".
		extra.putSerializable("meeting", meeting);
		openMeetingDetailsWithBundle(from, extra);
	}

	public static void openMeetingDetailsWithBundle(Activity from, Bundle extras) {
		Intent intent = new Intent(from, ScreenMCUMeetingDetails.class);
		// setFlags replaces any earlier flags. CLEAR_TOP is then added, so an existing details
		// screen in the task has everything above it finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(extras);
		from.startActivity(intent);
	}

	private void connectXmpp() {
		XmppLogger.log("XMPP - MyReconnectionManager", "BSCR @connectXMPP" + " isLogged = " + IMService.isReady() + ", isUseReconnect = " + ReconnectionManager.getInstance().isEnabled());
		// Only acts when the IM service is not ready. It reconnects through ReconnectionManager
		// when that is enabled, and otherwise starts a fresh login with the engine's stored
		// credentials.
		if (!IMService.isReady()) {
			if (ReconnectionManager.getInstance().isEnabled()) {
				ReconnectionManager.getInstance().reconnect();
			} else {
				IMService.startLogin(this, AppEngine.getInstance().getImpi(), AppEngine.getInstance().getPassword());
			}
		}
	}

	protected Activity getActivity() {
		return this;
	}

}
