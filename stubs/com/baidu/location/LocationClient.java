// Stand-in for the Baidu location SDK (com.baidu.location, not served): the location client. It hands on to Android's LocationManager (network and GPS
// providers, updates every scan span) and, when an address is asked for, to Android's Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * start asks each provider that is enabled at that moment for updates no more often than
 * max(scanSpan, 1000) ms, so a span of 0 gives 1000 ms, and then hands on the newer of the two
 * last-known fixes at once. A provider that is disabled or refused permission is skipped and is
 * not retried later. Each fix is typed GPS or network by its provider, gets its province and
 * district from Geocoder only when needAddress is set, and goes to every registered listener.
 * requestNotifyLocation returns 1 when neither provider has a last fix, else 0.
 */
public class LocationClient {
    private final Context context;
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final LocationListener platformListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0, platformListener, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        requestNotifyLocation();
    }

    public void stop() {
        started = false;
        manager.removeUpdates(platformListener);
    }

    /** Delivers the newest known fix of either provider at once. */
    public int requestNotifyLocation() {
        Location best = null;
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (best == null) {
            return 1;
        }
        deliver(best);
        return 0;
    }

    private void deliver(Location location) {
        BDLocation fix = new BDLocation();
        fix.latitude = location.getLatitude();
        fix.longitude = location.getLongitude();
        fix.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        if (option.needAddress) {
            try {
                List<Address> list = new Geocoder(context).getFromLocation(fix.latitude, fix.longitude, 1);
                if (list != null && !list.isEmpty()) {
                    fix.province = list.get(0).getAdminArea();
                    fix.district = list.get(0).getSubLocality();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(fix);
        }
    }
}
