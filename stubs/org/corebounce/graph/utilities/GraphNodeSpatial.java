// Stands in for the host application's org.corebounce.graph.utilities.GraphNodeSpatial.
package org.corebounce.graph.utilities;

import java.util.ArrayList;
import java.util.EnumSet;

import org.corebounce.graph.GMPort;
import org.corebounce.graph.GVNode;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.math.Vector3Df;

/** A graph node with a position; nodes compare by creation order. */
public class GraphNodeSpatial implements IGMNode {
	private static int counter;

	final Vector3Df position;
	private final int id;
	private final ArrayList<IGMEdge> in = new ArrayList<>(2), out = new ArrayList<>(2);

	public GraphNodeSpatial(Vector3Df position) {
		this.position = new Vector3Df(position);
		synchronized (GraphNodeSpatial.class) {
			id = counter++;
		}
	}

	@Override
	public IGMEdge[] getIn() {
		return in.toArray(new IGMEdge[0]);
	}

	@Override
	public IGMEdge[] getOut() {
		return out.toArray(new IGMEdge[0]);
	}

	@Override
	public void addIn(IGMEdge edge) {
		in.add(edge);
	}

	@Override
	public void addOut(IGMEdge edge) {
		out.add(edge);
	}

	@Override
	public void removeIn(IGMEdge edge) {
		in.remove(edge);
	}

	@Override
	public void removeOut(IGMEdge edge) {
		out.remove(edge);
	}

	@Override
	public GMPort[] getPorts(EnumSet<GMPort.PortType> types) {
		return new GMPort[0];
	}

	@Override
	public String getGraphLabel() {
		return position.toString();
	}

	@Override
	public boolean hasGraphLabel() {
		return false;
	}

	@Override
	public GVNode.LabelPosition getGraphLabelPosition() {
		return GVNode.LabelPosition.CENTER;
	}

	@Override
	public int compareTo(IGMNode o) {
		return o instanceof GraphNodeSpatial ? Integer.compare(id, ((GraphNodeSpatial)o).id) : 0;
	}

	@Override
	public String toString() {
		return "N" + id + position;
	}
}
