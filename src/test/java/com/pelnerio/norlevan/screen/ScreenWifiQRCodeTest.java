/*
 * Drives the Wi-Fi QR screen under Robolectric with native graphics, so the bitmap it writes holds
 * real pixels. The test fakes the connected network through the WifiManager shadow and has the
 * screen build a QR code from the typed password. It waits for the image file, decodes it with
 * ZXing and checks the payload's fields. Then it puts two scan results on the same shadow and
 * checks that picking one from the list dialog changes the screen's network name. The connection
 * info must be set before the activity starts, and the scan results before the name is tapped.
 */
package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.util.QrCodeUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi QR code of the connected network, with the typed password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWifiQRCodeTest {
    @Test
    public void theConnectedNetworksQrCarriesItsNameAndTheTypedPassword() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is given in quotes, as the platform reports it; the assertion below expects the
        // screen to show it without them.
        shadowOf(info).setSSID("\"HomeNet\"");
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
        // setup() runs the activity's creation, so the connection info set above is already in
        // place when the screen first reads it.
        ScreenWifiQRCode screen = Robolectric.buildActivity(ScreenWifiQRCode.class).setup().get();
        assertEquals("HomeNet", ((TextView) screen.findViewById(R.id.tvWifi)).getText().toString());

        screen.findViewById(R.id.btnCreateQRCode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("HomeNet", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edt)).setText("s3cret&1");
        dialog.findViewById(R.id.btUpdate).performClick();
        // The path comes from the same QrCodeUtils helpers the screen uses, so the test finds the
        // file without repeating the naming rule.
        File qr = new File(QrCodeUtils.WIFI_QR_DIR, QrCodeUtils.wifiQrFileName("HomeNet"));
        Bitmap bmp = null;
        // Polls up to 100 times at 50 ms, about 5 s in all, draining the main looper each round so
        // results posted back from the task run; if the file never appears, bmp stays null and
        // getWidth below throws.
        for (int i = 0; i < 100 && bmp == null; i++) { // the QR task runs in the background
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            bmp = qr.exists() ? BitmapFactory.decodeStream(new java.io.FileInputStream(qr)) : null;
        }
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        // Copies the ARGB pixels row by row with width w as the stride, the layout
        // RGBLuminanceSource expects.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        // PURE_BARCODE lets the reader treat the image as nothing but the code. The text is parsed
        // as a URI and read with getQueryParameter, which decodes escapes, so the '&' in the
        // password comes back whole only if the screen escaped it.
        Uri read = Uri.parse(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
        assertEquals("wifi", read.getAuthority());
        assertEquals("HomeNet", read.getQueryParameter("ssid"));
        assertEquals("s3cret&1", read.getQueryParameter("password"));
        assertEquals("WPA2", read.getQueryParameter("mode")); // no scan result names the network

        // Tapping the network's name lists the scanned networks, one row each; a row picks its network.
        shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Office", "00:00:00:00:00:01", "[WPA2-PSK]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:02", "[ESS]", -60, 2437)));
        // Tapping the name opens a list dialog; idling the looper lets it lay out its rows before
        // they are read.
        screen.findViewById(R.id.tvWifi).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // getChildAt(1) is the second laid-out row, the second scan result; the height check shows
        // the row was measured, not only bound.
        View row = list.getChildAt(1);
        assertEquals("Cafe", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(row.getHeight() > 0);
        // Position 1 and id 1 pick that row; the screen's label must then show the chosen network.
        list.performItemClick(row, 1, 1);
        assertEquals("Cafe", ((TextView) screen.findViewById(R.id.tvWifi)).getText().toString());
    }
}
