package com.pelnerio.norlevan.messaging.Utils.friend;

import com.pelnerio.norlevan.messaging.Utils.payload.ImPayload;

/**
 * Answer to a friend request: code 1 accepts, code 0 refuses.
 */
public class FriendRequestEvent extends ImPayload {

    public FriendRequestEvent(String to, boolean accepted) {
        super(to);
        code = accepted ? 1 : 0;
    }
}
