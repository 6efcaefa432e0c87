/*
 * Handles Xiaomi push SDK callbacks. Pass-through messages and arrived notifications share one
 * path: &quot; entities in the content become quotes, call-type data clears the shown
 * notification, and the content goes to AppEngine as source 2. A clicked notification is parsed as
 * JSON. Data of type mcc is routed according to which meeting screen is active, and any other data
 * opens Main with action 8 and the data fields as extras. Command results update the regId, alias
 * and topic fields, and a successful register result also reports the regId as push token source
 * 2.
 */
package com.pelnerio.norlevan.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.push.PushHelper;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.ActivityHelper;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenMCUMeetingDetails;
import com.pelnerio.norlevan.service.HistoryManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.utils.PinyinUtils;

/**
 * 1. PushMessageReceiver 是个抽象类，该类继承了 BroadcastReceiver。<br>
 * 2. 需要将自定义的 Receiver 在 AndroidManifest.xml 中关联起来。<br>
 */

public class XiaomiPushMessageReceiver extends PushMessageReceiver {

    /** 注册返回的 regId */
    private String mRegId;

    /**
     * Holds the content of the latest arrived or clicked message. Each callback overwrites it
     * before using it.
     */
    private String mMessage;

    /** 接受到的 Alias */
    private String mAlias;

    /** 订阅或取消订阅的 topic */
    private String mTopic;

    /**
     * 透传消息到达客户端时调用，交给 onNotificationMessageArrived 处理。<br>
     */
    @Override
    public void onReceivePassThroughMessage(Context context,
            MiPushMessage message) {
        // Pass-through messages follow the same path as arrived notifications. They therefore
        // reach onPushMessageReceived too, and call-type ones clear their notification.
        onNotificationMessageArrived(context, message);
    }

