/*
 * Exercises meetings end to end under Robolectric. A user signs in and starts a meeting through
 * the create and config screens, and the group call screen then reacts to streams and data-channel
 * messages that the tests inject through PeerConnectionFactory. The helpers build on each other:
 * startMeeting returns the call screen once its remote video grid exists, grid and cellsOf read
 * that grid row by row, and rowOf finds a participant in the popup list. Most tests follow one
 * order: start the meeting, inject streams with brief runs of the app, act through a popup, then
 * read back the grid, the sent messages or the server state. The last test checks the participant
 * list directly, without any screen.
 */
package com.pelnerio.norlevan.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.screen.ScreenContactPicker;
import com.pelnerio.norlevan.screen.ScreenGroupCall;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenMCUCreateNewMeeting_ChinaMobile;
import com.pelnerio.norlevan.screen.ScreenMCUMeetingConfigInformation;
import com.pelnerio.norlevan.screen.ScreenMCUMeetingDetails;
import com.pelnerio.norlevan.screen.ScreenPollingVideo;
import com.pelnerio.norlevan.customview.indicatorseekbar.IndicatorSeekBar;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.NgnInviteSession.InviteState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.PeerConnectionFactory;

/** Meetings with the HTTP stand-in; then the participant list rules. */
@RunWith(RobolectricTestRunner.class)
public class MCUMeetingTaskTest {

	@Test
	public void startedMeetingIsCreatedOnTheServerAndCallsItsMcuOnTheGroupScreenUntilLeft() {
		ScreenGroupCall group = startMeeting();
		MeetingSession call = CallManager.getActiveSession();
		// The call must already have a remote URI, because that URI is the key MeetingApi uses to
		// fetch the meeting record.
		assertTrue(call.hasRemoteUri());
		MCUMeeting onServer = MeetingApi.getMeeting(call.getRemoteUri());
		assertEquals("Design review", onServer.getTitle());
		// meeting ids of users carry the leading 0 (MeetingApi.parseMeeting)
		assertEquals("01001", onServer.getChairmanId());
		// The call's remote party must include the MCU id of the server's meeting, which ties the
		// call to that meeting.
		assertTrue(call.getRemoteParty().contains(onServer.getMcuId()));

		TestApp.click(group, R.id.hangup_call);
		// Hanging up ends the call asynchronously. The test waits up to 5 s for the call to become
		// inactive before expecting no active session.
		TestApp.waitUntil("left", 5000, () -> !call.isActive());
		assertNull(CallManager.getActiveSession());
	}

	/** Signs 01001 in and starts a meeting "Design review" now, as the user does; returns its group screen once in call. */
	static ScreenGroupCall startMeeting() {
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		TestApp.bindable(IMService.class); // the meeting screen joins the meeting's group chat
		home.startActivity(new Intent(home, ScreenMCUCreateNewMeeting_ChinaMobile.class));
		ScreenMCUCreateNewMeeting_ChinaMobile create = TestApp.waitFor(ScreenMCUCreateNewMeeting_ChinaMobile.class, 5000);
		TestApp.click(create, R.id.meeting_config_summary);
		ScreenMCUMeetingConfigInformation config = TestApp.waitFor(ScreenMCUMeetingConfigInformation.class, 5000);
		TestApp.type(config, R.id.meeting_name_edt, "Design review");
		// Back returns from the config screen to the create screen. The first test shows the typed
		// name reaching the server, and the create screen is awaited again before its start button
		// is clicked.
		config.onBackPressed();
		TestApp.waitFor(ScreenMCUCreateNewMeeting_ChinaMobile.class, 5000);
		TestApp.click(create, R.id.meeting_start_btn);

		// This is the longest wait in the flow, because the group screen only opens once the start
		// has gone through.
		ScreenGroupCall group = TestApp.waitFor(ScreenGroupCall.class, 15000);
		MeetingSession call = CallManager.getActiveSession();
		TestApp.waitUntil("in the meeting", 5000, () -> call.getState() == InviteState.INCALL);
		// the state is set before the screen takes the CONNECTED broadcast; streams count only once it shows the grid
		TestApp.waitUntil("the meeting's grid", 5000, () -> group.findViewById(R.id.incall_video_remote) != null);
		return group;
	}

