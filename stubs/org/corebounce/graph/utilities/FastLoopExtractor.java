// Stands in for the host application's org.corebounce.graph.utilities.FastLoopExtractor.
package org.corebounce.graph.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

/**
 * Minimal closed loops (faces) of a planar graph. Positions are mapped into the plane with a world-to-plane transform
 * that turns the plane normal into +Y; the plane coordinates are then (x, -z), so that counter-clockwise around the
 * normal is counter-clockwise in the plane. A walk keeps the face on its left: at every node it takes the edge next
 * clockwise from the edge it came along, so it goes around the smallest face to the left of the start edge.
 */
public class FastLoopExtractor {
	public interface INodePositionDelegate {
		Vector3Df getPosition(IGMNode node);

		void setPosition(IGMNode node, Vector3Df position);
	}

	/** One walk over the edges of one plane. */
	private static final class Walk {
		final INodePositionDelegate positions;
		final Matrix4x4f trafo;
		final Vector3Df normal;
		/** edges whose |cos| with the normal is below this lie in the plane */
		final float cosEps;
		/** edges that may be used (null: all) */
		final Set<IGMEdge> allowed;
		/** the face is seen from the side opposite the transform's normal */
		final boolean mirror;
		final IdentityHashMap<IGMNode, double[]> xy = new IdentityHashMap<>();

		Walk(INodePositionDelegate positions, Matrix4x4f trafo, Vector3Df normal, float cosEps, Set<IGMEdge> allowed) {
			this.positions = positions;
			this.trafo = trafo;
			this.normal = new Vector3Df(normal).normalize();
			this.cosEps = cosEps;
			this.allowed = allowed;
			Vector3Df o = trafo.multiply4v(new Vector3Df(), null), n = trafo.multiply4v(this.normal, null);
			mirror = n.c[1] - o.c[1] < 0;
		}

		double[] xy(IGMNode n) {
			double[] p = xy.get(n);
			if (p == null) {
				Vector3Df t = trafo.multiply4v(positions.getPosition(n), null);
				p = new double[] {mirror ? -t.c[0] : t.c[0], -t.c[2]};
				xy.put(n, p);
			}
			return p;
		}

		static IGMNode other(IGMEdge e, IGMNode n) {
			return e.getFromGMNode() == n ? e.getToGMNode() : e.getFromGMNode();
		}

		boolean usable(IGMEdge e) {
			if (allowed != null && !allowed.contains(e))
				return false;
			Vector3Df d = positions.getPosition(e.getToGMNode()).sub(positions.getPosition(e.getFromGMNode()));
			float l = d.length();
			return l == 0 || Math.abs(d.dot(normal)) / l < cosEps;
		}

		/** The usable edge next clockwise after the edge back to from (itself only at a dead end). */
		IGMEdge next(IGMNode at, IGMEdge came, IGMNode from) {
			double[] p = xy(at), q = xy(from);
			double back = Math.atan2(q[1] - p[1], q[0] - p[0]);
			IGMEdge best = null;
			double bestTurn = Double.MAX_VALUE;
			for (IGMEdge[] list : new IGMEdge[][] {at.getOut(), at.getIn()})
				for (IGMEdge e : list) {
					if (e == came || other(e, at) == at || !usable(e))
						continue;
					double[] r = xy(other(e, at));
					double turn = back - Math.atan2(r[1] - p[1], r[0] - p[0]);
					while (turn <= 1e-12)
						turn += 2 * Math.PI;
					while (turn > 2 * Math.PI + 1e-12)
						turn -= 2 * Math.PI;
					if (turn < bestTurn) {
						bestTurn = turn;
						best = e;
					}
				}
			return best != null ? best : came;
		}

		/**
		 * Walks around the face left of the edge start traversed towards startNode. Marks the side of every edge it
		 * uses (left / right of the stored direction as seen along the transform's normal) and returns null when the
		 * start side was marked already, when the walk does not close, or when the loop is not a bounded face.
		 */
		ArrayList<IGMNode> loop(IGMEdge start, IGMNode startNode, IdentityHashSet<IGMEdge> left, IdentityHashSet<IGMEdge> right,
			ArrayList<IGMEdge> edgesOut) {
			if (!usable(start))
				return null;
			IGMNode first = other(start, startNode);
			if (left != null && marked(start, first, left, right))
				return null;
			ArrayList<IGMNode> nodes = new ArrayList<>();
			ArrayList<IGMEdge> edges = new ArrayList<>();
			IGMNode from = first, at = startNode;
			IGMEdge came = start;
			IdentityHashMap<IGMEdge, Integer> seen = new IdentityHashMap<>();
			seen.put(start, start.getFromGMNode() == first ? 1 : 2);
			mark(start, first, left, right);
			nodes.add(startNode);
			edges.add(start);
			while (true) {
				IGMEdge e = next(at, came, from);
				if (e == start && at == first)
					break;
				// a half-edge met twice (possible only with overlapping edges) never closes the loop
				int bit = e.getFromGMNode() == at ? 1 : 2;
				Integer s = seen.get(e);
				if (s != null && (s & bit) != 0)
					return null;
				seen.put(e, s == null ? bit : s | bit);
				IGMNode to = other(e, at);
				mark(e, at, left, right);
				edges.add(e);
				nodes.add(to);
				from = at;
				at = to;
				came = e;
			}
			// the start edge closes the loop: move it to the end
			edges.add(edges.remove(0));
			removeSpikes(nodes);
			if (nodes.size() < 3 || area(nodes) <= 0)
				return null;
			if (edgesOut != null)
				for (IGMEdge e : edges)
					if ((seen.get(e) & 1) != 0)
						edgesOut.add(e);
			return nodes;
		}

