/*
 * Dialog click handler that starts a LeaveGroupTask in parallel for whichever button is pressed,
 * since which is not checked; the task reads the chat screen, hangup flag and meeting session from
 * this listener's fields.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;

import com.pelnerio.norlevan.util.AsyncTaskUtil;

import org.norlevan.ngn.sip.MeetingSession;

class LeaveGroupListener implements DialogInterface.OnClickListener {

    final ScreenChat chat;
    final boolean hangupOnLeave;
    final MeetingSession session;

    LeaveGroupListener(ScreenChat chat, boolean hangupOnLeave, MeetingSession session) {
        this.chat = chat;
        this.hangupOnLeave = hangupOnLeave;
        this.session = session;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AsyncTaskUtil.executeParallel(new LeaveGroupTask(this), new String[0]);
    }
}
