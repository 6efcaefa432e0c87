/*
 * Partitions elements into disjoint clusters. It keeps both the set of cluster sets and a map from
 * each element to the very set object that holds it, so merge can find and join clusters by
 * identity. fromElements starts with one singleton per element, merge then unites them, and copy
 * gives an independent clustering whose merges leave the source untouched.
 */
package com.pelnerio.norlevan.clustering.partition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DisjointEdgeClustering<T> implements EdgeClustering<T> {

	private Map<T, Set<T>> elementToCluster = new HashMap<T, Set<T>>();
	private Set<Set<T>> clusters = new HashSet<Set<T>>();
	/**
	 * The element set fixed at construction is used only by equals, hashCode and copy; addCluster
	 * does not check clusters against it.
	 */
	private final Set<T> elements;

	public DisjointEdgeClustering(final Collection<T> elements) {
		this.elements = new HashSet<T>(elements);
	}

	public void addCluster(final Set<T> cluster) {
		for (final T element : cluster) {
			// The map is updated before the duplicate check. If an element is already clustered,
			// the exception leaves the earlier elements of this cluster mapped to it, but the
			// cluster itself is never added.
			if (elementToCluster.put(element, cluster) != null) {
				throw new IllegalArgumentException("The edge [" + element
						+ "] is already in a cluster");
			}
		}
		clusters.add(cluster);
	}

	@Override
	public boolean merge(final T first, final T second) {
		final Set<T> firstCluster = elementToCluster.get(first);
		final Set<T> secondCluster = elementToCluster.get(second);
		// Compared by identity: if both elements sit in the same set object, there is nothing to
		// merge and false is returned.
		if (firstCluster == secondCluster) {
			return false;
		}
		// Both sets are taken out of the hash set before either is changed, because a set's hash
		// changes with its contents; mergeInto adds the grown set back.
		clusters.remove(firstCluster);
		clusters.remove(secondCluster);
		// The larger cluster absorbs the smaller one, so fewer map entries need repointing.
		if (firstCluster.size() > secondCluster.size()) {
			mergeInto(firstCluster, secondCluster);
		} else {
			mergeInto(secondCluster, firstCluster);
		}
		return true;
	}

	private void mergeInto(final Set<T> intoCluster,
			final Set<T> nonClusteredElements) {
		intoCluster.addAll(nonClusteredElements);
		for (final T element : nonClusteredElements) {
			elementToCluster.put(element, intoCluster);
		}
		clusters.add(intoCluster);
	}

	public void addElements(final T... edges) {
		addCluster(new HashSet<T>(Arrays.asList(edges)));
	}

	@Override
	public String toString() {
		return clusters.toString();
	}

	public static <T> EdgeClustering<T> fromElements(
			final Collection<T> elements) {
		final EdgeClustering<T> clustering = new DisjointEdgeClustering<T>(
				elements);
		for (final T element : elements) {
			clustering.addElements(element);
		}
		return clustering;
	}

	@Override
	public EdgeClustering<T> copy() {
		final EdgeClustering<T> clustering = new DisjointEdgeClustering<T>(
				elements);
		for (final Set<T> cluster : clusters) {
			clustering.addCluster(new HashSet<T>(cluster));
		}
		return clustering;
	}

	@Override
	public Set<Set<T>> getClusters() {
		return Collections.unmodifiableSet(clusters);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((elements == null) ? 0 : elements.hashCode());
		// The hash follows the current clusters, so it changes after every merge.
		result = prime * result + ((clusters != null) ? clusters.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DisjointEdgeClustering<T> other = (DisjointEdgeClustering<T>) obj;
		if (elements == null) {
			if (other.elements != null) {
				return false;
			}
		} else if (!elements.equals(other.elements)) {
			return false;
		}
		if (clusters == null) {
			if (other.clusters != null) {
				return false;
			}
		} else if (!clusters.equals(other.clusters)) {
			return false;
		}
		return true;
	}
}
