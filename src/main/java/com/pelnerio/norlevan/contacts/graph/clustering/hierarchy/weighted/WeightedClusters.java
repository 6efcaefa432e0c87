package com.pelnerio.norlevan.contacts.graph.clustering.hierarchy.weighted;

import com.pelnerio.norlevan.clustering.source.ClusterSource;

/**
 * Clusterings built by merging edge pairs in the order of their weights.
 */
public interface WeightedClusters<E> extends ClusterSource<E> {
}
