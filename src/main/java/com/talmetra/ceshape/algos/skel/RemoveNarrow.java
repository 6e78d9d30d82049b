/*
 * Collapses narrow parts of a face set by joining an edge to a nearby vertex of the same face.
 * remove queues shared edges and tests candidate vertices against angle, distance and blocking
 * filters. The first accepted pair goes to SkelUtils.joinVertexEdge. The new faces it returns are
 * added to the shared list, removed faces are merged into a neighbour, and affected edges are
 * queued again.
 */
package com.talmetra.ceshape.algos.skel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Rectangle2f;
import org.corebounce.math.Vector2Df;

import com.talmetra.ceshape.algos.skel.Skel.Done;
import com.talmetra.ceshape.algos.skel.Skel.Edge;
import com.talmetra.ceshape.algos.skel.Skel.EdgePtQT;
import com.talmetra.ceshape.algos.skel.Skel.Face;
import com.talmetra.ceshape.algos.skel.Skel.PointNearLineComparator;

public class RemoveNarrow {

	public static long timeQT;
	public static long timeTotal;
	public static long shadowTime;
	public static long mTime;
	private List<Skel.Face> faces;

	public RemoveNarrow(List<Skel.Face> faces) {
		this.faces = faces;
	}

	public boolean isLineInsideTriangle(float x1, float y1, float x2, float y2, float t_x1, float t_y1, float t_x2, float t_y2, float t_x3, float t_y3) {

		boolean sharePointX1 = (x1 == t_x1 && y1 == t_y1) || (x1 == t_x2 && y1 == t_y2) || (x1 == t_x3 && y1 == t_y3);
		boolean sharePointX2 = (x2 == t_x1 && y2 == t_y1) || (x2 == t_x2 && y2 == t_y2) || (x2 == t_x3 && y2 == t_y3);
		final boolean xInX1 = OverlapUtilities.pointTriangle2D(x1, y1, t_x1, t_y1, t_x2, t_y2, t_x3, t_y3);
		final boolean xInX2 = OverlapUtilities.pointTriangle2D(x2, y2, t_x1, t_y1, t_x2, t_y2, t_x3, t_y3);
		// A segment that shares a triangle corner counts only if its other end lies inside, so
		// touching e or pt at a corner alone does not block.
		if ((sharePointX1 && !xInX2) || (sharePointX2 && !xInX1)) {
			return false;
		}
		
		
		if (xInX1 || xInX2 || // an end point lies inside the triangle
				OverlapUtilities.lineLine2D(x1, y1, x2, y2, t_x1, t_y1, t_x2, t_y2) || // crosses the first side
				OverlapUtilities.lineLine2D(x1, y1, x2, y2, t_x2, t_y2, t_x3, t_y3) || // crosses the second side
				OverlapUtilities.lineLine2D(x1, y1, x2, y2, t_x3, t_y3, t_x1, t_y1)) // crosses the third side
		{
			return true;
		}

		return false;
	}

	protected void checkRemaining(Set<Skel.Edge> remainingInBound2, List<Skel.Face> findFacesWithEdges) {
		// Runs only in debug mode. Every edge in the set must belong to some listed face;
		// otherwise the missing edges are printed and an Error is thrown.
		if (!SkelSubdivider.DBG) {
			return;
		}
		boolean notFound = true;
		for (Skel.Edge e : remainingInBound2) {
			boolean c = false;
			for (Skel.Face f : findFacesWithEdges) {
				for (Skel.Edge e2 : f.edges()) {
					if (e == e2)
						c = true;
				}
			}
			if (!c) {
				System.out.println("entry not found " + e);
				notFound = false;
			}
		}

		if (!notFound) {
			throw new Error("remainingInBound2 doesn't correlate to edges /in faces");
		}
	}

