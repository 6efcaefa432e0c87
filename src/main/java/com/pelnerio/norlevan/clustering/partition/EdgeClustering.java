package com.pelnerio.norlevan.clustering.partition;

import java.util.Set;

public interface EdgeClustering<T> {

	/* Creates a copy of this clustering with its own cluster sets */
	EdgeClustering<T> copy();

	void addCluster(Set<T> cluster);

	void addElements(T... elements);

	/**
	 * The result tells whether the two elements' clusters were actually joined.
	 */
	boolean merge(T first, T second);
	
	public Set<Set<T>> getClusters() ;

}
