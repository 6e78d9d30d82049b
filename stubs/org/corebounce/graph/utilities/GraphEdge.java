// Stands in for the host application's org.corebounce.graph.utilities.GraphEdge.
package org.corebounce.graph.utilities;

import org.corebounce.graph.GMPort;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;

/** An edge between two spatial nodes; it registers itself as their outgoing / incoming edge. */
public class GraphEdge implements IGMEdge {
	private final GraphNodeSpatial from, to;

	public GraphEdge(GraphNodeSpatial from, GraphNodeSpatial to) {
		this.from = from;
		this.to = to;
		from.addOut(this);
		to.addIn(this);
	}

	@Override
	public IGMNode getFromGMNode() {
		return from;
	}

	@Override
	public IGMNode getToGMNode() {
		return to;
	}

	@Override
	public IGMNode getAdjacent(IGMNode node) {
		return node == from ? to : node == to ? from : null;
	}

	@Override
	public GMPort getFromPort() {
		return null;
	}

	@Override
	public GMPort getToPort() {
		return null;
	}

	/** The length. */
	@Override
	public double getWeight() {
		return from.position.distance(to.position);
	}

	@Override
	public void dispose() {
		from.removeOut(this);
		to.removeIn(this);
	}

	@Override
	public String toString() {
		return from + "-" + to;
	}
}