	@Test
	public void chairmansGridGrowsFrom2x2To3x3To4x4AsParticipantsJoinAndShrinksWhenItsSideDoes() {
		ScreenGroupCall group = startMeeting();
		// sessions with me -> the grid's rows of cells (tag of each cell's view, "-" for an empty one)
		String[][] steps = {{"3", "01001 -|01002 01003"}, {"5", "3 rows"}, {"10", "4 rows"}, {"9", "3 rows"}};
		// joined counts sessions including the user's own, so it starts at 1 and carries over from
		// one step to the next.
		int joined = 1;
		for (String[] step : steps) {
			int sessions = Integer.parseInt(step[0]);
			for (; joined < sessions; joined++) {
				// The user id is 0 followed by 1001+joined, so joined 1 delivers 01002 and joined
				// 9 delivers 01010.
				PeerConnectionFactory.deliverStream(group, "0" + (1001 + joined), joined - 1, joined, "partial");
				TestApp.runFor(100);
			}
			for (; joined > sessions; joined--) {
				// Removal uses 1000+joined, which is the id delivered when joined was one less.
				// Going from 10 to 9 therefore deletes 01010, the last stream added.
				PeerConnectionFactory.deliverStream(group, "0" + (1000 + joined), joined - 2, joined - 2, "delete");
				TestApp.runFor(100);
			}
			// cellsOf runs at every step, even when only rows are compared, because it asserts
			// that each row has as many cells as the grid has rows.
			String cells = cellsOf(group); // square at every step
			// When the expectation ends in "rows", the grid's row count is formatted the same way
			// and compared. Otherwise the cell string is compared.
			assertEquals(step[1], step[1].endsWith("rows") ? grid(group).getChildCount() + " rows" : cells);
		}
	}

	static ViewGroup grid(ScreenGroupCall group) {
		// The grid is the first child of the remote video container, and each of its children is
		// one row.
		return (ViewGroup) ((ViewGroup) group.findViewById(R.id.incall_video_remote)).getChildAt(0);
	}

