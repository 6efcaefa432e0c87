/*
 * Pairs an incoming media event with the callback DownloadQueue reports to. The queue matches
 * tasks by the event's unique id.
 */
package com.pelnerio.norlevan.im.download;

import android.content.Context;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class DownloadTask {
    private DownloadCallback callback;
    private NgnHistorySMSEvent event;

    public DownloadTask(NgnHistorySMSEvent event, DownloadCallback callback) {
        this.event = event;
        this.callback = callback;
    }

    public NgnHistorySMSEvent getEvent() {
        return event;
    }

    public DownloadCallback getCallback() {
        return callback;
    }

    /**
     * Called on the download's worker thread. onProgress gives a percentage from 0 to 100 and
     * comes only when the length is known. Then onCompleteWithPath or onFailed is called once,
     * unless the task was cancelled while running.
     */
    public interface DownloadCallback {

        void onProgress(int val, NgnHistorySMSEvent event);

        void onCompleteWithPath(Context context, NgnHistorySMSEvent event, String path);

        void onFailed(Context context, NgnHistorySMSEvent event);
    }
}
