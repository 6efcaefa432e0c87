/*
 * Walks the clusterings a ClusterSource yields, scores each with ClusterDensity, and returns the
 * last one seen before the density first falls.
 */
package com.pelnerio.norlevan.clustering.metric;

import java.util.Iterator;

import com.pelnerio.norlevan.clustering.partition.EdgeClustering;
import com.pelnerio.norlevan.clustering.source.ClusterSource;

import edu.uci.ics.jung.graph.Graph;

public class ClusterFinder {
	public static <V, E> EdgeClustering<E> findBestCluster(final Graph<V, E> graph,
			final ClusterSource<E> source) {
		final ClusterDensity density = new ClusterDensity(graph);
		Iterator<EdgeClustering<E>> iterator = source.iterator();
		Double bestDensity = 0.0;
		EdgeClustering<E> bestClustering = null;
		while (iterator.hasNext()) {
			final EdgeClustering<E> candidate = iterator.next();
			final Double currentDensity = density.computeDensity(candidate);
			// Equal scores keep the search going; it stops at the first lower or NaN score. It
			// returns null if the source is empty or if the first score is below zero.
			if (!(bestDensity <= currentDensity)) {
				break;
			}
			bestClustering = candidate;
			bestDensity = currentDensity;
		}
		return bestClustering;
	}
}
