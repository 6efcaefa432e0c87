// Stand-in for the Baidu LBS search SDK (com.baidu.mapapi.search, not served): reverse geocoding. It hands on to Android's Geocoder on a worker thread and delivers the
// result on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * reverseGeoCode returns false, with no callback, when the option, its point or the SDKInitializer
 * context is null. No match gives RESULT_NOT_FOUND, any exception gives NETWORK_ERROR, and address
 * lines are joined with spaces. Results arriving after destroy are dropped, and onGetGeoCodeResult
 * is never called.
 */
public class GeoCoder {
    private OnGetGeoCoderResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        final Context context = SDKInitializer.getContext();
        if (option == null || option.location == null || context == null) {
            return false;
        }
        new Thread(new Runnable() {
            public void run() {
                final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
                result.location = option.location;
                try {
                    List<Address> list = new Geocoder(context).getFromLocation(option.location.latitude, option.location.longitude, 1);
                    if (list == null || list.isEmpty()) {
                        result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
                    } else {
                        Address a = list.get(0);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                            sb.append(i > 0 ? " " : "").append(a.getAddressLine(i));
                        }
                        result.address = sb.toString();
                        result.addressDetail.province = a.getAdminArea();
                        result.addressDetail.city = a.getLocality();
                        result.addressDetail.district = a.getSubLocality();
                        result.addressDetail.street = a.getThoroughfare();
                    }
                } catch (Exception e) {
                    result.error = SearchResult.ERRORNO.NETWORK_ERROR;
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (!destroyed && listener != null) {
                            listener.onGetReverseGeoCodeResult(result);
                        }
                    }
                });
            }
        }).start();
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
