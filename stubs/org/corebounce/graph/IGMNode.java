// Stands in for the host application's org.corebounce.graph.IGMNode.
package org.corebounce.graph;

import java.util.EnumSet;

/** A node of a graph model with its incoming and outgoing edges. */
public interface IGMNode extends Comparable<IGMNode> {
	IGMEdge[] getIn();

	IGMEdge[] getOut();

	void addIn(IGMEdge edge);

	void addOut(IGMEdge edge);

	void removeIn(IGMEdge edge);

	void removeOut(IGMEdge edge);

	GMPort[] getPorts(EnumSet<GMPort.PortType> types);

	String getGraphLabel();

	boolean hasGraphLabel();

	GVNode.LabelPosition getGraphLabelPosition();
}
