package com.pelnerio.norlevan.im.upload;

import android.content.Context;

import java.util.HashMap;

public class UploadRegistry {

    private static  UploadRegistry instance;
    private Context context;

    private HashMap<String, UploadQueue> uploaders;

    public static UploadRegistry getInstance(Context con) {
        if (UploadRegistry.instance == null) {
            UploadRegistry.instance = new UploadRegistry(con);
        }
        return UploadRegistry.instance;
    }

    public UploadRegistry(Context con) {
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
