/*
 * Static helpers that find and open a camera by the direction it faces and set it up for video.
 * open() wraps the Camera and its CameraInfo in a CameraHolder, which configureCamera() then reads
 * to turn the preview to the current display rotation and to choose continuous video focus.
 */
package com.pelnerio.norlevan.media.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.pelnerio.norlevan.camera.CameraHolder;

import java.util.List;

/**
 * Opening and setting up the device cameras for video recording.
 */
public class CameraManager {

    public static boolean hasCameraFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Opens the first camera facing that way (a Camera.CameraInfo facing value), or returns null. */
    public static CameraHolder open(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with a matching facing wins; if opening it throws, for example because
        // it is in use, null comes back without trying another camera that faces the same way.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    // The CameraInfo object is reused on every pass, but the method returns here,
                    // so the object handed to the holder is not overwritten afterwards.
                    return new CameraHolder(Camera.open(id), info);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /** Turns the preview to match the screen and picks continuous video focus where there is one. */
    public static void configureCamera(Context context, CameraHolder holder) {
        Camera camera = holder.getCamera();
        Camera.CameraInfo info = holder.getCameraInfo();
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the angles are added and then negated; orientation
            // 270 with the display at 90 gives (360 - 0) % 360 = 0, while a back camera at 90 with
            // the display at 0 gives 90.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFocusModes();
        // Parameters are written back only when the device offers continuous video focus;
        // otherwise the camera keeps its current mode.
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            camera.setParameters(params);
        }
    }
}
