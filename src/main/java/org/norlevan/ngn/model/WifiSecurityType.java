/*
 * Maps a Wi-Fi scan result to one security label by substring search of its capabilities text,
 * returning Open when nothing matches.
 */
package org.norlevan.ngn.model;

import android.net.wifi.ScanResult;

import org.norlevan.ngn.utils.NotifyingObservable;

public class WifiSecurityType extends NotifyingObservable {

	public final static String[] SECURITY_TYPES = { "WEP", "WPA", "WPA2",
			"WPA-EAP", "IEEE8021X" };

	public static String detectSecurityType(ScanResult scanResult) {
		String result = "Open";
		String resultString = scanResult.capabilities;
		// Scans from the last entry backwards so WPA-EAP and WPA2 win over WPA:
		// "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" yields WPA2.
		for (int i = WifiSecurityType.SECURITY_TYPES.length - 1; i >= 0; --i) {
			if (resultString.contains(WifiSecurityType.SECURITY_TYPES[i])) {
				result = WifiSecurityType.SECURITY_TYPES[i];
				break;
			}

		}
		return result;
	}
}
