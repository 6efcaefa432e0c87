// Stand-in for Fast Android Networking (com.androidnetworking), which is not served: a small working
// replacement over HttpURLConnection with the members the code calls. b(url) is the short name the
// code calls for upload(url), a() the one for cancelAll().
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static void initialize(Context context) {
    }

    public static ANRequest upload(String url) {
        return new ANRequest(url, null);
    }

    public static ANRequest b(String url) {
        return upload(url);
    }

    public static ANRequest download(String url, String dirPath, String fileName) {
        return new ANRequest(url, new java.io.File(dirPath, fileName));
    }

    public static void a() {
        ANRequest.cancelAll();
    }
}
