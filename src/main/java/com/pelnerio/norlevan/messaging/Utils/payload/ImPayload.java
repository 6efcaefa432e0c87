package com.pelnerio.norlevan.messaging.Utils.payload;

import com.pelnerio.norlevan.messaging.Utils.CommandProvider;

/**
 * Command sent in a chat message to one user. The plain payload is a friend request (code -1) to a
 * newly added contact.
 */
public class ImPayload {

    private final String to;
    protected int code = -1;

    public ImPayload(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public CommandProvider.CommandElement toExtension() {
        return new CommandProvider.CommandElement(code);
    }
}
