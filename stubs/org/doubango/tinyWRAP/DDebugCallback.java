// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

/** Receives the native stack's debug lines. */
public class DDebugCallback {
}
