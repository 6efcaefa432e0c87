/*
 * Enumerates the presence states, from None and Offline to Invisible.
 */
package org.norlevan.ngn.sip;

public enum NgnPresenceStatus {
	None,
	Offline,
	Online,
	Busy,
	Away,
	BeRightBack,
	OnThePhone,
	OutToLunch,
	PhoneOnline,
	Invisible
}
