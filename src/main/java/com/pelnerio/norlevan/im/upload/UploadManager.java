/*
 * Lazily created, process-wide manager that keeps one UploadQueue per owner key, so uploads for
 * the same owner run one after another.
 */
package com.pelnerio.norlevan.im.upload;

import android.content.Context;

import java.util.HashMap;

public class UploadManager {

    private static  UploadManager instance;
    private Context context;

    private HashMap<String, UploadQueue> uploaders;

    /**
     * The context from the first call is kept; later ones are ignored.
     */
    public static UploadManager getInstance(Context con) {
        if (UploadManager.instance == null) {
            UploadManager.instance = new UploadManager(con);
        }
        return UploadManager.instance;
    }

    public UploadManager(Context con) {
        this.context = con;
        uploaders = new HashMap<>();
    }

    public UploadQueue getUploader(String owner) {
        if (uploaders.get(owner) == null) {
            UploadQueue up = new UploadQueue(context);
            uploaders.put(owner, up);
        }
        return uploaders.get(owner);
    }


}
