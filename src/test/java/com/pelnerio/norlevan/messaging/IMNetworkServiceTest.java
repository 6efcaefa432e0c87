/*
 * Checks that the network service moves off a Wi-Fi network with no internet onto a saved network
 * that a scan finds. The service is created before any broadcasts so that its receivers are
 * registered when they arrive. A connectivity broadcast reports Wi-Fi as connected, but its
 * capabilities carry only the Wi-Fi transport, with no internet capability. A scan-results
 * broadcast then lists the saved network, and the test checks that the saved network was enabled
 * and that no new configuration was added.
 */
package com.pelnerio.norlevan.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class IMNetworkServiceTest {
	@Test
	public void wifiWithoutInternetSwitchesToASavedNetworkSeenInTheScan() {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration saved = new WifiConfiguration();
		// Saved configurations keep the SSID in quotes, while the scan result below uses the bare
		// name "Office", so the match has to bridge both forms.
		saved.SSID = "\"Office\"";
		int savedId = wifi.addNetwork(saved);
		Robolectric.buildService(IMNetworkService.class).create();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The capabilities are built with only a transport added, so the connected Wi-Fi network
		// lacks the internet capability.
		NetworkCapabilities noInternet = ShadowNetworkCapabilities.newInstance();
		shadowOf(noInternet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), noInternet);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(wifi).setScanResults(new ArrayList<>(Collections.singletonList(ShadowScanResult.newInstance("Office", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412))));
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Both broadcasts are queued on the main looper, and this idle delivers them before the
		// assertions run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Integer.valueOf(savedId), shadowOf(wifi).getLastEnabledNetwork().first);
		// A single configuration confirms the switch reused the saved entry instead of adding
		// another.
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}
}
