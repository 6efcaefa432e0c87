/*
 * Drives four account flows through the sign-in screen against the local test server. The first
 * sends a pass code that lets the user set a new password. The second sends a new password to the
 * SIM's number, the third offers online registration when no number is known, and the fourth signs
 * up by e-mail. Each test may switch the build flavour through the static NgnProject names, and
 * the field plus buildFlavour put them back afterwards. ScreenSignInTest's sign-out runs before
 * and after every test, and the static helpers hand results between screens and confirm dialogs.
 */
package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.TestApp;

import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.utils.StringUtils2;
import org.norlevan.wifi.NgnProject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Forgot password (pass code; reset by phone) and sign-up (e-mail; online registration). */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetAndSignUpTest {
	/**
	 * Captures the flavour names when the instance is built, before any test changes them. JUnit
	 * builds a new instance for each test, so buildFlavour restores what was set when that test
	 * started.
	 */
	private final String project = NgnProject.projectName, code = NgnProject.codeName;

	/**
	 * Runs both before and after each test, so a test neither starts nor leaves the app signed in.
	 * It reuses a fresh ScreenSignInTest's routine, which also sets the seed accounts' passwords
	 * back on the server.
	 */
	@Before
	@After
	public void signedOut() {
		new ScreenSignInTest().signedOut();
	}

	@After
	public void buildFlavour() {
		// Both names are restored because flavour sets them together; leaving "mainapp" or
		// "build03" behind would leak into later tests.
		NgnProject.projectName = project;
		NgnProject.codeName = code;
	}

	static void flavour(String name) {
		// Both names get the same value, e.g. flavour("build03") leaves projectName and codeName
		// both "build03".
		NgnProject.projectName = NgnProject.codeName = name;
	}

	/** Hands a finished screen's result to the screen that started it for one. */
	static void deliver(Activity child, Activity parent) {
		// receiveResult matches the parent's pending request by the child's start intent and hands
		// it the child's result code and data; pump then lets the parent act on it.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		TestApp.pump();
	}

	/**
	 * Presses the positive button of the most recent dialog, which must be an AlertDialog or the
	 * cast fails, then pumps so the click's effects run.
	 */
	static void okDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.pump();
	}

	@Test
	public void passCodeFlowSetsANewPasswordAndSignsIn() throws Exception {
		flavour("mainapp"); // the flavour with the forgot-password link
		ScreenSignIn s = ScreenSignInTest.signInScreen(true);
		TestApp.type(s, R.id.account_editText, "13800001001");
		TestApp.click(s, R.id.tvForgotPassword);
		ScreenForgotPassword_ChinaMobile f = TestApp.waitFor(ScreenForgotPassword_ChinaMobile.class, 5000);
		// Counts the messages already logged for account 01001, since earlier tests may have left
		// some; the wait below ends only when a new one arrives.
		int sent = TestApp.server().messagesTo("01001").size();
		TestApp.click(f, R.id.btTimer);
		TestApp.waitUntil("pass code", 20000, () -> TestApp.server().messagesTo("01001").size() > sent);
		// The last entry is the newest code; the wrong code 0000 is tried first so the refusal is
		// checked before the real code.
		List<String> codes = TestApp.server().messagesTo("01001");
		TestApp.type(f, R.id.etPassCode, "0000");
		AccountScreensTest.menu(f);
		TestApp.waitUntil("wrong code", 20000, () -> ScreenSignInTest.shows(f, R.string.error_invalid_user_or_sms_code));
		TestApp.type(f, R.id.etPassCode, codes.get(codes.size() - 1));
		AccountScreensTest.menu(f);
		TestApp.waitUntil("new password form", 20000, () -> f.findViewById(R.id.llChangePassword).getVisibility() == View.VISIBLE);
		TestApp.type(f, R.id.etPassword, "abc!def"); // a refused character is taken out where it stands
		assertEquals("abcdef", ((EditText) f.findViewById(R.id.etPassword)).getText().toString());
		// abcdefghij, all letters, is refused with the new-password rule toast, while fresh1234,
		// letters and digits, is then accepted.
		TestApp.type(f, R.id.etPassword, "abcdefghij");
		TestApp.type(f, R.id.etConfirmPassword, "abcdefghij");
		AccountScreensTest.menu(f);
		AccountScreensTest.toast(f, R.string.string_new_password_should_have_);
		TestApp.type(f, R.id.etPassword, "fresh1234");
		TestApp.type(f, R.id.etConfirmPassword, "fresh1234");
		AccountScreensTest.menu(f);
		TestApp.waitUntil("changed", 20000, () -> ScreenSignInTest.shows(f, R.string.string_change_password_success));
		okDialog();
		// The forgot-password screen was started for a result by the sign-in screen; once that
		// result is handed back, the test expects the home screen.
		deliver(f, s);
		TestApp.waitFor(ScreenHome.class, 30000);
		assertEquals("01001", AppEngine.getInstance().getImpi());
		// Checks on the server that the new password works: x=140 with the MD5 of fresh1234 must
		// answer code 1.
		assertEquals(1, ScreenSignInTest.post("x=140&vMeetId=01001&user_secret=" + StringUtils2.md5("fresh1234")).getInt("code"));
	}

	@Test
	public void resetByPhoneSendsANewPasswordThatSignsIn() {
		flavour("build03"); // a phone-registration flavour: reset and register links, the SIM's number
		TelephonyManager tm = (TelephonyManager) TestApp.app().getSystemService(Context.TELEPHONY_SERVICE);
		// A ready SIM with number +6213800001002 is set up, and the test expects the reset message
		// to be logged under account 01002.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setLine1Number("+6213800001002");
		ScreenSignIn s = ScreenSignInTest.signInScreen(true);
		int sent = TestApp.server().messagesTo("01002").size();
		TestApp.click(s, R.id.forgot_password);
		TestApp.waitUntil("sent", 20000, () -> ScreenSignInTest.shows(s, R.string.result_new_password_sent));
		List<String> texts = TestApp.server().messagesTo("01002");
		// Exactly one new message is sent; its text is the new password typed in below.
		assertEquals(sent + 1, texts.size());
		okDialog();
		TestApp.type(s, R.id.account_editText, "01002");
		// Index sent is the old count, so texts.get(sent) is the message just sent.
		TestApp.type(s, R.id.screen_splash_editText_password, texts.get(sent));
		TestApp.click(s, R.id.screen_splash_button_sigin);
		TestApp.waitFor(ScreenHome.class, 30000);
		assertEquals("01002", AppEngine.getInstance().getImpi());
	}

	@Test
	public void unknownPhoneOffersOnlineRegistrationThatTheServerAccepts() throws Exception {
		flavour("build03");
		ScreenSignIn s = ScreenSignInTest.signInScreen(true); // no SIM number: not registered
		TestApp.click(s, R.id.forgot_password);
		TestApp.waitUntil("not registered", 20000, () -> ScreenSignInTest.shows(s, R.string.result_id_not_registered));
		okDialog();
		ScreenOnlineRegistration r = TestApp.waitFor(ScreenOnlineRegistration.class, 5000);
		// Robolectric's WebView does not fetch pages, so the test reads the last loaded URL and
		// downloads the page itself to check that the server answers with a form.
		String url = shadowOf((WebView) r.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.contains("/account/reg.php?x=SFC"));
		String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("<form"));
	}

	@Test
	public void signUpByEmailRefusesBadInputThenSignsTheNewAccountIn() throws Exception {
		ScreenSignIn s = ScreenSignInTest.signInScreen(true);
		s.startActivityForResult(new Intent(s, ScreenSignUp.class), s.signUpRequestCode); // as its (hidden) sign-up button does
		ScreenSignUp up = TestApp.waitFor(ScreenSignUp.class, 5000);
		TestApp.click(up, R.id.signup_withEmail);
		ScreenSignUpEmail e = TestApp.waitFor(ScreenSignUpEmail.class, 5000);
		// An empty form and an e-mail without a domain both bring the same fill-all-info toast, so
		// both cases are refused the same way.
		TestApp.click(e, R.id.done_btn);
		AccountScreensTest.toast(e, R.string.notice_fill_all_register_info);
		TestApp.type(e, R.id.first_name, "Dan");
		TestApp.type(e, R.id.last_name, "Wu");
		TestApp.type(e, R.id.email, "dan.wu@");
		TestApp.type(e, R.id.password, "danpass1");
		TestApp.click(e, R.id.done_btn);
		AccountScreensTest.toast(e, R.string.notice_fill_all_register_info);
		TestApp.type(e, R.id.email, "dan.wu@example.com");
		TestApp.click(e, R.id.done_btn);
		TestApp.waitUntil("registered", 20000, () -> ScreenSignInTest.shows(e, R.string.string_ok));
		// Looks the new account up on the server by e-mail (x=120) to learn the id it was given.
		String id = ScreenSignInTest.post("x=120&search=dan.wu@example.com").getJSONArray("contacts").getJSONObject(0).getString("user_id");
		assertTrue(TestApp.describe(e), TestApp.describe(e).contains(id)); // the new account's id is shown
		okDialog();
		// Results travel back one level at a time, in the reverse of the order the screens were
		// started: e-mail screen to sign-up screen, then sign-up screen to sign-in.
		deliver(e, up);
		deliver(up, s);
		TestApp.waitFor(ScreenHome.class, 30000);
		// the app keeps user ids with a leading 0 (normalizePhoneNumber) and the stand-in hands out ids without it
		assertEquals(id.replaceFirst("^0+", ""), AppEngine.getInstance().getImpi().replaceFirst("^0+", ""));
	}
}
