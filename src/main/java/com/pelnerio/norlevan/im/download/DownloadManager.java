/*
 * Registry that lazily creates one DownloadQueue per owner key and keeps it for later calls, so
 * downloads under the same key run one after another while different keys can download at the same
 * time. Every queue receives the context passed to the first getInstance call.
 */
package com.pelnerio.norlevan.im.download;

import android.content.Context;

import java.util.HashMap;

/**
 * One download queue per chat, like UploadRegistry for uploads.
 */
public class DownloadManager {

    private static DownloadManager instance;
    private Context context;

    private HashMap<String, DownloadQueue> downloaders = new HashMap<>();

    public static DownloadManager getInstance(Context con) {
        if (instance == null) {
            instance = new DownloadManager(con);
        }
        return instance;
    }

    public DownloadManager(Context con) {
        this.context = con;
    }

    public DownloadQueue getDownloader(String owner) {
        if (downloaders.get(owner) == null) {
            downloaders.put(owner, new DownloadQueue(context));
        }
        return downloaders.get(owner);
    }
}
