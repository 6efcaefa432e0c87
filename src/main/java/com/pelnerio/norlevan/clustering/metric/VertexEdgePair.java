/*
 * Two edges together with the vertex they share, which EdgeSimilarity uses to find each edge's far
 * endpoint; toEdgePair drops the vertex.
 */
package com.pelnerio.norlevan.clustering.metric;

public class VertexEdgePair<V, E> extends EdgePair<E>{
	private final V vertex;

	public VertexEdgePair(final V vertex, final E first, final E second) {
		super(first, second);
		this.vertex = vertex;
	}
	
	public V	getVertex() { return vertex; }
		
	public EdgePair<E> toEdgePair() {
		return new EdgePair<E>(getFirst(), getSecond());
	}

}
