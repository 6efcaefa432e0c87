package org.norlevan.ngn.sip;

import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;

/**
 * The app's SIP stack: tinyWRAP's stack plus the SigComp id its sessions use.
 */
public class NgnSipStack extends SipStack {
	private String mCompId;

	public NgnSipStack(SipCallback callback, String realmUri, String impiString, String impuUri) {
		super(callback, realmUri, impiString, impuUri);
	}

	public String getSigCompId() {
		return mCompId;
	}
}
