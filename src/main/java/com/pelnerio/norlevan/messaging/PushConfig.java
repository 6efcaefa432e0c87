/*
 * Fixed push settings: a constant push JID and node, push on, debug off, plus public static tuning
 * numbers that any caller can change at run time.
 */
package com.pelnerio.norlevan.messaging;

public class PushConfig {
    public static final String getPushJid() {
        return "pushtt@ptt";
    }

    public static final String getPushNode() {
        return "pushtt";
    }

    public static boolean isPushEnabled() {
        return true;
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static int heartbeatSeconds = 15;
    public static int maxSize = 100;
    public static int batchSize = 20;
    public static int retryDelaySeconds = 5;

}
