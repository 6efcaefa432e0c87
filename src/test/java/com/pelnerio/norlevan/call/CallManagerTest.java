/*
 * Drives the call flow end to end after signing in as 01001. It covers dialing through ScreenDial
 * into ScreenAV, the in-call controls, hangup into call history and the head video overlay
 * service. It also covers incoming invites fed through SipStack.deliverInvite, busy and call-back
 * rejections, and how CallManager.getActiveSession picks among sessions. A receiver registered at
 * sign-in fills two shared collections: the SIP code of each TERMINATED invite, and each
 * missed-call announcement. The tests poll these with TestApp.waitUntil rather than reading them
 * once.
 */
package com.pelnerio.norlevan.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.customview.dialer.DialItem;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.screen.ScreenDial;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.service.HeadVideoCallService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnInviteEventArgs;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistoryEvent.StatusType;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.NgnInviteSession.InviteState;
import org.norlevan.ngn.sip.NgnSipSession.ConnectionState;
import org.norlevan.ngn.utils.IdentityUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Dial, outgoing call, incoming call; then the reject codes. */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {
	/** SIP codes of the TERMINATED events, by session id. */
	private final Map<Long, Short> ended = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Holds the remote party of each ACTION_NEW_MISSED_CALL broadcast, appended by the receiver
	 * from signIn and read in waitUntil conditions.
	 */
	private final List<String> missed = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Each test calls this first. Because the receiver is registered after sign-in, ended and
	 * missed only hold events from then on.
	 */
	private ScreenHome signIn() {
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		TestApp.bindable(IMService.class); // the call screen opens a chat with the peer
		TestApp.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Missed-call broadcasts are recorded and returned from here, so only invite
				// events reach the EXTRA_EMBEDDED lookup below.
				if ("ACTION_NEW_MISSED_CALL".equals(intent.getAction())) {
					missed.add(intent.getStringExtra("REMOTE_PARTY"));
					return;
				}
				NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				// Only TERMINATED events are kept, keyed by session id, so a second termination of
				// the same session would overwrite its code. A missing sipCode extra is stored as
				// 0.
				if (args.getEventType() == NgnInviteEventTypes.TERMINATED) {
					ended.put(args.getSessionId(), intent.getShortExtra("sipCode", (short) 0));
				}
			}
		}, filter(), Context.RECEIVER_EXPORTED);
		return home;
	}

	private static IntentFilter filter() {
		IntentFilter f = new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		f.addAction("ACTION_NEW_MISSED_CALL");
		return f;
	}

	/**
	 * Expected parties go through the same normalization, so they compare equal to session remote
	 * parties and history entries.
	 */
	private static String uri(String user) {
		return IdentityUtils.normalizeNumber(user);
	}

	/**
	 * Scans every day's list in the call history and returns true at the first event with this
	 * party and status. An empty history gives false.
	 */
	private static boolean inHistory(String party, StatusType status) {
		for (List<NgnHistoryEvent> day : AppEngine.getInstance().getHistoryService().getCallHistory().values()) {
			for (NgnHistoryEvent e : day) {
				if (party.equals(e.getRemoteParty()) && e.getStatus() == status) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void dialTypedDigitsShowsTheContactPlacesACallWhoseControlsWorkAndLandsInHistory() {
		ScreenHome home = signIn();
		home.startActivity(new Intent(home, ScreenDial.class));
		ScreenDial dial = TestApp.waitFor(ScreenDial.class, 5000);
		// Keys 1, 0, 0, 2 type "1002".
		for (int key : new int[]{R.id.imageButton_dialpad_1, R.id.imageButton_dialpad_0, R.id.imageButton_dialpad_0, R.id.imageButton_dialpad_2}) {
			TestApp.click(dial, key);
		}
		ExpandableListAdapter matches = ((ExpandableListView) dial.findViewById(R.id.expLv)).getExpandableListAdapter();
		// The match list is polled rather than read once. It passes when the first child of the
		// first group is the contact Bob Li.
		TestApp.waitUntil("Bob among the matches", 5000, () -> matches.getGroupCount() > 0 && matches.getChildrenCount(0) > 0
				&& "Bob Li".equals(((NgnContact) ((DialItem) matches.getChild(0, 0)).getValue()).getDisplayName()));

		TestApp.click(dial, R.id.call);
		ScreenAV av = TestApp.waitFor(ScreenAV.class, 5000);
		MeetingSession call = CallManager.getActiveSession();
		// the dial pad puts the leading 0 before the number
		assertEquals(uri("01002"), call.getRemoteParty());
		assertTrue(call.isOutgoing());
		TestApp.waitUntil("connected", 5000, () -> call.getState() == InviteState.INCALL);
		assertEquals(ConnectionState.CONNECTED, call.getConnectionState());
		// The microphone button may not exist yet when INCALL is reached, so its presence is
		// awaited before anything is measured.
		TestApp.waitUntil("in-call controls", 5000, () -> av.findViewById(R.id.incall_control_microphone) != null);
		for (int id : new int[]{R.id.contact_item_displayname, R.id.incall_duration, R.id.incall_control_microphone, R.id.incall_control_speaker, R.id.hangup_call}) {
			View v = av.findViewById(id);
			// A nonzero width and height shows each control was laid out. TestApp.describe(av)
			// supplies the failure message.
			assertTrue(TestApp.describe(av), v.getWidth() > 0 && v.getHeight() > 0);
		}
		assertEquals("Bob Li", ((TextView) av.findViewById(R.id.contact_item_displayname)).getText().toString());

		// Two clicks mute and then unmute the session.
		TestApp.click(av, R.id.incall_control_microphone);
		assertTrue(call.isMicrophoneMute());
		TestApp.click(av, R.id.incall_control_microphone);
		assertFalse(call.isMicrophoneMute());
		// The speaker's starting state is not fixed, so only the flip after one click is checked.
		boolean speaker = av.findViewById(R.id.incall_control_speaker).isSelected();
		TestApp.click(av, R.id.incall_control_speaker);
		assertEquals(!speaker, av.findViewById(R.id.incall_control_speaker).isSelected());

		// a second call while this one is up is refused with the busy dialog
		assertEquals(-1, CallManager.placeCall(av, "01003", NgnMediaType.Audio, null, false, null));
		assertTrue(TestApp.describe(av), ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		TestApp.click(av, R.id.hangup_call);
		// The test waits until the session is inactive and an Outgoing entry for 01002 is in the
		// history.
		TestApp.waitUntil("ended into the history", 5000, () -> !call.isActive() && inHistory(uri("01002"), StatusType.Outgoing));
		assertEquals(InviteState.TERMINATED, call.getState());
		assertEquals(null, CallManager.getActiveSession());

		// a call to oneself is refused with a notice
		assertEquals(-1, CallManager.startCall(home, "01001", NgnMediaType.Audio, null, null, false, null));
		assertEquals(home.getString(R.string.string_warning_call_self), ShadowToast.getTextOfLatestToast());
	}

	/** Nothing in the app starts the head video overlay: it is started by its intent, as Android would, during a video call. */
	@Test
	public void headVideoOverlayShowsOverTheLastCallUntilItsCloseButton() {
		ScreenHome home = signIn();
		// placeCall gives a positive value when the call is placed; -1 means refused, as in the
		// busy case above.
		assertTrue(CallManager.placeCall(home, "01002", NgnMediaType.AudioVideo, null, false, null) > 0);
		MeetingSession call = CallManager.getActiveSession();
		TestApp.waitUntil("connected", 5000, () -> call.getState() == InviteState.INCALL);
		// The service is created and given one start command, with flags 0 and start id 1.
		ServiceController<HeadVideoCallService> service = Robolectric.buildService(HeadVideoCallService.class).create().startCommand(0, 1);
		// This static flag is true once the service has started and false after destroy.
		assertTrue(HeadVideoCallService.isConnected);
		ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
		// Among all views added to the window manager, the overlay is the one holding the close
		// button.
		View overlay = windows.getViews().stream().filter(w -> w.findViewById(R.id.head_video_btnClose) != null).findFirst().get();
		overlay.findViewById(R.id.head_video_btnShowHide).performClick(); // collapses to the button, and back
		assertEquals(View.INVISIBLE, overlay.findViewById(R.id.head_video_mainLayout).getVisibility());
		overlay.findViewById(R.id.head_video_btnShowHide).performClick();
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.head_video_mainLayout).getVisibility());
		overlay.findViewById(R.id.head_video_btnClose).performClick();
		// The close button makes the service stop itself. destroy() then clears the flag and
		// removes the overlay window.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertFalse(HeadVideoCallService.isConnected);
		assertFalse(windows.getViews().contains(overlay));
	}

	@Test
	public void incomingInviteRingsNotifiesAndOpensTheCallScreenASecondOneIsRejectedBusyAndMissed() {
		signIn();
		// Feeds the stack an audio INVITE from 01002 to the signed-in 01001, with no extra
		// headers.
		assertTrue(SipStack.deliverInvite("01001", uri("01002"), twrap_media_type_t.twrap_media_audio, new HashMap<>()));
		ScreenAV av = TestApp.waitFor(ScreenAV.class, 5000);
		MeetingSession in = CallManager.getActiveSession();
		assertEquals(uri("01002"), in.getRemoteParty());
		assertEquals(InviteState.INCOMING, in.getState());
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
		// The incoming-call notification is looked up by its fixed id and names the caller by
		// contact name.
		assertEquals("Call incoming from Bob Li", shadowOf(shadowOf(nm).getNotification(19833892)).getContentText());

		TestApp.click(av, R.id.accept_call);
		// The second invite is sent only after the first is INCALL, so it meets a call in
		// progress.
		TestApp.waitUntil("answered", 5000, () -> in.getState() == InviteState.INCALL);

		// another caller while in a call: 486, recorded as missed and announced
		assertTrue(SipStack.deliverInvite("01001", uri("01003"), twrap_media_type_t.twrap_media_audio, new HashMap<>()));
		// The missed-call broadcast is awaited first, then the 486 termination and the Missed
		// history entry.
		TestApp.waitUntil("busy", 5000, () -> missed.contains(uri("01003")));
		TestApp.waitUntil("486, missed", 5000, () -> ended.containsValue((short) 486) && inHistory(uri("01003"), StatusType.Missed));
		assertEquals(InviteState.INCALL, in.getState());

		TestApp.click(av, R.id.hangup_call);
		// The hangup is confirmed by a TERMINATED event for this session's id and an Incoming
		// history entry for 01002.
		TestApp.waitUntil("ended into the history", 5000, () -> ended.containsKey(in.getId()) && inHistory(uri("01002"), StatusType.Incoming));
	}

	@Test
	public void receiveCallRejectsWhileDialingAnotherPartyAndEndsACallBackWith200() {
		signIn();
		// while a number is being dialed, only that party's call passes
		CallManager.pendingNumber = uri("01003");
		// The invite from 01002 arrives while 01003 is pending. It is ended with 486 and announced
		// as missed.
		assertTrue(SipStack.deliverInvite("01001", uri("01002"), twrap_media_type_t.twrap_media_audio, new HashMap<>()));
		TestApp.waitUntil("486 while dialing", 5000, () -> ended.containsValue((short) 486));
		assertTrue(missed.contains(uri("01002")));
		// Cleared so the call-back below is not judged against a dialing party.
		CallManager.pendingNumber = null;

		// a call-back (reason=reconnect) with no call up is ended with 200 and not missed
		Map<String, String> headers = new HashMap<>();
		headers.put("reason", "reconnect");
		// The reason header marks this invite as a call-back. With no call up, it is terminated
		// with 200, raises no missed-call broadcast and opens no call screen.
		assertTrue(SipStack.deliverInvite("01001", uri("01003"), twrap_media_type_t.twrap_media_audiovideo, headers));
		TestApp.waitUntil("call-back ended", 5000, () -> ended.containsValue((short) 200));
		assertFalse(missed.contains(uri("01003")));
		assertFalse(TestApp.current() instanceof ScreenAV);
	}

	@Test
	public void activeSessionFollowsCallStatesAndPrefersOneNotOnHold() {
		signIn();
		// The sessions are created directly on the signed-in SIP stack, with no invite exchanged,
		// so their states can be set by hand.
		MeetingSession held = MeetingSession.createOutgoing(AppEngine.getInstance().getSipService().getSipStack(), NgnMediaType.Audio);
		MeetingSession other = MeetingSession.createOutgoing(AppEngine.getInstance().getSipService().getSipStack(), NgnMediaType.Audio);
		assertEquals(ConnectionState.CONNECTING, held.getConnectionState());
		held.setState(InviteState.INCALL);
		other.setState(InviteState.REMOTE_RINGING);
		// With held on local hold, the ringing other session is preferred even though held is
		// INCALL.
		held.setLocalHold(true);
		assertEquals(other, CallManager.getActiveSession());
		// Moving to TERMINATING makes other inactive, and its connection state follows.
		other.setState(InviteState.TERMINATING);
		assertFalse(other.isActive());
		assertEquals(ConnectionState.TERMINATING, other.getConnectionState());
		// with only held calls left, a held one is still the active one
		assertEquals(held, CallManager.getActiveSession());
		held.setState(InviteState.TERMINATING);
		assertEquals(null, CallManager.getActiveSession());
	}
}
