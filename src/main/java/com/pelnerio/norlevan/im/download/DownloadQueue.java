/*
 * Downloads one task at a time. enqueue adds a task and, when idle, startNext moves the head of
 * pending into current and runs it on a new thread. When that thread finishes it reports success
 * or failure through the task's callback and starts the next task. current and pending are guarded
 * by the queue's monitor. Tasks are matched by their event's unique id, so duplicates are refused.
 * Cancelling the running task clears current and starts the next one, and the old thread then sees
 * that it is no longer current and returns without reporting.
 */
package com.pelnerio.norlevan.im.download;

import android.content.Context;
import android.text.TextUtils;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.im.upload.UploadQueue;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

/**
 * Downloads the remote files of incoming media messages one at a time into AppConfig.chatDir, on
 * a background thread. The file keeps the event's file name, or else the last part of the URL.
 */
public class DownloadQueue {

    private Context context;
    private final ArrayList<DownloadTask> pending = new ArrayList<>();
    private DownloadTask current = null;

    public DownloadQueue(Context con) {
        this.context = con;
    }

    public synchronized boolean enqueue(NgnHistorySMSEvent event, DownloadTask.DownloadCallback callback) {
        // Returns false, without queuing, when the event has no URL or its id is already pending
        // or running.
        if (TextUtils.isEmpty(event.getRemoteUrl()) || isQueued(event)) {
            return false;
        }
        pending.add(new DownloadTask(event, callback));
        if (current == null) {
            startNext();
        }
        return true;
    }

    /**
     * Called only from enqueue, which already holds the lock.
     */
    private boolean isQueued(NgnHistorySMSEvent event) {
        if (current != null && current.getEvent().getUniqueId().equals(event.getUniqueId())) {
            return true;
        }
        for (DownloadTask task : pending) {
            if (task.getEvent().getUniqueId().equals(event.getUniqueId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A queued download is dropped; the running one is left to finish but reports nothing.
     */
    public synchronized boolean cancel(NgnHistorySMSEvent event) {
        for (int i = 0; i < pending.size(); i++) {
            if (pending.get(i).getEvent().getUniqueId().equals(event.getUniqueId())) {
                pending.remove(i);
                return true;
            }
        }
        if (current != null && current.getEvent().getUniqueId().equals(event.getUniqueId())) {
            current = null;
            startNext();
            return true;
        }
        return false;
    }

    private synchronized void startNext() {
        // This guard keeps at most one worker thread running per queue.
        if (current != null || pending.isEmpty()) {
            return;
        }
        final DownloadTask task = pending.remove(0);
        current = task;
        new Thread() {
            @Override
            public void run() {
                String path = download(task);
                // The check and the clear happen together under the lock, so a concurrent cancel
                // and this thread cannot both treat the task as finished.
                synchronized (DownloadQueue.this) {
                    if (current != task) {
                        return;
                    }
                    current = null;
                }
                // Callbacks run on the worker thread, outside the lock.
                if (path != null) {
                    task.getCallback().onCompleteWithPath(context, task.getEvent(), path);
                } else {
                    task.getCallback().onFailed(context, task.getEvent());
                }
                startNext();
            }
        }.start();
    }

    private String download(DownloadTask task) {
        NgnHistorySMSEvent event = task.getEvent();
        String name = event.getFileName();
        if (TextUtils.isEmpty(name)) {
            // Turning "?f=" into "/" makes a query-style file parameter the last part of the URL,
            // so it becomes the file name.
            name = ChatUtils.getLastSegment(event.getRemoteUrl().replace("?f=", "/"));
        }
        // Keeps only the final name part, so the file is written directly into chatDir. Empty, "."
        // or ".." names fail the download.
        name = new File(name).getName();
        if (TextUtils.isEmpty(name) || name.equals(".") || name.equals("..")) {
            return null;
        }
        File dir = new File(AppConfig.chatDir);
        dir.mkdirs();
        // An existing file with the same name is overwritten.
        File file = new File(dir, name);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(UploadQueue.normalizeFileUrl(event.getRemoteUrl())).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // Any status other than 200 fails the download without writing the file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // getContentLength gives -1 when the length is unknown, and then no progress is
            // reported.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Progress is reported only while the task is still current; for example, 4096
                    // of 16384 bytes gives 25.
                    if (total > 0 && current == task) {
                        task.getCallback().onProgress((int) (done * 100 / total), event);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Removes any partly written file when the connection or copy throws.
            file.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
