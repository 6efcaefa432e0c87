/*
 * Handles Baidu push SDK callbacks. A bind with no error reports the channel ID to AppEngine as
 * push token source 1. An incoming message has its custom content extracted and its &quot;
 * entities turned back into quotes, then goes to AppEngine as source 1. A notification click opens
 * Main with action 0. Push logging through PushHelper happens only while EsfpProject.debug is
 * false. The arrival and tag callbacks have empty bodies.
 */
package com.pelnerio.norlevan.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.push.PushHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends PushMessageReceiver {
    /** TAG to Log */
    public static final String TAG = "BaiduPushMessageReceiver";

    public BaiduPushMessageReceiver() {
        super();
    }

    /**
     * invoke when bind
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode
                + " appid=" + appid
                + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        // When EsfpProject.debug is true, no push log line is written for the bind.
        if (!EsfpProject.debug) {
            PushHelper.logPush("BAIDU @onBind, response = " + responseString);
        }

        // A bind counts as registration only if errorCode is 0 and a channel ID is present. The
        // channel ID, not userId, becomes the push token.
        if (errorCode == 0 && channelId != null) {
            AppEngine.getInstance().onPushTokenReceived(1, channelId);
        }
    }


    /** 方法名 : onMessage <br>
     * 功能描述 : 应用接受到消息处理函数，message 中的 custom_content 优先于 customContentString <br>
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        // If the raw message is JSON with a non-null custom_content field, that field replaces the
        // customContentString argument. If the message is not valid JSON, the exception is printed
        // and the argument is kept as it was.
        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                if (!jsonObject.isNull("custom_content")) {
                    customContentString = jsonObject.getString("custom_content");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!EsfpProject.debug) {
            PushHelper.logPush("BAIDU @onMessage : " + customContentString);
        }

        // When both the message field and the argument are empty, nothing is forwarded to
        // AppEngine.
        if (!TextUtils.isEmpty(customContentString)) {
            // Escaped quotes are turned back into plain quote characters before the content is
            // passed on. For example, {&quot;a&quot;:1} becomes {"a":1}.
            customContentString = customContentString.replaceAll("&quot;", "\"");
            AppEngine.getInstance().onPushMessageReceived(1, context, customContentString, false);
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {


        // The intent is built from the application context but started with the receiver's
        // context. FLAG_ACTIVITY_NEW_TASK is required because that context is not an activity, and
        // SINGLE_TOP reuses a Main that is already on top.
        Context applicationContext = AppConfig.getAppContext();
        Intent newIntent = new Intent(applicationContext, Main.class);
        try {
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Title, description and custom content are not passed on, so Main receives only
            // action 0.
            newIntent.putExtra("action", 0);
            context.startActivity(newIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /** 方法名 : onNotificationArrived <br>
     * 功能描述 : 通知到达处理函数 <br>
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        if (errorCode == 0) {
            new Thread() {
                @Override
                public void run() {
                }
            }.start();
        }
    }

    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
    }
}
