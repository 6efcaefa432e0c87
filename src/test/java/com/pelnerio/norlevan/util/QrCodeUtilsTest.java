/*
 * Tests the login QR round trip. The test builds a login URI, writes it as a QR image with
 * QrCodeTask, and checks that the file lands at the account QR path. It then decodes the image
 * with ZXing and reads the uid, password and server back out of the URI.
 */
package com.pelnerio.norlevan.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real pixel data, which ZXing needs in order to decode the image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeUtilsTest {
    @Test
    public void loginQrIsSavedWhereTheQrScreenLooksAndDecodesToTheLoginUri() throws Exception {
        // The password contains "&" and a space, so the query encoding has to round-trip cleanly
        // for the later check to pass.
        Uri uri = QrCodeUtils.buildLoginUri("01001", "p&ss w", "sip.example.org:5060");
        String path = new QrCodeUtils.QrCodeTask().generateQr(uri);
        // ScreenQRCode finds it by accountQrFileName(impi)
        assertEquals(new File(QrCodeUtils.ACCOUNT_QR_DIR, QrCodeUtils.accountQrFileName("01001")).getAbsolutePath(), path);

        Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(path));
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // PURE_BARCODE tells ZXing that the image holds only the code, unrotated, so it can skip
        // searching for the code.
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();

        Uri read = Uri.parse(text);
        // The decoded URI's authority must be "login"; the next lines read the three values back
        // as query parameters.
        assertEquals("login", read.getAuthority());
        assertEquals("01001", read.getQueryParameter("uid"));
        assertEquals("p&ss w", read.getQueryParameter("password"));
        assertEquals("sip.example.org:5060", read.getQueryParameter("server"));
    }
}
