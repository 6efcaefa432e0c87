/*
 * Holds the clusterings in a list and iterates them in insertion order. The iterator is the list's
 * own, so adding a layer during an iteration makes that iterator fail.
 */
package com.pelnerio.norlevan.contacts.graph.clustering.hierarchy.layered;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.pelnerio.norlevan.clustering.partition.EdgeClustering;
import com.pelnerio.norlevan.clustering.source.ClusterSource;

/**
 * Clusterings kept in the order their layers were added.
 */
public class LayerClusterSet<E> implements ClusterSource<E> {
	private final List<EdgeClustering<E>> layers = new ArrayList<EdgeClustering<E>>();

	public void addLayer(EdgeClustering<E> layer) {
		layers.add(layer);
	}

	@Override
	public Iterator<EdgeClustering<E>> iterator() {
		return layers.iterator();
	}
}
