package com.pelnerio.norlevan.media;

import java.io.File;

/**
 * A recorder that is prepared, started and stopped, reporting each step to its listener.
 */
public abstract class BaseRecorder {

    public interface RecordingListener {
        void onPrepared();

        void onStarted();

        void onError(String error);

        /** The recorder stopped by itself, without a usable file. */
        void onStopped();

        /** The recording was stopped and its file written. */
        void onSaved();
    }

    protected RecordingListener listener;
    protected File outputFile;
    protected boolean prepared;
    protected boolean recording;

    public void setRecordingListener(RecordingListener listener) {
        this.listener = listener;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isRecording() {
        return recording;
    }

    public abstract void prepare();

    public abstract void startRecording();

    /** With silent, the file is kept but onSaved is not called. */
    public abstract void stopRecording(boolean silent);

    public abstract void release();
}
