// Stand-in for the Xiaomi MiPush SDK's MiPushClient (com.xiaomi.mipush.sdk), which is not served.
// No Xiaomi channel exists here: registerPush gives a reg id and reports it to the app's receiver as
// the "register" command result.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public class MiPushClient {
    private static String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        regId = "mi-" + appId + "-" + context.getPackageName();
        Intent intent = new Intent(PushMessageReceiver.ACTION_REGISTER).setPackage(context.getPackageName());
        intent.putExtra("command", "register").putExtra("argument", regId);
        context.sendBroadcast(intent);
    }

    public static void unregisterPush(Context context) {
        regId = null;
    }

    public static String getRegId(Context context) {
        return regId;
    }

    public static void clearNotification(Context context, int notifyId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }
}
