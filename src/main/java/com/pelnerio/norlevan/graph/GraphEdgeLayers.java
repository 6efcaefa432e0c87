/*
 * Assigns to each pair of edges that share a vertex the Jaccard similarity that EdgeSimilarity
 * gives for that vertex, and buckets the pairs by that value. buildLayers then turns the buckets,
 * highest value first, into a sequence of nested edge partitions held in a LayerClusterSet, one
 * layer per distinct value plus the starting one.
 */
package com.pelnerio.norlevan.graph;

import com.pelnerio.norlevan.clustering.source.ClusterSource;
import com.pelnerio.norlevan.contacts.graph.clustering.hierarchy.layered.LayerClusterSet;
import com.pelnerio.norlevan.clustering.metric.EdgePair;
import com.pelnerio.norlevan.clustering.metric.EdgeSimilarity;
import com.pelnerio.norlevan.clustering.metric.VertexEdgePair;
import com.pelnerio.norlevan.clustering.partition.DisjointEdgeClustering;
import com.pelnerio.norlevan.clustering.partition.EdgeClustering;

import edu.uci.ics.jung.graph.UndirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Builds layered edge clusterings of a graph, merging edge pairs
 * in descending order of their similarity.
 */
public class GraphEdgeLayers<V,E> {	
	public static <V,E> ClusterSource<E> buildLayers(UndirectedGraph<V, E> graph) {
		return layerEdges(graph, buildWeightMap(graph));
	}
	
	/**
	 * Keys are sorted in descending order, so iterating the map visits the most similar pairs
	 * first.
	 */
	protected static <V,E> SortedMap<Double,Collection<EdgePair<E>>> buildWeightMap(
			UndirectedGraph<V,E> graph) {
		SortedMap<Double,Collection<EdgePair<E>>> result =
			new TreeMap<Double,Collection<EdgePair<E>>>(
					new Comparator<Double>() {
						public int compare(Double a, Double b) {
							return compareDescending(a, b);
						}
						
						public int compareDescending(Double a, Double b) {
							return -a.compareTo(b);
						}
					});
		
		collectTriples(result, graph);
		return result;
	}
	
	/**
	 * Layer 0 puts each edge in its own cluster; each later layer is the previous one with one
	 * more bucket of pairs merged.
	 */
	private static <V,E> ClusterSource<E> layerEdges(edu.uci.ics.jung.graph.Graph<V, E> graph,
			Map<Double, Collection<EdgePair<E>>> weightMap) {
		LayerClusterSet<E> result = new LayerClusterSet<E>();
		EdgeClustering current = DisjointEdgeClustering.fromElements(graph
				.getEdges());
		result.addLayer(current);
		
		for (Map.Entry<Double, Collection<EdgePair<E>>> entry : weightMap
				.entrySet()) {
			// The copy keeps layers already added from being changed by later merges.
			current = current.copy();
			
			for (EdgePair<E> pair : entry.getValue()) {
				current.merge(pair.getFirst(), pair.getSecond());
			}
			
			result.addLayer(current);
		}
		
		return result;
	}
	
	/**
	 * Edges are numbered so each unordered pair incident to a vertex is taken once: edges e0, e1,
	 * e2 at one vertex give (e0,e1), (e0,e2) and (e1,e2), and an edge is never paired with itself.
	 */
	private static <V,E> Map<Double, Collection<EdgePair<E>>> collectTriples(
			Map<Double, Collection<EdgePair<E>>> result, UndirectedGraph<V, E> graph) {
		EdgeSimilarity<V,E> similarity = new EdgeSimilarity(graph);
		
		Map<E,Integer> ids = new HashMap<E,Integer>(graph.getEdgeCount());
		int id = 0;
		for (E edge : graph.getEdges()) {
			ids.put(edge, id);
			++id;
		}
		
		for (V vertex : graph.getVertices()) {
			for (E first : graph.getIncidentEdges(vertex)) {
				for (E second : graph.getIncidentEdges(vertex)) {
					// The strict comparison drops both (e, e) and the reversed duplicate of each
					// pair.
					if (ids.get(first) < ids.get(second)) {
						VertexEdgePair<V,E> triple =
							new VertexEdgePair(vertex, first, second);
						Double key = similarity.jaccardSimilarity(triple);
						addToBucket(result, key, triple.toEdgePair());
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Pairs whose similarity is exactly the same Double share one bucket; values that differ only
	 * slightly get separate buckets.
	 */
	private static <E> void addToBucket(Map<Double, Collection<EdgePair<E>>> bucketMap,
			Double key, EdgePair<E> element) 
	{
		Collection<EdgePair<E>> bucket = null;
		
		if (!bucketMap.containsKey(key)) {
			bucket = new ArrayList<EdgePair<E>>();
			bucketMap.put(key, bucket);
		}
		else {
			bucket = bucketMap.get(key);
		}
		
		bucket.add(element);
	}
}
