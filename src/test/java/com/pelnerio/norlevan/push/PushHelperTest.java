/*
 * Feeds raw push payloads to the app's PushHelper and checks which ones start NativeService. With
 * 01001 set as the signed-in user, a meeting ("mcc") push addressed to that user and carrying an
 * mcc_id starts the service with ACTION 9 and the id. Payloads for another user, of other types,
 * without an id, without a data object, or that are not JSON start nothing. A pass-through payload
 * is forwarded even when it is addressed to someone else.
 */
package com.pelnerio.norlevan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.NativeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest {
    @Test
    public void onlyCallAndMeetingPushesForTheSignedInUserReachNativeService() {
        Application app = RuntimeEnvironment.getApplication();
        // The recipient check compares each push's "to" field against this stored user id.
        AppEngine.getDefaultConfigService().putString("GLOBAL_GENERAL_LOGGEDIN_USER", "01001", true);
        PushHelper push = AppEngine.getInstance().getPushHelper();
        // recipient ids get the leading zero before the comparison
        push.onPushMessageReceived(1, app, "{\"data\":{\"type\":\"mcc\",\"to\":\"01001\",\"mcc_id\":\"77\",\"mcc_event\":\"1\"}}", false);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NativeService.class.getName(), started.getComponent().getClassName());
        // ACTION 9 is the value the meeting push produces, and the mcc_id extra carries the
        // meeting id.
        assertEquals(9, started.getIntExtra("ACTION", 0));
        assertEquals("77", started.getStringExtra("mcc_id"));
        // another user, another type, a meeting push without id, no data, not JSON: dropped
        for (String s : new String[] {"{\"data\":{\"type\":\"mcc\",\"to\":\"01002\",\"mcc_id\":\"77\"}}",
                "{\"data\":{\"type\":\"login_replace\",\"to\":\"01001\"}}", "{\"data\":{\"type\":\"chat\",\"to\":\"01001\"}}",
                "{\"data\":{\"type\":\"mcc\",\"to\":\"01001\"}}", "{\"type\":\"mcc\",\"to\":\"01001\",\"mcc_id\":\"77\"}", "mcc"}) {
            // Each payload is checked on its own, and passing s as the assertion message names the
            // one that wrongly started a service.
            push.onPushMessageReceived(1, app, s, false);
            assertNull(s, shadowOf(app).getNextStartedService());
        }
        // a pass-through message skips the recipient check
        push.onPushMessageReceived(2, app, "{\"data\":{\"type\":\"mcc\",\"to\":\"01002\",\"mcc_id\":\"78\"}}", true);
        // The recipient here is 01002, not the signed-in user, yet the id 78 still reaches
        // NativeService.
        assertEquals("78", shadowOf(app).getNextStartedService().getStringExtra("mcc_id"));
    }
}
