/*
 * Pairs one event with the callback UploadQueue reports its upload to; the constructor's context
 * is not stored.
 */
package com.pelnerio.norlevan.im.upload;

import android.content.Context;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class UploadTask {
    private UploadCallback callback;
    private NgnHistorySMSEvent event;

    public UploadTask(Context context, NgnHistorySMSEvent event, UploadCallback callback) {
        this.event = event;
        setCallback(callback);
    }

    public NgnHistorySMSEvent getEvent() {
        return event;
    }

    public UploadCallback getCallback() {
        return callback;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    /**
     * onProgress gets a whole percentage. onCompleteWithUrl carries the full server URL, while
     * onComplete ends an upload without one.
     */
    public interface UploadCallback {

        void onProgress(int val, NgnHistorySMSEvent event);

        void onComplete(Context context, NgnHistorySMSEvent event);

        void onCompleteWithUrl(Context context, NgnHistorySMSEvent event, String url);

        void onFailed(NgnHistorySMSEvent event);
    }
}
