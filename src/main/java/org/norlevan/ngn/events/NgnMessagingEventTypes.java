/*
 * States of a SIP MESSAGE event; they are parcelled by constant name in NgnMessagingEventArgs.
 */
package org.norlevan.ngn.events;

public enum NgnMessagingEventTypes {
	INCOMING,
	OUTGOING,
	SUCCESS,
	FAILURE
}
