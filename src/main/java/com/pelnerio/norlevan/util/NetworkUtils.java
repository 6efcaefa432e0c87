/*
 * Reports whether the active network is connected, and can show a short toast with the no-network
 * string when it is not.
 */
package com.pelnerio.norlevan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.pelnerio.esfp.R;

public class NetworkUtils {
    /**
     * check network connection
     *
     * @return boolean
     */
	public static boolean isNetworkAvailable(Context ctx) {
		return isNetworkAvailableWithToast(ctx, true);
	}
	
    /**
     * Counts as available only when a ConnectivityManager exists and its active network reports
     * connected. A missing service and no active network both give false.
     */
    public static boolean isNetworkAvailableWithToast(Context ctx, boolean displayMesage) {
        boolean available = false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
        	NetworkInfo ni = cm.getActiveNetworkInfo();
        	if (ni != null && ni.isConnected())
        		available = true;
        }
        if (!available && displayMesage)
			Toast.makeText(ctx, ctx.getString(R.string.string_no_network_access), Toast.LENGTH_SHORT).show();

        return available;
    }

}
