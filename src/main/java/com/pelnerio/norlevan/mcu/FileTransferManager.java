/*
 * Runs uploads and downloads one at a time from a single queue and reports progress and results to
 * two optional listeners. Enqueuing starts work only when the queue was empty; after that, each
 * completion or error callback removes its task and starts the new head of the queue, so tasks run
 * in the order they were added. processNext picks the direction from the task path: a valid URL is
 * downloaded into the chat directory, anything else is uploaded as a local file to the file
 * server. The add, remove and empty checks on the queue all lock on the list itself.
 */
package com.pelnerio.norlevan.mcu;

import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.norlevan.ngn.utils.StringUtils2;

public class FileTransferManager {
    private static int TIMEOUT_MS = 120000;
    private static int RETRY_COUNT = 3;

    /**
     * The head of this list is the task in flight; it stays here until its callback removes it,
     * which is how the enqueue methods tell whether work is already running.
     */
    private List<TransferTask> pendingTasks = new ArrayList<TransferTask>();
    /**
     * Download callbacks: progress is keyed by the source URL, and results carry the
     * GuidanceMessage the download was enqueued with.
     */
    public static interface TransferListener {
        void onProgress(String src, int percent);
        void onDownloaded(GuidanceMessage message, File file);
        void onDownloadFailed(GuidanceMessage message, String src);
    }

    /**
     * Upload callbacks: onUploadSuccess carries a download URL built from the server's file id,
     * and onUploadComplete is called only when the request fails.
     */
    public static interface UploadListener {
        void onProgress(File file, int percent);
        void onUploadSuccess(String command, File file, String fileId);
        void onUploadComplete(String command, File file);
    }
    private UploadListener uploadListener;
    private TransferListener transferListener;
    
    public void enqueueFile(String command, String path) {
        TransferTask task = new TransferTask(command, path);

        // Checked before adding: an empty queue means nothing is running, so this task must be
        // started here; otherwise the running task's callback will reach it in turn.
        if (isQueueEmpty()) {
            this.addTask(task);
            this.processNext();
        } else {
            this.addTask(task);
        }
    }    

    public void enqueueTransfer (GuidanceMessage message) {
        // Copies the message's command, source, name, type and size into the task and keeps the
        // message itself for the download listener.
        TransferTask task = new TransferTask(message, message.getCommand(),
            message.getSrc(),
            message.getName(),
            message.getType(),
            message.getSize());

        if (isQueueEmpty()) {
            this.addTask(task);
            this.processNext();
        } else {
            this.addTask(task);
        }
    }

