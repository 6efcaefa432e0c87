/*
 * Records the microphone into a new file for each recording and reports the outcome to an optional
 * listener. start builds, prepares and starts a MediaRecorder and reports onStarted; if any step
 * throws, it releases the recorder and reports onFailure. stop ends the recording and deletes the
 * file when cancelled or when stop threw, then reports onCancelled, onRecorded or onError. A
 * non-null recorder field marks a recording in progress, so a second start, or a stop with nothing
 * running, does nothing.
 */
package com.pelnerio.norlevan.audio;

import android.media.MediaRecorder;

import com.pelnerio.norlevan.AppConfig;

import java.io.File;

/**
 * Records the microphone as AAC into an .m4a file under the chat folder.
 */
public class AudioRecorderImpl implements AudioRecorder {
    private Listener listener;
    private MediaRecorder recorder;
    private File outputFile;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        if (recorder != null) {
            return;
        }
        try {
            File dir = new File(AppConfig.chatDir);
            dir.mkdirs();
            // The file is named after the current time in milliseconds.
            outputFile = new File(dir, "audio_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing clears the recorder field, so a later start can try again.
            releaseRecorder();
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
            return;
        }
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void stop(boolean cancel) {
        if (recorder == null) {
            return;
        }
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // too short: nothing was written
            stopped = false;
        }
        releaseRecorder();
        // A failed stop leaves no usable recording, so the file is deleted just as on cancel.
        if (cancel || !stopped) {
            outputFile.delete();
        }
        if (listener == null) {
            return;
        }
        if (cancel) {
            listener.onCancelled();
        } else if (stopped) {
            listener.onRecorded();
        } else {
            listener.onError();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public File getOutputFile() {
        return outputFile;
    }
}
