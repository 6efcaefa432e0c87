/*
 * Builds login URIs and writes QR code PNGs for login and wifi URIs on a background AsyncTask.
 * QrCodeTask encodes the first URI as an 800-pixel QR image, draws the uid on login codes, saves
 * the file under a per-type directory and passes its absolute path to the listener on the main
 * thread. A failure at any step produces a null result, which the listener never receives.
 */
package com.pelnerio.norlevan.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnerio.norlevan.AppConfig;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Builds login URIs (scheme "facepro", host "login") and renders QR code images for them.
 */
public class QrCodeUtils {
    /**
     * Both directories sit under AppConfig.chatDir and are created on demand by generateQr through
     * mkdirs.
     */
    public static final String ACCOUNT_QR_DIR = String.format("%s/%s", AppConfig.chatDir, "qrcode/account");
    public static final String WIFI_QR_DIR = String.format("%s/%s", AppConfig.chatDir, "qrcode/wifi");

    /**
     * appendQueryParameter percent-encodes each value, so getQueryParameter returns the original
     * strings when the URI is read back.
     */
    public static Uri buildLoginUri(String uid, String pass, String server) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("facepro");
        builder.authority("login");
        builder.appendQueryParameter("uid", uid);
        builder.appendQueryParameter("password", pass);
        builder.appendQueryParameter("server", server);
        return builder.build();
    }

    public static String accountQrFileName(String nick) {
        return String.format("%s_account_qrcode.png", nick);
    }

    public static String wifiQrFileName(String ssid) {
        return String.format("%s_wifi_qrcode.png", ssid);
    }

    public interface QrResultListener {
        void onResult(String qrFilePath);
    }

    public static class QrCodeTask extends AsyncTask<Uri, Void, String> {
        /**
         * Set this before calling execute; if it is left null, the result is dropped.
         */
        public QrResultListener listener;

        @Override
        protected String doInBackground(Uri... params) {
            return generateQr(params);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        /**
         * Uses only params[0], whose authority picks the branch. Any authority other than login or
         * wifi returns null without creating a file.
         */
        protected String generateQr(Uri... params) {
            Uri data = params[0];
            String authority = data.getAuthority();

            if ("login".equals(authority)) {
                Bitmap b = createQrBitmap(data);
                if (b != null) {
                    drawLabel(b, data.getQueryParameter("uid"));
                    File dir = new File(ACCOUNT_QR_DIR);
                    dir.mkdirs();
                    // Uses the same pattern as accountQrFileName but is keyed by the uid query
                    // parameter, so a code for uid alice is saved as alice_account_qrcode.png.
                    String imgName = String.format("%s_account_qrcode.png", data.getQueryParameter("uid"));
                    File imgFile = new File(dir, imgName);
                    if (FileUtils.saveBitmap(b, imgFile)) {
                        return imgFile.getAbsolutePath();
                    }
                }
            } else if ("wifi".equals(authority)) {
                Bitmap b = createQrBitmap(data);
                if (b != null) {
                    String imgName = String.format("%s_wifi_qrcode.png", data.getQueryParameter("ssid"));
                    File dir = new File(WIFI_QR_DIR);
                    dir.mkdirs();
                    File imgFile = new File(dir, imgName);
                    if (FileUtils.saveBitmap(b, imgFile)) {
                        return imgFile.getAbsolutePath();
                    }
                }
            }
            return null;
        }

        /**
         * Called from onPostExecute on the main thread. Null or empty paths mean failure and are
         * not forwarded.
         */
        protected void deliverResult(String path) {
            super.onPostExecute(path);
            if (!TextUtils.isEmpty(path) && listener != null) {
                listener.onResult(path);
            }
        }

        private Bitmap createQrBitmap(Uri data) {
            QRCodeWriter writer = new QRCodeWriter();
            try {
                String content = data.toString();
                // A margin of 0 spreads the modules across the whole 800x800 matrix with no white
                // border, and UTF-8 keeps non-ASCII query values intact.
                Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
                hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                hintMap.put(EncodeHintType.MARGIN, 0);
                int size = 800;
                BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hintMap);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                // Copies each matrix cell into one pixel, black for set modules and white
                // otherwise; RGB_565 is enough for two colours.
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                return bmp;
            } catch (WriterException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Draws the text centred on the bitmap over a white box padded by half the text height on
         * each side. For example, an 800-pixel code gets a text size of 800 / 16 = 50.
         */
        private void drawLabel(Bitmap bitmap, String text) {
            android.graphics.Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setStrokeWidth(5);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(bitmap.getWidth() / 16);
            Rect rect = new Rect();
            // The clip bounds give the full bitmap size, and rect is then reused to hold the text
            // bounds.
            canvas.getClipBounds(rect);
            int cWidth = rect.width();
            int cHeight = rect.height();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            // Subtracting rect.left and rect.bottom corrects for the text's offset from its
            // drawing origin, so the glyph box itself is centred.
            float x = cHeight / 2f - rect.width() / 2f - rect.left;
            float y = cWidth / 2f + rect.height() / 2f - rect.bottom;
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            int halfHeight = rect.height() / 2;
            // The box is drawn before the text so the label stays readable over the QR modules.
            canvas.drawRect(x - halfHeight, y - rect.height() - halfHeight, x + rect.width() + halfHeight, y + halfHeight, paint);
            canvas.drawText(text, x, y, textPaint);
        }
    }
}