	public void remove(float kill_threshold) {
		final float sqDistThrs = kill_threshold * kill_threshold;
		Set<Edge> edgesToWork = new LinkedHashSet<>();
		Set<Done> tried = new LinkedHashSet<>();
		// Seeds one edge per shared pair by skipping an edge whose twin is already queued.
		// Boundary edges are queued too but dropped when taken. The insertion-ordered set hands
		// edges out first-in, first-out.
		for (final Face face : faces) {
			for (final Edge e : face.edges()) {
				if (e.over != null && edgesToWork.contains(e.over))
					continue;
				edgesToWork.add(e);
			}
		}
		NEXTit: while (!edgesToWork.isEmpty()) {
			final Edge e = edgesToWork.iterator().next();
			edgesToWork.remove(e);
			if (e.over == null)
				continue;

			final Rectangle2f bounds = new Rectangle2f();
			bounds.extendTo(e.start);
			bounds.extendTo(e.end);
			bounds.expand(kill_threshold, kill_threshold);
			final List<EdgePtQT> edgePt = new ArrayList<>();
			final Face face = e.face;

			for (final Edge over : e.face.edges()) {
				edgePt.add(new EdgePtQT(over));
			}
			Collections.sort(edgePt, new PointNearLineComparator(e));

			NEXTpt: for (final EdgePtQT edgePtQT : edgePt) {
				final Edge over = edgePtQT.edge;
				final Vector2Df pt = over.end;

				// Each edge-and-point combination is tried at most once, so re-queued edges do not
				// retry the same join.
				if (tried.contains(new Done(e.start, e.end, pt)))
					continue;
				final Edge next = over.next;

				// In both cases pt is an end point of e itself.
				if (e == over || e == over.next) {
					continue;
				}
				if (face.eCount < 3) {
					continue;
				}

				if (e == e.face.supporting) {
					continue;
				}

				{
					final Vector2Df revA = new Vector2Df(e.end);
					revA.sub(pt, revA);
					final Vector2Df revB = new Vector2Df(pt);
					revB.sub(e.start, revB);

					final float angle = revA.angle(revB);
					// Rejects points whose opening angle lies beyond the fixed limit in either
					// direction, and points on the negative side of e's direction.
					if (angle > +2.5132741603225375) {
						continue;
					}
					if (angle < -2.5132741603225375) {
						continue;
					}
					if (e.dir().angleSigned(revA) < 0) {
						continue;
					}
				}

				final float sqDist = e.distanceSq(pt);
				// Candidates are visited in the comparator's order, and the first one beyond the
				// threshold ends the search for this edge.
				if (sqDist > sqDistThrs) {
					break;
				}
				{// skip this point if another edge lies inside the triangle spanned by e and pt
					if (Skel.Edge.isOnBoundary(over.collectEndOutbound(true))) {
						continue;
					}
					for (final EdgePtQT edgePtQT2 : edgePt) {
						final Vector2Df bb0 = edgePtQT2.edge.start;
						final Vector2Df bb1 = edgePtQT2.edge.end;

						if (e != edgePtQT2.edge && !bb1.equals(pt) && !bb0.equals(pt)) {
							if (isLineInsideTriangle(bb0.c[0], bb0.c[1], bb1.c[0], bb1.c[1], e.start.c[0], e.start.c[1], e.end.c[0], e.end.c[1], pt.c[0], pt.c[1])) {
								continue NEXTpt;
							}
						}
					}
				}

				tried.add(new Done(e.start, e.end, pt));

				final List<List<Skel.Face>> joinVertexEdge = SkelUtils.joinVertexEdge(over, e);
				if (joinVertexEdge != null) {
					edgesToWork.remove(e.over);
					edgesToWork.add(over.next);
					if (over.next.over != null) {
						edgesToWork.add(over.next.over);
					}
					edgesToWork.add(next.prev);
					if (next.prev.over != null) {
						edgesToWork.add(next.prev.over);
					}

					for (final Skel.Face newBound : joinVertexEdge.get(0)) {
						if (!faces.contains(newBound)) {
							faces.add(newBound);
						}
					}

					// Each removed face is merged into its neighbour with the longest shared
					// boundary, after the edges between the two are dropped from the queue.
					for (final Skel.Face remFace : joinVertexEdge.get(1)) {
						faces.remove(remFace);
						Skel.Face touchingFace = remFace.findNeighbourWithLongestSharedBoundary();
						for (final Skel.Edge oldEdge : touchingFace.edges()) {
							if (oldEdge.over != null && oldEdge.over.face == remFace) {
								edgesToWork.remove(oldEdge);
								edgesToWork.remove(oldEdge.over);
							}
						}
						touchingFace.merge(remFace, null);
					}
				}
				// At most one join is attempted per taken edge. Whether or not it succeeds,
				// processing moves to the next queued edge.
				continue NEXTit;
			}
		}
	}

}