	@Test
	public void chairmanFixesA3x3Or4x4LayoutFromTheLayoutPopupAndTheMeetingShowsAgainAfterHiding() {
		ScreenGroupCall group = startMeeting();
		PeerConnectionFactory.deliverStream(group, "01002", 0, 1, "partial");
		TestApp.runFor(100);
		TestApp.click(group, R.id.incall_control_switchlayout);
		// The layout popup is taken as the latest popup window the app showed, so the click just
		// before it must be the one that opened it.
		View layouts = shadowOf(TestApp.app()).getLatestPopupWindow().getContentView();
		layouts.findViewById(R.id.layout3x3).performClick();
		assertEquals(3, grid(group).getChildCount());
		layouts.findViewById(R.id.layout4x4).performClick();
		assertEquals(4, grid(group).getChildCount());

		// Hiding takes the group screen away while the call stays in call, as the next assertion
		// checks.
		TestApp.click(group, R.id.hide_call);
		TestApp.waitUntil("hidden", 5000, () -> !(TestApp.current() instanceof ScreenGroupCall));
		MeetingSession call = CallManager.getActiveSession();
		assertEquals(InviteState.INCALL, call.getState());
		// joining it again from its details brings the meeting screen back
		TestApp.app().startActivity(new Intent(TestApp.app(), ScreenMCUMeetingDetails.class)
				.putExtra("meeting", MeetingApi.getMeeting(call.getRemoteUri())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		TestApp.click(TestApp.waitFor(ScreenMCUMeetingDetails.class, 5000), R.id.join_video);
		ScreenGroupCall back = TestApp.waitFor(ScreenGroupCall.class, 5000);
		// the participant still in the meeting shows again, the two-party way (the local video aside)
		TestApp.waitUntil("Bob Li shown", 5000, () -> "01002".equals(((ViewGroup) back.findViewById(R.id.incall_video_remote)).getChildAt(0).getTag()));
	}

	@Test
	public void chairmanStartsPollingVideoThroughScreenPollingVideoAndTheGridKeepsTheFixedOnesWhenTheMcuAgrees() throws Exception {
		ScreenGroupCall group = startMeeting();
		// Three participants join: k from 1 to 3 delivers 01002 to 01004, making four sessions in
		// all.
		for (int k = 1; k <= 3; k++) {
			PeerConnectionFactory.deliverStream(group, "0" + (1001 + k), k - 1, k, "partial");
			TestApp.runFor(100);
		}
		TestApp.click(group, R.id.incall_control_invite); // the participant popup
		View popup = shadowOf(TestApp.app()).getLatestPopupWindow().getContentView();
		// its polling icon shows only when the signed-in id equals the chairman's, "0"-led (see MeetingApi.parseMeeting)
		popup.findViewById(R.id.incall_control_polling_video).performClick();
		ScreenPollingVideo polling = TestApp.waitFor(ScreenPollingVideo.class, 5000);
		((IndicatorSeekBar) polling.findViewById(R.id.seekbar_polling_count)).setProgress(2);
		shadowOf(polling).clickMenuItem(R.id.menu1);
		TestApp.waitFor(ScreenGroupCall.class, 5000);
		// The last message sent on the data channel is the polling start request.
		List<String> sent = PeerConnectionFactory.getPCFactory().sentDataChannelMessages;
		JSONObject start = new JSONObject(sent.get(sent.size() - 1));
		assertEquals("start 2 01001", start.getString("action") + " " + start.getString("count") + " " + start.getString("fixed"));
		// The polling field lists the three other participants, separated by commas.
		assertEquals(3, start.getString("polling").split(",").length);

		// The reply reuses the request's id and carries code 1, which the grid change below shows
		// the screen accepts as agreement.
		PeerConnectionFactory.getPCFactory().deliverDataChannelMessage(new JSONObject().put("id", start.getString("id")).put("code", "1")
				.put("category", "meetingpolling").toString());
		TestApp.runFor(300);
		// the fixed ones first, then room for the 2 polled streams: a 2x2 grid
		assertEquals("01001 null|null null", cellsOf(group));
		// the MCU then tells which streams it polls, and they take the free cells
		PeerConnectionFactory.getPCFactory().deliverDataChannelMessage(new JSONObject().put("id", "b1").put("category", "meetingpolling")
				.put("mode", "broadcast").put("polling_videos", "01002,01003").toString());
		TestApp.runFor(300);
		assertEquals("01001 null|01002 01003", cellsOf(group));
	}

	@Test
	public void chairmanInvitesAContactDuringTheMeetingThroughTheContactPicker() {
		ScreenGroupCall group = startMeeting();
		PeerConnectionFactory.deliverStream(group, "01002", 0, 1, "partial");
		TestApp.runFor(100);
		TestApp.click(group, R.id.incall_control_invite); // the participant popup
		// The add icon in the participant popup opens the contact picker.
		shadowOf(TestApp.app()).getLatestPopupWindow().getContentView().findViewById(R.id.ivAdd).performClick();
		ScreenContactPicker picker = TestApp.waitFor(ScreenContactPicker.class, 5000);
		ViewGroup layout = (ViewGroup) picker.findViewById(android.R.id.content);
		// The list is the first child of the picker's root layout, and the confirm control is its
		// second child, which the later click relies on.
		ListView list = (ListView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
		// Every row is set explicitly, so only the one named contact ends up checked, whatever the
		// picker had checked before.
		for (int i = 0; i < list.getCount(); i++) {
			list.setItemChecked(i, "Carol Wang".equals(list.getItemAtPosition(i)));
		}
		((ViewGroup) layout.getChildAt(0)).getChildAt(1).performClick();
		MeetingSession call = CallManager.getActiveSession();
		// Allows up to 10 s for the invitee to appear on the call screen. The server's meeting
		// record must then list 01003 too.
		TestApp.waitUntil("Carol invited", 10000, () -> group.findParticipantByUserId("01003") != null);
		assertNotNull(MeetingApi.getMeeting(call.getRemoteUri()).getParticipants().getParticipantByNorlevanId("01003"));
	}

	@Test
	public void chairmanMutesAndBansAParticipantFromThePopupOnlyWhenTheMcuConfirms() throws Exception {
		ScreenGroupCall group = startMeeting();
		PeerConnectionFactory.deliverStream(group, "01002", 0, 1, "partial");
		TestApp.runFor(100);
		PeerConnectionFactory pcf = PeerConnectionFactory.getPCFactory();
		// The MCU names its target as 1002, without the leading 0, and reports microphone and
		// camera in state 1. The screen still resolves this to participant 01002.
		pcf.deliverDataChannelMessage("{\"member_states\":[{\"target\":\"1002\",\"info\":[{\"type\":\"microphone\",\"state\":\"1\"},"
				+ "{\"type\":\"camera\",\"state\":\"1\"}]}]}");
		TestApp.runFor(100);
		MCUMeetingParticipant bob = group.findParticipantByUserId("01002");
		assertTrue(bob.isMicrophoneOn() && bob.isCameraOn());

		TestApp.click(group, R.id.incall_control_invite);
		// The participant list is the list view inside the latest popup, which the invite click
		// just opened.
		ListView list = shadowOf(TestApp.app()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
		// each control: the row's view, what the chairman sends, the MCU's reply code, and bob's state after it
		Object[][] controls = {{R.id.control_microphone_remote, "microphone 0", "1", "mic off"},
				{R.id.control_camera_remote, "camera 0", "0", "camera on"}, {R.id.participant_info_area, "ban 1", "1", "banned"}};
		for (Object[] control : controls) {
			// A fresh row view is taken from the adapter on every round, after the previous reply
			// has been applied.
			View row = list.getAdapter().getView(rowOf(list, "01002"), null, list);
			row.findViewById((Integer) control[0]).performClick();
			if (control[3].equals("banned")) {
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // the first option of the participant's menu
			}
			TestApp.runFor(50);
			List<String> sent = pcf.sentDataChannelMessages;
			JSONObject request = new JSONObject(sent.get(sent.size() - 1));
			// The request names its target with the leading 0, unlike the member_states message
			// from the MCU.
			assertEquals(control[1] + " 01002", request.getString("type") + " " + request.getString("state") + " " + request.getString("target"));
			pcf.deliverDataChannelMessage(new JSONObject().put("id", request.getString("id")).put("code", control[2]).toString());
			TestApp.runFor(100);
		}
		// Microphone state 2 is what the chairman's confirmed mute leaves, as distinct from the 1
		// reported earlier.
		assertEquals(2, bob.getMicrophoneState()); // off by the chairman
		assertTrue(bob.isCameraOn()); // the refused request changed nothing
		assertTrue(bob.isBanned());
	}

	/**
	 * Returns the position of the participant whose contact id equals userId exactly, case
	 * included, and fails the test when no row matches.
	 */
	static int rowOf(ListView list, String userId) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((MCUMeetingParticipant) list.getItemAtPosition(i)).getContact().getUserId().equals(userId)) {
				return i;
			}
		}
		throw new AssertionError(userId + " not listed");
	}

	/** The chairman's grid row by row: each cell's tag ("-" for a hidden one). */
	static String cellsOf(ScreenGroupCall group) {
		ViewGroup grid = grid(group);
		StringBuilder cells = new StringBuilder();
		for (int r = 0; r < grid.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(r);
			// Every row must have as many cells as there are rows, which keeps the grid square.
			assertEquals(grid.getChildCount(), row.getChildCount()); // square
			for (int c = 0; c < row.getChildCount(); c++) {
				View cell = row.getChildAt(c);
				// Cells in a row are joined by a space and rows by "|". A 2x2 grid with a hidden
				// second cell reads "01001 -|01002 01003", and a visible cell without a tag prints
				// "null".
				cells.append(c > 0 ? " " : r > 0 ? "|" : "").append(cell.getVisibility() == View.VISIBLE ? cell.getTag() : "-");
			}
		}
		return cells.toString();
	}

	@Test
	public void chairmanCancelsAnUpcomingMeetingAndHoldingItAgainPassesTheEditionGate() throws Exception {
		TestApp.signIn("01001", "pass1001");
		// A start-now meeting is turned into an upcoming one dated a day ahead (86400000 ms)
		// before it is saved and cancelled.
		MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
		meeting.setStatus(MCUMeeting.Status.Incoming);
		meeting.setDate(new Date(System.currentTimeMillis() + 86400000L));
		// The server's reply is parsed back into a meeting to learn the id the server assigned.
		String id = MeetingApi.parseMeeting(MeetingApi.saveMeeting(meeting, false).getJSONObject("meeting")).getId();
		assertNotNull(MeetingApi.getMeeting(id));
		assertTrue(MeetingApi.cancelMeeting(id));
		MCUMeeting cancelled = MeetingApi.getMeeting(id);
		assertEquals(MCUMeeting.Status.Cancelled, cancelled.getStatus());

		// holding it again goes through the edition gate: the create screen, or only the warn_mcu_trial notice
		TestApp.app().startActivity(new Intent(TestApp.app(), ScreenMCUMeetingDetails.class).putExtra("meeting", cancelled)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		ScreenMCUMeetingDetails details = TestApp.waitFor(ScreenMCUMeetingDetails.class, 5000);
		TestApp.click(details, R.id.start_meeting);
		// The outcome depends on the edition. Where AppConfig.isNotHidden holds, the create screen
		// opens; otherwise only the trial warning text appears on the details screen.
		if (AppConfig.isNotHidden()) {
			TestApp.waitFor(ScreenMCUCreateNewMeeting_ChinaMobile.class, 5000);
		} else {
			assertTrue(TestApp.describe(details).contains(details.getString(R.string.warn_mcu_trial)));
		}
	}

	@Test
	public void pttConferenceCallsTheConferenceOnThePttHostAsAPttSession() {
		TestApp.signIn("01001", "pass1001");
		TestApp.bindable(IMService.class);
		PTTConference conference = new PTTConference("room1");
		// The conference is started from whatever screen is current after sign-in.
		ScreenAV.startPttConference(TestApp.current(), conference);
		TestApp.waitFor(ScreenAV.class, 10000);
		MeetingSession call = CallManager.getActiveSession();
		assertEquals(NgnMediaType.Audio, call.getMediaType());
		assertEquals(conference.getConferenceUri(), call.getRemoteParty());
		assertTrue(call.isEnded() && !call.hasRemoteUri()); // what CallManager's dialogs call PTT
		TestApp.waitUntil("in the conference", 5000, () -> call.getState() == InviteState.INCALL);
	}

	@Test
	public void participantListSortsByUserIdIgnoringCaseAndKeepsIdLookupsInStep() {
		MCUMeetingParticipantList list = new MCUMeetingParticipantList();
		assertTrue(list.addParticipant(new MCUMeetingParticipant(new NgnContact("bob", "Bob"))));
		assertTrue(list.addParticipant(new MCUMeetingParticipant(new NgnContact("Carol", "Carol"))));
		// addParticipantTop puts alice in first, yet the key below still shows the list ordered by
		// id, ignoring case.
		assertTrue(list.addParticipantTop(new MCUMeetingParticipant(new NgnContact("alice", "Alice"))));
		// A second entry with an existing id is refused, whatever its display name.
		assertFalse(list.addParticipant(new MCUMeetingParticipant(new NgnContact("bob", "Bob again"))));

		// The key joins the ids in list order with no separator: alice, then bob, then Carol.
		assertEquals("alicebobCarol", list.getKeyFromParticipantIds());
		assertEquals("Carol", list.getParticipantAtIndex(list.getParticipantIndex("Carol")).getContact().getUserId());
		// Lookup by id ignores case, so BOB finds bob.
		assertEquals("bob", list.getParticipantByNorlevanId("BOB").getContact().getUserId());
		// Removal by id does not ignore case. BOB removes nothing and returns null, while bob
		// removes the entry.
		assertNull(list.removeParticipantByNorlevanId("BOB"));
		assertEquals("bob", list.removeParticipantByNorlevanId("bob").getContact().getUserId());
		// After the removal, Carol's index still points at Carol, so the id index stays in step
		// with the list.
		assertEquals("Carol", list.getParticipantAtIndex(list.getParticipantIndex("Carol")).getContact().getUserId());
		assertEquals(2, list.size());
	}
}
