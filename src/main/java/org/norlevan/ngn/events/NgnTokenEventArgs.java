package org.norlevan.ngn.events;

/**
 * Push-token broadcast (the token registration result); carries no args object.
 */
public final class NgnTokenEventArgs {
	public static final String ACTION_TOKEN_EVENT = "org.norlevan.ngn.events.NgnTokenEventArgs.ACTION_TOKEN_EVENT";

	private NgnTokenEventArgs() {
	}
}
