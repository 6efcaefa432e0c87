/*
 * Result of a SIP stack start or stop, sent by name in broadcasts.
 */
package org.norlevan.ngn.events;

public enum NgnStackEventTypes {
	START_OK,
	START_NOK,
	STOP_OK,
	STOP_NOK
}
