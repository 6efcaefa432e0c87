package org.norlevan.ngn.events;

/**
 * Stack start/stop broadcast; the type travels by name in EXTRA_EVENT_TYPE.
 */
public final class NgnStackEventArgs {
	public static final String ACTION_STACK_EVENT = "org.norlevan.ngn.events.NgnStackEventArgs.ACTION_STACK_EVENT";
	public static final String EXTRA_EVENT_TYPE = "type";

	private NgnStackEventArgs() {
	}
}
