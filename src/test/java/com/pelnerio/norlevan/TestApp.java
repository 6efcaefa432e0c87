package com.pelnerio.norlevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenNetworkSettings;
import com.pelnerio.norlevan.screen.ScreenSignIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localserver.AppServer;

import org.norlevan.ngn.sip.MeetingSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as Android does under Robolectric: launches Main with the launcher intent and follows the activities
 * and services it starts (an activity started over another pauses it; a finished one is destroyed and the one under
 * it resumes), moving the looper clock with real time so the app's timers and background threads meet.
 * Shared by the tests of every area; Robolectric creates NorleVan from the manifest.
 */
public final class TestApp {
	public static AppServer server;
	static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	static boolean print = Boolean.getBoolean("start.print");
	private static long lastPump;
	private static Application stackApp;
	private static String lastShown = "";

	private TestApp() {
	}

	/** Starts the HTTP stand-in once (it is shared by the tests of one run) and returns it. */
	public static AppServer server() {
		if (server == null) {
			server = AppServer.start(0);
		}
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches Main as the launcher does and runs the app until nothing new happens for a moment. */
	public static Activity launch() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		smackBase64();
		pump(); // a new test's first step starts from a fresh process
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), Main.class);
		open(launcher);
		runFor(500);
		return current();
	}

	/** Ends the process (activities and services destroyed, the app's singletons gone; its stored files stay) and launches again. */
	public static Activity restart() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isDestroyed()) {
				stack.get(i).pause().stop().destroy();
			}
		}
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		stackApp = null; // the next step starts as a new process does
		return launch();
	}

	/** What smack-android registers on a device (the app's XMPP login runs at sign-in); a plain JVM has none. */
	static void smackBase64() {
		org.jivesoftware.smack.util.stringencoder.Base64.setEncoder(new org.jivesoftware.smack.util.stringencoder.Base64.Encoder() {
			public byte[] decode(String s) { return java.util.Base64.getDecoder().decode(s); }
			public byte[] decode(byte[] b, int o, int l) { return java.util.Base64.getDecoder().decode(new String(b, o, l)); }
			public String encodeToString(byte[] b, int o, int l) { return new String(encode(b, o, l)); }
			public byte[] encode(byte[] b, int o, int l) { return java.util.Base64.getEncoder().encode(java.util.Arrays.copyOfRange(b, o, o + l)); }
		});
	}

	/** The activity showing now (the top one that is not finishing). */
	public static Activity current() {
		pump();
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the app (main looper, started activities/services) until cond holds; fails after ms. */
	public static void waitUntil(String what, long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; showing: " + describe(current()));
			}
			pump();
			sleep(20);
		}
	}

	/** Runs the app until an activity of cls shows, and returns it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T waitFor(Class<T> cls, long ms) {
		waitUntil(cls.getSimpleName(), ms, () -> cls.isInstance(current()));
		return (T) current();
	}

	/** Runs the app for ms of real time. */
	public static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
			sleep(20);
		}
	}

	/** One step: the main looper's due tasks (its clock moved on with real time), then started activities/services. */
	public static void pump() {
		if (stackApp != app()) { // a new test: Robolectric made a new application
			stackApp = app();
			stack.clear();
			services.clear();
			freshProcess();
		}
		long now = System.currentTimeMillis();
		long step = lastPump == 0 ? 10 : Math.max(1, Math.min(now - lastPump, 1000));
		lastPump = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		for (int guard = 0; guard < 50; guard++) {
			Intent next = shadowOf(app()).getNextStartedActivity();
			Intent service = shadowOf(app()).getNextStartedService();
			if (next == null && service == null && !settle()) {
				break;
			}
			if (service != null) {
				startService(service);
			}
			if (next != null) {
				open(next);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (print && !stack.isEmpty()) {
			Activity a = stack.get(stack.size() - 1).get();
			String shown = describe(a);
			if (!shown.equals(lastShown)) {
				System.out.println("[start] " + shown);
				lastShown = shown;
			}
		}
	}

	/**
	 * A new test starts the app as a new process would: the engine and the global settings store of the last test
	 * (which hold its signed-in account and SIP stack) and its account database are dropped, and no call sessions are left.
	 */
	private static void freshProcess() {
		AppEngine.getInstance().getSipService().stopStack();
		for (MeetingSession s : new ArrayList<>(MeetingSession.getSessions().values())) {
			MeetingSession.releaseSession(s);
		}
		CallManager.pendingNumber = null;
		try {
			for (String[] f : new String[][]{{"org.norlevan.wifi.NgnEngine", "instance"}, {"org.norlevan.ngn.services.impl.ConfigServiceImpl", "sInstance"},
					{"org.norlevan.ngn.db.NgnDatabase", "instance"}}) {
				java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Destroys finished activities and resumes the top one; true when something changed. */
	private static boolean settle() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing() || c.get().isDestroyed()) {
				stack.remove(i);
				if (!c.get().isDestroyed()) {
					c.pause().stop().destroy();
				}
				changed = true;
				if (i == stack.size() && i > 0) {
					deliverResult(c.get(), stack.get(i - 1).get());
					stack.get(i - 1).restart().resume().visible();
				}
			}
		}
		return changed;
	}

	/** A finished activity's result goes to the one under it when that one started it for a result, as Android does. */
	private static void deliverResult(Activity done, Activity caller) {
		if (shadowOf(done).getResultIntent() != null) {
			try {
				shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			} catch (RuntimeException notStartedForResult) {
				// started with startActivity: no result goes back
			}
		}
	}

	private static void open(Intent intent) {
		Class<?> cls = classOf(intent);
		if (!Activity.class.isAssignableFrom(cls)) {
			return;
		}
		if (!stack.isEmpty()) {
			Activity top = stack.get(stack.size() - 1).get();
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && top.getClass() == cls) {
				stack.get(stack.size() - 1).newIntent(intent);
				return;
			}
			stack.get(stack.size() - 1).pause().stop();
		}
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
		stack.add(c);
		c.setup();
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		Class<?> cls = classOf(intent);
		if (!Service.class.isAssignableFrom(cls)) {
			return;
		}
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			c = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
			services.put(cls, c);
			// a later bindService to this service gets its binder, as Android hands it over
			android.os.IBinder binder = c.get().onBind(intent);
			if (binder != null) {
				shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls),
						new android.content.ComponentName(app(), cls), binder);
			}
		}
		c.withIntent(intent).startCommand(0, services.size());
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (Exception e) {
			return Object.class; // an implicit intent (browser, settings...): nothing of the app to run
		}
	}

	/** Points the app at the HTTP stand-in as a user does: ScreenSignIn's network settings, host and port, save. */
	public static void pointAtServer(ScreenSignIn signIn) {
		click(signIn, R.id.network_setting);
		ScreenNetworkSettings settings = waitFor(ScreenNetworkSettings.class, 5000);
		type(settings, R.id.server, "127.0.0.1");
		type(settings, R.id.port, String.valueOf(server().port()));
		runFor(100);
		shadowOf(settings).clickMenuItem(R.id.menu1);
		waitFor(ScreenSignIn.class, 5000);
	}

	/** Starts the app and signs the user in through ScreenSignIn (pointing it at the stand-in first); returns ScreenHome. */
	public static ScreenHome signIn(String user, String password) {
		server();
		Activity a = current() == null ? launch() : current();
		if (a instanceof ScreenHome) {
			return (ScreenHome) a;
		}
		ScreenSignIn signIn = waitFor(ScreenSignIn.class, 30000);
		pointAtServer(signIn);
		signIn = (ScreenSignIn) current();
		type(signIn, R.id.account_editText, user);
		type(signIn, R.id.screen_splash_editText_password, password);
		click(signIn, R.id.screen_splash_button_sigin);
		return waitFor(ScreenHome.class, 30000);
	}

	/** As Android does on bindService: binding the app's service cls hands over its binder (created as BIND_AUTO_CREATE does). */
	public static void bindable(Class<? extends Service> cls) {
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), Robolectric.setupService(cls).onBind(null));
	}

	public static void type(Activity a, int id, String text) {
		EditText e = a.findViewById(id);
		e.requestFocus();
		e.setText(text);
		pump();
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		if (!v.performClick()) {
			throw new AssertionError("not clickable: " + a.getResources().getResourceEntryName(id));
		}
		pump();
	}

	/** What the user sees: the activity's class, its shown texts, and a dialog's texts when one shows. */
	public static String describe(Activity a) {
		if (a == null) {
			return "(nothing)";
		}
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append(':');
		texts(a.getWindow().getDecorView(), sb);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.getWindow() != null) {
			texts(d.getWindow().getDecorView(), sb.append(" | dialog:"));
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) { // on screen
			sb.append(" [").append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
