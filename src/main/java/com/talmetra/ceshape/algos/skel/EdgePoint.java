/*
 * Mutable pairing of a skeleton edge with a point on it, used as the combined result of searches
 * along face edges.
 */
package com.talmetra.ceshape.algos.skel;

import org.corebounce.math.Vector2Df;

import com.talmetra.ceshape.algos.skel.Skel.Edge;

public class EdgePoint {
	Skel.Edge	edge;
	Vector2Df	pt;

	public EdgePoint(Edge edge, Vector2Df pt) {
		super();
		this.edge = edge;
		this.pt = pt;
	}

	public void set(Edge edge, Vector2Df pt) {
		this.edge = edge;
		this.pt = pt;
	}

}
