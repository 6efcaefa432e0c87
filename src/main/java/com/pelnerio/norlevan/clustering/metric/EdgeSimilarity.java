/*
 * Measures how alike two edges meeting at a shared vertex are. The score is the Jaccard index of
 * the inclusive neighbourhoods of their far endpoints, and transform exposes it as a Transformer
 * over VertexEdgePair.
 */
package com.pelnerio.norlevan.clustering.metric;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.UndirectedGraph;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections15.Transformer;

public class EdgeSimilarity<V, E> implements Transformer {
	private final Graph<V, E> graph;

	@SuppressWarnings("unchecked")
	@Override
	public Object transform(final Object input) {
		final VertexEdgePair<V, E> edgeInfo = (VertexEdgePair<V, E>) input;
		return jaccardSimilarity(edgeInfo);
	}

	public EdgeSimilarity(final UndirectedGraph<V, E> graph) {
		this.graph = graph;
	}

	public Double jaccardSimilarity(final VertexEdgePair<V, E> edgeInfo) {

		final E firstEdge = edgeInfo.getFirst();
		final E secondEdge = edgeInfo.getSecond();
		final V vertex = edgeInfo.getVertex();
		final V firstNeighbor = graph.getOpposite(vertex, firstEdge);
		final V secondNeighbor = graph.getOpposite(vertex, secondEdge);
		// Two edges that reach the same far vertex score 1.0 without any set work.
		if (firstNeighbor.equals(secondNeighbor)) {
			return 1.0;
		}
		final Set<V> firstNeighborNeighbors = new HashSet<V>(graph
				.getNeighbors(firstNeighbor));
		firstNeighborNeighbors.add(firstNeighbor);
		final Set<V> secondNeighborNeighbors = new HashSet<V>(graph
				.getNeighbors(secondNeighbor));
		secondNeighborNeighbors.add(secondNeighbor);

		final int firstSize = firstNeighborNeighbors.size();
		final int secondSize = secondNeighborNeighbors.size();
		Double unionSize;
		// The smaller set is added into the larger copy to get the union size, and the
		// intersection follows from |A|+|B|−|A∪B|. For example, A={a,b,c} and B={b,c,d} give a
		// union of 4, an intersection of 2 and a similarity of 0.5.
		if (secondSize < firstSize) {
			firstNeighborNeighbors.addAll(secondNeighborNeighbors);
			unionSize = Double.valueOf(firstNeighborNeighbors.size());
		} else {
			secondNeighborNeighbors.addAll(firstNeighborNeighbors);
			unionSize = Double.valueOf(secondNeighborNeighbors.size());
		}
		final Double intersectionSize = firstSize + secondSize - unionSize;
		final Double similarity = intersectionSize / unionSize;
		return similarity;
	}
}
