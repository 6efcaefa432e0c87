/*
 * Runs the sign-in screen, which offers three ways in: an account ID with password, a phone number
 * with an SMS code, or a guest name with a meeting ID, chosen in onClick and kept in loginMode.
 * Each path writes credentials into a per-user config profile and then calls startLogin.
 * startLogin either asks the OAuth server for a token first or starts the native SIP service
 * directly. Registration results arrive as broadcasts to registrationReceiver2, which lead to
 * onLoginSuccess or handleRegisterFailure. Failed online attempts are counted in project
 * preferences; they bring up a captcha and then a 60-second lockout that is restored after a
 * restart.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.NativeService;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.feature.OAuthClient;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.SipService;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.LogUtils;
import org.norlevan.ngn.utils.secure.PreferenceBuilder;

public class ScreenSignIn extends BaseScreen implements OnClickListener
{
	private static String TAG = ScreenSignIn.class.getCanonicalName();	
	
	/**
	 * Request codes for the sign-up and password-recovery screens; onActivityResult tells results
	 * apart by them, so they must differ from each other and from networkSettingsRequestCode.
	 */
	final int signUpRequestCode = 777, forgotPasswordRequestCode = 999;
	/**
	 * Number of counted failures at which the captcha appears: 3 normally, or 3003 when the
	 * project relaxes the captcha.
	 */
	private final int lockFailureCount;
	
	private EditText accountEditText, passwordEditText;
	private EditText captchaEditText;
	private ImageView captchaImageView;	
	private Button signInButton;
	
	/**
	 * smsTimer drives the 60-second wait after an SMS code is requested; failureCountdown drives
	 * the lockout dialog. Both are cancelled in onDestroy so their callbacks don't touch a
	 * destroyed screen.
	 */
	private CountDownTimer smsTimer, failureCountdown;	
	
	private SettingsStore accountSettings;

	/**
	 * Token from the OAuth server, or the stored IDENTITY_PASSWORD. While it is empty and an OAuth
	 * server is configured, startLogin goes through authenticateOnline instead of starting the SIP
	 * service.
	 */
	private String authToken;
	private RelativeLayout authenticationArea;
	/**
	 * Dialog showing the lockout countdown; its Exit button finishes the screen.
	 */
	private ProgressDialog loginFailureDialog;
	/**
	 * Preferences under the project name holding the failure count (times_login_failed), the time
	 * of the last failure (time_login) and the lockout start (start_counter_time); onLoginSuccess
	 * clears them all.
	 */
	private PreferenceBuilder preferences;
	private Context context;
	/**
	 * autoLoginPending gates whether registration broadcasts may finish the login; onLoginSuccess
	 * clears it, so a late REGISTRATION_OK does not finish again. longLockout records that a full
	 * lockout has happened, which changes how a later failure is counted.
	 */
	private boolean autoLoginPending = true, longLockout = false;
	/**
	 * Line-1 number read from the SIM in onResume, with +86 or +62 stripped; empty when there is
	 * no SIM, no number or an all-zero number.
	 */
	private String phoneNumber = "";
	/**
	 * Count of failed online sign-ins, loaded from preferences so captcha and lockout state carry
	 * across restarts.
	 */
	private int loginFailures = 0;
	/**
	 * Count at which the 60-second lockout starts: lockFailureCount plus 5, so 8 by default.
	 */
	private final int resetFailureCount;
	/**
	 * Meeting returned for a guest join; onLoginSuccess passes it to the home screen.
	 */
	private MCUMeeting meeting;
	
	/**
	 * Request code for network settings; a result with refresh set reloads the captcha.
	 */
	public final int networkSettingsRequestCode = 101;
	/**
	 * Login modes held in loginMode; shouldDismissDialog compares loginMode with the literals 0, 1
	 * and 2, which must stay equal to these values.
	 */
	private final int modeId = 0;
	private final int modeSms = 1;
	private final int modeGuest = 2;
	private int loginMode = 0;
	private BroadcastReceiver registrationReceiver2;
	/**
	 * Checked by the UNREGISTRATION_OK branch, which starts login again only while this is set and
	 * a login is pending.
	 */
	boolean unregistering = false;
	/**
	 * Lets only the first success through onLoginSuccess; both REGISTRATION_OK and a 200
	 * REGISTRATION_RECEIVED_MESSAGE can arrive for one login.
	 */
	AtomicBoolean loginInProgress = new AtomicBoolean(false);
	
	/**
	 * Sets the thresholds and service handles before onCreate. accountSettings starts as the
	 * core's current config profile; later sign-in paths replace it with the profile returned by
	 * setConfigProfile.
	 */
	public ScreenSignIn() {
		super(SCREEN_TYPE.START_LOGIN, TAG);
		lockFailureCount = EsfpProject.hasRelaxedCaptcha() ? 3003 : 3;
		resetFailureCount = lockFailureCount + 5;
		context = this;
		accountSettings = getCore().getConfigService();
		sipService = getCore().getSipService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.pelnerio.norlevan.util.LogUtils.logBundle(this, this.getIntent().getExtras());		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.cm_screen_sign_in);		
		// The persisted failure count is read before any view needs it; further down, onCreate
		// uses it to decide whether the captcha starts visible.
		preferences = new PreferenceBuilder(getApplicationContext(), EsfpProject.getProjectName());
		loginFailures = preferences.getInt("times_login_failed", 0);	
		preferences.getLong("time_counter", 0);
		
		tvLoginViaSMS = (TextView) findViewById(R.id.tvLoginViaSMS);
		tvLoginViaSMS.setOnClickListener(this);
		tvLoginAsGuest = (TextView) findViewById(R.id.tvLoginAsGuest);
		tvLoginAsGuest.setOnClickListener(this);
		tvLoginAsId = (TextView) findViewById(R.id.tvLoginAsIdRight);
		tvLoginAsId.setOnClickListener(this);
		
		btRespond = (Button) findViewById(R.id.btTimer);
		btRespond.setOnClickListener(this);		
		
		cbxPublicInfo = (CheckBox) findViewById(R.id.cbxPublicInformation);
		// isFormComplete requires the public-information box to be ticked, so every toggle
		// re-evaluates the sign-in button.
		cbxPublicInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				signInButton.setEnabled(isFormComplete());
			}
		});

		txtPublicInfo = (TextView) findViewById(R.id.txtPublicInformation);
		txtPublicInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseScreen.startScreen(getActivity(), ScreenPublicInformation.class);
			}
		});

		// prepare the login button
		signInButton = (Button) findViewById(R.id.screen_splash_button_sigin);
		
		// Forgot password passes whatever is in the account field as the phone number and waits
		// for a result carrying recovered credentials.
		tvForgotPassword = findViewById(R.id.tvForgotPassword);
		tvForgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentForgot = new Intent(ScreenSignIn.this.getActivity(),
						com.pelnerio.norlevan.screen.ScreenForgotPassword_ChinaMobile.class);
				intentForgot.putExtra("phoneNumber", accountEditText.getText().toString());
				startActivityForResult(intentForgot, forgotPasswordRequestCode);
			}
		});
		
		// Phone-registration builds add registration and forgot-password bars that work from the
		// SIM number rather than the typed account.
		if(EsfpProject.hasPhoneRegistration()) {
			setupRegistration2Bars();
		}
		// These views must be found before the checkbox state is set below, because setChecked can
		// fire the listener, which calls isFormComplete and reads each of them.
		accountEditText = (EditText) findViewById(R.id.account_editText);
		passwordEditText = (EditText) findViewById(R.id.screen_splash_editText_password);
		authenticationArea = (RelativeLayout) findViewById(R.id.authentication_area);
		captchaEditText = (EditText) findViewById(R.id.screen_splash_editText_captcha);		
		captchaImageView = (ImageView) findViewById(R.id.screen_splash_imageView_verification);		
		findViewById(R.id.screen_splash_imageView_reload).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {				
				refreshCaptcha();
			}
		});

		// Without guest login the agreement box starts ticked and the guest and forgot-password
		// rows are hidden; with it, the box follows the stored logout flag.
		if (!EsfpProject.hasGuestLogin()) {
			cbxPublicInfo.setChecked(true);
			((View)(tvLoginAsGuest.getParent())).setVisibility(View.GONE);
			((View)(tvForgotPassword.getParent())).setVisibility(View.GONE);
		} else {
			cbxPublicInfo.setChecked(preferences.getBoolean("logout", false));
		}

		accountEditText.setOnFocusChangeListener(focusListener);
		passwordEditText.setOnFocusChangeListener(focusListener);

		// While the captcha is visible, network settings are opened for a result with refresh set,
		// so a returned refresh flag reloads the captcha from the possibly changed server.
		findViewById(R.id.network_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authenticationArea.getVisibility() == View.VISIBLE) {
					Intent networkSettings = new Intent(ScreenSignIn.this, ScreenNetworkSettings.class);
					networkSettings.putExtra("refresh", true);
					startActivityForResult(networkSettings, networkSettingsRequestCode);
				} else {
					final Bundle extras = new Bundle();
					launchScreenWithExtras(ScreenNetworkSettings.class, extras);
				}
			}
		});

		accountEditText.addTextChangedListener(accountWatcher);	
		passwordEditText.addTextChangedListener(passwordWatcher);		
		captchaEditText.addTextChangedListener(captchaWatcher);	
		// Captcha input accepts letters and digits only; see alphanumericFilter.
		captchaEditText.setFilters(new InputFilter[] { alphanumericFilter });
		signInButton.setOnClickListener(this);
		
		// Account IDs and phone numbers are capped at 11 characters; guest mode removes the cap,
		// and the other modes restore it from this array.
		lengthFilters = new InputFilter[] { new InputFilter.LengthFilter(11) };
		accountEditText.setFilters(lengthFilters);
		
		// Turns SIP registration events into the login outcome. A success ends in onLoginSuccess
		// only while autoLoginPending is set. An unregistration during a pending relogin starts
		// login again. A failure goes to onRegisterFailed.
		registrationReceiver2 = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				
				// Registration Event
	            if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
        			NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
        			NgnRegistrationEventTypes eventType = args.getEventType();
	            	
    				if (eventType == NgnRegistrationEventTypes.REGISTRATION_OK) {
    					if(autoLoginPending)
    					{
    						onLoginSuccess();
    					}
    				} else if (eventType == NgnRegistrationEventTypes.REGISTRATION_RECEIVED_MESSAGE) {
    					// A received message with SIP 200 counts as success only if the service
    					// also reports itself registered.
    					if (args.getSipCode() == 200 && sipService.isRegistered()
    							&& autoLoginPending) {
    						onLoginSuccess();
    					}
    				} else if (eventType == NgnRegistrationEventTypes.UNREGISTRATION_OK) {
    					if(unregistering && autoLoginPending)
    					{    						
    						login();
    					}
    				} else if (eventType == NgnRegistrationEventTypes.REGISTRATION_NOK) {
    					final short resourceCode = args.getSipCode();
    					// A code of -1 means the real code travels as text in the phrase, so it is
    					// parsed from there.
    					if (resourceCode == -1) {
    						onRegisterFailed(Integer.valueOf(args.getPhrase()));
    					} else {
    						onRegisterFailed(resourceCode);
    					}
    				}	            	
	            }
			}
		};
		IntentFilter registrationFilter2 = new IntentFilter();
		registrationFilter2.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		UiHelper.registerAppReceiver(this, registrationReceiver2, registrationFilter2);
		
		// The caller sets isLoginReplace to show this notice, which has only a Done button.
		if(getIntent().getBooleanExtra("isLoginReplace", false))
		{
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
					.setMessage(R.string.string_login_replaced)
					.setNegativeButton(R.string.string_done, null).show();
		}
		
		// A failure count already at the captcha threshold from an earlier run shows the captcha
		// at once.
		if (loginFailures >= lockFailureCount) {
			refreshCaptcha();
			authenticationArea.setVisibility(View.VISIBLE);
		}		

		// Resumes a lockout still running from an earlier run, or clears an expired one.
		checkFailureLock();	
		initKeyboardWatcher();
	}
	
	/**
	 * Shows the phone-registration extras: company and trial notices, an online-registration link
	 * prefilled with the SIM number, and a forgot-password link that asks the server to reset the
	 * password for that number. The sign-up button gets a listener but ends up hidden.
	 */
	private void setupRegistration2Bars()
	{
		Button captchaImageView2 = (Button) findViewById(R.id.register_new_user);
		captchaImageView2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intentSignUp = new Intent(ScreenSignIn.this.getActivity(),
						ScreenSignUp.class);
				startActivityForResult(intentSignUp, signUpRequestCode);
			}
		});
		if(!AppConfig.isOpenAlias())
		{
			captchaImageView2.setVisibility(View.GONE);
		}
		captchaImageView2.setVisibility(View.GONE);
		
		findViewById(R.id.app_supported_company).setVisibility(View.VISIBLE);
		findViewById(R.id.app_trial_notification).setVisibility(View.VISIBLE);
		View registration = findViewById(R.id.register);
		registration.setVisibility(View.VISIBLE);
		registration.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideCredentialKeyboard();
				// Without a network the click does nothing.
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					Intent intentRegistration = new Intent(ScreenSignIn.this.getActivity(),
							ScreenOnlineRegistration.class);
					intentRegistration.putExtra("phone_number", phoneNumber);
					startActivity(intentRegistration);
				}
			}
		});
		View forgotPassword = findViewById(R.id.forgot_password);
		forgotPassword.setVisibility(View.VISIBLE);
		forgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideCredentialKeyboard();
				if (!checkNetwork()) {
					return;
				}
				// The reset request runs off the main thread; its result goes to
				// showPasswordResetResult.
				AsyncTaskUtil.executeParallel(new CheckAccountTask(), new String[] { phoneNumber });
			}
		});
	}

	/**
	 * Dismisses the progress dialog so it doesn't outlive the pause. Records whether the app now
	 * in front is a system app or this app; onWindowFocusChanged reads that flag so it does not
	 * give a false switching warning.
	 */
	@Override
	protected void onPause() {
		hideCredentialKeyboard();
		if(this.progressDialog != null)
		{
			this.progressDialog.dismiss();
		}
		isOwnAppOnTop = isTrustedPackage(getTopPackageName());
		if(!isOwnAppOnTop)
		{
			if (EsfpProject.isSwitchWarningOnPause()) {
				UiHelper.showToastById(this, R.string.warning_application_is_switching, Toast.LENGTH_LONG);
			}
		}

		super.onPause();
	}
	
	/**
	 * Tears down what this screen started: the registration receiver, both timers, WebView cookies
	 * and the lockout dialog. It also drops the stored content entry from the webshare
	 * preferences.
	 */
	@Override
	protected void onDestroy() {
		if(registrationReceiver2 != null)
		{
			unregisterReceiver(registrationReceiver2);
		}

		final PreferenceBuilder.PreferenceEditor editor = new PreferenceBuilder(this
				.getApplicationContext(), "norlevan.webshare").edit();
		editor.remove("content");
		editor.commit();

		if(smsTimer != null)
		{
			smsTimer.cancel();
		}

		if(failureCountdown != null)
		{
			failureCountdown.cancel();
		}
		
		try
		{
	        // removeAllCookies with a callback exists from Lollipop on, and older releases use the
	        // synchronous removeAllCookie. Errors here are ignored so teardown continues.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	        {
	        	if(CookieManager.getInstance().hasCookies())
				{
	        		CookieManager.getInstance().removeAllCookies(null);
				}	            
	        }
	        else
	        {
	        	if(CookieManager.getInstance().hasCookies())
				{
	        		CookieManager.getInstance().removeAllCookie();
				}
	        }			
		}
		catch(Exception ignored) {}
		
		if(loginFailureDialog != null && loginFailureDialog.isShowing())
		{
			loginFailureDialog.dismiss();
		}
		
		super.onDestroy();
	}

	/**
	 * Replaces the intent so that onResume and onLoginSuccess read the extras of the newest
	 * launch, such as action, logged_out or NorleVan_Wake_Up.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Only successful results are handled. Sign-up fills the fields and signs in through the
	 * normal ID path. Password recovery writes the recovered identity into its own profile and
	 * signs in without online authentication. Network settings may ask for a new captcha.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == signUpRequestCode) {
				String impi = data.getStringExtra("username");
				String password = data.getStringExtra("password");
				// Both values must be present; otherwise the fields stay as they were.
				if(!TextUtils.isEmpty(impi) && !TextUtils.isEmpty(password))
				{
					accountEditText.setText(impi);
					passwordEditText.setText(password);
					submitLogin();
				}
			}
			else if (requestCode == forgotPasswordRequestCode) {

				String impi = data.getStringExtra("username");
				String password = data.getStringExtra("password");
				String vmID = data.getStringExtra("vmeet_id");
				String sipSvr = data.getStringExtra("sip_svr");

				accountEditText.setText(impi);
				passwordEditText.setText(password);
				// The profile key is the normalized ID, then '@', then the SIP server, as built by
				// buildSipAddress.
				String sipUid = buildSipAddress(vmID, sipSvr);
				accountSettings = AppEngine.getInstance().setConfigProfile(sipUid);

				// OAUTH_PASS is stored as empty rather than null when no password came back.
				accountSettings.putString("OAUTH_PASS", password == null ? "" : password);
				accountSettings.putString("IDENTITY_PASSWORD", password);
				accountSettings.putString("IDENTITY_IMPI", vmID);
				accountSettings.putString("NETWORK_REALM", sipSvr);
				accountSettings.commit();

				// true skips authenticateOnline; the recovered password was just stored as
				// IDENTITY_PASSWORD and the native service is started with it.
				startLogin(true);
			}
			else if (requestCode == networkSettingsRequestCode) {
				if (data.getBooleanExtra("refresh", false)) {
					refreshCaptcha();
				}
			} 
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Decides on each resume whether to sign in automatically. It prefills the account field, then
	 * logs in if the app is configured and woken with NorleVan_Wake_Up, or if action 8 arrives
	 * with a stored identity, realm and password. Otherwise it only refreshes the button and may
	 * drop the token.
	 */
	@Override
	protected void onResume() {
		isOwnAppOnTop = false;
		super.onResume();
		
		final Bundle extras = this.getIntent().getExtras();

		String serverAddress = AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", "");
		boolean configured = AppEngine.isLoggedIn();
		phoneNumber = "";
		// Phone builds read the SIM's own number. +86 is stripped only on China builds and +62 on
		// phone-registration builds, so '+8613800000000' becomes '13800000000'.
		if(EsfpProject.hasPhoneRegistration() && NgnApplication.hasSim()) {
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String line1Number = mTelephonyMgr.getLine1Number();
			
			if(!TextUtils.isEmpty(line1Number)) {
				if(EsfpProject.isChinaBuild() && line1Number.startsWith("+86")) {
					line1Number = line1Number.substring(3);
				} else if (EsfpProject.hasPhoneRegistration() && line1Number.startsWith("+62")) {
					line1Number = line1Number.substring(3);
				}
				phoneNumber = line1Number;
			}
			// A number made only of zeros, such as '0000', is treated as no number.
			if(phoneNumber.matches("0+")) { 
				phoneNumber = "";
			}
		}
		// With no saved OAuth user, phone-registration builds fill in the SIM number and use the
		// hint to explain a missing number or SIM, and auto-login is turned off in every case.
		// With a saved user but no OAuth server, the user is normalized with a leading zero.
		String accountName = accountSettings.getStringOrDefault("OAUTH_USER", "");
		if(TextUtils.isEmpty(accountName)) {
			if(EsfpProject.hasPhoneRegistration()) {
				if(NgnApplication.hasSim()) {
					accountName = phoneNumber;
					if(TextUtils.isEmpty(accountName)) {
						accountEditText.setHint(R.string.string_no_phone_no);				
					}
				} else {
					accountEditText.setHint(R.string.string_no_sim_card);				
				}
			} else {
				accountName = "";
			}
			configured = false;
		} else if(TextUtils.isEmpty(serverAddress)) {
			accountName = normalizePhoneNumber(accountName);
		}

		// Prefilled only in ID mode and only when the field is empty, so text typed before a pause
		// is kept.
		if(accountEditText.getText().toString().isEmpty() && loginMode == 0){
			accountEditText.setText(accountName);
		}

		authToken = accountSettings.getStringOrDefault("IDENTITY_PASSWORD", "");

		// With an OAuth server, both a token and a user are needed to count as configured.
		if (!TextUtils.isEmpty(serverAddress) &&	(authToken.isEmpty() || accountName.isEmpty())) {
			configured = false;
		}
		// validateInputs also moves focus to the first missing field, so a failed check leaves the
		// cursor there.
		if(configured && getIntent().getBooleanExtra("NorleVan_Wake_Up", false) && validateInputs()) {
			autoLoginPending = true;
			login();
		} else if( (extras != null) && extras.getInt("action", -1) == 8 ) {
			String identityImpi = accountSettings.getStringOrDefault("IDENTITY_IMPI", "");
			String networkRealm = accountSettings.getStringOrDefault("NETWORK_REALM", "");
			String password = accountSettings.getStringOrDefault("IDENTITY_PASSWORD", "");

			if ( !TextUtils.isEmpty(password) && !TextUtils.isEmpty(identityImpi) && !TextUtils.isEmpty(networkRealm) ) {
				if (!TextUtils.isEmpty(passwordEditText.getText())) {
					saveCredentials();
				}
				autoLoginPending = true;
				login();
			}
		} else {
			// false clears authToken when an OAuth server is set, so the next login asks the
			// server for a fresh token.
			updateState(false);
		}

		if(getCurrentFocus()==null) {
			accountEditText.requestFocus();
		}
		
		hideCredentialKeyboard();

		signInButton.setEnabled(isFormComplete());
		
		// Returning from logout focuses the password field once; the extra is reset so later
		// resumes don't repeat it.
		if(this.getIntent().getBooleanExtra("logged_out", false)) {
			passwordEditText.requestFocus();
			this.getIntent().putExtra("logged_out", false);
		}
	}

	/**
	 * Refreshes the sign-in button and, unless preserveState is true, forgets the token so that
	 * startLogin goes back through authenticateOnline. Without an OAuth server the token is left
	 * as it is, since startLogin then never consults it.
	 */
	private void updateState(boolean preserveState)
	{
		signInButton.setEnabled(isFormComplete());
		String serverAddress = AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", "");
		if(TextUtils.isEmpty(serverAddress))
		{
			return;
		}
		if(!preserveState)
		{
			authToken = "";
		}
	}
	
	/**
	 * Checks the account, then the password, then the captcha while it is visible, and moves focus
	 * and the keyboard to the first empty one. Returns true only when all are filled and the
	 * agreement box is ticked; an unticked box returns false without moving focus.
	 */
	private boolean validateInputs() {
		String account = accountEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		String captcha = captchaEditText.getText().toString();		
		if (TextUtils.isEmpty(account)) {
			accountEditText.requestFocus();			
			showKeyboard(accountEditText);
		} else if(TextUtils.isEmpty(password)) {
			passwordEditText.requestFocus();
			showKeyboard(passwordEditText);
		} else if(authenticationArea.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captcha)) {			
			captchaEditText.requestFocus();
			showKeyboard(captchaEditText);
		} else if(cbxPublicInfo.isChecked()) {
			return true;
		}		
		return false;
	}
	
	/**
	 * Decides whether the sign-in button is enabled. Account and password must be present, the
	 * captcha must be present while visible, and the agreement box must be ticked. In test mode
	 * the account must also be 6 to 11 characters unless in guest mode, so a 5-character ID keeps
	 * the button off even with a password.
	 */
	private boolean isFormComplete()
	{
		return !TextUtils.isEmpty(accountEditText.getText()) &&
				!TextUtils.isEmpty(passwordEditText.getText()) && 
				(!AppConfig.isTestMode() || 
				(loginMode == modeGuest || (accountEditText.getText().length() >= 6 && 
				accountEditText.getText().length() <= 11))) && 
				(authenticationArea.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(captchaEditText.getText())) && 
				cbxPublicInfo.isChecked();		
	}
	
	/**
	 * Writes the typed ID, given a leading zero when numeric, and the password into config.
	 * Without an OAuth server, the ID plus the stored realm names a new profile that becomes
	 * current; with one, the current profile is updated in place. In SMS mode an empty password is
	 * stored instead of the typed code.
	 */
	private void saveCredentials() {
		SettingsStore prefs = AppEngine.getDefaultConfigService();
		String serverAddress = prefs.getStringOrDefault("OAUTH_SERVER", "");
		String userid = normalizePhoneNumber(accountEditText.getText().toString().trim());
		String password = passwordEditText.getText().toString().trim();
		
		if(TextUtils.isEmpty(serverAddress)) {
			String networkRealm = prefs.getStringOrDefault("NETWORK_REALM", "");
			String sipUid = buildSipAddress(userid, networkRealm);
			String oauthPass =  (loginMode == modeSms) ? "" : password;
			
			accountSettings = AppEngine.getInstance().setConfigProfile(sipUid);

			accountSettings.putString("IDENTITY_DISPLAY_NAME", sipUid);
			accountSettings.putString("IDENTITY_IMPI", userid);
			accountSettings.putString("IDENTITY_PASSWORD", oauthPass);
			
			AppEngine.getDefaultConfigService().putString("OAUTH_SERVER", "");
			accountSettings.putString("NETWORK_REALM", networkRealm);
			
			AppEngine.getDefaultConfigService().commit();
			accountSettings.commit();
		} else {
			String oauthPass =  (loginMode == modeSms) ? "" : password;
			
			accountSettings.putString("IDENTITY_IMPI", userid);
			accountSettings.putString("IDENTITY_PASSWORD", oauthPass);

			accountSettings.commit();
		}
	}
		
	/**
	 * Normal entry point; passing false allows the online token step.
	 */
	private void login() {
		startLogin(false);
	}

	/**
	 * Runs the two-step sign-in. If SIP is already registered, the login finishes at once.
	 * Otherwise, with an OAuth server and no token, it first fetches one through
	 * authenticateOnline, which calls login again when done. In any other case it starts the
	 * native service, whose registration broadcasts settle the outcome. isFetchAccount true skips
	 * the token step for credentials that can go straight to SIP.
	 */
	private void startLogin(boolean isFetchAccount) {
		// Disabled until the attempt ends; failure paths re-enable it through updateState.
		signInButton.setEnabled(false);

		if (sipService.isRegistered()) {
			if(autoLoginPending)
			{
				onLoginSuccess();
			}
		}
		else {
			String serverAddress = AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", "");
			if (!isFetchAccount && !TextUtils.isEmpty(serverAddress) && authToken.isEmpty()) {
				authenticateOnline();
			} else {
				NativeService.startWithRetry(context, 0);
			}
			// A dialog already showing from the first step is reused, so the second call after
			// authenticateOnline doesn't stack a new one.
			if (this.progressDialog == null || !this.progressDialog.isShowing()) {
				this.progressDialog = new ProgressDialog(getActivity()) {
                    boolean cancelable = true;

					// the registering dialog can't be closed with the back key
					@Override
					public void onBackPressed() {
					}
				};
				this.progressDialog.setMessage(getString(R.string.string_registering));
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this.progressDialog.setCancelable(false);
				// The dialog is not shown once the activity is finishing.
				if (!this.isFinishing()) {
					this.progressDialog.show();
				}
			}
		}
	}
	
	/**
	 * Perform actions after successful login
	 */
	private void onLoginSuccess() {
        // The method ends with finish after launching home, so the flag stops a second pass from
        // launching home again.
        if (loginInProgress.get()) return;
        loginInProgress.set(true);
		// Clearing autoLoginPending stops further registration broadcasts from reaching here.
		autoLoginPending = false;
		unregistering = false;
		loginFailures = 0;
		// Clears the whole project preference file, which resets the failure count, the
		// last-failure time and the lockout start.
		PreferenceBuilder.PreferenceEditor ed = new PreferenceBuilder(getApplicationContext(),
				EsfpProject.getProjectName()).edit();
		ed.clear();
		ed.commit();
		AppEngine engine = AppEngine.getInstance();
    	engine.stopEngine(false);
		// Messaging signs in with the engine's current IMPI and password.
		com.pelnerio.norlevan.messaging.IMService.startLogin(this, engine.getImpi(), engine.getPassword());
		com.pelnerio.norlevan.util.LogUtils.logBundle(this, this.getIntent().getExtras());
		Bundle extras = this.getIntent().getExtras();			
		// Builds extras for the home screen. Action 17 passes through untouched. Otherwise login
		// is flagged, action 8 with an mcc_id becomes action 9 with meetingId set, and a guest
		// login becomes action 18 with a join command and the stored meeting.
		final int action = this.getIntent().getIntExtra("action", 0);
		if (action != 17) {
			if(extras == null) {
				extras = new Bundle();
			}
			extras.putBoolean("login", true);
			
			String mccId = extras.getString("mcc_id");
			
			if(action == 8 && !TextUtils.isEmpty(mccId)) {
				extras.putInt("action", 9);
				extras.putString("meetingId", mccId);
			} else if(loginMode == modeGuest) {
				extras.putInt("action", 18);
				extras.putString("command", "join");
				extras.putBoolean("guest", true);
				extras.putSerializable("meeting", meeting);
			}
		}
		String realm = getCore().getConfigService().getStringOrDefault("NETWORK_REALM", "");
		Crashlytics.c(getCore().getImpi() + "@" + realm);

		// finish after launching home takes this screen off the back stack.
		launchScreenWithExtras(com.pelnerio.norlevan.screen.ScreenHome.class, extras);
		AppEngine.getDefaultConfigService().putString("GLOBAL_GENERAL_LOGGEDIN_USER", engine.getImpi(), true);
		finish();
	}
	
	/**
	 * SIP registration failures arrive here; they show a message but are not counted toward the
	 * captcha or lockout.
	 */
	private void onRegisterFailed(int message) {
		handleRegisterFailure(true, message);
	}

	/**
	 * Maps a failure code to a message and advances the failure counter. Codes of 10000 and up are
	 * server api codes offset by 10000, and codes above 1000 or below 0 are used as string
	 * resource ids. 401 keeps the authorization message, and other small codes give a generic
	 * failure. For example, api_code 200 arrives as 10200 and shows the verification-code error.
	 */
	private void handleRegisterFailure(boolean isBindFailed, int code) {
		boolean messageShown = false;
		int messageId = R.string.string_register_authorization_failed;
		if(code >= 10000) {
			code -= 10000;
			if ((code == 100) || (code == 200)) {
				messageId = R.string.string_verifycode_error;
			} else if ((code != 300) && (code != 400)) {
				if (code == 1000) {
					messageId = R.string.string_register_version_low_failed;
				} else {
					messageId = R.string.string_register_failed;
				}
			}
		}
		else if (code > 1000 || code < 0) {
			// the code is already a string resource id
			messageId = code;
		}
		else if (code != 401) {
			messageId = R.string.string_register_failed;
		}
		String message = getString(messageId);
		// Codes 990 to 999 are appended in brackets, so 995 shows the message followed by '
		// (995)'.
		if (code >= 990 && code <= 999) {
            message += " (" + code + ")";
        }
		final String restoredText = message;
		// Nothing is shown or counted unless there is a progress dialog to dismiss.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			messageShown = true;
		}
		if (messageShown) {
			DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// does nothing
				}
			};
			try {
				// Only online authentication failures, where isBindFailed is false, are counted.
				if(!isBindFailed)
				{
					loginFailures++;
				}

				// The plain error dialog is skipped from the lockout count on, where the lockout
				// dialog takes its place.
				if(loginFailures < resetFailureCount) {
					DialogHelper.showTwoButtonDialog(getActivity(), 0, getString(R.string.app_name),
						restoredText, getString(R.string.string_yes_dialog),
						positiveButtonClickListener, null, null);
				}
				// After a lockout has happened, a failure more than 60 seconds after the previous
				// one restarts counting at 4, just above the captcha threshold.
				long loginFailureTime = preferences.getLong("time_login", 0);
				long loginTime = System.currentTimeMillis();
				if(longLockout && loginTime - loginFailureTime > 60000) {
					loginFailures = 4;
				}
				PreferenceBuilder.PreferenceEditor ed = preferences.edit();				
				
				ed.putLong("time_login", loginTime);

				// With the default thresholds, the 3rd counted failure shows the captcha and the
				// 4th to 7th load a new one. The 8th starts a 60-second lockout and drops the
				// count back to 3, so the next failure counts as the 4th again.
				if (loginFailures == lockFailureCount) {
					refreshCaptcha();
					if (authenticationArea.getVisibility() == View.GONE) {
						authenticationArea.setVisibility(View.VISIBLE);
					}
				} else if (loginFailures > lockFailureCount && loginFailures < resetFailureCount) {
					refreshCaptcha();
				} else if (loginFailures == resetFailureCount) {
					longLockout = true;
					refreshCaptcha();
					loginFailures = 3;
					startFailureCounter();
					showFailureLockDialog();
				} else if (loginFailures > resetFailureCount) {
					refreshCaptcha();
					loginFailures = 4;
				}	
				
				ed.putInt("times_login_failed", loginFailures);
				ed.commit();
			}
			catch(Throwable ignored)
			{
				DialogHelper.showTwoButtonDialog(getActivity(), 0, getString(R.string.app_name),
						getString(R.string.string_register_failed), getString(R.string.string_yes_dialog),
						positiveButtonClickListener, null, null);
			}
		}		
		// true keeps the token, so a retry after a SIP failure does not fetch a new one.
		updateState(true);
	}
	
	/**
	 * Manual ID sign-in: it needs a network, saves the typed credentials, and lets the
	 * registration broadcasts finish the login.
	 */
	private void submitLogin() {
		if (!checkNetwork())
			return;		
		if(AppConfig.isDebugBuild()) {
			AppEngine.getDefaultConfigService().putString("pazzword", passwordEditText.getEditableText().toString());
		}		
		autoLoginPending = true;
		saveCredentials();
		login();
	}
	
	/**
	 * Clears the typed captcha and downloads a fresh image in the background from the OAuth
	 * server, or from the stored realm when no server is set. The hex timestamp query makes each
	 * request URL different.
	 */
	private void refreshCaptcha() {
		captchaEditText.setText("");		
		AsyncTaskUtil.executeParallel(new AsyncTask() {

            Bitmap bitmap;
            String timestamp = Integer.toHexString((int) System.currentTimeMillis());

            @Override
            protected Object doInBackground(Object[] params) {
                return loadCaptcha((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showCaptcha((Boolean) result);
            }

            protected Boolean loadCaptcha(Void... params) {
                String serverAddress = AppEngine.getDefaultConfigService().getStringOrDefault(
                        "OAUTH_SERVER", "");
                String networkRealm = accountSettings.getStringOrDefault(
                        "NETWORK_REALM", "mm.default-realm.example");
				serverAddress = TextUtils.isEmpty(serverAddress) ? networkRealm : serverAddress;
				bitmap = HttpUtil.downloadBitmap(serverApi.buildOAuthUrl(serverAddress) + "?" + timestamp);
                return true;
            }

            protected void showCaptcha(Boolean success) {
                // Results for a finished screen are dropped; a failed download clears the image.
                if (!success || AppEngine.isActivityFinished(getActivity()))
                    return;
                if (bitmap != null) {                	
                    captchaImageView.setImageBitmap(bitmap);
                } else {
                    captchaImageView.setImageBitmap(null);
                }
            }
        }, new Void[]{});
	}
	
	public static String[] parseSipServer(JSONObject json) 
	{		
		String[] sipServer = new String[2];
		try
		{
			String srverWithPort = "";
			if(json.has("sip_svr2"))
			{
				srverWithPort = json.getString("sip_svr2");
			}
			if(!TextUtils.isEmpty(srverWithPort))
			{
				if(srverWithPort.contains(":"))
				{
					sipServer = srverWithPort.split(":");
				}
				else
				{
					sipServer[0] = srverWithPort;
					sipServer[1] = String.valueOf(5088);
				}
			}
			else
			{
				sipServer[0] = json.has("sip_svr") ? json.getString("sip_svr") : "";
				sipServer[1] = String.valueOf(5088);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return sipServer;
	}	
	
	/**
	 * First step of server sign-in: off the main thread, it sends server, account, password (empty
	 * in SMS mode) and captcha to get a token. On success it stores the returned identity, servers
	 * and token in a profile named by buildSipAddress. It then calls login again, which now starts
	 * the SIP service because the token is set.
	 */
	private void authenticateOnline() {
		AsyncTask loginTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchAuthResponse((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleAuthResponse((JSONObject) result);
            }

            protected void handleAuthResponse(JSONObject result) {
                if (!EsfpProject.isRelease) {
                    LogUtils.error("serverinfo",
                            "Authentication response > " + (result == null ? "null" : String.valueOf(result.names())));
                }
                // No response is treated like a SIP failure: a generic message that is not
                // counted.
                if (result == null) {
                    onRegisterFailed(0);
                } else if (result.has("token")
                        && result.has("vmeet_id")
                        && result.has("sip_svr")) {
                    try {
                        authToken = result.getString("token");
                        String impi = result.getString("vmeet_id");
                        String sipSever = result.getString("sip_svr");

						String sipUid = buildSipAddress(impi, sipSever);
						String chatServer = result.has("chat_server") ? result
                                .getString("chat_server") : "";
                        String stunServer = result.has("stun_servers") ? result
                                .getString("stun_servers") : "";
						String turnServer = result.has("turn_servers") ? result
								.getString("turn_servers") : "";

                        String[] pcscfAddressAndPort = parseSipServer(result);

                        String ntpServer = result.has("ntp_server") ? result
                                .getString("ntp_server") : "";

						accountSettings = AppEngine.getInstance().setConfigProfile(sipUid);

						accountSettings.putString("IDENTITY_DISPLAY_NAME", sipUid);
						// The account is saved as OAUTH_USER; OAUTH_PASS holds the token in SMS
						// mode and the typed password otherwise.
						if (loginMode == modeSms) {
							accountSettings.putString("OAUTH_USER", accountEditText.getText().toString());
							accountSettings.putString("OAUTH_PASS", authToken == null ? "" : authToken);
						} else {
							accountSettings.putString("OAUTH_USER", accountEditText.getText().toString());
							accountSettings.putString("OAUTH_PASS", passwordEditText.getText().toString());
						}
                        accountSettings.putString("IDENTITY_PASSWORD", authToken);
                        accountSettings.putString("IDENTITY_IMPI", impi);
                        // A two-part server sets the realm and NETWORK_PCSCF_PORT; otherwise the
                        // raw sip_svr becomes the realm.
                        if(pcscfAddressAndPort.length == 2) {
                        	accountSettings.putString("NETWORK_REALM", pcscfAddressAndPort[0]);
                        	accountSettings.putString("NETWORK_PCSCF_PORT", pcscfAddressAndPort[1]);
                        } else {
                        	accountSettings.putString("NETWORK_REALM", sipSever);
                        }
						
                        // Only the first entry of a semicolon-separated chat server list is kept,
                        // so 'a;b' stores 'a'.
                        if (!TextUtils.isEmpty(chatServer)) {
                            if (chatServer.contains(";")) {
                                chatServer = chatServer.split(";")[0];
                            }
                            accountSettings.putString("CHAT_SERVER", chatServer);
                        }

                        if(!TextUtils.isEmpty(stunServer)) {
							accountSettings.putString("CUSTOM_STUN_SERVER", stunServer);
						}
						// TURN and NTP are always written, so an absent value clears an old one;
						// STUN is written only when present.
						accountSettings.putString("MISC_TURN_SERVER", turnServer);
						NgnSipService.setTurnServers(turnServer);
						accountSettings.putString("MISC_NTP_SERVER", ntpServer);
						accountSettings.commit();

						login();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handleRegisterFailure(false, 0);
                    }
                } else {
                    // Any other response is a server error. Its api_code is offset by 10000 for
                    // handleRegisterFailure, a missing code gives the generic message, and these
                    // failures are counted.
                    int messageId = 0;
                    try {
                        messageId = result.getInt("api_code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (messageId != 0) {
                        handleRegisterFailure(false, messageId + 10000);
                    } else {
                        handleRegisterFailure(false, 0);
                    }
                }
                super.onPostExecute(result);
            }

            protected JSONObject fetchAuthResponse(String... params) {
				return serverApi.requestTokenWithKey(params[0], params[1], params[2], params[3]);
            }
        };
		
		String username = accountEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		if(loginMode == modeSms ) {
			password = "";
		}
		String captcha = captchaEditText.getText().toString();
		String serverAddress = AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", "");		
		String networkRealm = accountSettings.getStringOrDefault("NETWORK_REALM", 	"mm.default-realm.example");
		serverAddress = TextUtils.isEmpty(serverAddress) ? networkRealm : serverAddress;			
		AsyncTaskUtil.executeParallel(loginTask, new String[] { serverAddress, username, password, captcha });
	}

	/**
	 * Asks the server, off the main thread, to reset the password for the given phone number, and
	 * passes the integer result to showPasswordResetResult.
	 */
	private class CheckAccountTask extends AsyncTask {		

		@Override
		protected Object doInBackground(Object[] params) {
			return checkAccount((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {			
			onCheckResult((Integer) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Integer checkAccount(String... params) {
			return MeetingApi.resetPassword(params[0]);
		}

		protected void onCheckResult(Integer result) {
			super.onPostExecute(result);
			showPasswordResetResult(result);
		}
	}
	
	/**
	 * A result of 0 means a new password was sent, 500 means the number is not registered and
	 * offers registration, and any other value is a request failure. Only 500 gets a second,
	 * cancel button, and the main button's own handler acts only on 0 and 500.
	 */
	private void showPasswordResetResult(final int result)
	{
		String title = null;
		String message = null;
		String mainButtonTitle = null;
		String secondaryButtonTitle = null;
		if (result == 0) 
		{
			title = getString(R.string.reset_password);
			message = getString(R.string.result_new_password_sent);
			mainButtonTitle = getString(R.string.string_done);
		} 
		else if (result == 500) 
		{
			title = getString(R.string.notice);
			message = getString(R.string.result_id_not_registered);
			mainButtonTitle = getString(R.string.register);
			secondaryButtonTitle = getString(R.string.string_cancel);
		} 
		else
		{
			title = getString(R.string.app_name);
			message = getString(R.string.mcu_meeting_error_request_failed);
			mainButtonTitle = getString(R.string.string_back);
		}

		DialogInterface.OnClickListener mainButtonClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				if(result == 0)
				{
					dialog.dismiss();
				}
				else if (result == 500) 
				{
					// Registration opens only when a network is available, prefilled with the SIM
					// number.
					if (NetworkUtils.isNetworkAvailable(getActivity())) {
						Intent intentRegistration = new Intent(getActivity(),
								ScreenOnlineRegistration.class);
						intentRegistration.putExtra("phone_number", phoneNumber);
						startActivity(intentRegistration);
					}
				}
			}
		};

		DialogHelper.showTwoButtonDialog(this, 0, title, message, mainButtonTitle, mainButtonClickListener, secondaryButtonTitle, null);		
	}
	
	/**
	 * Marks a back press so that the focus loss it causes isn't reported as switching apps.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * On builds that warn on focus loss, shows a switching warning when focus goes to another app.
	 * backPressed is refreshed unless a back press caused the loss, and it becomes true while a
	 * dialog of this screen accounts for the lost focus. The warning needs this screen not on top
	 * of the task, the front app neither a system app nor this one, and no back press.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(!EsfpProject.isSwitchWarningOnFocus()) return;

		if(hasFocus || !backPressed) {
			backPressed = isBlockingDialogShowing(hasFocus);
		}

		String inActivityName = getTopActivityClass();

		isTopActivity = inActivityName.contains( ScreenSignIn.class.getName() );

		if(!isTopActivity && !isOwnAppOnTop && !backPressed) {
			UiHelper.showToastById(this, R.string.warning_application_is_switching, Toast.LENGTH_LONG);
		}
	}


	/**
	 * Runs the SMS-side requests. With airplane mode on, it offers airplane settings, or general
	 * settings if that screen is missing, and stops; without a network it also stops. modeId
	 * requests an SMS code for the typed phone, modeSms signs in with phone and code, and any
	 * other mode requests a guest account.
	 */
	private void startAuthentication(int loginMode) {
		final int authType = loginMode;
		if (UiHelper.isAirplaneModeOn(this)) {
			DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = UiHelper.getAirplaneModeSettingsIntent();
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Intent networkSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
						startActivity(networkSettings);
					}
				}
			};
			airplaneDialog = DialogHelper.showTwoButtonDialog(this, 0,
					getString(R.string.app_name), getString(R.string.you_are_in_airplane_mode),
					getString(R.string.string_setting), dialogButtonClickListener,
					getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return;
		}
		if (!checkNetwork()) return;

		if (authType == modeSms) {
			AsyncTaskUtil.executeParallel(new LoginTask(authType), new String[] {
					accountEditText.getText().toString(),
					passwordEditText.getText().toString() });
		} else if (authType == modeId) {
			AsyncTaskUtil.executeParallel(new LoginTask(authType), new String[] {
					accountEditText.getText().toString() });
		} else {
			AsyncTaskUtil.executeParallel(new LoginTask(authType), new String[] { });
		}
	}

	/**
	 * Raises the keyboard when the account or password field gains focus.
	 */
	OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		    if(!hasFocus) {
		    	return;
		    }
			final int id = v.getId();
			if (id == R.id.account_editText) {
				showKeyboard(accountEditText);
			} else if (id == R.id.screen_splash_editText_password) {
				showKeyboard(passwordEditText);
			}
		}
	};
	/**
	 * Button that requests an SMS code and then shows the resend countdown.
	 */
	private Button btRespond;
	private boolean isTopActivity = false;
	private boolean isOwnAppOnTop = false;
	
	/**
	 * Looked up lazily by both keyboard helpers.
	 */
	InputMethodManager inputMethodManager;
	
	/**
	 * Hides the keyboard for both credential fields before dialogs, pauses and screen changes.
	 */
	private void hideCredentialKeyboard()
	{
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		inputMethodManager.hideSoftInputFromWindow(accountEditText.getApplicationWindowToken(), 0);
		inputMethodManager.hideSoftInputFromWindow(passwordEditText.getApplicationWindowToken(), 0);
	}

	private void showKeyboard(EditText et) {
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		inputMethodManager.showSoftInputFromInputMethod(et.getWindowToken(), 0);
	}
	
	/**
	 * Runs one SMS or guest request in the background behind a non-cancelable progress dialog.
	 * mode picks the call: modeId requests an SMS code, modeSms exchanges phone and code for
	 * credentials, and modeGuest asks for a guest account. The returned values are kept in this
	 * task's fields and in authToken, then applied on the main thread in onAuthResult.
	 */
	class LoginTask extends AsyncTask {		
		private String vmeetId, sipServer, guestId, guestSipServer;		
		private int mode;

		@Override
		protected Object doInBackground(Object[] params) {
			return authenticate((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {			
			onAuthResult((Integer) result);
		}

		public LoginTask(int mode) {
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.processing));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			if(!isFinishing())
			{
				progressDialog.show();
			}
		}

		/**
		 * Returns 0 on success and the server's code 'c' when it is non-zero. It returns -1 for no
		 * response, a missing 'c', a missing 'extra' or a JSON error.
		 */
		protected Integer authenticate(String... params) {
			if (mode == modeId) {
				return MeetingApi.requestSmsCode(params[0]);
			} else if (mode == modeSms) {
				JSONObject response = MeetingApi.loginWithSmsCode(params[0], params[1]);
				if (response == null || !response.has("c")) {
					return -1;
				}
				try {
					int code = response.getInt("c");
					if (code != 0) {
						return code;
					}
					// 'extra' holds a JSON object encoded as a string. The result is 0 even if it
					// lacks token, vmeet_id or sip_svr, in which case those fields stay unset.
					if (response.has("extra")) {
						JSONObject extra = new JSONObject(response.getString("extra"));
						if (extra.has("token") && extra.has("vmeet_id") && extra.has("sip_svr")) {
							vmeetId = extra.getString("vmeet_id");
							authToken = extra.getString("token");
							sipServer = extra.getString("sip_svr");
						}
						return 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (mode == modeGuest) {
				JSONObject response = MeetingApi.requestGuestAccount();
				if (response == null || !response.has("c")) {
					return -1;
				}
				try {
					int code = response.getInt("c");
					if (code != 0) {
						return code;
					}
					if (response.has("extra")) {
						JSONObject extra = new JSONObject(response.getString("extra"));
						if (extra.has("token")
								&& extra.has("vmeet_id")
								&& extra.has("sip_svr")) {
							guestId = extra.getString("vmeet_id");
							authToken = extra.getString("token");
							guestSipServer = extra.getString("sip_svr");
						} 
						return 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return -1;
		}

		protected void onAuthResult(Integer result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result == 0) {
				// A sent code locks the phone field, enables the code field and starts a 60-second
				// wait shown on the button, such as '42s'. When the wait runs out, the code is
				// cleared, the phone becomes editable again, and a dialog offers to resend by
				// clicking the button again.
				if (mode == modeId) {
					btRespond.setClickable(false);
					passwordEditText.setEnabled(true);
					passwordEditText.requestFocus();
					accountEditText.setEnabled(false);
					smsTimer = new CountDownTimer(60000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							smsCountingDown = true;
							btRespond.setText((millisUntilFinished / 1000) + "s");
						}

						@Override
						public void onFinish() {
							smsCountingDown = false;
							btRespond.setText(getString(R.string.string_receive_sms));
							btRespond.setClickable(true);
							passwordEditText.setText("");
							accountEditText.setEnabled(true);
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							
							DialogHelper.showTwoButtonDialog(getActivity(), 0, getString(R.string.app_name),
									getString(R.string.error_cannot_receive_code), getString(R.string.resend),
									new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									btRespond.performClick();
								}
							}, getString(R.string.string_cancel), null);
						}
					}.start();
				} else if (mode == modeSms) {
					// The profile comes from vmeet_id and sip_svr. The token serves as both OAuth
					// and SIP password, so login then starts the SIP service without another token
					// request.
					String sipUid = buildSipAddress(vmeetId, sipServer);
                    accountSettings = AppEngine.getInstance().setConfigProfile(sipUid);

                    accountSettings.putString("OAUTH_PASS", authToken == null ? "" : authToken);
					accountSettings.putString("IDENTITY_PASSWORD", authToken);
					accountSettings.putString("IDENTITY_IMPI", vmeetId);
					accountSettings.putString("NETWORK_REALM", sipServer);

					accountSettings.commit();
					
					login();
				} else if (mode == modeGuest) {
					String sipUid = buildSipAddress(guestId, guestSipServer);

					accountSettings = AppEngine.getInstance().setConfigProfile(sipUid);
					accountSettings.putString("OAUTH_USER", guestId);
                    accountSettings.putString("OAUTH_PASS", authToken);
					accountSettings.putString("IDENTITY_PASSWORD", authToken);
					accountSettings.putString("IDENTITY_IMPI", guestId);
					accountSettings.putString("NETWORK_REALM", guestSipServer);

					accountSettings.commit();
	                login();
				}
			} else {				
				// Known server codes map to specific messages; anything else, including -1, shows
				// the unknown-error text with the code in brackets.
				String message = getString(R.string.error_unknown_error) + " (" + result + ")";
				if (result == 100) {
					message = getString(R.string.error_invalid_cipher);
				} else if (result == 200) {
					message = getString(R.string.error_invalid_verification);
				} else if (result == 300) {
					message = getString(R.string.error_invalid_user_or_sms_code);
				} else if (result == 400) {
					message = getString(R.string.error_user_not_found);
				} else if (result == 1000) {
					message = getString(R.string.error_auth_not_availabe);
				} else if (result == 3000) {
					message = getString(R.string.error_failed_access_auth);
				} else if (result == 4000) {
					message = getString(R.string.error_invalid_response_auth);
				} else if (result == 5000) {
					message = getString(R.string.error_sms_delivery_failure);
				}
				showAlert(null, message, getString(R.string.string_back));
			}
		}
	}

	/**
	 * Switches among the three modes and handles the code and sign-in buttons. A switch
	 * reconfigures both fields, setting hint, input type, length cap and watchers, and changes
	 * which mode links are visible.
	 */
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if(viewId == R.id.tvLoginAsGuest) {			
			loginMode = modeGuest;			
			tvForgotPassword.setVisibility(View.INVISIBLE);
			accountEditText.setHint(R.string.login_enter_name);			
			accountEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

			accountEditText.addTextChangedListener(accountWatcher);

			// Guest names have no length cap, and the second field takes a numeric meeting ID.
			accountEditText.setFilters(new InputFilter[]{});
			passwordEditText.setHint(R.string.login_enter_meeting_id);			
			passwordEditText.setEnabled(true);
			passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            signInButton.setText(R.string.join_button_text);
			btRespond.setVisibility(View.GONE);
			// Clearing the LEFT_OF rule lets the public-information text use the space of the
			// hidden forgot-password link; ID mode puts the rule back.
			RelativeLayout.LayoutParams txtPublicLp = (RelativeLayout.LayoutParams) txtPublicInfo.getLayoutParams();
			txtPublicLp.addRule(RelativeLayout.LEFT_OF, 0);
			txtPublicInfo.setLayoutParams(txtPublicLp);
			tvLoginAsGuest.setVisibility(View.GONE);
			tvLoginAsId.setVisibility(View.VISIBLE);
			tvLoginViaSMS.setVisibility(View.GONE);
		} else if (viewId == R.id.tvLoginViaSMS) {
            signInButton.setText(R.string.login);
			passwordEditText.setText("");
			accountEditText.setEnabled(true);
			accountEditText.setFilters(lengthFilters);
			btRespond.setVisibility(View.VISIBLE);
			tvForgotPassword.setVisibility(View.INVISIBLE);

			if (smsTimer != null) {
				smsTimer.cancel();
			}
			btRespond.setText(getString(R.string.string_receive_sms));
			btRespond.setClickable(true);
			loginMode = modeSms;
			signInButton.setEnabled(false);
			passwordEditText.addTextChangedListener(smsCodeWatcher);
			accountEditText.addTextChangedListener(smsPhoneWatcher);
			// The code field stays disabled until a code has been requested.
			passwordEditText.setEnabled(false);
			passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

			accountEditText.setHint(R.string.string_tip_phone_number);		
			accountEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			passwordEditText.setHint(R.string.string_auth_code);

			// Setting the same text again fires smsPhoneWatcher, so the code button is enabled or
			// disabled for a number already in the field.
			accountEditText.setText(accountEditText.getText().toString());
			UiHelper.moveCursorToEnd(accountEditText);
			
			// Clears the stored password, OAuth password, display name and identity of the current
			// profile before SMS sign-in.
			getCore().getConfigService().putString("IDENTITY_PASSWORD", "");
			getCore().getConfigService().putString("OAUTH_PASS", "");
			getCore().getConfigService().putString("IDENTITY_DISPLAY_NAME", "");
			getCore().getConfigService().putString("IDENTITY_IMPI", "");
			getCore().getConfigService().commit();

			RelativeLayout.LayoutParams txtPublicLp = (RelativeLayout.LayoutParams) txtPublicInfo.getLayoutParams();
			txtPublicLp.addRule(RelativeLayout.LEFT_OF, 0);
			txtPublicInfo.setLayoutParams(txtPublicLp);
			tvLoginViaSMS.setVisibility(View.GONE);
            tvLoginAsGuest.setVisibility(View.GONE);
			tvLoginAsId.setVisibility(View.VISIBLE);
			signInButton.setEnabled(isFormComplete());
		} else  if (viewId == R.id.tvLoginAsIdRight) {
			btRespond.setVisibility(View.GONE);
			tvForgotPassword.setVisibility(View.VISIBLE);
			loginMode = modeId;
			signInButton.setText(R.string.login);
			accountEditText.addTextChangedListener(accountWatcher);
			accountEditText.setFilters(lengthFilters);

			passwordEditText.addTextChangedListener(passwordWatcher);

			passwordEditText.setEnabled(true);
			passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			accountEditText.setHint(R.string.hint_momeetid);		
			accountEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			passwordEditText.setHint(R.string.hint_password);

			RelativeLayout.LayoutParams txtPublicLp = (RelativeLayout.LayoutParams) txtPublicInfo.getLayoutParams();
			txtPublicLp.addRule(RelativeLayout.LEFT_OF, tvForgotPassword.getId());
			txtPublicInfo.setLayoutParams(txtPublicLp);
			tvLoginViaSMS.setVisibility(View.VISIBLE);
			tvLoginAsGuest.setVisibility(View.VISIBLE);
			tvLoginAsId.setVisibility(View.GONE);
			signInButton.setEnabled(isFormComplete());
		} else if ( viewId == R.id.btTimer) {
			// The code button requests an SMS code through LoginTask's modeId path.
			startAuthentication(modeId);
		} else if (viewId ==  R.id.screen_splash_button_sigin){
			hideCredentialKeyboard();
			if (loginMode == modeId) {
				if (validateInputs()) {
					submitLogin();
				}
			} else if (loginMode == modeSms) {
				startAuthentication(modeSms);
			} else if (loginMode == modeGuest) {
				// A guest join does nothing without a network.
				if(!NetworkUtils.isNetworkAvailable(context)) return ;
				String name = accountEditText.getText().toString();
				String meetingId = passwordEditText.getText().toString();
				loginAsGuest(name, meetingId);
			}
		}
	}

    /**
     * Asks the server for a guest identity for the named meeting. Code 0 stores the returned user,
     * password and SIP server in a new profile, records the meeting in history, and signs in
     * directly. Codes 110 to 140 show why the meeting can't be joined, while other codes and JSON
     * errors do nothing visible.
     */
    private void loginAsGuest(final String name, final String meetingId) {
        AsyncTask guestInfoTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchGuestInfo((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleGuestInfo((JSONObject) result);
            }

            protected JSONObject fetchGuestInfo(String... params) {

				JSONObject data = serverApi.fetchSync(name, meetingId);

                if (data != null) {
                    return data;
                }
                return null;
            }

            protected void handleGuestInfo(JSONObject data) {
                if (data != null && data.has("code")) {
                    try {
                        int code = data.getInt("code");
                        switch (code) {
                            case 0:
                                String sipServer = data.getString("sip_svr");
								String sipUid = buildSipAddress(data.getString("user_id"), sipServer);
								accountSettings = AppEngine.getInstance().setConfigProfile(sipUid);

								accountSettings.putString("IDENTITY_IMPI", data.getString("user_id"));
								accountSettings.putString("IDENTITY_PASSWORD", data.getString("user_passwd"));
								accountSettings.putString("NETWORK_REALM", sipServer);

								accountSettings.commit();
                                meeting = MeetingApi.parseMeeting(data.getJSONObject("meeting"));
                                AppEngine.getInstance().getHistoryManager()
                                        .applyMeetingAction(meeting, "add");
                                // true skips the token step; user_passwd has just been stored as
                                // the SIP password.
                                startLogin(true);
                                break;
                            case 110:
                                UiHelper.showToastById(context, R.string.meeting_not_exists, Toast.LENGTH_SHORT);
                                break;
                            case 120:
                                UiHelper.showToastById(context, R.string.meeting_closed, Toast.LENGTH_SHORT);
                                break;
                            case 130:
                                UiHelper.showToastById(context, R.string.meeting_not_started, Toast.LENGTH_SHORT);
                                break;
                            case 140:
                                UiHelper.showToastById(context, R.string.out_of_guest_account, Toast.LENGTH_SHORT);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
		AsyncTaskUtil.executeParallel(guestInfoTask,new String[] { });
	}
	
	/**
	 * Enables the code button once the number is longer than 9 characters, or 5 in test mode, and
	 * greys it out otherwise; an 11-digit number qualifies and a 9-digit one does not. The
	 * isEnabled checks avoid repeating the same change on every keystroke.
	 */
	private TextWatcher smsPhoneWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			int minLength = !AppConfig.isTestMode() ? 9 : 5;
			boolean valid = s.toString().length() > minLength;

			if (valid && !btRespond.isEnabled()) {
				btRespond.setEnabled(true);
				btRespond.setTextColor(getActivity().getResources().getColor(R.color.app_main_color));
			} else if (!valid && btRespond.isEnabled()){
				btRespond.setEnabled(false);
				btRespond.setTextColor(getActivity().getResources().getColor(android.R.color.darker_gray));
			}
		}
	};
	
	/**
	 * Turns the sign-in button on at 4 or more code characters and off below, without consulting
	 * isFormComplete.
	 */
	private TextWatcher smsCodeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		
		@Override
		public void afterTextChanged(Editable s) {			
			final int valid = s.toString().length() >= 4 ? 1 : 0;
			if (valid == 1 && !signInButton.isEnabled()) {
				signInButton.setEnabled(true);
			} else if (valid != 1 && signInButton.isEnabled()){
				signInButton.setEnabled(false);
			}
		}
	};

	/**
	 * Rechecks the form after each account edit; the check is posted with runOnUiThread.
	 */
	private TextWatcher accountWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					signInButton.setEnabled(isFormComplete());
				}
			});
		}
	};
	
	private TextWatcher captchaWatcher = new TextWatcher() {	
		private final String pattern = "[a-zA-Z0-9]+";
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {				
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			signInButton.setEnabled(isFormComplete());
		}
	};

	/**
	 * Rejects an inserted chunk whole if any character is not a letter or digit; returning null
	 * keeps the input unchanged. Pasting 'ab-1' inserts nothing. isLetterOrDigit also accepts
	 * non-Latin letters.
	 */
	InputFilter alphanumericFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (!Character.isLetterOrDigit(source.charAt(i))) {
					return "";
				}
			}
			return null;
		}
	};

	private InputFilter[] lengthFilters;	
	
	/**
	 * Allows only letters, digits and _@#$%&+()*?- in the password. When the text fails the
	 * pattern, its last character is deleted. That edit runs this watcher again, so pasting
	 * 'ab!cd' is trimmed to 'ab'.
	 */
	private TextWatcher passwordWatcher = new TextWatcher() {		

		private final String pattern = "[a-zA-Z0-9_@#$%&+()*?-]+";
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {				
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			final String input = s.toString();
			final int length = input.length();
			if(length > 0)
			{
				// drop the last typed character if it isn't allowed
				if (!Pattern.matches(pattern, input)) {
					s.delete(length - 1, length);
				}
			}
			signInButton.setEnabled(isFormComplete());
		}
	};
	/**
	 * backPressed suppresses the switching warning after a back press; smsCountingDown is true
	 * while the SMS wait runs and is read by shouldDismissDialog.
	 */
	private boolean backPressed = false;
	private boolean smsCountingDown = false;

	private final SipService sipService;
	private View tvForgotPassword;
	private TextView tvLoginAsId;
	private TextView tvLoginAsGuest;
	private TextView txtPublicInfo;
	private CheckBox cbxPublicInfo;
	private TextView tvLoginViaSMS;
	/**
	 * Client for the OAuth server calls used here: token requests, the captcha URL and guest
	 * meeting lookup.
	 */
	private OAuthClient serverApi = new OAuthClient();

	/**
	 * Prefixes a zero to a numeric ID that doesn't start with one, so '12345' becomes '012345'.
	 * Empty, zero-led, non-positive or non-numeric input such as 'user@x' comes back unchanged,
	 * and so do numbers too long for a long, because parsing throws.
	 */
	protected static String normalizePhoneNumber(String phoneNumber)
	{
		try {
			if (phoneNumber.length() > 0) {
				if (!phoneNumber.startsWith("0")) {
					if (Long.parseLong(phoneNumber) > 0) {
						return "0" + phoneNumber;
					} else return phoneNumber;
				} else return phoneNumber;
			}
		} catch (NumberFormatException e) {
        }
		return phoneNumber;
	}

	protected static String buildSipAddress(String impi, String networkRealm)
	{
		String username = normalizePhoneNumber(impi);
		if (username.indexOf("@") >= 0) return username;
		return username + "@" + networkRealm;
	}

	/**
	 * Starts tracking the keyboard height from the root view of the icon's window.
	 */
	private void initKeyboardWatcher() {
		ImageView sp = (ImageView)findViewById(R.id.application_icon);
		watchKeyboardHeight(sp.getRootView());
	}

	/**
	 * On each layout pass, estimates the soft keyboard height as root height minus visible frame
	 * height minus status and navigation bar heights. It saves the value under 'height' in the
	 * 'keyboard' preferences only when above 100 px, so layouts without a keyboard are not stored.
	 * Root 1920, visible 1000, status bar 60 and no navigation bar give 860.
	 */
	private void watchKeyboardHeight(final View parentLayout) {        

        parentLayout.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Rect windowVisibleDisplayFrame = new Rect();
                    parentLayout.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                    final int rootHeight = parentLayout.getRootView().getHeight();
                    ScreenSize screenInfo = UiHelper.getScreenInfo(context);
                    final int currentKeyboardHeight = rootHeight
                            - (windowVisibleDisplayFrame.bottom - windowVisibleDisplayFrame.top)
                            - screenInfo.statusBarHeight - getNavigationBarHeight();

                    // remember the soft keyboard height
                    if (currentKeyboardHeight > 100) {
                        SharedPreferences.Editor editor = getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit();
                        editor.putInt("height", currentKeyboardHeight);
                        editor.commit();
                    }
                }
            });
	}
	

	/**
	 * Counts an on-screen navigation bar only when the device has neither a hardware back key nor
	 * a permanent menu key, and then reads the system navigation_bar_height dimension; otherwise
	 * returns 0.
	 */
	public int getNavigationBarHeight() {
		boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		if(!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && !hasMenuKey) {
			//The device has a navigation bar
			int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				return getResources().getDimensionPixelSize(resourceId);
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Persists the lockout start time; resetFailureCounter stores 0 instead, which
	 * checkFailureLock reads as expired.
	 */
	private void startFailureCounter() {
		setCounterStart(false);
	}

	private void resetFailureCounter() {
		setCounterStart(true);
	}
	
	private void setCounterStart(boolean reset) {
		PreferenceBuilder.PreferenceEditor ed = preferences.edit();
		long startTime = System.currentTimeMillis();
		ed.putLong("start_counter_time", reset ? 0 : startTime);
		ed.commit();
	}
	
	/**
	 * With a stored start of 0 this returns the current epoch time, far above 60000, so no lockout
	 * is active.
	 */
	private long elapsedSinceCounterStart() {
		long startTime = preferences.getLong("start_counter_time", 0);
		long endTime = System.currentTimeMillis();
		return endTime - startTime;
	}

	/**
	 * Called at start-up. An expired or absent lockout is cleared, and a running one reopens its
	 * dialog for the remaining time, so a lockout 20 s old gives a 40 s countdown. Returns whether
	 * a lockout is active.
	 */
	private boolean checkFailureLock() {
		long elapsedTime = elapsedSinceCounterStart();
		boolean expired = isLockExpired(elapsedTime);
		if(expired) 
		{
			resetFailureCounter();
		} 
		else 
		{
			startFailureCountdown(elapsedTime);
		}
		return !expired;
	}

	private void showFailureLockDialog() {
		startFailureCountdown(0);
	}
	
	/**
	 * Shows a non-cancelable dialog counting down the rest of the 60-second lockout; its only
	 * button cancels the countdown and exits the screen. When the countdown ends, the dialog
	 * closes and the stored start is cleared.
	 */
	private void startFailureCountdown(long elapsedTime) {
		loginFailureDialog = new ProgressDialog(this);
		loginFailureDialog.setTitle(getString(R.string.notice));
		loginFailureDialog.setCancelable(false);
		loginFailureDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.string_exit),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            	failureCountdown.cancel();
            	finish();
            }
        });
		failureCountdown = new CountDownTimer(60000 - elapsedTime, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				long seconds = millisUntilFinished / 1000;
				loginFailureDialog.setMessage(String.format(getString(R.string.string_times_over_login_failure), String.valueOf(seconds)));
			}

			@Override
			public void onFinish() {		
				if(!isFinishing() && loginFailureDialog.isShowing())
				{
					loginFailureDialog.dismiss();
				}
				resetFailureCounter();
			}
		};
		
		// A fresh lockout starts at once; a resumed one is posted to the account field, so start
		// and show happen after onCreate has returned.
		if(elapsedTime == 0)
		{
			failureCountdown.start();			
			if(!isFinishing())
			{
				loginFailureDialog.show();
			}
		}
		else
		{		
			accountEditText.post(new Runnable() {
				@Override
				public void run() {
					failureCountdown.start();
					if(!isFinishing())
					{
						loginFailureDialog.show();
					}
				}
			});	
		}
	}

	/**
	 * 60 seconds, the same length that startFailureCountdown counts down from.
	 */
	private boolean isLockExpired(long elapsedTime) {
		return elapsedTime >= 60000;
	}
	
	/**
	 * Tells onWindowFocusChanged whether a dialog of this screen accounts for the lost focus: a
	 * showing progress, general or lockout dialog, or a case from shouldDismissDialog.
	 */
	private boolean isBlockingDialogShowing(boolean hasFocus) {
		if (progressDialog != null && progressDialog.isShowing()) {
			return true;
		}
		if (shouldDismissDialog(hasFocus)) {
			return true;
		} else if (dialog != null && dialog.isShowing()) {
			return true;
		} else if(loginFailureDialog != null && loginFailureDialog.isShowing())
		{
			return true;
		}
		return false;
	}

	Dialog airplaneDialog;

	/**
	 * The literal modes 0, 1 and 2 match modeId, modeSms and modeGuest. In ID mode, a progress
	 * dialog that has closed while focus is lost counts once and is then set to null so later
	 * calls ignore it. SMS mode does the same outside the code countdown and counts the airplane
	 * dialog while airplane mode is on. Guest mode never counts.
	 */
	private boolean shouldDismissDialog(boolean hasFocus) {
		if(loginMode == 0) {
			if (progressDialog != null && !progressDialog.isShowing() && !hasFocus) {
				progressDialog = null;
				return true;
			}
		}
		else if(loginMode == 1) {
			if (UiHelper.isAirplaneModeOn(this)) {
				if (airplaneDialog != null && airplaneDialog.isShowing()) {
					return true;
				}
			}
			else {
				if (!smsCountingDown && (progressDialog != null && !progressDialog.isShowing() && !hasFocus)) {
					progressDialog = null;
					return true;
				}
			}
		}
		else if(loginMode == 2) {
			
		}
		return false;
	}

	/**
	 * Returns true for installed system packages and for this app's own package; an unknown or
	 * empty name gives false.
	 */
	private boolean isTrustedPackage(String packageName) {
		boolean result = false;
		ApplicationInfo ai;
		try {
			ai = getPackageManager().getApplicationInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			ai = null;
		}
		if (ai != null) {
			boolean systemPackage = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
			result = systemPackage || packageName.equals(NgnApplication.getContext().getPackageName());
		}
		return result;
	  }

	/**
	 * Class of the top activity of the most recent task; returns an empty string on any failure,
	 * which never matches this screen.
	 */
	private String getTopActivityClass() {
		String inActivityName = "";
		try {
			List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
			inActivityName = taskInfo.get(0).topActivity.getClassName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inActivityName;
	}

	/**
	 * Package of the top activity of the most recent task; returns an empty string on any failure,
	 * which makes isTrustedPackage return false.
	 */
	private String getTopPackageName() {
		String packageName = "";
		try {
			List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
			packageName = taskInfo.get(0).topActivity.getPackageName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageName;
	}

}
