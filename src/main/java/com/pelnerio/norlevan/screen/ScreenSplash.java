/*
 * Runs the launch screen: it picks a flavor layout, optionally blocks on a package-signature
 * check, starts the core engine off the main thread, and then routes to home, sign-in, a guest
 * account or a third-party command. A broadcast receiver joins the steps, reacting to the native
 * engine-state event and to SIP registration events. When the launch intent carries action 17 with
 * a non-empty "uri", the URI is parsed into requestData, which drives authentication, meeting
 * lookup and the final screen. Background work (OAuth token, guest account, meeting lookup) runs
 * in parallel AsyncTasks whose results come back on the main thread and end in showRegisterError,
 * showLoginError or navigation.
 */
package com.pelnerio.norlevan.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.NativeService;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.feature.OAuthClient;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.LogUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.SipService;
import org.norlevan.ngn.services.impl.ConfigServiceImpl;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.utils.DebugLog;

public class ScreenSplash extends BaseScreen {
	private static String CLASS_NAME = ScreenSplash.class.getCanonicalName();

	/**
	 * Registered in onCreate only after the signature and network checks pass, so it can still be
	 * null in onDestroy.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Counts non-blocking registration failures; showRegisterError stops showing dialogs once it
	 * passes 3.
	 */
	private int failedTimes = 0;
	/**
	 * 20-second watchdog, started only for normal launches; it is cancelled when a registration
	 * error dialog replaces it and in onDestroy.
	 */
	private CountDownTimer timeoutTimer;
	/**
	 * Time the engine start thread was launched, used to keep the splash visible for at least one
	 * second.
	 */
	private long startTime;

	// variables for third party app integration
	private Bundle requestData;
	private OAuthClient authClient;

	/**
	 * Set by the first engine-started broadcast so that repeated broadcasts do not call end()
	 * twice.
	 */
	AtomicBoolean engineStarted = new AtomicBoolean(false);
	/**
	 * Guards onRegistered so IM login and navigation happen once even if REGISTRATION_OK arrives
	 * more than once.
	 */
	AtomicBoolean sessionStarted = new AtomicBoolean(false);
	boolean handled = false;

	/**
	 * Set while authenticate() stops the native service; engine-state broadcasts are ignored until
	 * the following unregistration event.
	 */
	boolean nativeStartPending = false;
	private final boolean ready = true;
	private boolean skipRegistration = false;
	private final SipService sipController;
	private final SettingsStore config;

