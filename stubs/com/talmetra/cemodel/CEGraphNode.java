// Stands in for the host application's com.talmetra.cemodel.CEGraphNode.
package com.talmetra.cemodel;

import org.corebounce.math.Vector3Df;

/** A node of a street graph. */
public class CEGraphNode {
	private final Vector3Df position;

	public CEGraphNode(Vector3Df position) {
		this.position = position;
	}

	public Vector3Df getPosition() {
		return position;
	}
}
