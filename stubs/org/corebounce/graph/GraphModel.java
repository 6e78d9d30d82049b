// Stands in for the host application's org.corebounce.graph.GraphModel.
package org.corebounce.graph;

import java.util.Collection;
import java.util.LinkedHashSet;

/** The nodes and edges of a graph, in insertion order. nodes() and edges() are the live collections. */
public class GraphModel {
	private final LinkedHashSet<IGMNode> nodes = new LinkedHashSet<>();
	private final LinkedHashSet<IGMEdge> edges = new LinkedHashSet<>();

	public void addNode(IGMNode node) {
		nodes.add(node);
	}

	/** Adds the edges and their end nodes. */
	public void addEdges(IGMEdge... es) {
		for (IGMEdge e : es) {
			edges.add(e);
			nodes.add(e.getFromGMNode());
			nodes.add(e.getToGMNode());
		}
	}

	public Collection<IGMNode> nodes() {
		return nodes;
	}

	public Collection<IGMEdge> edges() {
		return edges;
	}
}
