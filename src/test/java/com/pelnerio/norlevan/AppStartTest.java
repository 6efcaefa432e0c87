package com.pelnerio.norlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelnerio.norlevan.messaging.ChatJobsTest;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenSignIn;
import com.pelnerio.norlevan.screen.ScreenSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as Android does it: Main -> ScreenSplash -> engine start (services, NativeService) -> ScreenSignIn;
 * signed in through ScreenSignIn, the next start reaches ScreenHome with its tabs.
 * Also the README's start command: -Dstart.print=true prints what the user sees at each step,
 * -Dstart.account=ID:PASSWORD signs that account in first and shows ScreenHome.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startShowsSplashThenSignInAndASignedInAccountReachesHome() throws Exception {
		String account = System.getProperty("start.account");
		boolean startCommand = Boolean.getBoolean("start.print");
		if (startCommand) { // the start command also runs the XMPP stand-in, and the user accepts its certificate
			ChatJobsTest.startXmpp();
			ChatJobsTest.trust();
		}
		try {
			start(account, startCommand);
		} finally {
			if (startCommand) ChatJobsTest.stopXmpp();
		}
	}

	private void start(String account, boolean startCommand) {
		TestApp.server();
		Activity first = TestApp.launch();
		assertTrue(TestApp.describe(first), first instanceof ScreenSplash || first instanceof ScreenSignIn);
		TestApp.waitFor(ScreenSignIn.class, 30000);
		assertTrue(AppEngine.getInstance().isStarted());
		assertTrue(TestApp.services.containsKey(NativeService.class));

		if (startCommand && account == null) {
			return; // the start command without an account stops where the user signs in
		}
		String[] up = (account == null ? "01001:pass1001" : account).split(":", 2);
		ScreenHome home = TestApp.signIn(up[0], up[1]);
		assertEquals(up[0], AppEngine.getInstance().getImpi());
		assertTrue(TestApp.describe(home), TestApp.describe(home).contains("[Messages] [Contacts] [Meetings] [Calls] [More]"));
		if (startCommand) {
			TestApp.waitUntil("chat login", 30000, () -> IMService.getConnection() != null && IMService.getConnection().isAuthenticated());
			System.out.println("[start] chat: signed in to " + IMService.getConnection().getXMPPServiceDomain() + " as " + IMService.getConnection().getUser());
		}

		// the next run, with the account signed in: Main -> ScreenSplash -> ScreenHome
		assertTrue(TestApp.describe(TestApp.current()), TestApp.restart() instanceof ScreenSplash);
		assertNotSame(home, TestApp.waitFor(ScreenHome.class, 30000));
		TestApp.waitUntil("SIP registration", 10000, () -> AppEngine.getInstance().getSipService().isRegistered());
		assertEquals(up[0], AppEngine.getInstance().getImpi()); // the account's profile is the one used
	}
}
