// Stand-in for Fast Android Networking's JSONObjectRequestListener (com.androidnetworking), which is not served.
package com.androidnetworking.interfaces;

public interface JSONObjectRequestListener {
    void onResponse(org.json.JSONObject response);

    void onError(com.androidnetworking.error.ANError anError);
}
