package com.pelnerio.norlevan.screen;

import android.view.View;

import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;

/**
 * Click on a meeting's start button. MeetingCallListener starts it as a start-now meeting with the
 * same participants, or opens the call that is already active.
 */
class MeetingClickListener implements View.OnClickListener {
    final BaseScreen screen;
    final MCUMeeting meeting;

    MeetingClickListener(BaseScreen screen, MCUMeeting meeting) {
        this.screen = screen;
        this.meeting = meeting;
    }

    @Override
    public void onClick(View view) {
        CallManager.callMeetingOrNotify(screen.getActivity(), meeting, new MeetingCallListener(this, meeting));
    }
}
