package com.pelnerio.norlevan.graph;

import static org.junit.Assert.assertEquals;

import com.pelnerio.norlevan.clustering.metric.ClusterDensity;
import com.pelnerio.norlevan.clustering.metric.ClusterFinder;
import com.pelnerio.norlevan.clustering.partition.EdgeClustering;
import com.pelnerio.norlevan.contacts.graph.clustering.SocialEdge;

import edu.uci.ics.jung.graph.UndirectedSparseGraph;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class GraphEdgeLayersTest {
    @Test
    public void twoTrianglesJoinedByABridgeSplitIntoTheTrianglesAndTheBridge() {
        // the path SocialGraphBuilder.detectCommunities takes, on a co-participation graph
        UndirectedSparseGraph<String, SocialEdge> graph = new UndirectedSparseGraph<String, SocialEdge>();
        for (String e : new String[] {"a#b", "a#c", "b#c", "c#d", "d#e", "d#f", "e#f"}) {
            String[] v = e.split("#");
            graph.addEdge(new SocialEdge(e, 1f), v[0], v[1]);
        }
        EdgeClustering<SocialEdge> best = ClusterFinder.findBestCluster(graph, GraphEdgeLayers.buildLayers(graph));

        Set<Set<String>> clusters = new HashSet<Set<String>>();
        for (Set<SocialEdge> cluster : best.getClusters()) {
            Set<String> labels = new HashSet<String>();
            for (SocialEdge edge : cluster) labels.add(edge.label);
            clusters.add(labels);
        }
        Set<Set<String>> expected = new HashSet<Set<String>>();
        expected.add(new HashSet<String>(java.util.Arrays.asList("a#b", "a#c", "b#c")));
        expected.add(new HashSet<String>(java.util.Arrays.asList("d#e", "d#f", "e#f")));
        expected.add(new HashSet<String>(java.util.Arrays.asList("c#d")));
        assertEquals(expected, clusters);
        // each triangle adds 3*(3-2)/(1*2), scaled by 2/7 edges
        assertEquals(6.0 / 7, new ClusterDensity<String, SocialEdge>(graph).computeDensity(best), 1e-9);
    }
}
