// Stands in for the host application's org.corebounce.graph.GVNode.
package org.corebounce.graph;

/** A node as a graph view shows it (only its label positions are used). */
public class GVNode {
	public enum LabelPosition {
		CENTER, ABOVE, BELOW
	}
}
