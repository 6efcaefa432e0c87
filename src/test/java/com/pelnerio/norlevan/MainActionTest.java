/*
 * Drives Main with newIntent and various "action" extras, then reads the application's
 * started-activity queue to check which activity it opens and with which extras. Other tests check
 * that a shared stream URI lands in the encrypted fileshare preferences. They also check that each
 * notification AppEngine posts has a content intent opening Main with the expected action and
 * extras.
 */
package com.pelnerio.norlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnerio.norlevan.screen.ScreenChat;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenSplash;

import org.junit.Test;
import org.norlevan.ngn.utils.secure.PreferenceBuilder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Main's routing of the "action" extra, and which action each notification id opens Main with. */
@RunWith(RobolectricTestRunner.class)
public class MainActionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Removes and returns one intent the app started, or null once all have been read. Each start
     * can be consumed only once.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void actionsGoHomeToChatOrBackToSplash() {
        // setup() runs Main's lifecycle, which itself starts activities. Those are drained so the
        // checks below see only the starts their own intents cause.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        while (next() != null) ; // splash, or home once signed in (other tests of the run)
        // Each of these actions should forward to ScreenHome with the action and meetingId copied
        // over. For example, action 9 with meetingId "77" gives a ScreenHome intent carrying 9 and
        // "77".
        for (int action : new int[] {4, 8, 9, 11, 12, 14}) {
            main.newIntent(new Intent().putExtra("action", action).putExtra("meetingId", "77"));
            Intent home = next();
            assertEquals(ScreenHome.class.getName(), home.getComponent().getClassName());
            assertEquals(action, home.getIntExtra("action", 0));
            assertEquals("77", home.getStringExtra("meetingId"));
        }
        // Action 5 starts two activities: a ScreenHome with no extras, and a ScreenChat whose
        // chat.partnerid is the remote_party value.
        main.newIntent(new Intent().putExtra("action", 5).putExtra("remote_party", "01002@sip"));
        Intent home = next(), chat = next(); // the last started comes first
        assertEquals(ScreenChat.class.getName(), chat.getComponent().getClassName());
        assertEquals("01002@sip", chat.getStringExtra("chat.partnerid"));
        assertEquals(ScreenHome.class.getName(), home.getComponent().getClassName());
        assertNull(home.getExtras());
        // a call notification whose session is gone refreshes it and goes home
        main.newIntent(new Intent().putExtra("action", 2).putExtra("session-id", 12345L));
        assertEquals(ScreenHome.class.getName(), next().getComponent().getClassName());
        // unknown group: nothing; any other action (third-party launch 17 included) restarts the splash
        main.newIntent(new Intent().putExtra("action", 15).putExtra("jid", "nobody@conference.sip"));
        // Action 15 with a jid that matches no group must start nothing, so the queue stays empty.
        assertNull(next());
        main.newIntent(new Intent().putExtra("action", 17).putExtra("uri", "facepro://join?meeting_id=1"));
        // The splash must receive the uri extra unchanged.
        Intent splash = next();
        assertEquals(ScreenSplash.class.getName(), splash.getComponent().getClassName());
        assertEquals("facepro://join?meeting_id=1", splash.getStringExtra("uri"));
    }

    @Test
    public void aSharedFileIsKeptForTheChatAndAShareWithoutExtrasIsIgnored() {
        // The first intent is a share with a type but no EXTRA_STREAM. setup must get through it,
        // and only the later newIntent carries a stream.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain")).setup();
        main.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.png")));
        // The value is read back through PreferenceBuilder, so this passes only if Main stored it
        // under "content" in that same encrypted file.
        assertEquals("file:///sdcard/a.png", new PreferenceBuilder(app, "norlevan.fileshare").getString("content", null));
    }

    @Test
    public void eachNotificationOpensMainWithItsAction() {
        AppEngine engine = AppEngine.getInstance();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pre-start case can be checked only when no earlier test in the run has started the
        // engine. A tagged notification must then post nothing.
        if (!engine.isStarted()) {
            engine.showTaggedNotification("hello", "g7");
            assertEquals(0, shadowOf(nm).size()); // nothing before the engine has started
            engine.start();
        }

        engine.showTaggedNotification("hello", "g7");
        // Notifications are looked up by tag and id. The tagged one uses the given tag, and its
        // content intent must open Main with action 11, the tag and the message.
        Intent tagged = opened(shadowOf(nm).getNotification("g7", 19833901));
        assertEquals(11, tagged.getIntExtra("action", 0));
        assertEquals("g7", tagged.getStringExtra("tag"));
        assertEquals("hello", tagged.getCharSequenceExtra("message").toString());

        // meeting notifications take an id folded from the meeting id, and are cancelled by it
        engine.onLoginError("4294967300");
        Intent meeting = opened(shadowOf(nm).getNotification("4294967300", 6));
        assertEquals(9, meeting.getIntExtra("action", 0));
        assertEquals("4294967300", meeting.getStringExtra("meetingId"));
        // Cancelling by meeting id must remove the notification posted under that tag and id.
        engine.cancelMeetingNotification("4294967300");
        assertNull(shadowOf(nm).getNotification("4294967300", 6));

        Bundle push = new Bundle();
        push.putString("mcc_id", "88");
        // The push notification is tagged with the first string argument. Its intent must carry
        // action 8 and the bundle's mcc_id "88".
        engine.showPushNotification(app, "call", "incoming", push);
        Intent call = opened(shadowOf(nm).getNotification("call", 19833899));
        assertEquals(8, call.getIntExtra("action", 0));
        assertEquals("88", call.getStringExtra("mcc_id"));
        engine.cancelPushNotification("call");
        assertNull(shadowOf(nm).getNotification("call", 19833899));
    }

    /**
     * Reads the saved intent behind the notification's PendingIntent through Robolectric. It
     * checks that the intent targets Main before the caller looks at its extras.
     */
    private static Intent opened(Notification n) {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
