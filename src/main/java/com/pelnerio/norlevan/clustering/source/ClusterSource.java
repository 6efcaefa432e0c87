package com.pelnerio.norlevan.clustering.source;

import com.pelnerio.norlevan.clustering.partition.EdgeClustering;

/**
 * Candidate edge clusterings, handed out in the order they should be tried.
 */
public interface ClusterSource<E> extends Iterable<EdgeClustering<E>> {
}
