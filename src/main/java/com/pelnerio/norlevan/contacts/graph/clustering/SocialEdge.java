package com.pelnerio.norlevan.contacts.graph.clustering;

/**
 * Edge of the social graph: label is "idA#idB", weight counts the meetings both took part in.
 */
public class SocialEdge {
	public final String label;
	public float weight;

	public SocialEdge(String id, float w) {
		this.label = id;
		this.weight = w;
	}

	@Override
	public String toString() {
		return label + ":" + weight;
	}
}
