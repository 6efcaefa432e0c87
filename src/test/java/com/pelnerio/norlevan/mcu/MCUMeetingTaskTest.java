package com.pelnerio.norlevan.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.screen.ScreenGroupCall;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenMCUCreateNewMeeting_ChinaMobile;
import com.pelnerio.norlevan.screen.ScreenMCUMeetingConfigInformation;
import com.pelnerio.norlevan.screen.ScreenMCUMeetingDetails;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.NgnInviteSession.InviteState;
import org.robolectric.RobolectricTestRunner;

/** Job 5 of the calls issue: meetings with the HTTP stand-in; then the participant list rules. */
@RunWith(RobolectricTestRunner.class)
public class MCUMeetingTaskTest {

	@Test
	public void startedMeetingIsCreatedOnTheServerAndCallsItsMcuOnTheGroupScreenUntilLeft() {
		ScreenHome home = TestApp.signIn("1001", "pass1001");
		TestApp.bindable(IMService.class); // the meeting screen joins the meeting's group chat
		home.startActivity(new Intent(home, ScreenMCUCreateNewMeeting_ChinaMobile.class));
		ScreenMCUCreateNewMeeting_ChinaMobile create = TestApp.waitFor(ScreenMCUCreateNewMeeting_ChinaMobile.class, 5000);
		TestApp.click(create, R.id.meeting_config_summary);
		ScreenMCUMeetingConfigInformation config = TestApp.waitFor(ScreenMCUMeetingConfigInformation.class, 5000);
		TestApp.type(config, R.id.meeting_name_edt, "Design review");
		config.onBackPressed();
		TestApp.waitFor(ScreenMCUCreateNewMeeting_ChinaMobile.class, 5000);
		TestApp.click(create, R.id.meeting_start_btn);

		ScreenGroupCall group = TestApp.waitFor(ScreenGroupCall.class, 15000);
		MeetingSession call = CallManager.getActiveSession();
		assertTrue(call.hasRemoteUri());
		MCUMeeting onServer = MeetingApi.getMeeting(call.getRemoteUri());
		assertEquals("Design review", onServer.getTitle());
		// meeting ids of users carry the leading 0 (MeetingApi.parseMeeting)
		assertEquals("01001", onServer.getChairmanId());
		assertTrue(call.getRemoteParty().contains(onServer.getMcuId()));
		TestApp.waitUntil("in the meeting", 5000, () -> call.getState() == InviteState.INCALL);

		TestApp.click(group, R.id.hangup_call);
		TestApp.waitUntil("left", 5000, () -> !call.isActive());
		assertNull(CallManager.getActiveSession());
	}

	@Test
	public void chairmanCancelsAnUpcomingMeetingAndHoldingItAgainPassesTheEditionGate() throws Exception {
		TestApp.signIn("1001", "pass1001");
		MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
		meeting.setStatus(MCUMeeting.Status.Incoming);
		meeting.setDate(new Date(System.currentTimeMillis() + 86400000L));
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
		if (AppConfig.isNotHidden()) {
			TestApp.waitFor(ScreenMCUCreateNewMeeting_ChinaMobile.class, 5000);
		} else {
			assertTrue(TestApp.describe(details).contains(details.getString(R.string.warn_mcu_trial)));
		}
	}

	@Test
	public void pttConferenceCallsTheConferenceOnThePttHostAsAPttSession() {
		TestApp.signIn("1001", "pass1001");
		TestApp.bindable(IMService.class);
		PTTConference conference = new PTTConference("room1");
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
		assertTrue(list.addParticipantTop(new MCUMeetingParticipant(new NgnContact("alice", "Alice"))));
		assertFalse(list.addParticipant(new MCUMeetingParticipant(new NgnContact("bob", "Bob again"))));

		assertEquals("alicebobCarol", list.getKeyFromParticipantIds());
		assertEquals("Carol", list.getParticipantAtIndex(list.getParticipantIndex("Carol")).getContact().getUserId());
		assertEquals("bob", list.getParticipantByNorlevanId("BOB").getContact().getUserId());
		assertNull(list.removeParticipantByNorlevanId("BOB"));
		assertEquals("bob", list.removeParticipantByNorlevanId("bob").getContact().getUserId());
		assertEquals("Carol", list.getParticipantAtIndex(list.getParticipantIndex("Carol")).getContact().getUserId());
		assertEquals(2, list.size());
	}
}
