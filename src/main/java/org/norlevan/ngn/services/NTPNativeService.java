/*
 * Runs an Android service whose start command spawns a worker thread that, when the SIP service is
 * registered and no meeting session is pending, records the check time and calls the native WebRTC
 * NTP offset setter. The static startNTPChecker reads the NTP server setting, passes it to
 * MediaSessionMgr.a and starts the service, unless a retry is asked for and fewer than fifteen
 * minutes have passed since the last check. The static lastCheckTime links the two paths.
 */
package org.norlevan.ngn.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.ngn.sip.MeetingSession;
import org.webrtc.PeerConnectionFactory;

public class NTPNativeService extends Service {
    /**
     * Written only by the worker thread, just before the native call, and read by startNTPChecker
     * to throttle retries; it starts at 0, so the first retry check is never throttled.
     */
    private static long lastCheckTime;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, and no check runs then.
        if (intent == null) {
            return START_STICKY;
        }

        // The work runs on a new thread, so onStartCommand returns at once on the main thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Log.e("ntplogger", "NTPNativeService running...");
                if (!NgnEngine.getInstance().getSipService().isRegistered()) {
                    return;
                }
                // When a meeting session is pending, lastCheckTime stays unchanged, so a later
                // retry is not throttled by this run.
                if (MeetingSession.findPendingSession() != null) {
                    return;
                }
                lastCheckTime = System.currentTimeMillis();
                Log.e("ntplogger", "NTPNativeService start checking...at " + lastCheckTime);
                Log.e("ntplogger", "NTPNativeService return > " + PeerConnectionFactory.nativeSetNTPOffset());
            }
        }.start();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startNTPChecker(boolean tryAgainInFifteenMins) {
        String ntpServerPort = NgnEngine.getInstance().getConfigService().getStringOrDefault("MISC_NTP_SERVER", "");
        Log.e("ntplogger", "NTPNativeService @startNTPChecker("+tryAgainInFifteenMins+"): ntpServer=" + ntpServerPort);
        // An empty setting or the literal string "null" means no server, and nothing is started.
        if (!TextUtils.isEmpty(ntpServerPort) && !"null".equals(ntpServerPort)) {
            MediaSessionMgr.a(ntpServerPort, ntpServerPort.length());
            long now = System.currentTimeMillis();
            Log.e("ntplogger", "NTPNativeService @startNTPChecker(" + tryAgainInFifteenMins + "): " + now + ", last = " + lastCheckTime + ", distance=" + (now - lastCheckTime));
            // Example: with the flag set and a last check 10 minutes ago, 600000 < 900000, so it
            // returns; at 20 minutes, 1200000 passes and the service starts. Without the flag it
            // always starts.
            if (tryAgainInFifteenMins && System.currentTimeMillis() - lastCheckTime < 15 * 60 * 1000) {
                return;
            }
            Context context = NgnApplication.getContext();
            Intent intent = new Intent(context, NTPNativeService.class);
            // onStartCommand does not read this extra; it only acts on whether the intent is
            // non-null.
            intent.putExtra("checker", true);
            context.startService(intent);

        }
    }
}