	/**
	 * Service references are taken from the core at construction, before onCreate, so getCore()
	 * must already be usable then.
	 */
	public ScreenSplash() {
		super(SCREEN_TYPE.SPLASH_T, CLASS_NAME);
		sipController = getCore().getSipService();
		config = getCore().getConfigService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LogUtils.logBundle(this, getIntent().getExtras());

		int layoutId = R.layout.screen_splash;
		// Flavor checks run in order and the first match wins; with no match the default splash
		// layout stays.
		if (EsfpProject.isBrandedFlavor()) {
			layoutId = R.layout.cm_screen_splash;
		} else if (EsfpProject.isOperatorFlavor()) {
			layoutId = R.layout.screen_splash_ocn;
		} else if (EsfpProject.isCarrierFlavor()) {
			layoutId = R.layout.screen_splash_viettel;
		} else if (EsfpProject.isPartnerFlavor()) {
			layoutId = R.layout.screen_splash_lisa;
		}
		setContentView(layoutId);

		// The check only runs when AppConfig reports the feature disabled; then a mismatching
		// signature leaves a non-cancelable dialog whose only button ends the process, and no
		// engine or receiver is started.
		if (AppConfig.isFeatureDisabled() && !isSignatureValid()) {
			// show warning then exit
			dialog = DialogHelper.showTwoButtonDialog(this,
					0,
					getString(R.string.string_warning),
					getString(R.string.warning_recompiled_version),
					getString(R.string.string_exit),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
							System.exit(0);
						}
					}, null, null);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			return;
		}

		// Without a network the dialog's button finishes the activity, and setup stops here.
		boolean valid = checkNetwork(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		if (!valid) {
			return;
		}

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				LogUtils.logError("SPLASH RECEIVED ACTION = " + action);
				// Engine-state event: "started" true leads to end(), false leads to the login
				// error.
				if (action.equals(NativeService.stateEventAction)) {
					if (!nativeStartPending) {
						boolean started = intent.getBooleanExtra("started", false);
						if (started) {
							if (engineStarted.get()) {
								return;
							}
							engineStarted.set(true);
							// Keeps a minimum one-second splash: if the engine reports after 300
							// ms, end() is posted 700 ms later; after 1000 ms or more it runs at
							// once.
							long duration = System.currentTimeMillis() - startTime;
							if (duration < 1000) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										end();
									}
								}, 1000 - duration);
							} else {
								end();
							}
						} else {
							showLoginError();
						}
					}
				} else if (action.equals(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT)) {
					NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					NgnRegistrationEventTypes type = args.getEventType();
					LogUtils.logError("SPLASH REGISTRATION changed with type = " + type.name() + ", phrase=" + args.getPhrase() + ", sipcode=" + args.getSipCode() + ", ok?" + sipController.isRegistered());
					DebugLog.logSip("SPLASH REGISTRATION changed with type = " + type.name() + ", phrase=" + args.getPhrase() + ", sipcode=" + args.getSipCode() + ", ok?" + sipController.isRegistered() + ", failedTimes=" + failedTimes);
					if (type == NgnRegistrationEventTypes.REGISTRATION_OK) {
						onRegistered();
					} else if (type == NgnRegistrationEventTypes.UNREGISTRATION_OK) {
						LogUtils.logError("SPLASH received UNREGISTRATION_OK...");
						// Reached after authenticate() stopped the native service for a
						// third-party launch; navigation then carries out the requested command.
						if (isThirdPartyLaunch()) {
							finishAndNavigate();
						} else if (skipRegistration) {
							// skip registration!
							finishAndNavigate();
						}
					} else if (type == NgnRegistrationEventTypes.REGISTRATION_NOK) {
						short code = args.getSipCode();
						// A SIP code of -1 means the numeric error is in the phrase text, which is
						// parsed as an int and fails with NumberFormatException if it is not a
						// number.
						if (code == -1) {
							showRegisterError(Integer.valueOf(args.getPhrase()));
						} else {
							showRegisterError(code);
						}
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NativeService.stateEventAction);
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		UiHelper.registerAppReceiver(this, receiver, intentFilter);

		final AppEngine engine = getCore();
		if (!engine.isStarted()) {
			// engine.start() runs on its own max-priority thread; its result comes back through
			// the engine-state broadcast handled above.
			Thread engineStartThread = new Thread() {
				@Override
				public void run() {
					setName("Engine Start Thread");
					engine.start();
				}
			};
			engineStartThread.setPriority(Thread.MAX_PRIORITY);
			engineStartThread.start();
			// Set after the thread starts, so the measured duration includes thread start-up.
			startTime = System.currentTimeMillis();
		} else {
			// engine already running: continue after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					end();
				}
			}, 1000);
		}

		// Third-party launches skip the watchdog and instead decode their URI now, before end()
		// can run and read requestData.
		if (!hasExternalUri()) {
			// timeout counter: show the login error if the engine hasn't reported within 20 seconds
			if (timeoutTimer == null) {
				timeoutTimer = new CountDownTimer(20 * 1000, 1000) {
					@Override
					public void onFinish() {
						showLoginError();
					}

					@Override
					public void onTick(long millisUntilFinished) {
						// do nothing
					}
				};
			}
			timeoutTimer.start();
		} else {
			readThirdPartyExtras();
		}
	}

	private String buildServerUrl(String server, boolean isHttp, boolean includePort) {
		if (TextUtils.isEmpty(server)) return "";
		boolean useHttp = isHttp;
		if (isHttp) {
			useHttp = server.startsWith("https");
		} else {
			useHttp = config.getBooleanOrDefault("NETWORK_USE_HTTPS", false);
		}
		// remove prefix
		if (server.startsWith("https://")) {
			server = server.substring(8);
		} else if (server.startsWith("http://")) {
			server = server.substring(7);
		}
		server = (useHttp ? "https://" : "http://") + server;
		if (!includePort) {
			int idx = server.lastIndexOf(":");
			if (idx > 0) {
				String portStr = server.substring(idx + 1);
				int port = -1;
				try {
					port = Integer.parseInt(portStr);
				} catch (NumberFormatException e) {}
				if (port > 0) {
					server = server.substring(0, idx);
				}
			}
		}
		return server;
	}

	/**
	 * Chooses where to go once the engine is up; every branch either navigates, starts an async
	 * step that navigates later, or shows an error.
	 */
	private void end() {
		LogUtils.logError("SPLASH @end()");
		final String impi = config.getStringOrDefault("IDENTITY_IMPI", "");
		String server = (String) ConfigServiceImpl.getValue("OAUTH_SERVER", "");
		Log.e("mon3rd", "server = " + server);
		server = buildServerUrl(server, false, false);
		boolean backToSignin = false;
		if (isThirdPartyLaunch()) {
			// hasCredentials() is evaluated first, so isLoggedInWithExtraAccount() only runs when
			// uid and password are non-empty.
			boolean needAuthentication = hasCredentials() && !isLoggedInWithExtraAccount();
			LogUtils.logError("SPLASH(3rd) @end(), needAuthentication=" + needAuthentication + ", sip registered ? " + sipController.isRegistered());
			// Different credentials with any command except "login" trigger re-authentication even
			// if SIP is already registered; for "login" that waits for the not-registered branch
			// below.
			if (needAuthentication && !requestData.getString("command").equals("login")) {
				authenticate(isThirdPartyLaunch());
			} else if (!sipController.isRegistered()) {
				if (AppEngine.isLoggedIn()) {
					finishAndNavigate();
				} else if (needAuthentication) {
					authenticate(isThirdPartyLaunch());
				} else if ("join".equals(requestData.getString("command"))) {
					loadMeetingInfo(requestData.getString("meeting_id"), true);
				} else if (EsfpProject.isGuestLoginFlavor()) {
					requestGuestAccount();
				} else {
					finish();
					launchScreenWithExtras(ScreenSignIn.class, requestData);
				}
			} else {
				handleThirdPartyCommand();
			}
		} else {
			LogUtils.logError("SPLASH(3rd) @end() just do as normal Norlevan was doing :D ");
			if (!AppEngine.isLoggedIn()) {
				backToSignin = true;
			} else {
				finishAndNavigate();
			}
		}
		// Normal launches without a logged-in user get a guest account on guest flavors and the
		// sign-in screen otherwise, keeping the launch extras.
		if (backToSignin) {
			if (EsfpProject.isGuestLoginFlavor()) {
				requestGuestAccount();
			} else {
				finish();
				launchScreenWithExtras(ScreenSignIn.class, getIntent().getExtras());
			}
		}
	}

	/**
	 * Undoes what onCreate set up; the null check covers launches that returned before the
	 * receiver was made.
	 */
	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Final error for engine failure, watchdog expiry or guest-account failure; its one button
	 * ends the process.
	 */
	private void showLoginError() {
		dialog = DialogHelper.showTwoButtonDialog(this,
				0,
				getString(R.string.app_name),
				getString(R.string.login_error),
				getString(R.string.string_exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						System.exit(0);
					}
				}, null, null);
		// Guarded because the helper's returned dialog may be unusable, for example if the
		// activity is already finishing.
		try {
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Empty so the back key cannot leave the splash while startup is in progress.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	/**
	 * Finishes first, then either runs the third-party command or opens home with the original
	 * launch extras.
	 */
	private void finishAndNavigate() {
		finish();
		if (hasExternalUri()) {
			handleThirdPartyCommand();
		} else {
			startHomeScreen(getIntent().getExtras());
		}
	}

	/**
	 * Maps a registration or API error code to a message. Codes of 10000 and up are API codes
	 * offset by 10000: 10300 and 10400 mark blocking failures, others use the generic message.
	 * Codes 0 to 1000 are SIP codes, where 401 is blocking. Any other value is used directly as a
	 * string resource id. Example: 10995 becomes 995, the generic message with " (995)" appended.
	 */
	private void showRegisterError(int registerCode) {
		LogUtils.logError("SPLASH @stopRegister() code = " + registerCode);
		DebugLog.logSip("SPLASH @stopRegister code=" + registerCode + ", failedTimes=" + failedTimes);
		boolean blocked = false;
		int messageId = R.string.string_register_authorization_failed;
		if (registerCode >= 10000) {
			registerCode -= 10000;
			if (registerCode == 300 || registerCode == 400) {
				blocked = true;
			} else {
				messageId = R.string.string_register_failed;
			}
		} else if (registerCode <= 1000 && registerCode >= 0) {
			if (registerCode == 401) {
				blocked = true;
			} else {
				messageId = R.string.string_register_failed;
			}
		} else {
			messageId = registerCode;
		}

		String message = getString(messageId);
		if (registerCode >= 990 && registerCode <= 999) {
			message += (" (" + registerCode + ")");
		}
		// Only non-blocking failures are counted: the first three show a dialog, and from the
		// fourth on the method returns without one.
		if (!blocked) {
			failedTimes++;
			if (failedTimes >= 3) {
				if (failedTimes > 3) return;
			}
		}

		// cancel the counter since we can show an error message here
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		DebugLog.logSip("NATIVE @unregister splash 2");
		dialog = DialogHelper.showTwoButtonDialog(this,
				0,
				getString(R.string.app_name),
				message,
				getString(R.string.string_yes_dialog),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Clearing the stored logged-in user makes later launches treat the app as
						// signed out.
						AppEngine.getDefaultConfigService().putString("GLOBAL_GENERAL_LOGGEDIN_USER", "", true);
						finish();
						launchScreenWithExtras(ScreenSignIn.class, getIntent().getExtras());
					}
				}, null, null);
		try {
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on REGISTRATION_OK: stops the engine, starts IM login with the core's stored identity
	 * and moves to the next screen.
	 */
	private void onRegistered() {
		if (sessionStarted.get()) return;
		sessionStarted.set(true);

		AppEngine.getInstance().stopEngine(false);
		String impi = getCore().getImpi();
		String password = getCore().getPassword();
		IMService.startLogin(this, impi, password);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String mcuId = extras.getString("mcc_id");
			int action = extras.getInt("action", 0);
			// A launch with action 8 and an "mcc_id" is rewritten to action 9 with that id as
			// "meetingId" before home is opened.
			if (action == 8 && !TextUtils.isEmpty(mcuId)) {
				extras.putInt("action", 9);
				extras.putString("meetingId", mcuId);
			}
		} else {
			extras = new Bundle();
		}
		// Marks the extras so the home screen knows it was reached right after login.
		extras.putBoolean("login", true);

		// The crash-report identity is the IMPI plus "@" and the configured realm.
		String crashId = impi + "@" + getCore().getConfigService().getStringOrDefault("NETWORK_REALM", "");
		Crashlytics.c(crashId);

		if (isThirdPartyLaunch()) {
			handleThirdPartyCommand();
		} else {
			finish();
			startHomeScreen(extras);
		}
	}

	/**
	 * Null extras are allowed; home then opens with none.
	 */
	private void startHomeScreen(Bundle extras) {
		Intent homeIntent = new Intent(this, ScreenHome.class);
		if (extras != null) {
			homeIntent.putExtras(extras);
		}
		startActivity(homeIntent);
	}

	/**
	 * Hashes the first signing certificate with SHA and compares its hex form with three string
	 * resources. BigInteger.toString(16) drops leading zeros, so the stored strings must be
	 * written the same way; any exception counts as invalid.
	 */
	private boolean isSignatureValid() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(signatures[0].toByteArray());

			String hash = new BigInteger(1, md.digest()).toString(16);
			if (hash.equals(getString(R.string.angel_1)) ||
					hash.equals(getString(R.string.angel_2)) ||
					hash.equals(getString(R.string.angel_3))) {
				return true;
			}

			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * True only for action 17 with a non-empty "uri" extra; the other launch-routing methods
	 * depend on this test.
	 */
	private boolean hasExternalUri() {
		int action = getIntent().getIntExtra("action", 0);
		if (action == 17) {
			return !TextUtils.isEmpty(getIntent().getStringExtra("uri"));
		}
		return false;
	}

	//--------------------------------------------------------------------------
	// Code from here is for 3rd party development
	private boolean isThirdPartyLaunch() {
		int action = getIntent().getIntExtra("action", 0);
		if (action == 17) {
			return !TextUtils.isEmpty(getIntent().getStringExtra("uri"));
		}
		return false;
	}

	/**
	 * Requests an OAuth token and on success writes a new config profile keyed by the SIP address.
	 * With useExtraServer the server, port and credentials come from requestData; otherwise from
	 * stored OAUTH_* settings, with the realm as fallback server.
	 */
	private void authenticate(boolean useExtraServer) {
		authClient = new OAuthClient();
		final String server;
		final String username;
		final String password;
		if (useExtraServer) {
			String tmpServer = requestData.getString("server");
			String[] tmps = splitServerPort(tmpServer);
			server = tmps[0];
			// splitServerPort always returns the port as a decimal string, so parsing here cannot
			// fail; a port of 0 leaves the client's default port.
			int port = Integer.parseInt(tmps[1]);
			username = requestData.getString("uid");
			password = requestData.getString("password");
			LogUtils.logError("SPLASH @authenticate #1 server= " + server + ", "
					+ "port=" + port + ", id=" + username + ", pass=***" + ", extraServer=" + tmpServer);
			if (port > 0) {
				authClient.serverPort = port;
			}
			authClient.serverUrl = server;
		} else {
			username = getCore().getConfigService().getStringOrDefault("OAUTH_USER", "");
			password = getCore().getConfigService().getStringOrDefault("OAUTH_PASS", "");
			String serverUrl = AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", "");
			String realm = getCore().getConfigService().getStringOrDefault("NETWORK_REALM", "realm.example");
			if (TextUtils.isEmpty(serverUrl)) {
				serverUrl = realm;
			}
			server = serverUrl;
			LogUtils.logError("SPLASH @authenticate #2 server= " + serverUrl + ", id=" + username + ", pass=***");
		}

		// The arguments array supplies server, username and password in that order, matching
		// requestToken's parameters.
		AsyncTaskUtil.executeParallel(new AsyncTask<String, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... params) {
				return requestAuth(params);
			}

			@Override
			protected void onPostExecute(JSONObject jsonObject) {
				handleAuthResponse(jsonObject);
			}

			protected void handleAuthResponse(JSONObject jsonObject) {
				super.onPostExecute(jsonObject);
				if (!EsfpProject.RELEASE_BUILD) {
					Log.e("serverinfo", "Authentication response > " + (jsonObject == null ? "null" : jsonObject.toString()));
				}
				if (jsonObject == null) {
					showRegisterError(0);
					return;
				}
				// A response lacking any of token, vmeet_id or sip_svr counts as a failure; a
				// non-zero api_code is offset by 10000 so showRegisterError treats it as an API
				// code.
				if (!jsonObject.has("token") || !jsonObject.has("vmeet_id") || !jsonObject.has("sip_svr")) {
					int errcode = 0;
					try {
						errcode = jsonObject.getInt("api_code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (errcode != 0) {
						showRegisterError(10000 + errcode);
					} else {
						showRegisterError(0);
					}
					return;
				}

				AppEngine appEngine = AppEngine.getInstance();
				appEngine.getConfigService();

				try {
					String token = jsonObject.getString("token");
					String vmeetid = jsonObject.getString("vmeet_id");
					String sipSvr = jsonObject.getString("sip_svr");
					String sipAddress = ScreenSignIn.buildSipAddress(vmeetid, sipSvr);
					String chatServer = jsonObject.has("chat_server") ? jsonObject.getString("chat_server") : "";
					String stunServer = jsonObject.has("stun_servers") ? jsonObject.getString("stun_servers") : "";
					String turnServer = jsonObject.has("turn_servers") ? jsonObject.getString("turn_servers") : "";
					String[] hostAndPort = ScreenSignIn.parseSipServer(jsonObject);
					String ntpServer = jsonObject.has("ntp_server") ? jsonObject.getString("ntp_server") : "";

					// config service
					SettingsStore config = appEngine.setConfigProfile(sipAddress);
					config.putString("IDENTITY_DISPLAY_NAME", sipAddress);
					config.putString("OAUTH_PASS", password);
					config.putString("IDENTITY_PASSWORD", token);
					config.putString("IDENTITY_IMPI", vmeetid);
					String checkHost;
					if (hostAndPort.length == 2) {
						checkHost = hostAndPort[0];
					} else {
						checkHost = sipSvr;
					}
					config.putString("NETWORK_REALM", checkHost);
					if (hostAndPort.length == 2) {
						config.putString("NETWORK_PCSCF_PORT", hostAndPort[1]);
					}
					if (!TextUtils.isEmpty(chatServer)) {
						String host = chatServer;
						// With several chat servers separated by ";", only the first is stored.
						if (chatServer.contains(";")) {
							String[] chatServers = chatServer.split(";");
							host = chatServers[0];
						}
						config.putString("CHAT_SERVER", host);
					}
					if (!TextUtils.isEmpty(stunServer)) {
						config.putString("CUSTOM_STUN_SERVER", stunServer);
					}
					config.putString("MISC_TURN_SERVER", turnServer);
					NgnSipService.setTurnServers(turnServer);
					config.putString("MISC_NTP_SERVER", ntpServer);

					// The OAuth server is stored without a scheme, the same form
					// isLoggedInWithExtraAccount compares against the URI's "server" value.
					String appServer = server;
					if (appServer.startsWith("https://")) {
						appServer = appServer.substring(8);
					} else if (appServer.startsWith("http://")) {
						appServer = appServer.substring(7);
					}
					config.putString("OAUTH_SERVER", appServer);
					config.commit();

					LogUtils.logError("SPLASH AUTHENTICATION ok, SIP REGISTERED ? " + sipController.isRegistered());
					// If SIP is still registered for a third-party launch, the native service is
					// stopped and navigation waits for UNREGISTRATION_OK in the receiver.
					if (sipController.isRegistered()) {
						if (hasExternalUri()) {
							nativeStartPending = true;
							DebugLog.logSip("NATIVE @unregister splash 1");
							NativeService.stopNow(ScreenSplash.this);
						}
					} else {
						finishAndNavigate();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showRegisterError(0);
				}
			}

			protected JSONObject requestAuth(String... params) {
				return authClient.requestToken(params[0], params[1], params[2]);
			}
		}, new String[]{server, username, password});
	}

	/**
	 * Looks up a meeting by id in the background and opens sign-in/guest login (backToSignin) or
	 * home with a "join" command and the meeting attached.
	 */
	private void loadMeetingInfo(final String meetingId, final boolean backToSignin) {
		LogUtils.logError("SPLASH @getMeetingInfoFromServer: " + meetingId + ", goSignin=" + backToSignin);
		AsyncTaskUtil.executeParallel(new AsyncTask<String, Void, Integer>() {
			private MCUMeeting foundMeeting;

			@Override
			protected Integer doInBackground(String... params) {
				return lookupMeeting(params);
			}

			@Override
			protected void onPostExecute(Integer result) {
				applyMeetingResult(result);
			}

			// Result codes: 0 for an ongoing meeting with an MCU id, 101 for a finished one, 100
			// for anything else or no meeting.
			protected Integer lookupMeeting(String... params) {
				int retCode = 0;
				LogUtils.logError("SPLASH @getMeetingInfoFromServer");
				MCUMeeting meeting = MeetingApi.getMeeting(meetingId);
				if (meeting != null) {
					if (meeting.getStatus() == MCUMeeting.Status.Ongoing && !TextUtils.isEmpty(meeting.getMcuId())) {
						foundMeeting = meeting;
					} else if (meeting.getStatus() == MCUMeeting.Status.History) {
						retCode = 101;
					} else {
						retCode = 100;
					}
				} else {
					retCode = 100;
				}
				return retCode;
			}

			protected void applyMeetingResult(Integer result) {
				// When no usable meeting was found, a start-now meeting with this id and an empty
				// MCU id is sent instead, so the next screen always gets a meeting object.
				if (foundMeeting == null) {
					foundMeeting = MCUMeeting.createStartNowMeeting();
					foundMeeting.setId(meetingId);
					foundMeeting.setMcuId("");
				}
				LogUtils.logError("SCREEN-SPLASH get meeting done, result code > " + result);
				// Changes the launch intent's own extras; this path only runs for external-URI
				// launches, which have extras.
				Bundle args = getIntent().getExtras();
				args.putInt("action", 17);
				args.putString("command", "join");
				args.putSerializable("meeting", foundMeeting);
				if (result != 0) {
					if (result == 100) {
						foundMeeting.setStatus(MCUMeeting.Status.Incoming);
					} else if (result == 101) {
						foundMeeting.setStatus(MCUMeeting.Status.History);
					}
				}
				if (backToSignin) {
					if (EsfpProject.isGuestLoginFlavor()) {
						requestGuestAccount();
					} else {
						finish();
						launchScreenWithExtras(ScreenSignIn.class, args);
					}
				} else {
					finish();
					startHomeScreen(args);
				}
			}
		}, new String[0]);
	}

	/**
	 * Turns the launch URI into requestData: the URI's host becomes the command and the query
	 * parameters fill the other keys, each null when absent.
	 */
	private void readThirdPartyExtras() {
		Bundle temp = getIntent().getExtras();
		Uri uri = Uri.parse(temp.getString("uri"));
		requestData = new Bundle();
		requestData.putInt("action", 17);
		String command = uri.getHost();
		requestData.putString("command", command);
		requestData.putString("user_id", uri.getQueryParameter("user_id"));
		requestData.putString("back_to_app", uri.getQueryParameter("back_to_app"));
		requestData.putString("call_type", uri.getQueryParameter("type"));
		requestData.putString("content", uri.getQueryParameter("content"));
		requestData.putString("meeting_id", uri.getQueryParameter("meeting_id"));
		requestData.putString("member_ids", uri.getQueryParameter("member_ids"));
		requestData.putString("uid", uri.getQueryParameter("uid"));
		requestData.putString("password", uri.getQueryParameter("password"));
		requestData.putString("server", uri.getQueryParameter("server"));

		String info = "Action=" + requestData.getString("command")
				+ ", userId=" + requestData.getString("user_id")
				+ ", backToApp=" + requestData.getString("back_to_app")
				+ ", callType=" + requestData.getString("call_type")
				+ ", message=" + requestData.getString("content")
				+ ", meetingIds=" + requestData.getString("meeting_id")
				+ ", participants=" + requestData.getString("member_ids")
				+ ", user=" + requestData.getString("uid")
				+ ", password=***"
				+ ", server=" + requestData.getString("server");
		LogUtils.logError("SPLASH @readExtraDataFrom3rdApp with info: " + "" + info);
	}

	/**
	 * True only when both uid and password are non-empty.
	 */
	private boolean hasCredentials() {
		boolean hasCredentials = false;
		hasCredentials = !(TextUtils.isEmpty(requestData.getString("uid")) || TextUtils.isEmpty(requestData
				.getString("password")));
		return hasCredentials;
	}

	/**
	 * Compares the URI's account with the stored logged-in user and OAuth server; the uid gets a
	 * leading "0" first, so "123" is compared as "0123".
	 */
	private boolean isLoggedInWithExtraAccount() {
		String curUser = AppEngine.getDefaultConfigService().getStringOrDefault("GLOBAL_GENERAL_LOGGEDIN_USER", "");
		String curServer = AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", "");
		String user = requestData.getString("uid");
		String server = requestData.getString("server");
		if (!user.startsWith("0")) {
			user = "0" + user;
		}
		LogUtils.logError("SPLASH @isLoggedInWithExtraAccount: " + curUser + ", " + curServer + ", " + user + ", " +
				server);
		return (curUser.equals(user) && curServer.equals(server));
	}

	/**
	 * Splits "host:port" into host and port strings. Example: "host.example:9000" gives
	 * ["host.example","9000"]. Without a colon the port comes from OAUTH_SERVER_PORT (default 80);
	 * an empty input uses the stored OAuth server with a scheme added. If the text after the last
	 * colon is not numeric, the input stays whole and the port stays 0.
	 */
	private String[] splitServerPort(String tmpServer) {
		String[] retVal = new String[2];
		String portStr = null;
		int port = 0;
		if (TextUtils.isEmpty(tmpServer)) {
			tmpServer = buildServerUrl(AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", ""), true, false);
			port = AppEngine.getDefaultConfigService().getIntOrDefault("OAUTH_SERVER_PORT", 80);
		} else {
			int idx = tmpServer.lastIndexOf(":");
			if (idx > 0) {
				portStr = tmpServer.substring(idx + 1);
				try {
					port = Integer.parseInt(portStr);
					tmpServer = tmpServer.substring(0, idx);
				} catch (NumberFormatException e) {
				}
			} else {
				port = config.getIntOrDefault("OAUTH_SERVER_PORT", 80);
			}
		}
		retVal[0] = tmpServer;
		retVal[1] = String.valueOf(port);
		return retVal;
	}

	/**
	 * "join" needs a meeting lookup first; every other command goes straight to home with
	 * requestData.
	 */
	private void handleThirdPartyCommand() {
		LogUtils.logError("SPLASH DONE @handle3rdCommand()");
		String command = requestData.getString("command");
		if (command.equals("call")) {
			finish();
			startHomeScreen(requestData);
		} else if (command.equals("join")) {
			loadMeetingInfo(requestData.getString("meeting_id"), false);
		} else if (command.equals("send")) {
			finish();
			startHomeScreen(requestData);
		} else if (command.equals("create")) {
			finish();
			startHomeScreen(requestData);
		} else {
			finish();
			startHomeScreen(requestData);
		}
	}

	/**
	 * Gets a guest account from the OAuth client and, when code is 0, stores its user, password
	 * and SIP server in a new profile before navigating.
	 */
	private void requestGuestAccount() {
		Log.e("ossn", "SIGNIN @requestGuestAccount");
		authClient = new OAuthClient();

		AsyncTaskUtil.executeParallel(new AsyncTask<String, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(String... params) {
				return requestGuest(params);
			}

			@Override
			protected void onPostExecute(JSONObject jsonObject) {
				handleGuestResponse(jsonObject);
			}

			protected JSONObject requestGuest(String... params) {
				return authClient.fetchSync("", "");
			}

			protected void handleGuestResponse(JSONObject resp) {
				Log.e("ossn", "SIGNIN @requestGuestAccount response= " + (resp == null ? "null" : resp.toString()));
				// A null response or one without "code" is treated like a login failure.
				if (resp == null || !resp.has("code")) {
					showLoginError();
					return;
				}
				try {
					int code = resp.getInt("code");
					if (code == 0) {
						SettingsStore config = getCore().getConfigService();
						String sip = resp.getString("sip_svr");
						String user = resp.getString("user_id");
						String sipAddress = ScreenSignIn.buildSipAddress(user, sip);
						AppEngine appEngine = AppEngine.getInstance();
						config = appEngine.setConfigProfile(sipAddress);
						config.putString("IDENTITY_IMPI", resp.getString("user_id"));
						config.putString("IDENTITY_PASSWORD", resp.getString("user_passwd"));
						config.putString("NETWORK_REALM", sip);
						config.commit();
						finishAndNavigate();
					} else {
						showLoginError();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showLoginError();
				}
			}
		}, new String[0]);
	}
}
