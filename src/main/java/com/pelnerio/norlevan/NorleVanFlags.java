/*
 * Extends NgnProjectChecks with isTestMode, which always returns false.
 */
package com.pelnerio.norlevan;

import org.norlevan.wifi.NgnProjectChecks;

public class NorleVanFlags extends NgnProjectChecks {
	public static boolean isTestMode() {
		return false;
	}
}
