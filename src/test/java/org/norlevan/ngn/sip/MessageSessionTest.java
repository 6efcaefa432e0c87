/*
 * Tests the SIP MESSAGE path through the signed-in stack. A message sent to the test's own user
 * must come back as a messaging broadcast with its content type. Friend commands injected as
 * incoming cmd+xml messages from 01002 must appear as notifications whose text is built from the
 * app's string resources.
 */
package org.norlevan.ngn.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.TestApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.doubango.tinyWRAP.SipStack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.events.NgnMessagingEventArgs;
import org.norlevan.ngn.utils.IdentityUtils;
import org.robolectric.RobolectricTestRunner;

/** SIP MESSAGE out and in; friend commands reach ContactGroupManager. */
@RunWith(RobolectricTestRunner.class)
public class MessageSessionTest {
	/**
	 * A friend command from 01002 in XML form; %s takes the value, such as invite or accept.
	 */
	private static final String COMMAND = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><command cmd=\"friend\" value=\"%s\" mid=\"01002\" />";

	/**
	 * Looks through all posted notifications and returns the text of the one whose EXTRA_TEXT
	 * equals the given text, or null if none does.
	 */
	private static String shownNotification(String text) {
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
			if (t != null && t.toString().equals(text)) {
				return t.toString();
			}
		}
		return null;
	}

	@Test
	public void sentMessageArrivesWithItsTypeAndFriendCommandsFromAContactAreNotified() {
		TestApp.signIn("01001", "pass1001");
		final List<String> got = Collections.synchronizedList(new ArrayList<>());
		TestApp.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast is recorded as "type from party", so the wait below can match
				// both the content type and the sender.
				got.add(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_CONTENT_TYPE) + " from " + intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY));
			}
		}, new IntentFilter(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT), Context.RECEIVER_EXPORTED);

		// out through the registered stack, and back in (the stand-in routes it to the registered user)
		assertTrue(MessageSession.sendMessageWithType("NOTIFY recall", "01001", "application/cmd+xml"));
		// The remote party arrives in normalized form, so the expected text is normalized the same
		// way.
		TestApp.waitUntil("message in", 5000, () -> got.contains("application/cmd+xml from " + IdentityUtils.normalizeNumber("01001")));

		// The expected text is the invite string filled with "Bob Li". The wait passes only if the
		// app posts that exact text for 01002's command.
		String invite = TestApp.app().getString(R.string.string_contact_invite, "Bob Li");
		// Injects an incoming cmd+xml message for 01001, from the normalized 01002, that carries
		// the invite command.
		assertTrue(SipStack.deliverMessage("01001", IdentityUtils.normalizeNumber("01002"), "application/cmd+xml", String.format(COMMAND, "invite").getBytes()));
		TestApp.waitUntil("invite notified", 5000, () -> shownNotification(invite) != null);
		String accept = TestApp.app().getString(R.string.string_contact_accept, "Bob Li");
		// The accept command is injected the same way and must produce its own notification text.
		assertTrue(SipStack.deliverMessage("01001", IdentityUtils.normalizeNumber("01002"), "application/cmd+xml", String.format(COMMAND, "accept").getBytes()));
		TestApp.waitUntil("accept notified", 5000, () -> shownNotification(accept) != null);
		assertEquals(accept, shownNotification(accept));
	}
}
