/*
 * Decides what happens when a meeting is started while a call may already be running. If no call
 * is active, it builds a start-now meeting from the stored meeting's participants and runs it as
 * an MCUMeetingTask. If a call is active, it reopens that call's session by its id.
 */
package com.pelnerio.norlevan.screen;

import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingTask;

import org.norlevan.ngn.media.NgnMediaType;

class MeetingCallListener implements CallManager.CallListener {
    final MeetingClickListener listener;
    final MCUMeeting meeting;

    MeetingCallListener(MeetingClickListener listener, MCUMeeting meeting) {
        this.listener = listener;
        this.meeting = meeting;
    }

    @Override
    public void onNoActiveCall() {
        MCUMeeting meetingStartNow = MCUMeeting.createStartNowMeeting();
        meetingStartNow.setParticipantList(meeting.getParticipants());
        MCUMeetingTask task = new MCUMeetingTask(listener.screen.getActivity());
        task.setFinishOnError(false);
        task.setMeeting(meetingStartNow);
        task.execute();
    }

    @Override
    public void onActiveCall(String remoteNumber, NgnMediaType mediaType, long id) {
        CallManager.openSession(listener.screen.getActivity(), id);
    }
}
