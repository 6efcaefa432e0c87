package com.pelnerio.norlevan.messaging.Utils;

import android.content.Intent;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.MessageHistory;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

/**
 * Deletes the given messages from the history, then tells open chats to reload. The list is copied when the task is made, so the
 * caller's list may change afterwards.
 */
public class AutoEraseTask implements Runnable {

    private final List<NgnHistorySMSEvent> events;

    public AutoEraseTask(List<NgnHistorySMSEvent> events) {
        this.events = new ArrayList<>(events);
    }

    @Override
    public void run() {
        MessageHistory history = MessageHistory.getInstance();
        for (NgnHistorySMSEvent event : events) {
            history.deleteMessage(event);
        }
        AppConfig.getAppContext().sendBroadcast(new Intent(ChatEngine.AUTO_ERASE_MESSAGES_ACTION));
    }
}
