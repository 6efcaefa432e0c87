/*
 * Kinds of event an MSRP session reports, from connection to teardown.
 */
package org.norlevan.ngn.events;

public enum NgnMsrpEventTypes {
	CONNECTED,
	DATA,
	DISCONNECTED,
	ERROR
}
