// Stand-in for the Xiaomi MiPush SDK's Logger (com.xiaomi.mipush.sdk), which is not served: holds
// the app's logger for the SDK's log lines.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface loggerInterface) {
        logger = loggerInterface;
    }
}
