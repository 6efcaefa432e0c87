/*
 * Starts the floating quick-reply service the way its static start3 entry does and checks the
 * window it shows. start3 only issues a start intent, which Robolectric records without running,
 * so the test takes that intent and builds the service from it. The service adds its view straight
 * to the WindowManager, so the view is read back through the window manager's shadow. The sender's
 * display name comes from the serialized NgnContact, and the text comes from "message".
 */
package com.pelnerio.norlevan.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnerio.esfp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.model.NgnContact;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating quick reply, started as NativeService.showFloatingChat starts it. */
@RunWith(RobolectricTestRunner.class)
public class IMFloatingServiceTest {
    @Test
    public void theReceivedMessageFloatsWithItsSenderAndDeleteClosesIt() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putSerializable("contact", new NgnContact("01002@sip", "Bob Li"));
        data.putString("remote_party", "01002@sip");
        data.putString("message", "lunch?");
        IMFloatingService.start3(data);
        // The intent start3 produced is captured here so that the service is built from exactly
        // the extras start3 put in.
        Intent start = shadowOf(app).getNextStartedService();
        IMFloatingService service = Robolectric.buildService(IMFloatingService.class, start).create().startCommand(0, 1).get();

        // The floating view belongs to no activity, so the only way to reach it is through the
        // views the window manager's shadow has recorded.
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, wm.getViews().size());
        View floating = wm.getViews().get(0);
        assertEquals("Bob Li", ((TextView) floating.findViewById(R.id.contact_item_displayname)).getText().toString());
        assertEquals("lunch?", ((TextView) floating.findViewById(R.id.content)).getText().toString());

        // Tapping delete makes the service stop itself, and Robolectric records that stop as the
        // next stopped service.
        floating.findViewById(R.id.contact_item_delete).performClick();
        assertEquals(IMFloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
