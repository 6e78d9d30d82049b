// Stands in for the host application's com.talmetra.cemodel.CEGraphEdge.
package com.talmetra.cemodel;

/** An edge of a street graph, between two nodes, straight or curved at either end. */
public class CEGraphEdge {
	public enum CurveHandleState {
		STRAIGHT, CURVED
	}

	private final CEGraphNode node0;
	private final CEGraphNode node1;

	public CEGraphEdge(CEGraphNode node0, CEGraphNode node1) {
		this.node0 = node0;
		this.node1 = node1;
	}

	public CurveHandleState getCurveHandleState(boolean start) {
		return CurveHandleState.STRAIGHT;
	}

	public CEGraphNode getNode0() {
		return node0;
	}

	public CEGraphNode getNode1() {
		return node1;
	}
}
