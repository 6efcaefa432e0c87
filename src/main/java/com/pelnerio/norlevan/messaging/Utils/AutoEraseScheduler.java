/*
 * A lazily created singleton that delays each AutoEraseTask by ChatEngine's auto-erase time and
 * runs the tasks on one scheduled background thread, one at a time.
 */
package com.pelnerio.norlevan.messaging.Utils;

import com.pelnerio.norlevan.messaging.ChatEngine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs auto-erase tasks after the configured auto-erase time (seconds) on one background thread.
 */
public class AutoEraseScheduler {

    private static AutoEraseScheduler instance;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static synchronized AutoEraseScheduler getInstance() {
        if (instance == null) {
            instance = new AutoEraseScheduler();
        }
        return instance;
    }

    public void schedule(AutoEraseTask task) {
        // The delay is read on each call, so a changed auto-erase time affects only tasks
        // scheduled after the change.
        executor.schedule(task, ChatEngine.getAutoEraseTime(), TimeUnit.SECONDS);
    }
}