    /**
     * 当用户点击通知栏的消息时触发此抽象方法。<br>
     * 该消息的内容存储在 MiPushMessage 对象中。<br>
     */
    @Override
    public void onNotificationMessageClicked(Context context,
            MiPushMessage message) {
        // 从 MiPushMessage 对象中获取消息内容。
        mMessage = message.getContent();

        if (!EsfpProject.debug) {
            PushHelper.logPush("XIAOMI @onNotificationMessageClicked Message: "
                    + mMessage);
        }

        // Quote entities are replaced before parsing, so escaped JSON such as {&quot;a&quot;:1}
        // parses as {"a":1}.
        if (!TextUtils.isEmpty(mMessage)) {
            mMessage = mMessage.replaceAll("&quot;", "\"");

            try {
                JSONObject mainObject = new JSONObject(mMessage);
                if (mainObject.has("data")) {
                    JSONObject dataObject = mainObject.getJSONObject("data");
                    // Only data of type mcc takes the meeting path. Content without a data key
                    // starts nothing at all.
                    if (dataObject.has("type") && dataObject.getString("type").equals("mcc")) {

                        // status stays -1 when mcc_event is missing or not an integer. For example
                        // "1" gives 1 and showMeetingInfo receives true, while "abc" keeps -1 and
                        // it receives false.
                        int status = -1;
                        try {
                            status = Integer.parseInt(dataObject.getString("mcc_event"));
                        } catch (Exception e) {

                        }

                        HistoryManager serviceHelper = AppEngine.getInstance().getHistoryManager();
                        // The order of checks decides the route. A started details screen is
                        // refreshed through notifyPush even if ScreenHome is also started, and
                        // Main is launched only when neither screen is resumed or started.
                        if (ActivityHelper.isActivityResumedOrStarted(ScreenMCUMeetingDetails.class)) {
                            serviceHelper.notifyPush(dataObject.getString("mcc_id"));
                        } else if (ActivityHelper.isActivityResumedOrStarted(ScreenHome.class)) {
                            String meetingId = dataObject.getString("mcc_id");
                            // An empty meeting ID ends the click handling without showing
                            // anything.
                            if (TextUtils.isEmpty(meetingId)) return;

                            // A meeting that HistoryManager already knows is shown directly.
                            // Otherwise its info is fetched by ID, and the parsed status is passed
                            // along.
                            MCUMeeting m = serviceHelper.findMeetingById(meetingId);
                            if (m != null) {
                                PushHelper.showMeetingInfo(m, status == 1);
                            } else {
                                PushHelper.fetchMeetingInfo(meetingId, status, false);
                            }

                        } else {
                            Intent intent = new Intent(AppConfig.getAppContext(), Main.class);
                            // Main receives action 9 with the meeting ID and ringtone false. The
                            // new-task flag is needed because the application context is not an
                            // activity.
                            intent.putExtra("action", 9);
                            intent.putExtra("meetingId", dataObject.getString("mcc_id"));
                            intent.putExtra("ringtone", false);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppConfig.getAppContext().startActivity(intent);
                        }

                    } else {
                        Intent intent = new Intent(AppConfig.getAppContext(), Main.class);
                        intent.putExtra("action", 8);
                        intent.putExtra("ringtone", false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Whatever PinyinUtils.jsonToBundle converts from the data object is added
                        // as extras. A null result launches Main with only action and ringtone.
                        Bundle b = PinyinUtils.jsonToBundle(dataObject);
                        if (b != null) {
                            intent.putExtras(b);
                        }

                        AppConfig.getAppContext().startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 通知消息到达客户端时调用，消息交由 AppEngine 处理；通话类消息会清除其通知。
     */
    @Override
    public void onNotificationMessageArrived(Context context,
            MiPushMessage message) {
        // 从 MiPushMessage 获取消息内容。
        mMessage = message.getContent();

        if (!EsfpProject.debug) {
            PushHelper.logPush("XIAOMI @onNotificationMessageArrived Message: " + mMessage);
        }

        if (!TextUtils.isEmpty(mMessage)) {
            mMessage = mMessage.replaceAll("&quot;", "\"");

            try {
                JSONObject mainObject = new JSONObject(mMessage);
                if (mainObject.has("data")) {
                    JSONObject dataObject = mainObject.getJSONObject("data");
                    // A call-type message has its notification removed by its notify ID.
                    if (dataObject.has("type") && dataObject.getString("type").equals("call")) {
                        MiPushClient.clearNotification(context, message.getNotifyId());
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Forwarding sits outside the try block, so content that fails to parse as JSON still
            // reaches AppEngine, with its quotes already replaced.
            AppEngine.getInstance().onPushMessageReceived(2, context, mMessage, false);

        }
    }

    /**
     * 命令执行结果回调
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        // 获取本次命令的类型。
        String command = message.getCommand();

        // 获取本次结果的详细内容。
        List<String> arguments = message.getCommandArguments();
        // cmdArg1 is the first command argument, or null when the result carries no arguments.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                .get(0) : null);

        // log生成。
        if (!EsfpProject.debug) {
            PushHelper.logPush("XIAOMI @Command Result: " + command + ", "
                    + ((message.getResultCode() == 0L) ? "SUCCESS" : "FAIL") + ", Reason=" + message.getReason());
        }

        // Only result code 0 updates a field. The set and unset variants store the same first
        // argument, so mAlias and mTopic hold the last alias or topic touched rather than what is
        // currently set.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        }
        else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {

        }

    }

    /**
     * 注册结果回调，注册成功后上报 regId
     */
    @Override
    public void onReceiveRegisterResult(Context context,
            MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                .get(0) : null);

        if (!EsfpProject.debug) {
            PushHelper.logPush("XIAOMI @onReceiveRegisterResult : " + command + ", "
                    + ((message.getResultCode() == 0L) ? "SUCCESS" : "FAIL") + ", Reason=" + message.getReason());
        }

        // Unlike onCommandResult, this path also reports the regId to AppEngine. A failed register
        // leaves mRegId unchanged and reports nothing.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                AppEngine.getInstance().onPushTokenReceived(2, mRegId);
            }
        }
    }

}
