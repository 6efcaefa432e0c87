// Stand-in for Fast Android Networking's DownloadListener (com.androidnetworking), which is not served.
package com.androidnetworking.interfaces;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(com.androidnetworking.error.ANError anError);
}
