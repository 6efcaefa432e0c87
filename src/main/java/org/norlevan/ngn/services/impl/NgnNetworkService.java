/*
 * Answers network questions from Android's ConnectivityManager and Java's NetworkInterface. It
 * reports the active network's DNS servers by position, the first usable local IPv4 address, and
 * whether a connected network exists. It keeps no state: each call queries the system again.
 */
package org.norlevan.ngn.services.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.norlevan.ngn.services.NetworkService;
import org.norlevan.wifi.NgnApplication;

/**
 * Network state from ConnectivityManager and the device's interfaces.
 */
public class NgnNetworkService implements NetworkService {
	/**
	 * The ordinal is the index into the active network's DNS list, so DNS_1 is the first server.
	 */
	public enum DNS_TYPE {
		DNS_1, DNS_2, DNS_3, DNS_4
	}

	private ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public boolean stop() {
		return true;
	}

	/** The nth DNS server of the active network, or null. */
	@Override
	public String getDnsServer(DNS_TYPE dns_type) {
		ConnectivityManager cm = getConnectivityManager();
		LinkProperties link = cm.getActiveNetwork() == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
		// With two servers, asking for DNS_3 (index 2) returns null, as it does when there is no
		// active network or no link properties.
		if (link == null || link.getDnsServers().size() <= dns_type.ordinal()) {
			return null;
		}
		return link.getDnsServers().get(dns_type.ordinal()).getHostAddress();
	}

	/** The first IPv4 address of an interface that is up and not loopback, or null. */
	@Override
	public String getLocalAddress(boolean dhcp) {
		try {
			// Interfaces are scanned in the order the system lists them, and the first match wins;
			// IPv6 addresses are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				List<InetAddress> addresses = Collections.list(ni.getInetAddresses());
				for (InetAddress address : addresses) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isNetworkAvailable() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		// No active network, or one that is not connected, gives false.
		return info != null && info.isConnected();
	}
}
