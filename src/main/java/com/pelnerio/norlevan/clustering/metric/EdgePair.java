/*
 * Immutable holder of two edges; equality is by identity, since equals and hashCode are not
 * overridden.
 */
package com.pelnerio.norlevan.clustering.metric;

public class EdgePair<E> {
	private final E first;
	private final E second;

	public EdgePair(final E first, final E second) {
		this.first = first;
		this.second = second;
	}

	public E getFirst() {
		return first;
	}

	public E getSecond() {
		return second;
	}
}
