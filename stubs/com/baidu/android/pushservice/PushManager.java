// Stand-in for the Baidu Cloud Push SDK's PushManager (com.baidu.android.pushservice), which is not
// served. No Baidu channel exists here: startWork marks push as working and hands a channel id to the
// app's receivers through PushMessageReceiver's bind broadcast.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

public class PushManager {
    private static boolean enabled;

    public static void startWork(Context context, int loginType, String apiKey) {
        enabled = true;
        Intent intent = new Intent(PushMessageReceiver.ACTION_BIND).setPackage(context.getPackageName());
        intent.putExtra("error_code", 0).putExtra("app_id", apiKey).putExtra("channel_id", "baidu-" + context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static boolean isPushEnabled(Context context) {
        return enabled;
    }

    public static void resumeWork(Context context) {
        enabled = true;
    }

    public static void stopWork(Context context) {
        enabled = false;
    }
}
