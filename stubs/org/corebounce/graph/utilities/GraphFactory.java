// Stands in for the host application's org.corebounce.graph.utilities.GraphFactory.
package org.corebounce.graph.utilities;

import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.math.Vector3Df;

/** Makes GraphNodeSpatial nodes and GraphEdge edges. */
public class GraphFactory implements GraphUtilities.IGraphFactory {
	@Override
	public IGMNode createNode(Vector3Df position) {
		return new GraphNodeSpatial(position);
	}

	@Override
	public IGMEdge createEdge(IGMNode from, IGMNode to) {
		return new GraphEdge((GraphNodeSpatial)from, (GraphNodeSpatial)to);
	}
}
