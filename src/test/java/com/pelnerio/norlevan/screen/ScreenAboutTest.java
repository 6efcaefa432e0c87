/*
 * Signs in, opens About from the More tab and drives the update check. The dialog shows the newer
 * version the test server offers. A download fails while the file is absent from the server and
 * succeeds once the file is published. The helpers reopen the update dialog and poll the
 * notification manager for the download result.
 */
package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.TestApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** About from the More tab; the version check (x=3300) offers the server's newer version. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAboutTest {
    @Test
    public void updateCheckShowsTheNewerVersionAndDownloadsItOnceTheServerHasIt() throws Exception {
        ScreenHome home = TestApp.signIn("01001", "pass1001");
        TestApp.click(home, R.id.home_tab_more);
        // Gives the tab switch time to run before the About row is clicked.
        TestApp.runFor(300);
        TestApp.click(home, R.id.about);
        ScreenAbout about = TestApp.waitFor(ScreenAbout.class, 5000);
        assertEquals("Version 3.1.29, released April 25, 2018", ((TextView) about.findViewById(R.id.tvAbout)).getText().toString());

        // The dialog offers 3.1.30, newer than the installed 3.1.29 shown above.
        AlertDialog dialog = updateDialog(about);
        assertEquals("New version: 3.1.30", ((TextView) dialog.findViewById(R.id.new_version)).getText().toString());
        assertEquals("Bug fixes and improvements.", ((TextView) dialog.findViewById(R.id.logs)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.size)).getText().toString().startsWith("Size: "));

        // the server has no such file: the download ends in the failure notification
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDownload(about, R.string.string_update_fail);

        // once the release is on the server the download completes
        byte[] apk = "PK release 3.1.30".getBytes();
        // Publishes the file under the name the download asks for; the dialog is opened again
        // because its positive button closed the first one.
        TestApp.server().publish("esfp_3.1.30.apk", apk);
        updateDialog(about).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait compares the saved file's bytes with the published ones, so a missing or
        // partial file keeps it polling.
        File saved = new File(Environment.getExternalStorageDirectory(), "Android/esfp_3.1.30.apk");
        TestApp.waitUntil("downloaded", 10000, () -> Arrays.equals(apk, bytes(saved)));
    }

    /**
     * Returns null while the file cannot be read yet; Arrays.equals treats null as unequal to the
     * published bytes, so the wait keeps polling instead of failing on the exception.
     */
    static byte[] bytes(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException notYet) {
            return null;
        }
    }

    static AlertDialog updateDialog(ScreenAbout about) {
        TestApp.click(about, R.id.btUpdate);
        // Only a showing alert dialog that holds the new_version view counts; another dialog, or
        // one already closed, keeps the wait going.
        TestApp.waitUntil("update dialog", 10000, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.new_version) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void waitForDownload(ScreenAbout about, int text) {
        NotificationManager nm = (NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.waitUntil("download result", 10000, () -> {
            // Counts only once the notification under this id carries exactly the expected text,
            // so any other text under the same id keeps the wait going.
            Notification n = shadowOf(nm).getNotification(19833905);
            return n != null && about.getString(text).equals(String.valueOf(shadowOf(n).getContentText()));
        });
    }
}
