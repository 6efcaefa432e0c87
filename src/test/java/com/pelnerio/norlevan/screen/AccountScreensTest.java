/*
 * Runs the account screens under the More tab end to end against a live test server: editing the
 * profile, choosing a location on a carrier flavour, showing login QR codes, and changing the
 * password before logging out. Each test starts and ends signed out. Tests that change server-side
 * data write the seed values back at the end, and one test writes back the static flavour names in
 * a finally block. Helpers open a screen from the More tab, fire the action-bar item, wait for a
 * toast, and read the user's server record.
 */
package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.wifi.NgnProject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile, change password, log out, login QR code; from the More tab of a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * Running this both before and after each test means no test inherits a session or leaves one
	 * behind.
	 */
	@Before
	@After
	public void signedOut() {
		new ScreenSignInTest().signedOut();
	}

	/**
	 * Taps the More tab on whatever activity is current, taps the given row, and waits up to 10 s
	 * for the expected screen class.
	 */
	static <T extends Activity> T fromMoreTab(int row, Class<T> screen) {
		Activity home = TestApp.current();
		TestApp.click(home, R.id.home_tab_more);
		TestApp.click(home, row);
		return TestApp.waitFor(screen, 10000);
	}

	/** Taps the screen's action-bar item as the menu shows it now. */
	static void menu(Activity a) {
		// The menu is rebuilt on each call, so the item fired is the one the activity's current
		// state produces.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(R.id.menu1));
		TestApp.pump();
	}

	static void toast(Activity a, int stringId) {
		String want = a.getString(stringId);
		// Everything from the first "%" onward is dropped, so a formatted string "a %d b" matches
		// any toast starting with "a "; String.valueOf turns a missing toast into "null" instead
		// of throwing.
		TestApp.waitUntil(want, 20000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(want.replaceAll("%.*", "")));
	}

	@Test
	public void profileIsStoredOnTheServerAndShownAfterReload() throws Exception {
		TestApp.signIn("01002", "pass1002");
		ScreenUserManager m = fromMoreTab(R.id.account_info_panel, ScreenUserManager.class);
		TestApp.click(m, R.id.rlName);
		ScreenUserUpdateEmail edit = TestApp.waitFor(ScreenUserUpdateEmail.class, 5000);
		// The repeated spaces are deliberate, since the stored name is asserted later as "Bob Lee"
		// with a single space.
		TestApp.type(edit, R.id.edt, "Bob   Lee");
		menu(edit);
		TestApp.waitFor(ScreenUserManager.class, 20000);
		TestApp.click(m, R.id.rlEmail);
		edit = TestApp.waitFor(ScreenUserUpdateEmail.class, 5000);
		TestApp.type(edit, R.id.edt, "bob.lee@");
		menu(edit);
		// The invalid address is refused with a toast and the edit screen stays open, so the next
		// lines retype into the same screen.
		toast(edit, R.string.invalid_email);
		TestApp.type(edit, R.id.edt, "bob.lee@example.com");
		menu(edit);
		TestApp.waitFor(ScreenUserManager.class, 20000);
		TestApp.click(m, R.id.rlSex);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // female
		// Choosing list item 1 stores gender 2 on the server.
		TestApp.waitUntil("gender stored", 20000, () -> user("01002").optInt("gender") == 2);
		TestApp.click(m, R.id.rlStatus);
		// Item 1 of the status list corresponds to Away, which the next line waits for on the SIP
		// service.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		TestApp.waitUntil("away", 20000, () -> AppEngine.getInstance().getSipService().getPresenceStatus() == NgnPresenceStatus.Away);
		File picked = new File(m.getCacheDir(), "gallery.jpg"); // what the gallery returns; no crop app, so the app scales it
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The gallery result is delivered straight to onActivityResult, skipping any picker
		// activity.
		m.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TestApp.waitUntil("avatar stored", 20000, () -> !user("01002").optString("avatar").isEmpty());
		assertEquals("Bob Lee", user("01002").getString("user_name"));
		assertEquals("bob.lee@example.com", user("01002").getString("user_email"));
		// The screen is closed and reopened so that the fields shown come from a reload, not from
		// the values just typed.
		m.finish();
		m = fromMoreTab(R.id.account_info_panel, ScreenUserManager.class);
		assertEquals("Bob Lee", ((TextView) m.findViewById(R.id.contact_item_name)).getText().toString());
		assertEquals("bob.lee@example.com", ((TextView) m.findViewById(R.id.contact_item_email)).getText().toString());
		assertEquals(m.getResources().getStringArray(R.array.gender)[1], ((TextView) m.findViewById(R.id.contact_item_sex)).getText().toString());
		assertEquals(m.getString(UiHelper.getPresenceLabelRes(NgnPresenceStatus.Away)), ((TextView) m.findViewById(R.id.contact_item_presence)).getText().toString());
		ProfileManager.getInstance().updateProfile("Bob Li", "bob@example.com", "0", null, null, null, null, null); // the seed back
		// Uploading an empty path clears the avatar, and presence is set back to Online so that
		// later tests see the seed state.
		ProfileManager.getInstance().uploadAvatar("", false);
		AppEngine.getInstance().getSipService().setPresenceStatus(NgnPresenceStatus.Online);
	}

	/**
	 * Fetches the user's record from the server; checked exceptions become AssertionError so that
	 * waitUntil lambdas can call this.
	 */
	static JSONObject user(String id) {
		try {
			return ScreenSignInTest.post("x=3070&user_id=" + id);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void locationFromTheProvinceAndCityListsWhereTheFlavourShowsIt() {
		String project = NgnProject.projectName, code = NgnProject.codeName;
		// projectName and codeName are static, so their old values are kept and restored in the
		// finally block.
		NgnProject.projectName = NgnProject.codeName = "build01"; // the carrier edition with the location row
		try {
			TestApp.signIn("01001", "pass1001");
			ScreenUserManager m = fromMoreTab(R.id.account_info_panel, ScreenUserManager.class);
			TestApp.click(m, R.id.rlLocation);
			ScreenUserUpdateLocation_ChinaMobile l = TestApp.waitFor(ScreenUserUpdateLocation_ChinaMobile.class, 5000);
			Spinner province = l.findViewById(R.id.spinnerProvince);
			@SuppressWarnings("unchecked")
			int shanghai = ((ArrayAdapter<String>) province.getAdapter()).getPosition("Shanghai");
			province.setSelection(shanghai);
			TestApp.pump();
			// Selecting a province fills the district spinner, which for Shanghai selects Shanghai
			// itself.
			assertEquals("Shanghai", ((Spinner) l.findViewById(R.id.spinnerDistrict)).getSelectedItem());
			menu(l);
			TestApp.waitUntil("location stored", 20000, () -> user("01001").optString("state").equals("Shanghai"));
			assertEquals("Shanghai", user("01001").optString("city"));
			ProfileManager.getInstance().updateProfile(null, null, null, null, "CN", "Guangdong", "Shenzhen", null); // the seed back
		} finally {
			NgnProject.projectName = project;
			NgnProject.codeName = code;
		}
	}

	@Test
	public void loginQrCodeShowsForTheSignedInAccount() {
		TestApp.signIn("01001", "pass1001");
		ScreenUserManager m = fromMoreTab(R.id.account_info_panel, ScreenUserManager.class);
		TestApp.click(m, R.id.tvQrCode);
		ScreenQRCode qr = TestApp.waitFor(ScreenQRCode.class, 5000);
		// The image view's tag is set once the QR image is ready, and the tag holds the image file
		// path.
		TestApp.waitUntil("QR image", 20000, () -> ((ImageView) qr.findViewById(R.id.image)).getTag() != null);
		assertTrue(String.valueOf(qr.findViewById(R.id.image).getTag()).endsWith("01001_account_qrcode.png"));
		TestApp.click(qr, R.id.btnCreateQRCodeForAccount); // a QR code for another account
		ScreenCreateQRCode create = TestApp.waitFor(ScreenCreateQRCode.class, 5000);
		TestApp.type(create, R.id.edtId, "01002");
		TestApp.type(create, R.id.edtPassword, "pass1002");
		TestApp.click(create, R.id.btnCreateQRCode);
		TestApp.waitUntil("created", 20000, create::isFinishing);
		// The created account's result is handed back to the QR screen, which then shows the QR
		// code for 01002.
		PasswordResetAndSignUpTest.deliver(create, qr);
		assertTrue(String.valueOf(qr.findViewById(R.id.image).getTag()).endsWith("01002_account_qrcode.png"));
	}

	@Test
	public void changePasswordRulesThenLogOutAndTheNewPasswordSignsIn() {
		TestApp.signIn("01003", "pass1003");
		ScreenUserChangePassword c = fromMoreTab(R.id.password_mgr, ScreenUserChangePassword.class);
		// Each row is current, new and confirm password and is paired by index with the toast in
		// why: too short, the second new-password rule, and a wrong current password.
		String[][] refused = {{"pass1003", "short1", "short1"}, {"pass1003", "abcdefghij", "abcdefghij"}, {"wrong", "newpass12", "newpass12"}};
		int[] why = {R.string.password_should_at_least_characters, R.string.string_new_password_should_have_, R.string.string_change_password_failure};
		for (int i = 0; i < refused.length; i++) {
			TestApp.type(c, R.id.change_password_current_password, refused[i][0]);
			TestApp.type(c, R.id.change_password_new_password, refused[i][1]);
			TestApp.type(c, R.id.change_password_confirm_password, refused[i][2]);
			menu(c);
			toast(c, why[i]);
		}
		// The last refused row left newpass12 in both new-password fields, so only the current
		// password needs retyping.
		TestApp.type(c, R.id.change_password_current_password, "pass1003");
		menu(c);
		// A successful change returns to the home screen, where the success toast appears.
		Activity home = TestApp.waitFor(ScreenHome.class, 20000);
		toast(home, R.string.string_change_password_success);

		TestApp.click(home, R.id.home_tab_more);
		TestApp.click(home, R.id.logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(ScreenSignIn.class, 20000);
		TestApp.launch(); // the next start shows the sign-in screen
		ScreenSignIn s = TestApp.waitFor(ScreenSignIn.class, 30000);
		TestApp.type(s, R.id.account_editText, "01003");
		TestApp.type(s, R.id.screen_splash_editText_password, "newpass12");
		// Signing in with newpass12 proves the server stored the new password, since the old one
		// was never typed here.
		TestApp.click(s, R.id.screen_splash_button_sigin);
		TestApp.waitFor(ScreenHome.class, 30000);
		assertTrue(AppEngine.isLoggedIn());
	}
}
