/*
 * Call states carried by NgnInviteEventArgs; they are parcelled by constant name, so renaming a
 * constant breaks reading.
 */
package org.norlevan.ngn.events;

public enum NgnInviteEventTypes {
	INCOMING,
	INPROGRESS,
	RINGING,
	EARLY_MEDIA,
	CONNECTED,
	TERMWAIT,
	TERMINATED,
	REMOTE_HOLD,
	REMOTE_RESUME
}
