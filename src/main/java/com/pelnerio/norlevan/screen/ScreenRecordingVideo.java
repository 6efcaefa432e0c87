/*
 * Records a video with the device camera, hands the file path to AttachmentPicker and finishes
 * with RESULT_OK. The camera is opened in onCreate, reopened in onRestart and released in onStop.
 * The preview starts once the surface exists, and every preview start prepares the recorder on a
 * background thread; the start/stop button appears only after the recorder reports it is prepared.
 * The button's tag, "start" or "stop", together with the recorder's listener callbacks, drives the
 * UI, while timerTask counts seconds on the main thread and ends recording at the recorder's
 * maximum length. If the screen is paused while recording, the path is kept in a static field and
 * delivered on the next resume.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.messaging.AttachmentPicker;
import com.pelnerio.norlevan.media.BaseRecorder;
import com.pelnerio.norlevan.media.VideoRecorder;
import com.pelnerio.norlevan.camera.CameraHolder;
import com.pelnerio.norlevan.media.camera.CameraManager;
import com.pelnerio.norlevan.util.DateTimeUtils;

import java.io.IOException;

public class ScreenRecordingVideo extends BaseScreen implements SurfaceHolder.Callback {
    private SurfaceView cameraSurface;
    private SurfaceHolder surfaceHolder;
    private CameraHolder cameraHolder;

    private VideoRecorder recorder;
    private ImageView startStopButton;
    private ImageView switchCameraButton;

    private TextView durationView;

    /**
     * Being static, it is shared by every instance of this screen. onPause sets it when a
     * recording is cut short, and onResume consumes and clears it.
     */
    private static String pendingVideoPath;

    private long elapsedSeconds = 0;
    private Handler timerHandler = new Handler();
    /**
     * Shows the current count and then increments it. With a maximum of 10, the runs display 0
     * through 9, and the run that displays 9 raises the count to 10 and stops recording.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Update elapsed time
            durationView.setText(DateTimeUtils.formatDuration(elapsedSeconds++));

            if (recorder != null && elapsedSeconds >= recorder.getMaxDurationSeconds() && recorder.isPrepared()) {
                // Finishes right away with the output path instead of waiting for onSaved.
                recorder.stopRecording(false);
                finishWithVideo(recorder.getOutputFile().getAbsolutePath());
            } else {
                // Schedule next update in one second
                timerHandler.postDelayed(this, 1000);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_recording_video);

        // The first open also checks that the device has a camera and asks for facing 0; failure
        // ends the screen.
        if (!openCamera(true, 0)) {
            Toast.makeText(getBaseContext(), R.string.not_support_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        cameraSurface = (SurfaceView) findViewById(R.id.surface_camera);
        surfaceHolder = cameraSurface.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        startStopButton = (ImageView) findViewById(R.id.bt_start_stop);
        startStopButton.setOnClickListener(controlClickListener);
        // The button stays hidden until the recorder's onPrepared makes it visible.
        startStopButton.setVisibility(View.INVISIBLE);
        startStopButton.setTag("start");

        switchCameraButton = (ImageView) findViewById(R.id.switch_camera);
        // The switch button is hidden when the device has only one camera.
        switchCameraButton.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        switchCameraButton.setOnClickListener(controlClickListener);

        durationView = (TextView) findViewById(R.id.duration);

        // Must follow openCamera, because the recorder is bound to the cameraHolder current at
        // creation.
        createRecorder();
    }

    /**
     * Releases any previous recorder and binds a new one to the current cameraHolder, so it must
     * run after every camera reopen. Listener callbacks are posted with runOnUiThread before they
     * touch views.
     */
    private void createRecorder() {
        if (recorder != null) {
            recorder.release();
        }

        recorder = new VideoRecorder();
        recorder.setCameraHolder(cameraHolder);
        recorder.setRecordingListener(new BaseRecorder.RecordingListener() {
            @Override
            public void onPrepared() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startStopButton.setVisibility(View.VISIBLE);
                        startStopButton.setClickable(true);

                        updateRecordingUi(false);
                    }
                });
            }

            @Override
            public void onStarted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRecordingUi(true);
                    }
                });

            }

            @Override
            public void onError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The error string is parsed as an int. -1007 shows the stop-error
                            // toast, and null or non-numeric text throws and shows the same toast
                            // through the catch. Other numbers show nothing, but the UI is always
                            // reset.
                            if (Integer.valueOf(error).intValue() == -1007) {
                                Toast.makeText(getApplicationContext(), R.string.stop_recording_video_err, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.stop_recording_video_err, Toast.LENGTH_SHORT).show();
                        }
                        updateRecordingUi(false);
                    }
                });
            }

            @Override
            public void onStopped() {
                // Passing null means this path always shows the stop-error toast and resets the
                // UI.
                onError(null);
            }

            @Override
            public void onSaved() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRecordingUi(false);

                        // Reads the recorder field at run time, so it uses whichever recorder is
                        // current.
                        String outputPath = recorder.getOutputFile().getAbsolutePath();
                        finishWithVideo(outputPath);
                    }
                });

            }
        });
    }

    /**
     * The button is made unclickable until onPrepared re-enables it, so start cannot be pressed
     * before prepare completes.
     */
    private void initRecorderInBackground() {
        startStopButton.setClickable(false);
        new Thread() {
            public void run() {
                recorder.prepare();
            }
        }.start();
    }

    /**
     * Both states reset the counter to 0. Stopping cancels the pending timer; starting posts it
     * with no delay so 0 shows at once.
     */
    private void updateRecordingUi(boolean isRecording) {
        if (!isRecording) {
            startStopButton.setImageResource(R.drawable.video_record);
            startStopButton.setTag("start");
            elapsedSeconds = 0;
            timerHandler.removeCallbacks(timerTask);
            durationView.setVisibility(View.GONE);
        } else {
            startStopButton.setImageResource(R.drawable.video_stop);
            startStopButton.setTag("stop");
            elapsedSeconds = 0;
            timerHandler.postDelayed(timerTask, 0);
            durationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The path goes through AttachmentPicker's static setter; the result intent itself carries no
     * extras.
     */
    private void finishWithVideo(String videoPath) {
        AttachmentPicker.setRecordedVideoPath(videoPath);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void switchCamera() {
        Camera camera = cameraHolder.getCamera();
        // lock reclaims the camera for this process before it is stopped and released.
        camera.lock();

        camera.stopPreview();
        camera.release();

        // If the current camera faces back, id 1 is opened; otherwise id 0.
        boolean useFrontCamera = cameraHolder.getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        // If the open fails, it returns without making a recorder or starting a preview.
        if (!openCamera(false, useFrontCamera ? 1 : 0)) {
            return;
        }

        createRecorder();

        // Start preview
        startPreview();
    }

    /**
     * "stop" acts only while the recorder is recording. "start" hides the switch button so the
     * camera cannot change during a recording.
     */
    public View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bt_start_stop) {
                String tag = (String) v.getTag();
                if (recorder.isRecording() && tag.equals("stop")) {
                    recorder.stopRecording(false);
                } else if (tag.equals("start")) {
                    switchCameraButton.setVisibility(View.INVISIBLE);
                    recorder.startRecording();
                }
            } else if (v.getId() == R.id.switch_camera) {
                switchCamera();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here means surfaceCreated, and with it startPreview, runs each time the
        // surface is created.
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reuses the previous holder's facing, or 0 when there is none.
        int facing = (cameraHolder != null) ? cameraHolder.getCameraInfo().facing : 0;

        if (!openCamera(false, facing)) {
            Toast.makeText(getBaseContext(), R.string.not_support_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        createRecorder();
        // If the surface is not shown yet, surfaceCreated will start the preview instead.
        if (cameraSurface.isShown()) {
            startPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (TextUtils.isEmpty(pendingVideoPath)) return;

        finishWithVideo(pendingVideoPath);

        pendingVideoPath = null;
    }

    @Override
    protected void onPause() {
        // Stop recording
        if (recorder.isRecording()) {
            // The path is captured before stopping so onResume can deliver it.
            pendingVideoPath = recorder.getOutputFile().getAbsolutePath();
            recorder.stopRecording(true);
        }

        // Release recorder
        if (recorder != null) {
            recorder.release();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // The camera is locked and released here; onRestart reopens it.
        if (cameraHolder != null) {
            Camera camera = cameraHolder.getCamera();
            camera.lock();

            cameraHolder.release();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a recording is in progress.
        if (!recorder.isRecording()) {
            super.onBackPressed();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        holder.setKeepScreenOn(true);

        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Opens the requested camera and, when that fails on a device with more than one camera, tries
     * the other id; for example, a failed 0 falls back to 1. On success the camera is configured
     * and true is returned.
     */
    private boolean openCamera(boolean needCheckFeaturesSupport, int facing) {
        if (needCheckFeaturesSupport && !CameraManager.hasCameraFeature(this)) {
            return false;
        }

        cameraHolder = CameraManager.open(facing);
        if (cameraHolder == null && Camera.getNumberOfCameras() > 1) {
            cameraHolder = CameraManager.open(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 1 : 0);
        }

        if (cameraHolder != null) {
            CameraManager.configureCamera(this, cameraHolder);
            return true;
        }

        return false;
    }

    private void startPreview() {
        Camera camera = cameraHolder.getCamera();

        if (camera != null) {
            camera.lock();

            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                // An IOException is only logged, and recorder preparation below still runs.
                e.printStackTrace();
            }

            initRecorderInBackground();
        }
    }
}
