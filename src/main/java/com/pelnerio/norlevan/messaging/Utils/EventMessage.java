/*
 * Holds a fresh Smack Message and can mark it to request offline and delivered event
 * notifications, but not displayed or composing ones, before it is sent.
 */
package com.pelnerio.norlevan.messaging.Utils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.xevent.MessageEventManager;

public class EventMessage {

    private Message message;

    public EventMessage(){
        message = new Message();
    }

    public void requestNotifications()
    {
        MessageEventManager.addNotificationsRequests(message, true, true, false, false);
    }

    public Message getMessage() {
        return message;
    }

    public String getStanzaId()
    {
        if(message != null)
            return message.getStanzaId();

        return null;
    }
}
