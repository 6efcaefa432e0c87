/*
 * Classifies the device's current network link into a coarse ConnectionType. getActiveNetwork asks
 * the system ConnectivityManager for the active NetworkInfo. getConnectionType turns that object,
 * or null, into an enum value by checking the link type first and then, for mobile links only, the
 * radio subtype.
 */
package org.norlevan.ngn.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class ConnectionUtils {
    /**
     * Coarse link categories returned by getConnectionType. NotConnected covers both a null
     * NetworkInfo and one that reports it is not connected.
     */
    public enum ConnectionType {
        Wimax,
        Wifi,
        Mobile4G,
        Mobile3G,
        Mobile2G,
        Unknown,
        NotConnected
    }

    /**
     * Some subtype constants belong to later API levels, so each is compared only behind a
     * Build.VERSION.SDK_INT check. The lint annotation silences the warning those constants would
     * otherwise raise.
     */
    @SuppressLint("NewApi")
    public static ConnectionType getConnectionType(NetworkInfo netInfo) {
        if (netInfo != null && netInfo.isConnected()) {
            int netType = netInfo.getType();
            int netSubType = netInfo.getSubtype();
            if (netType == ConnectivityManager.TYPE_WIMAX) {
                return ConnectionType.Wimax;
            } else if (netType == ConnectivityManager.TYPE_WIFI) {
                return ConnectionType.Wifi;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                // Order matters: the 2G list is tested first, then 3G, then LTE. A subtype in none
                // of them, including an unknown or newer one, falls through to Mobile2G. For
                // example, LTE on a device below HONEYCOMB fails the guarded test and is reported
                // as Mobile2G.
                if (netSubType == TelephonyManager.NETWORK_TYPE_GPRS ||
                        netSubType == TelephonyManager.NETWORK_TYPE_EDGE ||
                        netSubType == TelephonyManager.NETWORK_TYPE_CDMA ||
                        netSubType == TelephonyManager.NETWORK_TYPE_1xRTT ||
                        netSubType == TelephonyManager.NETWORK_TYPE_IDEN) {
                    return ConnectionType.Mobile2G;
                } else if (netSubType == TelephonyManager.NETWORK_TYPE_UMTS ||
                        netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                        netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                        netSubType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                        netSubType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                        netSubType == TelephonyManager.NETWORK_TYPE_HSPA ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                                netSubType == TelephonyManager.NETWORK_TYPE_EHRPD) ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
                                netSubType == TelephonyManager.NETWORK_TYPE_EVDO_B) ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 &&
                                netSubType == TelephonyManager.NETWORK_TYPE_HSPAP)) {
                    return ConnectionType.Mobile3G;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                        netSubType == TelephonyManager.NETWORK_TYPE_LTE) {
                    return ConnectionType.Mobile4G;
                } else {
                    return ConnectionType.Mobile2G;
                }
            } else {
                // Any link type other than WiMAX, Wi-Fi or mobile lands here, even when it is
                // connected.
                return ConnectionType.Unknown;
            }
        } else {
            return ConnectionType.NotConnected;
        }
    }


    /**
     * Returns whatever the system reports as the active network. A null result from here makes
     * getConnectionType answer NotConnected.
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }
}
