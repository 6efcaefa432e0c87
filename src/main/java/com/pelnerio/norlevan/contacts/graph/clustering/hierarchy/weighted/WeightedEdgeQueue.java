/*
 * add files each pair under its weight in a TreeMap ordered by the given comparator, and pairs of
 * one weight keep their insertion order. iterator builds the whole sequence eagerly, copying the
 * previous clustering once per weight. Each yielded layer is therefore its own object, and later
 * merges never change an earlier layer.
 */
package com.pelnerio.norlevan.contacts.graph.clustering.hierarchy.weighted;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.pelnerio.norlevan.clustering.partition.DisjointEdgeClustering;
import com.pelnerio.norlevan.clustering.partition.EdgeClustering;

/**
 * Edge pairs queued by weight. Iterating starts from one cluster per edge and yields one
 * clustering per weight, each after merging all pairs of that weight, in comparator order.
 */
public class WeightedEdgeQueue<E, W> implements WeightedClusters<E> {
	private final Collection<E> edges;
	private final TreeMap<W, List<Object[]>> pairs;

	public WeightedEdgeQueue(Collection<E> edges, Comparator<W> comparator) {
		this.edges = edges;
		this.pairs = new TreeMap<W, List<Object[]>>(comparator);
	}

	public void add(W weight, E first, E second) {
		// Weights that the comparator treats as equal share one bucket.
		List<Object[]> bucket = pairs.get(weight);
		if (bucket == null) {
			bucket = new ArrayList<Object[]>();
			pairs.put(weight, bucket);
		}
		bucket.add(new Object[] { first, second });
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<EdgeClustering<E>> iterator() {
		List<EdgeClustering<E>> layers = new ArrayList<EdgeClustering<E>>();
		// The first layer, with every edge alone, comes before any merge; with no pairs it is the
		// only layer.
		EdgeClustering<E> current = DisjointEdgeClustering.fromElements(edges);
		layers.add(current);
		for (Map.Entry<W, List<Object[]>> entry : pairs.entrySet()) {
			current = current.copy();
			for (Object[] pair : entry.getValue()) {
				current.merge((E) pair[0], (E) pair[1]);
			}
			layers.add(current);
		}
		return layers.iterator();
	}
}
