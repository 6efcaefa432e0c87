/*
 * Builds the settings screen, calls each preference's change listener directly and reads the
 * stored values back from the config service. The checks cover the video codec mask, a list value,
 * a checkbox and a numeric timeout that refuses non-numbers and empty text. They also cover the
 * log level, which needs a key typed into a dialog to raise but not to lower.
 */
package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.pelnerio.norlevan.AppEngine;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tmedia_codec_id_t;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.services.SettingsStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** ScreenSetting stores each change and applies codecs and log level. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSettingTest {
    @Test
    public void changesAreStoredAndCodecsAndLogLevelApplied() {
        ScreenSetting screen = Robolectric.buildActivity(ScreenSetting.class).setup().get();
        // The preferences live in a fragment placed in android.R.id.content.
        PreferenceFragment f = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        SettingsStore settings = AppEngine.getInstance().getConfigService();

        // unticking H264 takes its bit out of the stored mask and out of the SIP stack's codecs
        CheckBoxPreference h264 = (CheckBoxPreference) f.findPreference("H264");
        assertTrue(change(h264, false));
        // The default -1 has every bit set, so a zero H264 bit proves the mask was written with
        // that bit cleared.
        int mask = settings.getIntOrDefault("MEDIA_CODECS.V1", -1);
        assertEquals(0, mask & tmedia_codec_id_t.tmedia_codec_id_h264_bp.swigValue());
        assertEquals(String.valueOf(mask), SipStack.k("codecs"));
        assertFalse(f.findPreference("SFDVPro").isEnabled());

        assertTrue(change(f.findPreference("QOS_VIDEOSIZE_P2P"), "3"));
        assertEquals(3, settings.getIntOrDefault("QOS_VIDEOSIZE_P2P", 0));
        assertTrue(change(f.findPreference("PLAY_TONE"), false));
        assertFalse(settings.getBooleanOrDefault("PLAY_TONE", true));
        Preference timeout = f.findPreference("MISC_INCOMING_DATA_TIMEOUT");
        // A false return means refused, so neither abc nor the empty string is stored; 12 is
        // accepted and read back as an int.
        assertFalse(change(timeout, "abc"));
        assertFalse(change(timeout, ""));
        assertTrue(change(timeout, "12"));
        assertEquals(12, settings.getIntOrDefault("MISC_INCOMING_DATA_TIMEOUT", 0));

        // raising the log level from 0 asks for the key: a wrong one changes nothing, the right one applies it
        Preference log = f.findPreference("MISC_LOG_LEVEL");
        // Raising returns false at once, because the key dialog decides; the stored level stays 0
        // after the wrong key.
        assertFalse(change(log, "2"));
        answer("guess");
        assertEquals("0", settings.getStringOrDefault("MISC_LOG_LEVEL", "0"));
        assertFalse(change(log, "2"));
        // The right key stores 2 even though the listener had returned false.
        answer("LOG_LEVEL_SECRET_KEY");
        assertEquals("2", settings.getStringOrDefault("MISC_LOG_LEVEL", "0"));
        assertTrue(change(log, "0")); // lowering needs no key
        assertEquals("0", settings.getStringOrDefault("MISC_LOG_LEVEL", "2"));
    }

    /** What a row does when the user changes it. */
    private static boolean change(Preference p, Object value) {
        // Calls the listener the fragment attached without going through the view; its boolean
        // tells whether the value was accepted.
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    private static void answer(String key) {
        // The key prompt is the latest alert dialog, and its view is the EditText. The positive
        // button submits, and the looper is idled so the outcome is stored before the next check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
