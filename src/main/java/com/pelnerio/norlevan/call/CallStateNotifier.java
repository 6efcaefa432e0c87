package com.pelnerio.norlevan.call;

import org.norlevan.ngn.utils.NotifyingObservable;

/**
 * Tells observers (the chat screen) about call state changes. The data is a Bundle with "STATE"
 * (an NgnInviteEventTypes name), "MEETING_ID" and "REMOTE_PARTY".
 */
public class CallStateNotifier extends NotifyingObservable {

    private static CallStateNotifier instance;

    public static synchronized CallStateNotifier getInstance() {
        if (instance == null) {
            instance = new CallStateNotifier();
        }
        return instance;
    }
}
