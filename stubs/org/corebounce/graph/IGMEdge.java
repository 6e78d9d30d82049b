// Stands in for the host application's org.corebounce.graph.IGMEdge.
package org.corebounce.graph;

/** A directed edge of a graph model. */
public interface IGMEdge {
	IGMNode getFromGMNode();

	IGMNode getToGMNode();

	/** The other end of the edge. */
	IGMNode getAdjacent(IGMNode node);

	GMPort getFromPort();

	GMPort getToPort();

	double getWeight();

	/** Detaches the edge from its nodes. */
	void dispose();
}