    public void cancelAll() {
        AndroidNetworking.a();
    }
    private void uploadTask(TransferTask task) {
        // The request sends the file with fields u (user id), h (hash from getUploadParams), c
        // (empty) and t (timestamp in seconds).
        final String uploadUrl = getUploadUrl();
        final File file = new File(task.path);
        AndroidNetworking.b(uploadUrl)
                .a("file", file)
                .a("u", getUserName())
                .a("h", getUploadParams())
                .a("c", emptyValue())
                .a("t", getTimestamp())
                .setPriority(Priority.HIGH)
                .a()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(final long bytesDone, final long bytesTotal) {
                        // Percent of bytes sent so far, truncated toward zero; 300 of 1200 bytes
                        // gives 25.
                        float mag = (float) bytesDone / bytesTotal * 100f;
                        int value = (int) mag;
                        if (uploadListener != null) {
                            uploadListener.onProgress(file, value);
                        }
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            // Success needs a 'c' of 0 and an 'f' file id; a response without
                            // them, or one that throws while being read, triggers no listener call
                            // but still moves the queue on.
                            if (json.has("c") && json.getInt("c") == 0) {
                                if (json.has("f")) {
                                    String fileId = buildFileUrl(json.getString("f"));
                                    if (uploadListener != null)
                                        uploadListener.onUploadSuccess(task.command, file, fileId);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Placed after the try block so that any parsed response, good or bad,
                        // releases the queue.
                        removeTask(task);
                        if (!isQueueEmpty()) {
                            processNext();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (uploadListener != null) {
                            // A failed request is reported only through onUploadComplete, never
                            // onUploadSuccess.
                            uploadListener.onUploadComplete(task.command, file);
                        }
                        removeTask(task);
                        if (!isQueueEmpty()) {
                            processNext();
                        }
                    }
                });
        // The toast appears as soon as the request has been built and queued, before any progress
        // is reported.
        final String msg = NorleVan.getContext().getString(R.string.start_upload_file_x, task.path);
        UiHelper.showToast(NorleVan.getContext(), msg, Toast.LENGTH_SHORT);
    }



    private void startDownload(TransferTask task) {
        final File downloadDir = getDownloadDir();

        // Without a download directory the method returns before any request starts, and the task
        // is not removed from the queue.
        if (downloadDir == null) {
            return;
        }

        File tmpFile;
        // Only the last path segment of the advertised name is kept, so the file is written
        // directly in the download directory.
        final String name = new File(task.name).getName();
        File file = new File(downloadDir, name);

        if (file.exists()) {
            String tmpFileName;

            // On a clash the millis are inserted before the last dot. "report.pdf" becomes
            // "report-<millis>.pdf" and "archive.tar.gz" becomes "archive.tar-<millis>.gz". Names
            // without a dot get "-<millis>" appended.
            int extPos = name.lastIndexOf(".");

            if (extPos != -1) {
                String fileName = name.substring(0, extPos);
                String ext = name.substring(extPos, name.length());
                long time = System.currentTimeMillis();

                tmpFileName = fileName + "-" + time + ext;
            } else {
                tmpFileName = name + "-" + System.currentTimeMillis();
            }

            tmpFile = new File(downloadDir, tmpFileName);
        } else {
            tmpFile = file;
        }

        // The size declared in the message is the divisor for progress, not the total the library
        // reports; a non-numeric size makes Float.valueOf throw before any request starts.
        final float totalSize = Float.valueOf(task.size);

        final File target = tmpFile;
        // The file is saved under the chosen, possibly renamed, name; target refers to the same
        // file so onDownloaded reports where it was written.
        AndroidNetworking.download(task.path, downloadDir.getAbsolutePath(), tmpFile.getName())
                .setPriority(Priority.HIGH)
                .a()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDone, long totalF) {
                        // With a declared size of 2048 and 512 bytes received this reports 25.
                        int percent = (int)(bytesDone / totalSize * 100f);
                        if (transferListener != null) {
                            transferListener.onProgress(task.path, percent);
                        }
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // The listener hears of success before the task leaves the queue and the
                        // next one starts.
                        if (transferListener != null)
                            transferListener.onDownloaded(task.message, target);

                        removeTask(task);

                        if (!isQueueEmpty()) {
                            processNext();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (transferListener != null)
                            transferListener.onDownloadFailed(task.message, task.path);

                        removeTask(task);
                        if (!isQueueEmpty()) {
                            processNext();
                        }
                    }
                });
;
    }

    // tasks whose path is a URL are downloads, the rest are local files to upload
    private void processNext() {
        TransferTask task = pendingTasks.get(0);

        if (isValidTask(task)) {
            startDownload(task);
        }
        else {
            uploadTask(task);

        }
    }

    /**
     * mkdir results are ignored, so existing directories are fine; the chat directory is returned
     * even if it could not be created, and null comes only from an exception.
     */
    private File getDownloadDir() {
        try {
            new File(AppConfig.storageRoot).mkdir();

            File dir = new File(AppConfig.chatDir);
            dir.mkdir();
            return dir;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private String getUploadUrl() {
        String serverUrl;

        // Falls back to a fixed default server when the SIP service has no file server URL; the
        // upload endpoint is that base plus "x.php?".
        serverUrl = AppEngine.getInstance().getSipService().getFileServerUrl();

        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = "http://conference.example/m2/";
        }

        serverUrl += "x.php?";
        return serverUrl;
    }

    /**
     * Turns the file id from an upload response into a URL on the upload endpoint, with the id as
     * the 'f' query value.
     */
    private static String buildFileUrl(String fileId) {
        String serverUrl;

        serverUrl = AppEngine.getInstance().getSipService().getFileServerUrl();

        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = "http://conference.example/m2/";
        }

        serverUrl += "x.php?";
        serverUrl += "f=" + fileId;

        return serverUrl;
    }

    private String getUploadParams() {
        String timestamp = getTimestamp();

        // The MD5 input is "u=<user id>&p=<user secret>&t=<seconds>"; only the hash is sent, never
        // the secret itself.
        String data = String.format("u=%s&p=%s&t=%s", getUserName(),
            ProfileManager.getInstance().getUserSecret(),
            timestamp);

        return StringUtils2.md5(data);
    }

    private String getUserName() {
        // The file server knows the user by id, as the chat uploads (UploadQueue) send it.
        return ProfileManager.getInstance().getProfile().getUserId();
    }

    private String getTimestamp() {
        // Whole seconds since the epoch: 1700000000123 ms becomes "1700000000".
        long timestamp = System.currentTimeMillis() / 1000;
        return "" + timestamp;
    }

    private boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * A task counts as a download exactly when URLUtil accepts its path as a URL.
     */
    private boolean isValidTask(TransferTask task) {
        return isValidUrl(task.path);
    }

    private boolean isQueueEmpty() {
        synchronized (pendingTasks) {
            return pendingTasks.isEmpty();
        }
    }

    private void addTask(TransferTask task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * Removes every queued task equal to the given one, not just the first, as decided by
     * TransferTask.equals.
     */
    private void removeTask(TransferTask task) {
        synchronized (pendingTasks) {
            Iterator<TransferTask> iterator = pendingTasks.iterator();

            while (iterator.hasNext()) {
                TransferTask t = iterator.next();

                if (t.equals(task)) {
                    iterator.remove();
                }
            }
        }
    }

    public void setTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * File uploads leave message null and start name, type and size as empty strings rather than
     * null.
     */
    private static class TransferTask {
        private GuidanceMessage message;
        private String command;
        private String path;
        private String name;
        private String type;
        private String size;

        public TransferTask(String command, String path) {
            this.command = command;
            this.path = path;
            this.name = "";
            this.type = "";
            this.size = "";
        }

        public TransferTask(GuidanceMessage message, String command, String src, String name, String type, String size) {
            this.message = message;
            this.command = command;
            this.path = src;
            this.name = name;
            this.type = type;
            this.size = size;
        }

        /**
         * Two tasks match when path, name, type, size and command are all equal; the message is
         * not compared.
         */
        @Override
        public boolean equals(Object o) {
            TransferTask task = (TransferTask) o;
            return task.path.equals(this.path)
                    && task.name.equals(this.name)
                    && task.type.equals(this.type)
                    && task.size.equals(this.size)
                    && task.command.equals(this.command)
                    ;
        }
    };

    private String emptyValue() {
        return "";
    };
}