		/** Whether the edge, walked from node a with the face on the left, belongs to the left set. */
		private boolean leftSide(IGMEdge e, IGMNode a) {
			return (e.getFromGMNode() == a) != mirror;
		}

		private boolean marked(IGMEdge e, IGMNode a, IdentityHashSet<IGMEdge> left, IdentityHashSet<IGMEdge> right) {
			return (leftSide(e, a) ? left : right).contains(e);
		}

		private void mark(IGMEdge e, IGMNode a, IdentityHashSet<IGMEdge> left, IdentityHashSet<IGMEdge> right) {
			if (left != null)
				(leftSide(e, a) ? left : right).add(e);
		}

		/** Removes back-and-forth runs a b a (dangling edges inside the face). */
		private static void removeSpikes(ArrayList<IGMNode> nodes) {
			boolean changed = true;
			while (changed && nodes.size() >= 3) {
				changed = false;
				int n = nodes.size();
				for (int i = 0; i < n; i++) {
					if (nodes.get((i + n - 1) % n) == nodes.get((i + 1) % n)) {
						int j = (i + 1) % n;
						nodes.remove(Math.max(i, j));
						nodes.remove(Math.min(i, j));
						changed = true;
						break;
					}
				}
			}
		}

		/** Signed area in the plane, positive counter-clockwise. */
		double area(ArrayList<IGMNode> nodes) {
			double a = 0;
			for (int i = 0, n = nodes.size(); i < n; i++) {
				double[] p = xy(nodes.get(i)), q = xy(nodes.get((i + 1) % n));
				a += p[0] * q[1] - p[1] * q[0];
			}
			return a / 2;
		}
	}

	/**
	 * The loop of the face left of startEdge, walked towards startNode (for a face edge taken in the face's order:
	 * the face itself or the part of it that the other edges of the plane cut off), in the winding of the face, i.e.
	 * counter-clockwise around normal. Edges count as in the plane when |cos| of their angle with normal is below
	 * cosEpsAngle. Edge sides used are marked in markedLeft / markedRight, so that each loop of a plane is given once;
	 * null when the side was used already or the walk gives no bounded face. The loop's edges that it walks in their
	 * own direction (from → to: the loop lies on the inner side of the face winding the same way that made the edge)
	 * go to traversedEdges.
	 */
	public static ArrayList<IGMNode> extractLoop(IGMEdge startEdge, IdentityHashSet<IGMEdge> markedLeft,
		IdentityHashSet<IGMEdge> markedRight, boolean unused, float unusedTolerance, INodePositionDelegate positions,
		Matrix4x4f planeTrafo, IGMNode startNode, float cosEpsAngle, Vector3Df normal, ArrayList<IGMEdge> traversedEdges) {
		return new Walk(positions, planeTrafo, normal, cosEpsAngle, null).loop(startEdge, startNode, markedLeft, markedRight,
			traversedEdges);
	}

	/**
	 * For each start edge, the bounded face left of it (otherSide: right of it), seen against normal, using only the
	 * given edges that lie roughly in the plane (less than about 45 degrees off). Unbounded outer loops are left out.
	 */
	public static ArrayList<ArrayList<IGMNode>> extract(Collection<IGMEdge> edges, Set<IGMEdge> startEdges, float unused,
		boolean otherSide, INodePositionDelegate positions, Matrix4x4f basis, Vector3Df normal) {
		Walk w = new Walk(positions, basis, normal, 0.7f, new HashSet<>(edges));
		ArrayList<ArrayList<IGMNode>> loops = new ArrayList<>();
		for (IGMEdge e : startEdges) {
			if (e == null)
				continue;
			ArrayList<IGMNode> l = w.loop(e, otherSide ? e.getFromGMNode() : e.getToGMNode(), null, null, null);
			if (l != null)
				loops.add(l);
		}
		return loops;
	}
}
