// Stand-in for Fast Android Networking's request and its builders (com.androidnetworking), which are
// not served. One class is both builder and request: a multipart POST (upload) or a GET into a file
// (download) over HttpURLConnection on a worker thread, with results delivered on the main thread.
// The one-letter names are the ones the code calls: a(key, File) / a(key, String) add parts, a() builds.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ANRequest {
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Set<Future<?>> running = ConcurrentHashMap.newKeySet();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final String url;
    private final File target;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private UploadProgressListener uploadListener;
    private DownloadProgressListener downloadListener;

    public ANRequest(String url, File target) {
        this.url = url;
        this.target = target;
    }

    public ANRequest addMultipartFile(String key, File file) { files.put(key, file); return this; }

    public ANRequest a(String key, File file) { return addMultipartFile(key, file); }

    public ANRequest addMultipartParameter(String key, String value) { params.put(key, value); return this; }

    public ANRequest a(String key, String value) { return addMultipartParameter(key, value); }

    /**
     * The priority is ignored in this stub; Fast Android Networking uses it to order queued
     * requests.
     */
    public ANRequest setPriority(Priority priority) { return this; }

    public ANRequest build() { return this; }

    public ANRequest a() { return build(); }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) { uploadListener = listener; return this; }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) { downloadListener = listener; return this; }

    public static void cancelAll() {
        for (Future<?> f : running) f.cancel(true);
        running.clear();
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        submit(new Runnable() {
            public void run() {
                try {
                    final JSONObject json = new JSONObject(upload());
                    main.post(new Runnable() { public void run() { listener.onResponse(json); } });
                } catch (final Exception e) {
                    main.post(new Runnable() { public void run() { listener.onError(new ANError(e)); } });
                }
            }
        });
    }

    public void startDownload(final DownloadListener listener) {
        submit(new Runnable() {
            public void run() {
                try {
                    download();
                    main.post(new Runnable() { public void run() { listener.onDownloadComplete(); } });
                } catch (final Exception e) {
                    main.post(new Runnable() { public void run() { listener.onError(new ANError(e)); } });
                }
            }
        });
    }

    private void submit(final Runnable task) {
        final Future<?>[] holder = new Future<?>[1];
        synchronized (holder) {
            holder[0] = executor.submit(new Runnable() {
                public void run() {
                    try { task.run(); } finally { synchronized (holder) { running.remove(holder[0]); } }
                }
            });
            running.add(holder[0]);
        }
    }

    private String upload() throws Exception {
        String boundary = "----an" + System.nanoTime();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (Map.Entry<String, String> p : params.entrySet()) {
            head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n"
                    + (p.getValue() == null ? "" : p.getValue()) + "\r\n").getBytes("UTF-8"));
        }
        long total = 0;
        for (File f : files.values()) total += f.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        out.write(head.toByteArray());
        long done = 0;
        byte[] buf = new byte[8192];
        for (Map.Entry<String, File> f : files.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\""
                    + f.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(f.getValue());
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                if (uploadListener != null) progress(uploadListener, done, total);
            }
            in.close();
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        if (conn.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + conn.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        in.close();
        conn.disconnect();
        return body.toString("UTF-8");
    }

    private void download() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + conn.getResponseCode());
        long total = conn.getContentLength(), done = 0;
        target.getParentFile().mkdirs();
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(target);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            done += n;
            if (downloadListener != null) {
                final long d = done, t = total;
                main.post(new Runnable() { public void run() { downloadListener.onProgress(d, t); } });
            }
        }
        out.close();
        in.close();
        conn.disconnect();
    }

    private void progress(final UploadProgressListener l, final long done, final long total) {
        main.post(new Runnable() { public void run() { l.onProgress(done, total); } });
    }
}
