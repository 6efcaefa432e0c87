/*
 * Starts, stops and routes mobile push for the app across the Baidu, Xiaomi and Firebase channels.
 * startPushNotificationService picks channels by device: Xiaomi devices use only Xiaomi, while
 * others use Baidu and, when the feature flag is on, Firebase. Channel callbacks come back in
 * through onPushServiceConnected, which keeps the token and registers it with the SIP service, and
 * through onPushMessageReceived, which turns a JSON or map payload into a Bundle and filters it in
 * handlePushNotification before handing it to NativeService. fetchMeetingInfo and showMeetingInfo
 * load a meeting from the server and open its details screen.
 */
package com.pelnerio.norlevan.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.NativeService;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.gcm.RegistrationIntentService;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.screen.ScreenMCUMeetingDetails;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.FeatureFlags;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.PinyinUtils;

public class PushHelper {

    public static LinkedList<Bundle> pendingBundles = new LinkedList<>();

    /**
     * The last push token handed in by a push channel, its channel and the user it is for.
     */
    private String token, tokenType, username;

    public String getToken() { return token; }

    public String getTokenType() { return tokenType; }

    public void setUsername(String username) { this.username = username; }

    private boolean startFirebasePush(Context context) {
        DebugLog.logSip("@startFirebasePushService");
        Intent intent = new Intent(context, RegistrationIntentService.class);
        // The same RegistrationIntentService handles start and stop; the action extra, 0 here and
        // 1 in stopFirebasePush, selects which.
        intent.putExtra("action", 0);
        context.startService(intent);
        // Always reports success; the registration itself runs in the service.
        return true;
    }

    private boolean startXiaomiPush(Context context) {
        String id =  readMetaData(context, "xiaomi_app_id");
        String key =  readMetaData(context, "xiaomi_api_key");
        // The key is logged only when it is empty; a non-empty key is masked as ***.
        logPush("@startXiaomiPush id=" + id + ", key=" + (TextUtils.isEmpty(key) ? key : "***"));
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(key)) {
            logPush("XIAOMI :: Not found app_id and api_key in project");
            return false;
        }

