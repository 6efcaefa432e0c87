/*
 * Sends HTTP GET and POST requests to the app's web service and downloads files and images,
 * returning null or false when anything fails. GetBuilder and PostBuilder assemble a target URL
 * that defaults to the service base or its sync endpoint. fetch and postRequest then open an
 * HttpURLConnection with 15-second timeouts. updateSslMode installs a process-wide SSL socket
 * factory backed by MemorizingTrustManager when the scheme switches to https. A session cookie
 * captured by downloadBitmap is sent on the next POST and then cleared, so the image download has
 * to come first.
 */
package org.norlevan.ngn.utils;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;

public class HttpUtil {
    /**
     * Records whether the last URL seen by updateSslMode was https. It starts false, so the first
     * https URL installs the trust managers.
     */
    private static boolean useHttps;


    /**
     * Builds a GET URL by appending name=value pairs joined with "&". It adds no "?", so the base
     * must already end where parameters can begin, as the sync URL does. Values are appended as
     * given, with no encoding.
     */
    public static class GetBuilder {
        private StringBuilder query;
        private boolean hasParams;

        public GetBuilder() {
            this(null, null);
        }

        public GetBuilder(String url) {
            this(null, url);
        }

        /**
         * Picks the base in one of three ways: host followed by url when host is given, the sync
         * URL when both are null, and otherwise the service base plus url. For example, new
         * GetBuilder().addParam("a", "1").addParam("b", "2").build() yields the sync URL followed
         * by "a=1&b=2". getServiceUrl may throw IllegalStateException here.
         */
        public GetBuilder(String host, String url) {
            query = new StringBuilder();
            hasParams = false;
            if (host != null) {
                query.append(host);
                if (url != null) {
                    query.append(url);
                }
            } else {
                if (url == null) {
                    query.append(getSyncUrl());
                } else {
                    query.append(getServiceUrl());
                    query.append(url);
                }
            }
        }

        public GetBuilder addParam(String name, String value) {
            if (hasParams) {
                query.append("&");
            } else{
                hasParams = true;
            }

            query.append(name).append("=").append(value);

            return this;
        }

        public String build() {
            return query.toString();
        }
    }

    /**
     * Holds a target URL and form fields for post or postCompressed. The URL is chosen exactly as
     * in GetBuilder. Because the fields live in ContentValues, a repeated name replaces the
     * earlier value.
     */
    public static class PostBuilder {
        private ContentValues params;
        private String url;

        public PostBuilder() {
            this(null, null);
        }

        public PostBuilder(String url) {
            this(null, url);
        }

        public PostBuilder(String host, String url) {
            params = new ContentValues();
            if (host != null) {
                this.url = url != null ? host + url : host;
            } else {
                if (url == null) {
                    this.url = getSyncUrl();
                } else {
                    this.url = getServiceUrl() + url;
                }
            }
        }

        public PostBuilder addParam(String name, String value) {
            params.put(name, value);
            return this;
        }
    }


