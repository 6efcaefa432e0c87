/*
 * Maps each phone-state broadcast's extra to a TelephonyManager call state and compares it with
 * the last state seen, so only transitions reach the abstract callbacks. An outgoing-call
 * broadcast only stores the dialled number, which the off-hook that follows reports. Ringing
 * starts an incoming call, and off-hook from any state other than ringing starts an outgoing one.
 * Idle ends the call: as missed right after ringing, otherwise as an incoming or outgoing call
 * that ended.
 */
package com.pelnerio.norlevan.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone's own call broadcasts (PHONE_STATE, NEW_OUTGOING_CALL) into started, ended and
 * missed calls. Receivers are made anew for each broadcast, so the call state is kept statically.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Starts idle, so an idle broadcast before any call is ignored as no change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // Any state string other than off-hook or ringing, a missing one included, counts as idle.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        onCallStateChanged(context, state, number);
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // A repeated broadcast of the same state is dropped here, so each transition fires at most
        // one callback.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook after ringing answers an incoming call, which already counts as started.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    // isIncoming stays true from ringing through off-hook, so an answered call
                    // ends as an incoming call.
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Stored only after the switch, because the off-hook and idle branches must compare
        // against the previous state.
        lastState = state;
    }

    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);
}
