/*
 * Uploads files one at a time. enqueue adds tasks to pending, and startNext moves the one with the
 * earliest event start time into current and sends it as a multipart request. If the event has a
 * local thumbnail but no remote one, the thumbnail goes first and the task returns to pending so
 * the main file follows later. Each response reports through the task's callback, clears current
 * and calls startNext again. uploadingThumbnail tells the listeners which file the current request
 * carries.
 */
package com.pelnerio.norlevan.im.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.contacts.ProfileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.StringUtils2;

public class UploadQueue {

    private Context context;
    private ArrayList<UploadTask> pending;
    private UploadTask current = null;
    /**
     * Value of the response's "c" field that marks success.
     */
    private final String successCode = "0";

    final int maxRetries = 3;

    final int timeoutMillis = 60000 * 2;
    private boolean uploadingThumbnail = false;

    public UploadQueue(Context con) {
        this.pending = new ArrayList<UploadTask>();
        this.context = con;
    }

    /**
     * Queues nothing and returns false when the event is already current or pending (matched by
     * unique id) or when its local path is empty or names no existing file. Otherwise it queues
     * the event and starts it at once if the queue is idle.
     */
    public boolean enqueue(NgnHistorySMSEvent event, UploadTask.UploadCallback callback) {


        if (getCurrent() != null) {
            if (getCurrent().getEvent().getUniqueId().equals(event.getUniqueId()))
                return false;
        }

        for (UploadTask ev : pending) {
            if (ev.getEvent().getUniqueId().equals(event.getUniqueId()))
                return false;
        }
        String path = event.getLocalPath();

        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return false;
        }

        UploadTask firstTask = new UploadTask(context, event, callback);

        pending.add(firstTask);

        if (!isBusy())
            startNext();

