/*
 * Tests the sign-in screen against the local test server. It covers password sign-in through the
 * OAuth server and what gets stored, and the failed-attempt count that brings a captcha and then a
 * lock. It also covers sign-in with no OAuth server, sign-in by SMS code, guest sign-in with a
 * meeting id, and the network settings screen. signedOut runs before and after each test to stop
 * the SIP stack, log out, clear OAUTH_SERVER and restore the seed passwords. Other tests in the
 * package reuse it along with signInScreen, shows and post.
 */
package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.TestApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.utils.StringUtils2;
import org.norlevan.ngn.utils.secure.PreferenceBuilder;
import org.norlevan.wifi.NgnProject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in by password (with and without OAuth server), SMS code, guest; network settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSignInTest {
	@Before
	@After
	public void signedOut() { // the engine, its settings and the server outlive a test: each starts signed out, no server set
		AppEngine.getInstance().getSipService().stopStack();
		AppEngine.getInstance().logout();
		// An empty OAUTH_SERVER is the no-server state; commit persists the change.
		AppEngine.getDefaultConfigService().putString("OAUTH_SERVER", "");
		AppEngine.getDefaultConfigService().commit();
		for (String id : new String[] {"01001", "01002", "01003"}) { // the seed passwords back, as the server's reset does
			try {
				// x=170 has the server send a code to the account, and the newest logged message
				// is that code. x=180 then sets the password to pass plus the id without its first
				// digit, e.g. 01002 gets pass1002.
				post("x=170&user_id=" + id);
				List<String> codes = TestApp.server().messagesTo(id);
				post("x=180&user_id=" + id + "&verify_code=" + codes.get(codes.size() - 1) + "&password=pass" + id.substring(1));
			} catch (Exception e) {
				// A failure is raised as an AssertionError, so the test stops instead of running
				// on changed passwords.
				throw new AssertionError(e);
			}
		}
	}

	static ScreenSignIn signInScreen(boolean pointAtServer) {
		// Called only for its side effect, before the app is launched.
		TestApp.server();
		TestApp.launch();
		ScreenSignIn s = TestApp.waitFor(ScreenSignIn.class, 30000);
		if (pointAtServer) {
			TestApp.pointAtServer(s);
		}
		// Returns the screen on top after pointAtServer, not s, cast to ScreenSignIn.
		return (ScreenSignIn) TestApp.current();
	}

	static int failures() {
		// Reads the failed sign-in count from the project's preference store; the captcha test
		// relies on it lasting beyond one screen.
		return new PreferenceBuilder(TestApp.app(), EsfpProject.getProjectName()).getInt("times_login_failed", 0);
	}

	static boolean shows(Activity a, int stringId) {
		return TestApp.describe(a).contains(a.getString(stringId));
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void passwordSignInThroughOAuthStoresTheServerReply() {
		TestApp.signIn("01001", "pass1001");
		SettingsStore acc = AppEngine.getInstance().getConfigService();
		assertEquals("01001", acc.getStringOrDefault("IDENTITY_IMPI", ""));
		assertEquals("01001", acc.getStringOrDefault("OAUTH_USER", ""));
		assertEquals("127.0.0.1", acc.getStringOrDefault("NETWORK_REALM", ""));
		assertEquals("5060", acc.getStringOrDefault("NETWORK_PCSCF_PORT", ""));
		assertEquals("127.0.0.1", acc.getStringOrDefault("CHAT_SERVER", ""));
		// The stored password is a 32-character token from the server, not the typed pass1001.
		assertEquals(32, acc.getStringOrDefault("IDENTITY_PASSWORD", "").length()); // the server's token
	}

	@Test
	public void emptyFieldsAndWrongPasswordsLeadToCaptchaThenLock() {
		ScreenSignIn s = signInScreen(true);
		View button = s.findViewById(R.id.screen_splash_button_sigin);
		assertFalse(button.isEnabled());
		TestApp.type(s, R.id.account_editText, "01002");
		assertFalse(button.isEnabled());
		TestApp.click(s, R.id.screen_splash_button_sigin);
		assertTrue(s.findViewById(R.id.screen_splash_editText_password).hasFocus()); // the first empty field
		TestApp.type(s, R.id.screen_splash_editText_password, "bad!");
		assertEquals("bad", text(s, R.id.screen_splash_editText_password)); // not allowed characters dropped
		assertTrue(button.isEnabled());
		// Eight attempts with the wrong password bad. From the fourth on, the wrong captcha zzzz
		// is also typed. The stored count is expected to read 1 through 7 and then 3 on the
		// eighth.
		for (int i = 1; i <= 8; i++) {
			if (i > 3) {
				TestApp.type(s, R.id.screen_splash_editText_captcha, "zzzz");
			}
			TestApp.click(s, R.id.screen_splash_button_sigin);
			int expect = i == 8 ? 3 : i;
			TestApp.waitUntil("failure " + i, 20000, () -> failures() == expect);
			TestApp.pump();
			if (i == 1) {
				assertTrue(TestApp.describe(s), shows(s, R.string.string_register_authorization_failed));
			}
			// The captcha area is GONE after failures 1 and 2 and VISIBLE from 3 on.
			assertEquals(i >= 3 ? View.VISIBLE : View.GONE, s.findViewById(R.id.authentication_area).getVisibility());
			if (i == 4) {
				assertTrue(TestApp.describe(s), shows(s, R.string.string_verifycode_error)); // wrong captcha
			}
		}
		assertTrue(TestApp.describe(s), shows(s, R.string.string_exit)); // the 60 s lock
		// the count persists: a new sign-in screen shows the captcha at once
		s.finish();
		TestApp.launch();
		ScreenSignIn again = TestApp.waitFor(ScreenSignIn.class, 30000);
		assertEquals(View.VISIBLE, again.findViewById(R.id.authentication_area).getVisibility());
	}

	@Test
	public void signInWithoutOAuthServerRegistersTheTypedAccount() {
		// Passing false leaves OAUTH_SERVER empty as signedOut set it, and the engine is expected
		// to keep the typed account and pass1003 as they are.
		ScreenSignIn s = signInScreen(false);
		TestApp.type(s, R.id.account_editText, "01003");
		TestApp.type(s, R.id.screen_splash_editText_password, "pass1003");
		TestApp.click(s, R.id.screen_splash_button_sigin);
		TestApp.waitFor(ScreenHome.class, 30000);
		assertEquals("01003", AppEngine.getInstance().getImpi());
		assertEquals("pass1003", AppEngine.getInstance().getPassword());
	}

	@Test
	public void smsCodeSignIn() {
		ScreenSignIn s = signInScreen(true);
		TestApp.click(s, R.id.tvLoginViaSMS);
		TestApp.type(s, R.id.account_editText, "13999999999");
		// An unknown number is tried first to get the not-found error; the next number is expected
		// to reach account 01002.
		TestApp.click(s, R.id.btTimer);
		TestApp.waitUntil("user not found", 20000, () -> shows(s, R.string.error_user_not_found));
		TestApp.type(s, R.id.account_editText, "13800001002");
		int sent = TestApp.server().messagesTo("01002").size();
		TestApp.click(s, R.id.btTimer);
		TestApp.waitUntil("code sent", 20000, () -> TestApp.server().messagesTo("01002").size() > sent);
		List<String> sms = TestApp.server().messagesTo("01002");
		String code = sms.get(sms.size() - 1);
		// 000000 is expected to be refused; the newest logged message holds the right code.
		TestApp.type(s, R.id.screen_splash_editText_password, "000000");
		TestApp.click(s, R.id.screen_splash_button_sigin);
		TestApp.waitUntil("wrong code", 20000, () -> shows(s, R.string.error_invalid_user_or_sms_code));
		TestApp.type(s, R.id.screen_splash_editText_password, code);
		TestApp.click(s, R.id.screen_splash_button_sigin);
		TestApp.waitFor(ScreenHome.class, 30000);
		assertEquals("01002", AppEngine.getInstance().getImpi());
	}

	@Test
	public void guestSignInWithMeetingIdWhereTheFlavourHasIt() throws Exception {
		String project = NgnProject.projectName, code = NgnProject.codeName;
		// The flavour is switched by hand and restored in finally, because this class has no
		// after-method for it.
		NgnProject.projectName = NgnProject.codeName = "mainapp"; // the flavour with guest login
		try {
			ScreenSignIn s = signInScreen(true);
			TestApp.click(s, R.id.tvLoginAsGuest);
			TestApp.type(s, R.id.account_editText, "Visitor");
			// Each pair is a meeting id and the toast it should bring: 999999 for a meeting that
			// does not exist, 810001 for one not started.
			String[][] refusals = {{"999999", s.getString(R.string.meeting_not_exists)}, {"810001", s.getString(R.string.meeting_not_started)}};
			for (String[] r : refusals) {
				TestApp.type(s, R.id.screen_splash_editText_password, r[0]);
				TestApp.click(s, R.id.screen_splash_button_sigin);
				TestApp.waitUntil(r[1], 20000, () -> r[1].equals(ShadowToast.getTextOfLatestToast()));
			}
			// Creates a meeting started at once by account 01003 (x=190, act=create) to get an id
			// the guest can join.
			String running = post("x=190&act=create&start_now=1&user_id=01003&topic=Now").getString("meeting_id");
			TestApp.type(s, R.id.screen_splash_editText_password, running);
			TestApp.click(s, R.id.screen_splash_button_sigin);
			// The wait ends when the engine's id switches to one starting 0900, the guest account.
			TestApp.waitUntil("guest account", 30000, () -> AppEngine.getInstance().getImpi().startsWith("0900"));
			// Deletes the meeting with the owner's MD5 password so it does not outlive the test.
			post("x=190&act=delete&user_id=01003&user_secret=" + StringUtils2.md5("pass1003") + "&meeting_id=" + running);
		} finally {
			NgnProject.projectName = project;
			NgnProject.codeName = code;
		}
	}

	@Test
	public void networkSettingsWarnOfBadHostAndTakeEffectOnNextSignIn() throws Exception {
		ScreenSignIn s = signInScreen(false);
		TestApp.click(s, R.id.network_setting);
		ScreenNetworkSettings n = TestApp.waitFor(ScreenNetworkSettings.class, 5000);
		TestApp.type(n, R.id.server, "bad host!");
		TestApp.runFor(100);
		// After the 100 ms run, the bad host must have hid the save menu item.
		assertFalse(shadowOf(n).getOptionsMenu().findItem(R.id.menu1).isVisible());
		View httpsRow = (View) n.findViewById(R.id.checkbox).getParent();
		// Clicking the row toggles HTTPS. Turning it on fills port 443, and the second click turns
		// it off again.
		httpsRow.performClick();
		assertEquals("443", text(n, R.id.port)); // HTTPS sets its port
		httpsRow.performClick();
		TestApp.type(n, R.id.server, "127.0.0.1");
		int closed;
		// Binding port 0 picks a free port, which is closed at once, so nothing is expected to
		// answer there at sign-in.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		TestApp.type(n, R.id.port, String.valueOf(closed));
		TestApp.runFor(100);
		// Saving returns to a sign-in screen, fetched again because s no longer points at the
		// screen on top.
		shadowOf(n).clickMenuItem(R.id.menu1);
		s = TestApp.waitFor(ScreenSignIn.class, 5000);
		TestApp.type(s, R.id.account_editText, "01001");
		TestApp.type(s, R.id.screen_splash_editText_password, "pass1001");
		TestApp.click(s, R.id.screen_splash_button_sigin);
		// s is reassigned above, so the lambda needs this effectively final copy.
		ScreenSignIn shown = s;
		TestApp.waitUntil("no server there", 30000, () -> shows(shown, R.string.string_register_failed));
		// After the failure, pointing at the server and trying again must reach the home screen.
		TestApp.pointAtServer(s);
		TestApp.click(s, R.id.screen_splash_button_sigin);
		TestApp.waitFor(ScreenHome.class, 30000);
		assertEquals("01001", AppEngine.getInstance().getImpi());
	}

	static JSONObject post(String form) throws Exception {
		// Posts the form to syncx.php on the server's port and parses the whole reply as one JSON
		// object; setDoOutput(true) makes HttpURLConnection send a POST.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestApp.server().port() + "/service/syncx.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes("UTF-8"));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}
}
