/*
 * Watches connectivity and, when the device is connected without internet access, joins a saved
 * Wi-Fi network that appears in a scan. onCreate makes sure a log file exists, subscribes to
 * NetworkEvents through a private Otto bus, registers a receiver for scan results and starts the
 * first scan. onConnectivityChanged keeps networkStatus current. The scan receiver reads that
 * status before handing results to handleScanResults, which enables the first saved network whose
 * SSID matches a scan result.
 */
package com.pelnerio.norlevan.messaging;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.github.pwittchen.networkevents.library.NetworkEvents;
import com.pelnerio.norlevan.AppConfig;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IMNetworkService extends Service {

    /**
     * onConnectivityChanged sets only the first three values.
     */
    public enum NetworkStatus {
        OFFLINE,
        CONNECTED_NO_INTERNET,
        CONNECTED_HAVE_INTERNET,
        OTHER
    }

    public IMNetworkService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Creates the log directory and file if they are missing.
        getLogFilePath();

        registerNetworkEvents();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        registerReceiver(scanReceiver, intentFilter);
        startInitialScan();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart this service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private NetworkEvents networkEvents;

    private void registerNetworkEvents() {
        Bus bus = new Bus();

        networkEvents = new NetworkEvents(this, bus);
        bus.register(this);

        networkEvents.register();
    }

    /**
     * mkdir creates only the last directory, so storageRoot itself must already exist. A failure
     * while creating the file is logged and the path is still returned.
     */
    private String getLogFilePath() {
        File logDir = new File(AppConfig.storageRoot + "/network_log");

        if (!logDir.exists()) {
            logDir.mkdir();
        }

        File logFile = new File(logDir, "network_log.txt");

        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return logFile.getAbsolutePath();
    }

    /**
     * Null until the first connectivity event, so scan results received before it are ignored.
     */
    NetworkStatus networkStatus;

    @Subscribe
    public void onConnectivityChanged(NetworkEvents.ConnectivityChanged event) {
        // Not connected gives OFFLINE. Connected with internet gives CONNECTED_HAVE_INTERNET, and
        // connected without it gives CONNECTED_NO_INTERNET.
        networkStatus = !event.connected ? NetworkStatus.OFFLINE
                : event.internet ? NetworkStatus.CONNECTED_HAVE_INTERNET : NetworkStatus.CONNECTED_NO_INTERNET;
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)   {
            // Acts only on scan-result broadcasts while the device is connected without internet,
            // and only while scanResults is empty. handleScanResults empties it before returning.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()) && networkStatus == NetworkStatus.CONNECTED_NO_INTERNET) {
                WifiManager wifiManager = (WifiManager) AppConfig.getAppContext().getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> results = wifiManager.getScanResults();
                if (scanResults.size() == 0) {
                    handleScanResults(results);
                }
            }
        }
    };

    private void startWifiScan() {
        WifiManager wifiManager = (WifiManager) AppConfig.getAppContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    final String dateFormat = "MM/dd/yyyy HH:mm:ss";
    List<ScanResult> scanResults = new ArrayList<>();
    /**
     * A saved network whose unquoted SSID is in this list is never chosen.
     */
    private ArrayList<String> ignoredSsids = new ArrayList<>();
    /**
     * Synchronized, so two batches of results are never matched at once. Returns early when the
     * saved-network list is null. Scan results are the outer loop, so scan order decides which
     * match wins. Saved SSIDs are stored in quotes, e.g. "\"Home\"" becomes Home before it is
     * compared with the scan SSID.
     */
    private synchronized void handleScanResults(List<ScanResult> results) {
        WifiManager wifiManager = (WifiManager) AppConfig.getAppContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null) {
            return;
        }

        boolean isCompleted = false;

        scanResults = results;

        for(ScanResult result : scanResults) {
            wifiLoop:
            for( WifiConfiguration i : list ) {
                String ssid = i.SSID.replace("\"", "");
                String ssid2 = result.SSID;

                if (ignoredSsids.contains(ssid)) {
                    // The label names the inner loop, so this only moves to the next saved
                    // network.
                    continue wifiLoop;
                }

                if(ssid.equals(ssid2)) {
                    connectToNetwork(i);
                    scanResults.clear();
                    isCompleted = true;
                    break wifiLoop;
                }
            }

            if (isCompleted) {
                break;
            }
        }

        // Cleared on every path, so the receiver accepts the next scan.
        scanResults.clear();
    }

    /**
     * enableNetwork with true disables the other saved networks so this one is tried, and Wi-Fi is
     * then switched on in case it was off.
     */
    private void connectToNetwork(WifiConfiguration wifiConfiguration) {
        WifiManager wifiManager = (WifiManager) AppConfig.getAppContext().getSystemService(Context.WIFI_SERVICE);
        int netId = wifiConfiguration.networkId;

        // Enable the saved configuration
        wifiManager.enableNetwork(netId, true);

        wifiManager.setWifiEnabled(true);
    }

    private void startInitialScan() {
        startWifiScan();
    }
}