        return true;
    }


    /**
     * A pending match is removed and true is returned. If the event is the one uploading instead,
     * current is cleared and the next task started, so onResponse ignores the late reply. When
     * nothing is uploading, the lookup throws and false is returned.
     */
    public boolean cancel(NgnHistorySMSEvent event) {
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).getEvent().getUniqueId().equals(event.getUniqueId())) {
                pending.remove(i);
                return true;
            }
        }
        try {
            if (getCurrent().getEvent().getUniqueId().equals(event.getUniqueId())) {
                current = null;
                startNext();
            }
            return true;
        } catch (Exception e) {
            // silently
            return false;
        }

    }

    /**
     * Drops queued tasks only; the current upload carries on.
     */
    public void cancelAll() {
        if (pending != null && pending.size() > 0) {

            pending.clear();

        }
    }


    public UploadTask getCurrent() {
        return current;
    }

    public boolean isBusy() {
        return current != null;
    }

    /**
     * Earliest start time first. The sign of the long difference is returned rather than casting
     * it to int, which would overflow for gaps above about 24 days in milliseconds.
     */
    public void sortPending() {
        Collections.sort(pending, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareStartTimes((UploadTask) o1, (UploadTask) o2);
            }

            public int compareStartTimes(UploadTask e1, UploadTask e2) {
                long diff = e1.getEvent().getStartTime() - e2.getEvent().getStartTime();
                return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
            }
        });
    }

    public void startNext() {
        if (pending == null || pending.size() <= 0) {
            return;
        }
        if (isBusy()) return;
        sortPending();
        final UploadTask task = pending.remove(0);
        current = task;

        String thumbPath = task.getEvent().getImageThumbnail();
        String thumbServerPath = task.getEvent().getImageThumbnailRemote();
        File upFile;

        // The main file is sent when there is no thumbnail, its path is "ignore", or its remote
        // URL is already set (as on the pass after a thumbnail upload); otherwise the thumbnail is
        // sent.
        if (TextUtils.isEmpty(thumbPath) || thumbPath.equals("ignore") ||
                !TextUtils.isEmpty(thumbServerPath)) {
            Log.e("mon", " uploading file " + task.getEvent().getLocalPath());
            upFile = new File(task.getEvent().getLocalPath());
            uploadingThumbnail = false;
        } else {
            Log.e("mon", " uploading thumbnail " + thumbPath);

            upFile = new File(thumbPath);
            uploadingThumbnail = true;
        }
        final File uploadFile = upFile;
        final String timestamp = getTimestamp();



        // The t field carries the same timestamp the h hash was built from.
        AndroidNetworking.upload(getUploadEndpoint()).
                addMultipartFile("file", upFile).
                addMultipartParameter("u", getUserId()).
                addMultipartParameter("h", getAuthHash(timestamp)).
                addMultipartParameter("c", getExtraParams()).
                addMultipartParameter("t", timestamp).
                setPriority(Priority.HIGH).

                build().

                setUploadProgressListener(new UploadProgressListener() {

                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // Percentage against the file size on disk, e.g. 512 of 2048 bytes gives
                        // 25. It is reported only for the main file and only while this task is
                        // current.
                        float t = bytesUploaded;
                        float s = uploadFile.length();
                        int val = (int) ((t / s) * 100f);
                        if (current != null && current.getEvent().getUniqueId().equals(task.getEvent().getUniqueId())) {
                            if (!uploadingThumbnail) {
                                task.getCallback().onProgress(val, task.getEvent());
                            }
                        }

                    }
                }).

                getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (current != task) return;
                        try {
                            if (response.has("f")) {
                                String fileURL = buildFileUrl(response.getString("f"));
                            }
                            // A missing "c" or "f" throws a JSONException, which reaches the catch
                            // below and reports completion without a URL.
                            String errorCode = response.getString("c");

                            String url = response.getString("f");
                            // On thumbnail success its full URL is stored on the event. The task
                            // is then queued again for its main file or, if the event already has
                            // a remote URL, finished with that URL.
                            if (uploadingThumbnail && errorCode.equals(successCode)) {
                                current.getEvent().setImageThumbnailRemote(buildFileUrl(url));

                                if (TextUtils.isEmpty(task.getEvent().getRemoteUrl())) {
                                    // upload message file
                                    pending.add(0, current);
                                } else {
                                    task.getCallback().onCompleteWithUrl(context, task.getEvent(), task.getEvent().getRemoteUrl());
                                }
                                Log.e("mon", "added file uploader thumbnailURL = " + buildFileUrl(url) + ", " + response.toString());
                            } else if (errorCode.equals(successCode)) {
                                task.getCallback().onCompleteWithUrl(context, task.getEvent(), buildFileUrl(url));
                            } else {
                                task.getCallback().onComplete(context, task.getEvent());
                            }

                            // current must be cleared before startNext, which returns early while
                            // busy.
                            current = null;
                            startNext();

                        } catch (Exception e) {
                            e.printStackTrace();
                            task.getCallback().onComplete(context, task.getEvent());
                            current = null;
                            startNext();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // When the task is still current, cancel clears it and starts the next
                        // upload.
                        task.getCallback().onComplete(context, task.getEvent());

                        cancel(task.getEvent());
                    }
                });


        task.getCallback().onFailed(task.getEvent());


    }

    /**
     * The base URL comes from the SIP service, with a built-in fallback when it is empty.
     */
    private String getUploadEndpoint() {
        String baseUrl = AppEngine.getInstance().getSipService().getFileServerUrl();
        if (TextUtils.isEmpty(baseUrl)) baseUrl = "http://media-server.example/m2/";

        return baseUrl + "x.php?";
    }

    /**
     * Example: a base of "B/" and path "abc" give "B/x.php?f=abc".
     */
    public static String buildFileUrl(String path) {
        String baseUrl = AppEngine.getInstance().getSipService().getFileServerUrl();
        if (TextUtils.isEmpty(baseUrl)) baseUrl = "http://media-server.example/m2/";
        return baseUrl + "x.php?f=" + path;
    }


    // rebuilds a file url on the current server from the part after "?f="
    public static String normalizeFileUrl(String goodUrl) {
        // Empty input or input without "f=" comes back unchanged; e.g. "old/x.php?f=abc" yields
        // buildFileUrl("abc").
        if (TextUtils.isEmpty(goodUrl) || !goodUrl.contains("f=")) return goodUrl;
        String[] pieces = goodUrl.split("\\?f=");
        return buildFileUrl(pieces[pieces.length - 1]);
    }

    /**
     * MD5, via StringUtils2, of "u=<user id>&p=<user secret>&t=<timestamp>".
     */
    private String getAuthHash(String timestamp) {
        String dataString = String.format("u=%s&p=%s&t=%s", getUserId(), ProfileManager.getInstance().getUserSecret(),
                timestamp);
        return StringUtils2.md5(dataString);
    }

    private String getUserId() {
        return ProfileManager.getInstance().getProfile().getUserId();
    }

    /**
     * Whole seconds since the epoch as text, e.g. 12345678 ms gives "12345".
     */
    private String getTimestamp() {
        return "" + (System.currentTimeMillis() / 1000);
    }

    /**
     * Always empty; sent as the c field.
     */
    String getExtraParams() {

        return "";
    }
}
