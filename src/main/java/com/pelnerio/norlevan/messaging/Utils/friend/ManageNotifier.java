package com.pelnerio.norlevan.messaging.Utils.friend;

import com.pelnerio.norlevan.messaging.Utils.ChatUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Friend requests from senders who are not contacts yet, kept until the user answers them.
 * Addresses are compared by their bare id, so "alice@sip" and "alice@sip/res" are one request.
 */
public class ManageNotifier {

    private static ManageNotifier instance;
    private final Set<String> pendingRequests = new HashSet<>();

    public static synchronized ManageNotifier getInstance() {
        if (instance == null) {
            instance = new ManageNotifier();
        }
        return instance;
    }

    public synchronized void add(String jid) {
        pendingRequests.add(ChatUtils.getBareId(jid));
    }

    public synchronized boolean hasPendingRequest(String jid) {
        return pendingRequests.contains(ChatUtils.getBareId(jid));
    }

    public synchronized void clearRequest(String jid) {
        pendingRequests.remove(ChatUtils.getBareId(jid));
    }
}
