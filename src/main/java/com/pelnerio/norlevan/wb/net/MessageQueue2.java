package com.pelnerio.norlevan.wb.net;

import java.util.LinkedList;

/**
 * First-in first-out queue of server messages held back while the board syncs.
 */
public class MessageQueue2 {

    private final LinkedList<String> items = new LinkedList<String>();

    public synchronized void add(String msg) {
        items.add(msg);
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized String poll() {
        return items.poll();
    }
}
