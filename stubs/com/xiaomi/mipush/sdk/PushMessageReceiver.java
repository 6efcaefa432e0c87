// Stand-in for the Xiaomi MiPush SDK's PushMessageReceiver (com.xiaomi.mipush.sdk), which is not
// served. Turns the stand-in's broadcasts into the callbacks the app implements; a test can hand a
// message (extra "content") to the app this way.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER = "com.xiaomi.mipush.RECEIVE_REGISTER_RESULT";
    public static final String ACTION_PASS_THROUGH = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String ACTION_CLICKED = "com.xiaomi.mipush.MESSAGE_CLICKED";

    /**
     * The stub builds each message from plain intent extras and calls the callbacks directly
     * inside onReceive, whereas the MiPush SDK passes the intent to its own message service, which
     * decodes the message and calls these methods from there.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("content"), intent.getIntExtra("notify_id", 0));
        if (ACTION_REGISTER.equals(action)) {
            String arg = intent.getStringExtra("argument");
            MiPushCommandMessage result = new MiPushCommandMessage(intent.getStringExtra("command"),
                    arg == null ? Collections.<String>emptyList() : Collections.singletonList(arg), intent.getLongExtra("result_code", 0L), intent.getStringExtra("reason"));
            onCommandResult(context, result);
            onReceiveRegisterResult(context, result);
        } else if (ACTION_PASS_THROUGH.equals(action)) {
            onReceivePassThroughMessage(context, message);
        } else if (ACTION_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, message);
        } else if (ACTION_CLICKED.equals(action)) {
            onNotificationMessageClicked(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
