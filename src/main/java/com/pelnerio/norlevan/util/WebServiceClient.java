/*
 * Sends form-encoded POST requests to the web service and returns the response body as a string.
 * Settings come from ConfigServiceImpl: NEW_WS switches the service on and NEW_WS_URL gives the
 * base URL. Before each request, updateSecurity compares the URL scheme with the shared static
 * useHttps flag. On a switch to https, it installs the platform default trust managers as the
 * process-wide HTTPS socket factory. Any failure while sending or reading is logged and yields
 * null.
 */
package com.pelnerio.norlevan.util;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.norlevan.ngn.services.impl.ConfigServiceImpl;

public class WebServiceClient {
    /**
     * Holds the scheme of the last request. It starts false, so the first https request installs
     * the trust managers.
     */
    private static boolean useHttps;

    /**
     * Defaults to false when NEW_WS is not configured.
     */
    public static boolean isNewWsEnabled() {
        ConfigServiceImpl configService = ConfigServiceImpl.getInstance();
        return configService.getBooleanOrDefault("NEW_WS", false);
    }

    /**
     * Affects every HttpsURLConnection opened afterwards in the process, not only this class's
     * requests. Errors are only printed.
     */
    private static void installDefaultTrustManagers() {
        // Use the platform's default trust managers to validate certificate chains
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the scheme changes, and only a change to https installs anything. For
     * example, the sequence http, https, https installs once, on the second call.
     */
    private static void updateSecurity(String url) {
        boolean isHttps = url.startsWith("https");
        if (isHttps != useHttps) {
            useHttps = isHttps;
            if (useHttps) {
                installDefaultTrustManagers();
            }
        }
    }

    public static String getBaseUrl() {
        ConfigServiceImpl configService = ConfigServiceImpl.getInstance();
        return configService.getStringOrDefault("NEW_WS_URL", "http://203.0.113.10:9000/api");
    }

    public static String post(String url, ContentValues params) {
        return doPost(url, params, false);
    }

    /**
     * Empty params throw InvalidParameterException before any network work. The request uses
     * 15-second connect and read timeouts. The stream and connection are closed in finally whether
     * or not the call succeeds.
     */
    private static String doPost(String url, ContentValues params, boolean useGzip) {
        if (params.size() == 0)
            throw new InvalidParameterException("POST method need paramaters, no parameter found here!");
        Log.e("ws", "NEW_WS @doPost > " + url + ", params:" + encodeParams(params));
        updateSecurity(url);
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String resultContent = null;
        try {
            URL urlObj = new URL(url);
            if (url.startsWith("https")) {
                connection = (HttpsURLConnection) urlObj.openConnection();
            } else {
                connection = (HttpURLConnection) urlObj.openConnection();
            }
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.connect();

            // Build the form-encoded request body
            Uri.Builder builder = new Uri.Builder();
            for (String key : params.keySet()) {
                builder.appendQueryParameter(key, params.getAsString(key));
            }
            String query = builder.build().getEncodedQuery();

            // Write the request body
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            inputStream = connection.getInputStream();
            if (inputStream != null) {
                // useGzip selects zlib inflation; post always passes false, so post responses are
                // read as plain text.
                resultContent = useGzip ? readInflated(inputStream) : readString(inputStream, 7777777);
            }
            // Logs at most the first 500 characters of the reply.
            String logMsg = resultContent == null ? "null" : (resultContent.length() > 500 ? resultContent.substring(0, 500) : resultContent);
            Log.e("ws", "NEW_WS @doPost response > " + logMsg);
        } catch (Exception e) {
            Log.e("ws", "WS POST exception > " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return resultContent;
    }

    /**
     * Reads to the end of the stream and decodes with the platform default charset. Returns null
     * on error and leaves closing the stream to the caller, as doPost does.
     */
    public static String readString(InputStream in, int maxLength) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buff[] = new byte[1024];
            int dataSize;
            while ((dataSize = in.read(buff)) != -1) {
                out.write(buff, 0, dataSize);
            }
            return out.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inflates zlib-wrapped data one byte at a time and returns null on IOException.
     */
    private static String readInflated(InputStream inputStream) {
        try {
            InflaterInputStream inflaterInputStream = new InflaterInputStream(inputStream);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            int data;
            while ((data = inflaterInputStream.read()) != -1) {
                baos.write(data);
            }
            baos.close();
            return baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats params for logging as "key=value; " per entry, giving "EMPTY" for null.
     */
    private static String encodeParams(ContentValues params) {
        if (params == null) return "EMPTY";
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            sb.append(key).append("=").append(params.get(key)).append("; ");
        }
        return sb.toString();
    }
}
