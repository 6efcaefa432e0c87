/*
 * Turns the screen off while something is close to the proximity sensor during a call, by holding
 * a proximity screen-off wake lock. registerSensor subscribes this listener to the default
 * proximity sensor. Each reading is then compared with the sensor's maximum range, and the lock is
 * taken only when the state goes from far to near and released when it goes back. unregisterSensor
 * stops updates, drops the lock and resets the state, so the next registration starts from far.
 */
package com.pelnerio.norlevan.call;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.pelnerio.norlevan.AppConfig;

import org.norlevan.ngn.utils.LogUtils;

public class CallProximitySensorListener implements SensorEventListener {

    private final SensorManager sensorManager;
    /**
     * Readings strictly below this count as near; with a maximum range of 5, a reading of 0 is
     * near and 5 is far.
     */
    private float maxRange;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Remembers the last state, so that repeated near readings do not create a new lock each time.
     */
    private boolean isNear;

    /**
     * Release the wake lock used by the proximity sensor.
     */
    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Acquire the wake lock to disable the screen when the proximity sensor detects the user's
     * cheek or hand.
     */
    public void acquireWakeLock() {
        // Any lock still held is released before a new one replaces it, so at most one lock is
        // held by this object.
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tag");
        wakeLock.acquire();
    }

    public CallProximitySensorListener() {
        this.sensorManager = (SensorManager) AppConfig.getAppContext().
                getSystemService(Context.SENSOR_SERVICE);
        this.powerManager = (PowerManager) AppConfig.getAppContext().
                getSystemService(Context.POWER_SERVICE);
    }


    public void registerSensor() {

        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // On a device without a proximity sensor nothing is registered, so no events arrive and
        // the lock is never taken.
        if (proximitySensor != null) {
            maxRange = proximitySensor.getMaximumRange();
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterSensor() {

        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
        proximitySensor = null;
        releaseWakeLock();
        isNear = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Make sure the values are valid.
            if ((event.values != null) && (event.values.length > 0)) {
                // If it's near the screen enable the wake up lock, otherwise disable it.
                if (event.values[0] < maxRange) {
                    if (!isNear) {
                        isNear = true;
                        acquireWakeLock();
                    }
                } else {
                    if (isNear) {
                        isNear = false;
                        releaseWakeLock();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("CallProximitySensorListener", "Error:" + e.getMessage());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
