/*
 * Signs in as 01001 and follows each push channel to its result. The push token goes out in the
 * X-Push-Token SIP header, and a Baidu message becomes the incoming-call notification. A mipush
 * meeting message becomes a meeting notification and a fetched meeting, and its click opens
 * ScreenMCUMeetingDetails. A Firebase data message becomes a call notification. The header is read
 * from the SipStack's private headers map, and notifications are found by tag and id through
 * Robolectric's NotificationManager shadow.
 */
package com.pelnerio.norlevan.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.firebase.FaceproFirebaseMessagingService;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.ScreenMCUMeetingDetails;

import java.lang.reflect.Field;
import java.util.Map;

import org.doubango.tinyWRAP.SipStack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pushes through the Baidu, Xiaomi and Firebase stand-ins to the signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class PushChannelsTest {
    @Test
    public void tokensReachTheSipServiceAndEachChannelsPushEndsInItsNotificationOrMeeting() throws Exception {
        TestApp.signIn("01001", "pass1001");
        Context app = TestApp.app();
        // the engine starts Baidu and (feature flag) Firebase on a non-Xiaomi phone: the last token goes out with REGISTER
        TestApp.waitUntil("firebase token", 10000, () -> ("firebase:" + FirebaseInstanceId.getInstance().getToken()).equals(pushHeader()));
        assertTrue(AppEngine.getInstance().isFirebasePushEnabled());
        PushManager.startWork(app, 0, "key"); // Baidu binds again
        // After startWork, the header switches to the Baidu token: "baidu:" followed by "baidu-"
        // and the package name.
        TestApp.waitUntil("baidu token", 10000, () -> ("baidu:baidu-" + app.getPackageName()).equals(pushHeader()));

        // Baidu: an incoming-call push from 01002 shows the push notification that opens Main with action 8
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
                .putExtra("message", "{\"custom_content\":{\"data\":{\"type\":\"call\",\"to\":\"01001\",\"from\":\"01002\"}}}"));
        TestApp.waitUntil("call notification", 5000, () -> pushNotification() != null);
        Notification n = pushNotification();
        // The text may name the caller by id or by contact name, and both are accepted. The text
        // itself is the failure message.
        assertTrue(String.valueOf(shadowOf(n).getContentText()), String.valueOf(shadowOf(n).getContentText()).matches("Call incoming from (01002|Bob Li)"));
        assertEquals(8, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("action", 0));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // Xiaomi: a new-meeting push (event 0) shows the meeting notification and fetches it; a tap on the push shows it
        String mcc = "{\"data\":{\"type\":\"mcc\",\"to\":\"01001\",\"mcc_id\":\"810001\",\"mcc_event\":\"0\"}}";
        app.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").setPackage(app.getPackageName()).putExtra("content", mcc));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The meeting notification uses the meeting id as both tag and numeric id.
        TestApp.waitUntil("meeting notification", 10000, () -> shadowOf(nm).getNotification("810001", 810001) != null);
        // Waits for the meeting to reach the history manager before the click broadcast is sent.
        TestApp.waitUntil("meeting fetched", 10000, () -> AppEngine.getInstance().getHistoryManager().findMeetingById("810001") != null);
        Notification added = shadowOf(nm).getNotification("810001", 810001);
        assertEquals(9, shadowOf(added.contentIntent).getSavedIntent().getIntExtra("action", 0));
        // The click broadcast carries the same content as the arrival.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_CLICKED").setPackage(app.getPackageName()).putExtra("content", mcc));
        ScreenMCUMeetingDetails details = TestApp.waitFor(ScreenMCUMeetingDetails.class, 10000);
        // The title comes from the fetched meeting record; the push content carries no title.
        assertEquals("Weekly review", ((MCUMeeting) details.getIntent().getSerializableExtra("meeting")).getTitle());

        // Firebase: a data message from 01003 gets its notification
        Map<String, String> data = new java.util.HashMap<String, String>();
        data.put("type", "call");
        data.put("to", "01001");
        data.put("message", "01003 calling");
        // The messaging service is built and called directly with a RemoteMessage holding the data
        // map.
        Robolectric.buildService(FaceproFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("55840684784", null, "m1", null, 0, 0L, data));
        TestApp.waitUntil("firebase call notification", 5000, () -> pushNotification() != null);
        assertTrue(String.valueOf(shadowOf(pushNotification()).getContentText()).matches("Call incoming from (01003|Carol Wang)"));
    }

    /**
     * The call push notification uses tag "call" and a fixed id. This returns null until it is
     * posted.
     */
    private static Notification pushNotification() {
        NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("call", 19833899);
    }

    /**
     * Reads X-Push-Token from the SipStack's private headers map by reflection, and returns null
     * before a stack exists. A reflection failure becomes an AssertionError, so the polling test
     * fails at once.
     */
    private static String pushHeader() {
        try {
            SipStack stack = ((NgnSipService) AppEngine.getInstance().getSipService()).getSipStack();
            Field f = SipStack.class.getDeclaredField("headers");
            f.setAccessible(true);
            return stack == null ? null : ((Map<String, String>) f.get(stack)).get("X-Push-Token");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
