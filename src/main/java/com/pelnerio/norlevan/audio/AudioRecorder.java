package com.pelnerio.norlevan.audio;

import java.io.File;

/**
 * Voice message recorder: start, then stop to keep the recording or to cancel it.
 */
public interface AudioRecorder {

    interface Listener {
        /** The recording is written to getOutputFile(). */
        void onRecorded();

        void onError();

        void onStarted();

        void onFailure(String error);

        void onCancelled();
    }

    void setListener(Listener listener);

    void start();

    /** With cancel the recording is dropped, otherwise it is kept. */
    void stop(boolean cancel);

    File getOutputFile();
}
