/*
 * Chooses one edge clustering of an undirected graph by merging edge pairs one similarity layer at
 * a time, from the highest similarity down, and stops where the density score stops rising. The
 * layers come from GraphEdgeLayers.buildWeightMap, and ClusterDensity scores each intermediate
 * partition.
 */
package com.pelnerio.norlevan.graph;

import com.pelnerio.norlevan.clustering.metric.ClusterDensity;
import com.pelnerio.norlevan.clustering.metric.EdgePair;
import com.pelnerio.norlevan.clustering.partition.DisjointEdgeClustering;
import com.pelnerio.norlevan.clustering.partition.EdgeClustering;

import edu.uci.ics.jung.graph.UndirectedGraph;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.collections15.Transformer;

public class ClusterFinder<V,E> implements Transformer<UndirectedGraph<V, E>, Collection<Set<E>>> {
	@Override
	public Collection<Set<E>> transform(UndirectedGraph<V, E> graph) {
		return findBestCluster(graph);
	}
	
	/**
	 * Starts from every edge in its own cluster and keeps a copy of the best-scoring partition;
	 * the result is the clusters of that copy.
	 */
	public Collection<Set<E>> findBestCluster(UndirectedGraph<V, E> graph) {
		// A graph with no vertices gives an empty collection without building any layers.
		if (graph.getVertices().isEmpty()) {
			return new HashSet<Set<E>>();
		}
		SortedMap<Double, Collection<EdgePair<E>>> weightMap = 
			GraphEdgeLayers.buildWeightMap(graph);
		
		ClusterDensity<V,E> evaluator = new ClusterDensity<V, E>(graph);
		EdgeClustering current = 
			DisjointEdgeClustering.fromElements(graph.getEdges());
		EdgeClustering result = current.copy();
		// Starting at 0 means a first layer whose density is not above 0 stops the loop and
		// returns the all-singleton partition.
		Double bestCoeff = 0.0;
		
		Iterator<Map.Entry<Double,Collection<EdgePair<E>>>> iterator =
			weightMap.entrySet().iterator();
		
		while (iterator.hasNext()) {			
			for (EdgePair<E> pair : iterator.next().getValue()) {
				current.merge(pair.getFirst(), pair.getSecond());
			}
		
			Double coeff = evaluator.computeDensity(current);
			if (coeff > bestCoeff) {
				bestCoeff = coeff;
				result = current.copy();
			} else {
				// stop at the first layer that does not improve the density
				break;
			}
		}
		
		return result.getClusters();
	}
	
}
