/*
 * Builds a face's edge ring one point at a time. Each point after the first adds an edge from the
 * previous point, linked after the edge before it. createFace closes the ring once at least three
 * points exist.
 */
package com.talmetra.ceshape.algos.skel;

import org.corebounce.math.Vector2Df;

import com.talmetra.ceshape.algos.skel.Skel.Edge;
import com.talmetra.ceshape.algos.skel.Skel.Face;

public class FaceBuilder {

	public Face		f;
	Vector2Df			last;
	Edge					lastEdge	= null;
	Edge					nextOver	= null;
	int						nextIdx;

	public FaceBuilder() {
		f = new Face();
	}

	public FaceBuilder(Face face) {
		f = new Face();
		for (Edge e : face.edges()) {
			addPoint(e.start, null, e.idx);
		}
	}

	/**
	 * The edge and index passed with a point are stored and applied to the edge that starts at
	 * that point, which is created by the next call or by createFace. The first edge created
	 * becomes the supporting edge.
	 */
	public Edge addPoint(Vector2Df p, Edge next, int nextIdx) {
		Edge savedLastEdge = null;
		f.eCount++;
		if (last != null) {
			Edge edge = new Edge(f, last, p, this.nextIdx);
			edge.over = nextOver;
			if (f.eCount == 2) {
				f.supporting = edge;
			}
			if (lastEdge != null) {
				lastEdge.next = edge;
				edge.prev = lastEdge;
			}
			savedLastEdge = edge;
			lastEdge = edge;
		}
		last = p;
		nextOver = next;
		this.nextIdx = nextIdx;

		return savedLastEdge;
	}

	public Face createFace() {
		if (f.eCount < 3)
			return null;
		Edge final_edge = new Edge(f, last, f.supporting.start, nextIdx);
		this.lastEdge.next = final_edge;
		this.lastEdge.next.prev = lastEdge;
		final_edge.next = f.supporting;
		f.supporting.prev = final_edge;
		final_edge.over = this.nextOver;
		return f;
	}

}
