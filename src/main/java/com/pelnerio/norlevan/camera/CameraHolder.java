/*
 * Pairs an android.hardware.Camera with its CameraInfo and releases the camera at most once.
 */
package com.pelnerio.norlevan.camera;

import android.hardware.Camera;

public class CameraHolder {
    private Camera.CameraInfo cameraInfo;
    private Camera camera;
    private boolean released = false;

    public CameraHolder(Camera camera, Camera.CameraInfo cInfo) {
        this.camera = camera;
        this.cameraInfo = cInfo;
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /**
     * Clearing the field makes later calls do nothing and makes getCamera() return null.
     */
    public void release() {
        if (this.camera != null) {
            this.camera.release();
            this.released = true;
            this.camera = null;
        }
    }
}
