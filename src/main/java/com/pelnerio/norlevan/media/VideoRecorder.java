/*
 * Drives one MediaRecorder bound to the camera in a CameraHolder, recording video with sound into
 * a timestamped MP4 in the chat folder. The holder must be set before prepare(), and prepare()
 * must succeed before startRecording(); stopRecording() and release() end a take. Progress goes to
 * the inherited listener as onPrepared, onStarted, onSaved, onStopped or onError. The inherited
 * recording flag is shared by stopRecording, the error callback and release, so a stop that comes
 * after the time limit or an error returns at once.
 */
package com.pelnerio.norlevan.media;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.camera.CameraHolder;

import java.io.File;

/**
 * Records video with sound from the held camera into an MP4 file under the chat folder.
 */
public class VideoRecorder extends BaseRecorder {
    private static final int MAX_DURATION_SECONDS = 60;
    // MediaRecorder's "malformed" error: stop() fails when too little was recorded.
    private static final String ERROR_STOP_FAILED = "-1007";

    private CameraHolder cameraHolder;
    private MediaRecorder mediaRecorder;

    public void setCameraHolder(CameraHolder cameraHolder) {
        this.cameraHolder = cameraHolder;
    }

    public int getMaxDurationSeconds() {
        return MAX_DURATION_SECONDS;
    }

    @Override
    public void prepare() {
        try {
            Camera camera = cameraHolder.getCamera();
            File dir = new File(AppConfig.chatDir);
            dir.mkdirs();
            outputFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");

            // The camera must be unlocked before setCamera so the recorder can take it over;
            // stopRecording locks it again in its finally block.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            // Both sources are set before setProfile, because MediaRecorder needs them before the
            // profile fills in the output format, encoders and frame size.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
            Camera.CameraInfo info = cameraHolder.getCameraInfo();
            if (info != null) {
                // Without camera info no orientation hint is written, and the file plays in the
                // sensor's own orientation.
                mediaRecorder.setOrientationHint(info.orientation);
            }
            mediaRecorder.setMaxDuration(MAX_DURATION_SECONDS * 1000);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            // At the time limit the recording stops with silent false, so the listener still gets
            // onSaved.
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording(false);
                    }
                }
            });
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // Clearing the flag makes a later stopRecording return at once instead of
                    // calling stop on a recorder that has failed.
                    recording = false;
                    if (listener != null) {
                        listener.onStopped();
                    }
                }
            });
            mediaRecorder.prepare();
            prepared = true;
            if (listener != null) {
                listener.onPrepared();
            }
        } catch (Exception e) {
            e.printStackTrace();
            prepared = false;
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

    @Override
    public void startRecording() {
        try {
            mediaRecorder.start();
            recording = true;
            if (listener != null) {
                listener.onStarted();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

    @Override
    public void stopRecording(boolean silent) {
        // Guards against a second stop, for example the user stopping just after the time limit
        // already did.
        if (!recording) {
            return;
        }
        recording = false;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            outputFile.delete();
            if (listener != null) {
                listener.onError(ERROR_STOP_FAILED);
            }
            return;
        } finally {
            Camera camera = cameraHolder.getCamera();
            if (camera != null) {
                camera.lock();
            }
        }
        // silent skips only onSaved; the camera is locked again either way.
        if (!silent && listener != null) {
            listener.onSaved();
        }
    }

    @Override
    public void release() {
        if (mediaRecorder != null) {
            // reset before release returns the recorder to its idle state; setting the field to
            // null lets release be called twice.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        prepared = false;
        recording = false;
    }
}