        // only register from the app's own main process
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final String mPackageName = context.getPackageName();
        final int mProcID = android.os.Process.myPid();
        boolean ready = false;
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        // A null or empty process list cannot be checked, so registration goes ahead rather than
        // being skipped.
        if (processInfos != null && !processInfos.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
                if (appProcess.pid == mProcID && mPackageName.equals(appProcess.processName)) {
                    ready = true;
                    break;
                }
            }
        } else {
            ready = true;
        }
        logPush("Preparing to start Xiaomi push, ready ? " + ready);
        // When this is not the main process nothing registers, yet the method still returns true;
        // only missing metadata gives false.
        if (ready) {
            MiPushClient.registerPush(context, id, key);
            Logger.setLogger(context, new LoggerInterface() {
                @Override
                public void log(String content, Throwable t) {
                    logPush("XIAOMI :: " + content);
                    t.printStackTrace();
                }

                @Override
                public void log(String content) {
                    logPush("XIAOMI :: " + content);
                }

                @Override
                public void setTag(String tag) {
                }
            });
        }

        return true;
    }

    private boolean startBaiduPush(Context context) {
        logPush("@startBaiduPush");
        final String api_key = readMetaData(context, "baidu_api_key");
        if (TextUtils.isEmpty(api_key)) {
            logPush("BAIDU :: Not found api_key in project");
            return false;
        }
        // Baidu setup runs on its own thread, so this method returns true before startWork
        // finishes or fails.
        new Thread () {
            @Override
            public void run() {
                try {
                    PushManager.startWork(context, 0, api_key);
                }catch (Throwable e) {
                    e.printStackTrace();
                }
                // Caught separately from startWork, so a failed start still gets the enabled check
                // and a resume attempt.
                try {
                    if (!PushManager.isPushEnabled(context)) {
                        logPush("BAIDU:: Push is not Enabled, resume it now");
                        PushManager.resumeWork(context);
                    }
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return true;
    }

    private void stopFirebasePush(Context context) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra("action", 1);
        context.startService(intent);
    }

    private void stopXiaomiPush(Context context) {
        try {
            logPush("@stopXiaomiPush");
            MiPushClient.unregisterPush(context);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }
    private void stopBaiduPush(Context context) {
        try {
            logPush("@stopBaiduPush");
            // stopWork is called only while push is on, and any error is logged and dropped so the
            // later stop steps still run.
            if (PushManager.isPushEnabled(context)) {
                PushManager.stopWork(context);
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void startPushNotificationService () {
        DebugLog.logSip("PUSH @startPushNotificationService");
        Context context = AppConfig.getAppContext();

        if (NgnApplication.isXiaomi()) {
            startXiaomiPush(context);
        } else {
            if (FeatureFlags.enabled) {
                startFirebasePush(context);
            }
            startBaiduPush(context);

        }
    }

    public void stopPushNotificationService() {
        DebugLog.logSip("PUSH @stopPushNotificationService");
        Context context = AppConfig.getAppContext();
        // Firebase stop is gated by project mode, not by the feature flag that gates its start;
        // Baidu stop runs on every device, Xiaomi stop only on Xiaomi devices.
        if (AppConfig.isNotProjectMode()) {
            stopFirebasePush(context);
        }
        stopBaiduPush(context);
        if (NgnApplication.isXiaomi()) {
            stopXiaomiPush(context);
        }
    }

    public void stopPushServiceByName(String packageName) {
        DebugLog.logSip("PUSH @stopPushNotificationService > " + packageName);
        // Only these two names match; any other name does nothing.
        if ("momeetbaidu".equals(packageName) ) {
            stopBaiduPush(AppConfig.getAppContext());
        } else if ("momeetmi".equals(packageName) ) {
            stopXiaomiPush(AppConfig.getAppContext());
        }
    }


    public void onPushServiceConnected(final int serviceId, final String token) {
        logPush("@onPushServiceConnected, serviceId=" + serviceId + ", token=" + token);
        this.token = token;
        // Ids 1, 2 and 4 map to baidu, xiaomi and firebase; any other id stores the token with a
        // null type and registers nothing below.
        this.tokenType = serviceId == 1 ? "baidu" : serviceId == 2 ? "xiaomi" : serviceId == 4 ? "firebase" : null;
        // Registration with the SIP service runs off the caller's thread, after the token and type
        // are already stored.
        new Thread() {
            public void run() {
                if (serviceId == 1) {
                    AppEngine.getInstance().getSipService().registerBaiduPushToken(token);
                } else if (serviceId == 2) {
                    AppEngine.getInstance().getSipService().registerXiaomiPushToken(token);

                } else if (serviceId == 4) {
                    AppEngine.getInstance().getSipService().registerFirebasePushToken(token);
                }
            }
        }.start();

    }

    public void onPushMessageReceived(int serviceId, final Context context, String notification, boolean passThrough) {
        logPush("MPM @onReceivedPushNotificationMessage: serviceId=" + serviceName(serviceId) + ", trusted=" + passThrough + ", message=" + notification);
        try {
            // Only a payload that parses and has a data object is handled; a data entry that is
            // not an object throws JSONException and is logged like bad JSON.
            final JSONObject json = new JSONObject(notification);
            if (json.has("data")) {
                final Bundle bundle = PinyinUtils.jsonToBundle(json.getJSONObject("data"));
                handlePushNotification(context, bundle, passThrough);
            }

        } catch (JSONException e) {
            logPush("MPM @onReceivedPushNotificationMessage not valid json: " + notification + ", reason = " + e.getMessage());
        }
    }


    public void onPushMessageReceived(int serviceId, final Context context, Map<String, String> notification, boolean passThrough) {
        logPush("MPM @onReceivedPushNotificationMessage: serviceId=" + serviceName(serviceId) + ", trusted=" + passThrough + ", message=" + notification);
        // Map payloads skip the data unwrapping and are handled whole.
        final Bundle bundle = PinyinUtils.mapToBundle(notification);
        handlePushNotification(context, bundle, passThrough);
    }

    private static void handlePushNotification(final Context context, final Bundle bundle, boolean passThrough) {

        String type = bundle.getString("type");
        logPush("NATIVE @handlePushNotification TYPE = " + type + ", MCUMeetingHelper.meetingStarting=" + McuUtils.activeMeetingId);
        // Payloads pass three filters in turn: a type must exist, login_replace is dropped, and
        // only call and mcc continue, compared without regard to case.
        if (TextUtils.isEmpty(type)) {
            return;
        }

        if (type.equalsIgnoreCase("login_replace")) {
            return;
        }
        if (!(type.equalsIgnoreCase("call") || type.equalsIgnoreCase("mcc"))) {
            return;
        }

        String toUserId = bundle.getString("to");
        // Ids are normalised to start with 0 before being compared to the logged-in user, so
        // to=123 becomes 0123.
        if (toUserId != null && !toUserId.startsWith("0")) {
            toUserId = "0" + toUserId;
        }
        String loggedId = AppEngine.getDefaultConfigService().getStringOrDefault("GLOBAL_GENERAL_LOGGEDIN_USER", "");
        logPush("Target id = " + toUserId + ", loggedId = " + loggedId);
        // A pass-through message skips the target check; otherwise a missing to, or one for
        // another user, is dropped.
        if ( !passThrough && (toUserId == null || !toUserId.equals(loggedId))) {
            return;
        }

        if (type.equalsIgnoreCase("call")) {
            String fromUserId = bundle.getString("from");
            if (TextUtils.isEmpty(fromUserId)) {
                // Without a from field, the caller is taken as the first word of message; a
                // missing message throws inside the try and leaves fromUserId unchanged, which
                // gives the generic prompt.
                try {
                    String message = bundle.getString("message");
                    fromUserId = message.split(" ")[0];
                } catch (Exception e) {
                }
            }
            String promptMesssage;
            if (TextUtils.isEmpty(fromUserId)) {
                promptMesssage = context.getString(R.string.string_call_incoming);
            } else {
                promptMesssage = context.getString(R.string.string_call_incoming_from, AppEngine.getInstance().getContactService().findContact(fromUserId).getDisplayName());
            }
            AppEngine.getInstance().showPushNotification(context, "call",
                    promptMesssage,
                    bundle);

        } else if (type.equalsIgnoreCase("mcc")) {

            // An mcc push without an mcc_id is dropped.
            String meetingId = bundle.getString("mcc_id", "");
            if (TextUtils.isEmpty(meetingId)) return;

            if (!TextUtils.isEmpty(meetingId) && meetingId.equals(McuUtils.activeMeetingId)) {
                //bo qua khi gap 2 push cho cung 1 meeting
                return;
            }
        }

        // Every call push and each mcc push that passed the checks reaches NativeService with
        // action code 9 and the whole bundle as extras.
        NativeService.startWithActionAndExtras(context, 9, bundle);
    }

    public static void fetchMeetingInfo(final String meetingId, final int accepted, final boolean ringTone) {
        logPush("NATIVE @getMeetingInfoFromServer > " + meetingId);
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            MCUMeeting meeting;

            @Override
            protected Boolean doInBackground(String... params) {

                // up to 3 attempts while the meeting is missing or, once accepted, still incoming
                int retried = 0;
                // Between attempts the task sleeps 500 ms; a found meeting ends the loop early
                // unless accepted is 1 and its status is Incoming.
                for (retried = 0; retried < 3; retried++) {
                    meeting = MeetingApi.getMeeting(meetingId);
                    if (meeting != null || retried >= 3) {
                        if (!(accepted == 1 && meeting != null  && meeting.getStatus() == MCUMeeting.Status.Incoming)) {
                            break;
                        }
                    }
                    try {
                        Thread.sleep(500);
                    }catch (Exception e) {

                    }
                }
                // Success means an early break with a meeting; if all three attempts run out,
                // retried is 3 and the result is false even when the last fetch returned a
                // meeting.
                return (retried < 3 && meeting != null);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    showMeetingInfo(meeting, ringTone);
                } else if (meeting != null) {
                    AppEngine appEngine = AppEngine.getInstance();
                    if (meeting.getStatus() == MCUMeeting.Status.Incoming) {
                        appEngine.cancelPushNotification("mcc");
                        appEngine.onLoginError(meeting.getId());
                    }
                    AppEngine.getInstance().getHistoryManager().updateMeeting(meeting, "add", false);
                }
            }
        };

        AsyncTaskUtil.executeParallel(task, new String[0]);
    }

    public static void showMeetingInfo(MCUMeeting meeting, boolean ringTone) {
        DebugLog.logSip("MPM @showMeetingInfo, SIP ok ? " + AppEngine.getInstance().getSipService().isRegistered());
        Intent intent = new Intent(AppConfig.getAppContext(),
                ScreenMCUMeetingDetails.class);
        intent.putExtra("meeting", meeting);
        intent.putExtra("ringtone", ringTone);
        // NEW_TASK is needed because the activity starts from the application context; CLEAR_TOP
        // reuses an existing details screen by clearing whatever sits above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AppConfig.getAppContext().startActivity(intent);
    }

    private static String readMetaData(Context context, String key) {
        String value = null;
        // Returns null for a null context or key, an unknown package, no metadata or a missing
        // key, which callers check with TextUtils.isEmpty.
        if (context == null || key == null) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = null;
            if (applicationInfo != null) {
                metaData = applicationInfo.metaData;
            }
            if (null != metaData) {
                value = metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    public boolean isFirebasePushEnabled() {
        String instanceID = FirebaseInstanceId.getInstance().getId();
        String storedId = AppEngine.getInstance().getConfigService().getStringOrDefault("instanceID", "");
        DebugLog.logSip("@isFirebasePushEnabled ? " + instanceID.equals(storedId) + ", " + instanceID + ", " + storedId);
        // Enabled means the current Firebase instance id matches the one stored under instanceID
        // in the config service.
        return instanceID.equals(storedId);
    }

    public static void logPush(String message) {
        DebugLog.logSip(message);
    }

    /**
     * Used only for logging here; id 3 has a name but gets no token type in
     * onPushServiceConnected.
     */
    public static String serviceName(int serviceId) {
        if (serviceId == 1) return "(1) BAIDU-PUSH";
        if (serviceId == 2) return "(2) XIAOMI-PUSH";
        if (serviceId == 3) return "(3) XMPP-PUSH";
        if (serviceId == 4) return "(4) FIREBASE-PUSH";
        return "(0) UNKNOWN-PUSH";
    }
}
