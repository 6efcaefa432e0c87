/*
 * Checks that after the chat login the device's push token ends up in the XMPP server's push
 * store. The server is started and stopped once for the class through ChatJobsTest, which also
 * signs in. The test then waits for the server's file for user 01001 to contain the Firebase
 * token, and checks that the same file names the platform and the app's package.
 */
package com.pelnerio.norlevan.messaging;

import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnerio.norlevan.TestApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Once chat is logged in, the push token is registered with the chat server's service.sip (<register>). */
@RunWith(RobolectricTestRunner.class)
public class PushRegisterTest {
    @BeforeClass
    public static void startXmpp() throws Exception {
        // Reuses ChatJobsTest's server lifecycle, so this class depends on that class's static
        // start, stop and sign-in helpers.
        ChatJobsTest.startXmpp();
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        ChatJobsTest.stopXmpp();
    }

    @Test
    public void theLastPushTokenReachesTheChatServer() throws Exception {
        ChatJobsTest.signIn();
        // prosody's internal store of mod_norlevan's "push" records, one file per user
        File stored = new File(ChatJobsTest.dir, "data/service%2esip/push/01001%40sip.dat");
        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration happens asynchronously after sign-in, so the file is polled for up to 20 s,
        // and a read error, for example on a half-written file, counts as not yet.
        TestApp.waitUntil("push record", 20000, () -> {
            try {
                return stored.exists() && new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains(token);
            } catch (Exception e) {
                return false;
            }
        });
        String record = new String(Files.readAllBytes(stored.toPath()), "UTF-8");
        // The record is passed as the failure message so that a mismatch shows what the server
        // stored.
        assertTrue(record, record.contains("firebase") && record.contains(TestApp.app().getPackageName()));
    }
}
