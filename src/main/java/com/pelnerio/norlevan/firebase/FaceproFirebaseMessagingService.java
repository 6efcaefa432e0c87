/*
 * Receives Firebase messaging callbacks and logs each one through PushHelper. A received message
 * with a non-empty data map goes to AppEngine.onPushMessageReceived as source 4, the same code
 * RegistrationIntentService uses when reporting the Firebase token. Deleted-message and sent
 * callbacks are only logged. A send error schedules one delayed re-registration through
 * RegistrationIntentService, and the static mScheduled flag keeps further errors from queueing
 * more retries until that one runs.
 */
package com.pelnerio.norlevan.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.push.PushHelper;
import com.pelnerio.norlevan.gcm.RegistrationIntentService;

import java.util.Map;

public class FaceproFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "firebase";

    /**
     * The Handler binds to the looper of the thread that constructs the service, so the retry
     * runnable runs on that thread.
     */
    Handler mHandler = new Handler();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        PushHelper.logPush("Firebase: @onMessage from=" + message.getFrom() + ", to=" + message.getTo() + ", title=" + message.getTtl() + ", msgId=" +message.getMessageId() + ", type=" + message.getMessageType() + ", sent-time=" + message.getSentTime() + "size="+message.getData().size());

        // A message without data entries is logged but never forwarded to AppEngine.
        if (message.getData().size() > 0) {
            Map<String, String> data = message.getData();
            AppEngine.getInstance().onPushMessageReceived(4, AppConfig.getAppContext(), data, false);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        PushHelper.logPush("Firebase: @onDeletedMessages");
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        PushHelper.logPush("Firebase: @onMessageSent msgId =" + s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
        PushHelper.logPush("Firebase: @onSendError err=" + s + ", reason=" + e.getMessage());
        // The delay is in seconds and falls back to 60 when the config key is absent, which
        // retryRegister turns into a 60000 ms wait.
        retryRegister(AppEngine.getInstance().getConfigService().getIntOrDefault("TESTING_GCM_RETRY_REGISTER_INTERVAL", 60));
        e.printStackTrace();
    }

    /**
     * The flag is static, so it is shared by every instance of this service: while it is true,
     * later send errors schedule nothing.
     */
    static boolean mScheduled;

    void retryRegister(int delay) {
        if (!mScheduled) {
            mScheduled = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the service starts, so a send error after this
                    // point can schedule a fresh retry.
                    mScheduled = false;
                    Context context = AppConfig.getAppContext();
                    Intent intent = new Intent(context, RegistrationIntentService.class);
                    intent.putExtra("action", 0);
                    context.startService(intent);
                }
            }, delay * 1000);
        }
    }
}
