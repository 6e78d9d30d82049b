// Stands in for the host application's org.corebounce.graph.GMPort.
package org.corebounce.graph;

/** A connection point of a node (only its kinds are used). */
public class GMPort {
	public enum PortType {
		IN, OUT
	}
}
