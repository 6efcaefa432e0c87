// Stand-in for the networkevents library (com.github.pwittchen.networkevents), which is not served:
// listens to Android's connectivity broadcasts and posts a ConnectivityChanged event on the Otto bus
// given, read from ConnectivityManager (a validated network counts as reaching the internet).
package com.github.pwittchen.networkevents.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.squareup.otto.Bus;

public class NetworkEvents {
    private final Context context;
    private final Bus bus;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            bus.post(new ConnectivityChanged(info != null && info.isConnected(), info == null ? -1 : info.getType(),
                    caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)));
        }
    };

    public NetworkEvents(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;
    }

    public void register() {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Posted on each connectivity change: whether a network is connected, its ConnectivityManager
     * type, and whether the system found that it reaches the internet.
     */
    public static class ConnectivityChanged {
        public final boolean connected;
        public final int networkType;
        public final boolean internet;

        public ConnectivityChanged(boolean connected, int networkType, boolean internet) {
            this.connected = connected;
            this.networkType = networkType;
            this.internet = internet;
        }
    }
}