    /**
     * Builds an SSLContext from MemorizingTrustManager's trust managers and makes its socket
     * factory the default for every later HttpsURLConnection in the process. Any failure is only
     * printed, leaving the previous default in place.
     */
    private static void installMemorizingTrustManager() {
        try {
            // Use the application's trust managers, as for downloads
            TrustManager[] trustManagers = de.duenndns.ssl.MemorizingTrustManager.getInstanceList(NgnApplication.getContext());

            // Install the trust managers
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only a change of scheme has an effect. For example, calls with http, https, https install
     * the trust managers once, on the second call. Going back to http only resets the flag, so a
     * later https URL installs them again.
     */
    private static void updateSslMode(String url) {
        boolean isSsl = url.startsWith("https");
        if (isSsl != useHttps) {
            useHttps = isSsl;
            if (useHttps) { // trust certificates
                installMemorizingTrustManager();
            }
        }
    }


    public static String getServiceUrl() {
        String url = NgnEngine.getInstance().getSipService().getWebServiceUrl();
        if (TextUtils.isEmpty(url)) {
            throw new IllegalStateException("No web service address available now, please check project configuration file or web service returned by SIP server!");
        }
        if (!url.startsWith("http")) {
            String prefix = NgnEngine.getInstance().getConfigService().getBooleanOrDefault("NETWORK_USE_HTTPS", false) ? "https://" : "http://";
            url = prefix + url;
        }
        return url;
    }


    /**
     * Adds the sync endpoint path with exactly one slash between base and path. The result ends in
     * "?", so GetBuilder parameters can follow directly.
     */
    public static String getSyncUrl() {
        String host = getServiceUrl();
        if (host.endsWith("/")) {
            return host + "service/syncx.php?";
        } else {
            return host + "/service/syncx.php?";
        }
    }


    public static String fetch(GetBuilder builder) {
        return fetch(builder.build(), null);
    }


    public static String fetch(String url) {
        return fetch(url, null);
    }


    /**
     * Performs a GET and returns the whole body, or null on any exception, including an error
     * status, since getInputStream throws in that case. If bundle is not null, it receives the raw
     * Content-Length header under "content_length", which is null when the server sends none.
     */
    public static String fetch(String url, Bundle bundle) {
        updateSslMode(url);
        String content = null;
        HttpURLConnection conn = null;
        InputStream stream = null;

        try {
            URL weatherUrl = new URL(url);

            if (url.startsWith("https")) {
                conn = (HttpsURLConnection) weatherUrl.openConnection();
            } else {
                conn = (HttpURLConnection) weatherUrl.openConnection();
            }

            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            if (bundle != null) {
                bundle.putString("content_length", conn.getHeaderField("Content-Length"));
            }

            stream = conn.getInputStream();
            if (stream != null) {
                content = readStream(stream, 7777777);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }


    public static String post(ContentValues params) {
        return postRequest(getSyncUrl(), params, false);
    }


    public static String post(PostBuilder builder) {
        return postRequest(builder.url, builder.params, false);
    }


    /**
     * Same as post, but the response goes through readInflated, so the server has to send a
     * zlib-compressed body.
     */
    public static String postCompressed(PostBuilder builder) {
        return postRequest(builder.url, builder.params, true);
    }


    /**
     * Rejects an empty field set with InvalidParameterException before any network access. Every
     * other failure is logged under the "ws" tag and yields null.
     */
    private static String postRequest(String url, ContentValues params, boolean inflate) {
        if (params.size() == 0) {
            throw new InvalidParameterException("POST method need paramaters, no parameter found here!");
        }
        updateSslMode(url);
        String content = null;
        HttpURLConnection conn = null;
        InputStream stream = null;

        try {
            URL weatherUrl = new URL(url);

            if (url.startsWith("https")) {
                conn = (HttpsURLConnection) weatherUrl.openConnection();
            } else {
                conn = (HttpURLConnection) weatherUrl.openConnection();
            }
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Request headers have to be set before connect, so the stored session cookie is
            // attached first. Clearing the cookies right after means each captured cookie rides
            // along with one POST only.
            String cookie = getSessionCookie();
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
                clearCookies();
            }
            conn.connect();

            // Uri.Builder percent-encodes each key and value, and getEncodedQuery joins them into
            // a form body, for example "a=1&b=x%20y".
            Uri.Builder builder = new Uri.Builder();

            for (String key : params.keySet()) {
                String value = params.getAsString(key);
                builder.appendQueryParameter(key, value);
            }
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            stream = conn.getInputStream();
            if (stream != null) {
                content = inflate ? readInflated(stream) : readStream(stream, 7777777);
            }
        } catch (Exception e) {
            Log.e("ws", "WS POST exception > " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return content;
    }


    /**
     * Reads the stream to its end in 1 KB chunks, holding the whole body in memory, and decodes it
     * with the platform default charset. Returns null if reading fails.
     */
    public static String readStream(InputStream is, int maxBytes) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                baos.write(buf, 0, n);
            }
            return baos.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Decompresses zlib data one byte at a time. On an IOException it returns null and drops any
     * partial output.
     */
    private static String readInflated(InputStream is) {
        String content = null;
        try {
            InflaterInputStream iis = new InflaterInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            int n;
            while ((n = iis.read()) != -1) {
                baos.write(n);
            }
            baos.close();
            content = baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }


    /**
     * Downloads urlString into filepath, creating the file first and overwriting its contents. The
     * whole body is collected in memory and written in one go. Any exception deletes the file and
     * returns false; true means the write completed.
     */
    public static boolean downloadFile(String urlString, String filepath) {
        File file = null;
        InputStream in = null;
        FileOutputStream fos = null;
        HttpURLConnection connection = null;
        try {
            file = new File(filepath);
            if (!file.exists()) {
                file.createNewFile();
            }

            URL url = new URL(urlString);
            // For https, this connection gets its own socket factory from MemorizingTrustManager
            // rather than the process default. If building the factory fails, the error is logged
            // and the connection keeps the default one.
            if (url.getProtocol().equals("https")) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                connection = conn;
                try {
                    SSLContext ctx = SSLContext.getInstance("SSL");
                    ctx.init(null, de.duenndns.ssl.MemorizingTrustManager.getInstanceList(NgnApplication.getContext()), new SecureRandom());
                    conn.setSSLSocketFactory(ctx.getSocketFactory());
                } catch (Exception e) {
                    Log.e("HttpUtil", "FAILED SSL > " + e.getMessage());
                }
                in = conn.getInputStream();
            } else {
                try {
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    connection = conn;
                    in = conn.getInputStream();
                } catch (IOException e) {
                    Log.e("HttpUtil", "FAILED to open connection to " + url + ", > " + e.getMessage());
                }
            }

            BufferedInputStream bis = new BufferedInputStream(in, 8 * 1024);

            ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
            int c;
            do {
                c = bis.read();
                if (c != -1) {
                    bos.write((byte) c);
                }
            } while (c != -1);

            fos = new FileOutputStream(file);
            fos.write(bos.toByteArray());
            fos.close();
        } catch (Exception e) {
            Log.e("HttpUtil", "Error: download failed, caused by " + e);

            if (file != null && file.exists()) {
                file.delete();
            }
            return false;
        } finally {
            FileUtils.closeQuietly(fos);
            FileUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return true;
    }


    /**
     * Downloads and decodes an image, returning null when the request fails or the bytes do not
     * decode to a bitmap.
     */
    public static Bitmap downloadBitmap(String urlString) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            URL url = new URL(urlString);
            if (url.getProtocol().equals("https")) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                connection = conn;
                try {
                    SSLContext ctx = SSLContext.getInstance("SSL");
                    ctx.init(null, de.duenndns.ssl.MemorizingTrustManager.getInstanceList(NgnApplication.getContext()), new SecureRandom());
                    conn.setSSLSocketFactory(ctx.getSocketFactory());
                } catch (Exception e) {
                    Log.e("HttpUtil", "FAILED SSL > " + e.getMessage());
                }
                is = conn.getInputStream();
                // Cookies are stored before decoding, so a later postRequest sends them even if
                // decoding fails.
                storeCookies(conn);
            } else {
                try {
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    connection = conn;
                    is = conn.getInputStream();
                    storeCookies(conn);
                } catch (IOException e) {
                    is = null;
                    Log.e("HttpUtil", "FAILED to open connection to " + url + ", > " + e.getMessage());
                }
            }
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.e("HttpUtil", "Error: download failed, caused by " + e.getMessage());
        } finally {
            FileUtils.closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }


    /**
     * Keeps only the part of each Set-Cookie header before the first ";" and stores it in the
     * app-wide CookieManager. The fixed key serves as the cookie URL, and getSessionCookie reads
     * it back.
     */
    private static void storeCookies(HttpURLConnection conn) {
        final String SESSION_COOKIE = "CapchaSession";
        Map<String, List<String>> headers = conn.getHeaderFields();
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                String value = cookie.split(";")[0];
                CookieManager.getInstance().setCookie(SESSION_COOKIE, value);
            }
        }
    }


    /**
     * Returns the cookies stored by storeCookies as one header value, or null when none are
     * stored.
     */
    private static String getSessionCookie() {
        final String SESSION_COOKIE = "CapchaSession";
        return CookieManager.getInstance().getCookie(SESSION_COOKIE);
    }

    /**
     * Removes every cookie in the app's CookieManager, not only the session one, so WebView
     * cookies go too. On API 21 and above the removal runs asynchronously with no callback.
     */
    private static void clearCookies() {
        CookieManager instance = CookieManager.getInstance();
        if (instance.hasCookies()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                instance.removeAllCookies(null);
            } else {
                instance.removeAllCookie(); // depreciated in API level 21
            }
        }
    }
}
