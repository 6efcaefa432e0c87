/*
 * Wraps one location provider, chosen by SourceService, and forwards start, stop and a callback to
 * it. The callback has to be set before start, because start passes the current listener to the
 * provider.
 */
package com.pelnerio.norlevan.maps;

import android.content.Context;
import android.util.Log;

import org.norlevan.ngn.utils.HttpUtil;

public class LocationService {

    public enum SourceService {Google, Baidu}

    public interface LocationCallback {
        void onProviderEnabled(String provider);

        void onProviderDisabled(String provider);

        void onLocationChanged(String provider, double latitude, double longitude, String address, String city);
    }

    private SourceService source;
    private LocationSource provider;
    private LocationCallback listener;

    public LocationService(Context context, SourceService serviceSource) {
        source = serviceSource;
        // Baidu and Google each get their own provider class; any other value leaves provider
        // null.
        if (source == SourceService.Baidu) {
            provider = new BaiduLocationProvider(context);
        }
        else if (source == SourceService.Google) {
            provider = new GoogleLocationProvider(context);
        }
    }

    public void setListener(LocationCallback listener) {
        this.listener = listener;
    }

    public void start() {
        provider.setListener(listener);
        provider.start();
    }

    public void stop() {
        provider.stop();
    }

    public LocationSource getProvider() {
        return this.provider;
    }

    public static void log(String text) {
        Log.e("location", text);
    }


    /**
     * Returns what HttpUtil.fetch gives for the Google geocode request built from the two
     * coordinates, not the URL itself.
     */
    public static String buildGeocodeUrl(String latitude, String longtitude) {
        return HttpUtil.fetch("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longtitude + "&sensor=true");
    }

}
