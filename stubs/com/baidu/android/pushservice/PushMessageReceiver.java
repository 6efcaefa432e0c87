// Stand-in for the Baidu Cloud Push SDK's PushMessageReceiver (com.baidu.android.pushservice), which
// is not served. Turns the stand-in's broadcasts (bind, message, notification click/arrival) into the
// callbacks the app implements; a test can hand a message to the app this way.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Only the bind, message, notification-click and notification-arrived actions reach a callback,
 * and any other action is ignored, so no broadcast here ever leads to onUnbind, onSetTags,
 * onDelTags or onListTags. Extras that are missing arrive as null strings, or as 0 for the bind
 * error code.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_BIND = "com.baidu.android.pushservice.action.BIND";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
    public static final String ACTION_ARRIVED = "com.baidu.android.pushservice.action.notification.ARRIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String custom = intent.getStringExtra("custom_content");
        if (ACTION_BIND.equals(action)) {
            onBind(context, intent.getIntExtra("error_code", 0), intent.getStringExtra("app_id"), intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"), intent.getStringExtra("request_id"));
        } else if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra("message"), custom);
        } else if (ACTION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"), custom);
        } else if (ACTION_ARRIVED.equals(action)) {
            onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("description"), custom);
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);
}
