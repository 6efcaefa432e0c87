/*
 * Scores an edge partition of a JUNG graph by partition density. For each cluster, its edge count
 * m and the number n of vertices its edges touch give m·(m−(n−1))/((n−2)(n−1)); these terms are
 * summed and scaled by 2 over the graph's total edge count. transform lets it act as a
 * commons-collections Transformer from EdgeClustering to Double.
 */
package com.pelnerio.norlevan.clustering.metric;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections15.Transformer;

import com.pelnerio.norlevan.clustering.partition.EdgeClustering;

import edu.uci.ics.jung.graph.Graph;

public class ClusterDensity<V, E> implements Transformer {
	private final Graph<V, E> graph;

	@SuppressWarnings("unchecked")
	@Override
	public Object transform(final Object input) {
		final EdgeClustering<E> clustering = (EdgeClustering<E>) input;
		return computeDensity(clustering);
	}

	public ClusterDensity(final Graph<V, E> graph) {
		this.graph = graph;
	}

	public Double computeDensity(final EdgeClustering<E> clustering) {
		final Double totalEdgeCount = Double.valueOf(graph.getEdgeCount());
		Double density = 0.0;
		for (final Set<E> cluster : clustering.getClusters()) {
			final Double clusterEdgeCount = Double.valueOf(cluster.size());
			final Double spannedVertexCount = countSpannedVertices(graph,
					cluster);
			final Double one = 1.0;
			final Double two = 2.0;
			// Clusters touching one or two vertices are skipped, which keeps the denominator
			// nonzero. A triangle cluster (m=3, n=3) adds 3·1/2 = 1.5, and in a graph of three
			// edges the result is 2/3·1.5 = 1.0.
			if (!two.equals(spannedVertexCount)
					&& !one.equals(spannedVertexCount)) {
				final Double denominator = (spannedVertexCount - two)
						* (spannedVertexCount - 1);
				final Double numerator = (clusterEdgeCount - (spannedVertexCount - 1));
				density = density + clusterEdgeCount * (numerator / denominator);
			}
		}
		// In a graph with no edges, 2/0.0 is infinity, and multiplying it by the zero sum gives
		// NaN.
		return (2 / totalEdgeCount) * density;
	}

	private static <V, E> Double countSpannedVertices(final Graph<V, E> graph,
			final Set<E> cluster) {
		final Set<V> spannedVertices = collectIncidentVertices(graph, cluster);
		return Double.valueOf(spannedVertices.size());
	}

	private static <V, E> Set<V> collectIncidentVertices(final Graph<V, E> graph,
			final Set<E> cluster) {
		final Set<V> vertices = new HashSet<V>();
		for (final E edge : cluster) {
			vertices.addAll(graph.getIncidentVertices(edge));
		}
		return vertices;
	}
}
