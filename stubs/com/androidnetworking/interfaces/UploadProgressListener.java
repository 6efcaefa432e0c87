// Stand-in for Fast Android Networking's UploadProgressListener (com.androidnetworking), which is not served.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
