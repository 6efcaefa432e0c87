/*
 * Reacts to the device's own phone calls while a SIP session is active: a phone call starting puts
 * the session on hold, and a phone call ending or being missed takes it off. Each of the five
 * PhonecallReceiver callbacks looks up CallManager.getActiveSession(), logs the event and calls
 * reportCallState only when a session exists.
 */
package com.pelnerio.norlevan.call;

import android.content.Context;

import com.pelnerio.norlevan.screen.ScreenGroupCall;

import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.sip.MeetingSession;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {
    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        MeetingSession activeSession = CallManager.getActiveSession();

        NgnLog.logDataChannel("onIncomingCallStarted");

        if (activeSession != null) {
            reportCallState(activeSession, true);
        }
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        MeetingSession activeSession = CallManager.getActiveSession();

        NgnLog.logDataChannel("onOutgoingCallStarted");

        if (activeSession != null) {
            reportCallState(activeSession, true);
        }
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        MeetingSession activeSession = CallManager.getActiveSession();

        NgnLog.logDataChannel("onIncomingCallEnded");

        if (activeSession != null) {
            reportCallState(activeSession, false);
        }
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        MeetingSession activeSession = CallManager.getActiveSession();

        NgnLog.logDataChannel("onOutgoingCallEnded");

        if (activeSession != null) {
            reportCallState(activeSession, false);
        }
    }

    /**
     * A missed phone call is treated like an ended one, so it releases the hold.
     */
    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        MeetingSession activeSession = CallManager.getActiveSession();

        NgnLog.logDataChannel("onMissedCall");

        if (activeSession != null) {
            reportCallState(activeSession, false);
        }
    }

    /**
     * isInCall true mutes the microphone and stops sending video; false unmutes and resumes. The
     * data channel message carries state "1" or "0" and uses the current time in milliseconds as
     * its id.
     */
    public void reportCallState(MeetingSession session, boolean isInCall) {
        session.setMicrophoneMute(isInCall);
        session.updateSendingVideo(!isInCall);

        // Tell the remote party that this side is on hold during a phone call
        session.sendDataChannelMessage(ScreenGroupCall.buildJson("id", String.valueOf(System.currentTimeMillis()),
                "category", "call", "mode", "direct", "type", "hold", "state", isInCall ? "1" : "0"));
    }
}
