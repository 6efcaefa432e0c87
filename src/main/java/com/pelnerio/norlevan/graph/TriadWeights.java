/*
 * Gives each pair of edges that meet at a vertex a weight equal to their Jaccard similarity at
 * that vertex, and returns the pairs in a WeightedEdgeQueue built over the graph's edges. The
 * pairs are enumerated the same way as in GraphEdgeLayers, but each one is added to the queue
 * instead of a bucket map.
 */
package com.pelnerio.norlevan.graph;

import com.pelnerio.norlevan.contacts.graph.clustering.hierarchy.weighted.WeightedClusters;
import com.pelnerio.norlevan.contacts.graph.clustering.hierarchy.weighted.WeightedEdgeQueue;
import com.pelnerio.norlevan.clustering.metric.EdgeSimilarity;
import com.pelnerio.norlevan.clustering.metric.VertexEdgePair;

import edu.uci.ics.jung.graph.UndirectedGraph;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TriadWeights<V, E> {
	private final UndirectedGraph<V, E> graph;
	/**
	 * Its comparator reverses the natural Double order, so higher similarities rank first.
	 */
	private final WeightedEdgeQueue<E, Double> weights;

	public TriadWeights(UndirectedGraph<V, E> graph) {
		this.graph = graph;
		weights = new WeightedEdgeQueue<E, Double>(
				graph.getEdges(), new Comparator<Double>() {
					@Override
					public int compare(Double a, Double b) {
						return compareWeights(a, b);
					}
					
					public int compareWeights(Double a, Double b) {
						return -a.compareTo(b);
					}
				});
	}

	/**
	 * Fills the queue with every qualifying pair before returning it.
	 */
	public WeightedClusters<E> getWeights() {
		computeWeights();
		return weights;
	}
	
	private void computeWeights() {
		EdgeSimilarity<V, E> similarity = new EdgeSimilarity<V, E>(graph);
		
		// Numbering the edges lets each unordered incident pair be added once per shared vertex
		// and never pairs an edge with itself.
		Map<E, Integer> ids = new HashMap<E, Integer>(graph.getEdgeCount());
		int id = 0;
		for (E edge : graph.getEdges()) {
			ids.put(edge, id);
			++id;
		}
		
		for (V vertex : graph.getVertices()) {
			for (E first : graph.getIncidentEdges(vertex)) {
				for (E second : graph.getIncidentEdges(vertex)) {
					if (ids.get(first) < ids.get(second)) {
						VertexEdgePair<V, E> triple =
							new VertexEdgePair<V, E>(vertex, first, second);
						weights.add(similarity.jaccardSimilarity(triple), first, second);
					}
				}
			}
		}
	}
}
