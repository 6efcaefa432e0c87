// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), which is not
// served: one received message with its data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from, to, messageId, messageType;
    private final int ttl;
    private final long sentTime;
    private final Map<String, String> data;

    public RemoteMessage(String from, String to, String messageId, String messageType, int ttl, long sentTime, Map<String, String> data) {
        this.from = from;
        this.to = to;
        this.messageId = messageId;
        this.messageType = messageType;
        this.ttl = ttl;
        this.sentTime = sentTime;
        this.data = data;
    }

    public String getFrom() { return from; }

    public String getTo() { return to; }

    public String getMessageId() { return messageId; }

    public String getMessageType() { return messageType; }

    public int getTtl() { return ttl; }

    public long getSentTime() { return sentTime; }

    /**
     * Gives null when built with null, unlike the library, which returns an empty map.
     */
    public Map<String, String> getData() { return data; }
}
