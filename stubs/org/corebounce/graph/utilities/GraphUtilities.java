// Stands in for the host application's org.corebounce.graph.utilities.GraphUtilities.
package org.corebounce.graph.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IntList;
import org.corebounce.graph.GraphModel;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult;
import org.corebounce.math.Vector3Df;

/**
 * Builds spatial graphs from mesh edges and makes them planar: coincident nodes are merged and edges are split where
 * they cross or touch. Distances below TOL count as contact.
 */
public class GraphUtilities {
	static final float TOL = 1e-3f;

	public interface IGraphFactory {
		IGMNode createNode(Vector3Df position);

		IGMEdge createEdge(IGMNode from, IGMNode to);
	}

	/** One contact of an edge with another edge, seen from the first (sc of the result is on the first edge). */
	public static class IntersectionDescriptionEdge {
		final IGMEdge other;
		private final SegmentSegment3DResult result;
		/** For a T-junction: the node at the end of one edge that lies on the other edge. */
		final IGMNode tNode;
		public Vector3Df intersectionPosition;

		IntersectionDescriptionEdge(IGMEdge other, SegmentSegment3DResult result, IGMNode tNode, Vector3Df position) {
			this.other = other;
			this.result = result;
			this.tNode = tNode;
			this.intersectionPosition = position;
		}

		public SegmentSegment3DResult getIntersectionResult() {
			return result;
		}
	}

	/** The positions of GraphNodeSpatial nodes (a copy is handed out). */
	public static final FastLoopExtractor.INodePositionDelegate graphNodePositionDelegate = new FastLoopExtractor.INodePositionDelegate() {
		@Override
		public Vector3Df getPosition(IGMNode node) {
			return new Vector3Df(((GraphNodeSpatial)node).position);
		}

		@Override
		public void setPosition(IGMNode node, Vector3Df position) {
			((GraphNodeSpatial)node).position.set(position);
		}
	};

	@SuppressWarnings("rawtypes")
	public static void addGeometryToGraph(GraphModel graph, IC3DGeometryContainer container, boolean closed,
		FastLoopExtractor.INodePositionDelegate positions, IGraphFactory factory, Set<C3DBufferGeometry.Edge> edgeFilter,
		Map<C3DBufferGeometry.Edge, IGMEdge> edgeMapOut) {
		addGeometryToGraph(graph, container, closed, positions, factory, edgeFilter, edgeMapOut, null);
	}

	/**
	 * Adds one node per vertex and one edge per distinct face edge of the container (of the faces in faceFilter when
	 * given, of the edges in edgeFilter when given). closed: also the edge from the last corner back to the first
	 * (else faces are open polylines). edgeMapOut receives the graph edge of each mesh edge added.
	 */
	@SuppressWarnings("rawtypes")
	public static void addGeometryToGraph(GraphModel graph, IC3DGeometryContainer container, boolean closed,
		FastLoopExtractor.INodePositionDelegate positions, IGraphFactory factory, Set<C3DBufferGeometry.Edge> edgeFilter,
		Map<C3DBufferGeometry.Edge, IGMEdge> edgeMapOut, IntList faceFilter) {
		float[] pos = container.getVertexAttr()[0];
		int[] idx = container.getIndices()[0];
		int[] counts = container.getFaces()[0];
		C3DBufferGeometry view = edgeFilter != null || edgeMapOut != null ? new C3DBufferGeometry(container) : null;
		HashMap<Integer, IGMNode> nodes = new HashMap<>();
		HashMap<Long, IGMEdge> edges = new HashMap<>();
		int first = 0;
		for (int f = 0; f < counts.length; first += counts[f], f++) {
			if (faceFilter != null && !faceFilter.contains(f))
				continue;
			int n = counts[f];
			for (int k = 0; k < (closed ? n : n - 1); k++) {
				C3DBufferGeometry.Edge me = view != null ? view.getEdge(first + k) : null;
				if (edgeFilter != null && !edgeFilter.contains(me))
					continue;
				int a = idx[first + k], b = idx[first + (k + 1) % n];
				if (a == b)
					continue;
				long key = (long)Math.min(a, b) << 32 | Math.max(a, b);
				IGMEdge ge = edges.get(key);
				if (ge == null) {
					ge = factory.createEdge(node(graph, factory, nodes, pos, a), node(graph, factory, nodes, pos, b));
					graph.addEdges(ge);
					edges.put(key, ge);
				}
				if (edgeMapOut != null)
					edgeMapOut.put(me, ge);
			}
		}
	}

	private static IGMNode node(GraphModel graph, IGraphFactory factory, HashMap<Integer, IGMNode> nodes, float[] pos, int v) {
		IGMNode n = nodes.get(v);
		if (n == null) {
			n = factory.createNode(new Vector3Df(pos, v * 3));
			graph.addNode(n);
			nodes.put(v, n);
		}
		return n;
	}

	public static HashMap<IGMEdge, ArrayList<IntersectionDescriptionEdge>> findSelfIntersectionsSorted(GraphModel graph,
		FastLoopExtractor.INodePositionDelegate positions, boolean skipAdjacent) {
		return findSelfIntersectionsSorted(graph, positions, skipAdjacent, true);
	}

	/**
	 * All pairs of edges that cross, touch or overlap (closer than TOL; parallel edges apart are left out), pairs with
	 * a common node left out when skipAdjacent. Each edge gets its contacts sorted along it.
	 */
	public static HashMap<IGMEdge, ArrayList<IntersectionDescriptionEdge>> findSelfIntersectionsSorted(GraphModel graph,
		FastLoopExtractor.INodePositionDelegate positions, boolean skipAdjacent, boolean unused) {
		HashMap<IGMEdge, ArrayList<IntersectionDescriptionEdge>> result = new HashMap<>();
		IGMEdge[] es = graph.edges().toArray(new IGMEdge[0]);
		int n = es.length;
		Vector3Df[] a = new Vector3Df[n], b = new Vector3Df[n];
		float[][] box = new float[n][];
		for (int i = 0; i < n; i++) {
			a[i] = positions.getPosition(es[i].getFromGMNode());
			b[i] = positions.getPosition(es[i].getToGMNode());
			box[i] = new float[6];
			for (int c = 0; c < 3; c++) {
				box[i][c] = Math.min(a[i].c[c], b[i].c[c]) - TOL;
				box[i][c + 3] = Math.max(a[i].c[c], b[i].c[c]) + TOL;
			}
		}
		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++) {
				if (!overlap(box[i], box[j]))
					continue;
				IGMNode fi = es[i].getFromGMNode(), ti = es[i].getToGMNode(), fj = es[j].getFromGMNode(), tj = es[j].getToGMNode();
				if (skipAdjacent && (fi == fj || fi == tj || ti == fj || ti == tj))
					continue;
				SegmentSegment3DResult r = IntersectionUtilities.segmentSegment3D(a[i], b[i], a[j], b[j], null);
				if (r.type == SegmentSegment3DResult.Type.PARALLEL || !r.isBelowTreshhold(TOL))
					continue;
				SegmentSegment3DResult r2 = IntersectionUtilities.segmentSegment3D(a[j], b[j], a[i], b[i], null);
				IGMNode t = null;
				if (r.type == SegmentSegment3DResult.Type.T_JUNCTION)
					t = r.tJunctionVec == a[i] ? fi : r.tJunctionVec == b[i] ? ti : r.tJunctionVec == a[j] ? fj : tj;
				Vector3Df p = r.getMidPoint(null);
				result.computeIfAbsent(es[i], k -> new ArrayList<>()).add(new IntersectionDescriptionEdge(es[j], r, t, p));
				result.computeIfAbsent(es[j], k -> new ArrayList<>()).add(new IntersectionDescriptionEdge(es[i], r2, t, p));
			}
		for (ArrayList<IntersectionDescriptionEdge> l : result.values())
			l.sort(Comparator.comparingDouble(d -> d.result.sc));
		return result;
	}

	private static boolean overlap(float[] p, float[] q) {
		for (int c = 0; c < 3; c++)
			if (p[c] > q[c + 3] || q[c] > p[c + 3])
				return false;
		return true;
	}

	/**
	 * Merges nodes closer than TOL into one (the first added) and then edges that join the same two nodes; edges are
	 * replaced by new ones from the factory, and edgeMap is updated to them.
	 */
	public static void combineIntersectingNodes(GraphModel graph, FastLoopExtractor.INodePositionDelegate positions,
		IGraphFactory factory, Map<C3DBufferGeometry.Edge, IGMEdge> edgeMap, boolean unused) {
		List<IGMNode> nodes = new ArrayList<>(graph.nodes());
		int n = nodes.size();
		Vector3Df[] p = new Vector3Df[n];
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			p[i] = positions.getPosition(nodes.get(i));
			order[i] = i;
		}
		Arrays.sort(order, Comparator.comparingDouble(i -> p[i].c[0]));
		int[] rep = new int[n];
		for (int i = 0; i < n; i++)
			rep[i] = i;
		for (int s = 0; s < n; s++)
			for (int t = s + 1; t < n && p[order[t]].c[0] - p[order[s]].c[0] < TOL; t++) {
				int i = order[s], j = order[t];
				if (p[i].distance(p[j]) < TOL) {
					int ri = find(rep, i), rj = find(rep, j);
					rep[Math.max(ri, rj)] = Math.min(ri, rj);
				}
			}
		IdentityHashMap<IGMNode, IGMNode> to = new IdentityHashMap<>();
		for (int i = 0; i < n; i++)
			if (find(rep, i) != i)
				to.put(nodes.get(i), nodes.get(find(rep, i)));
		IdentityHashMap<IGMEdge, IGMEdge> repl = new IdentityHashMap<>();
		for (IGMEdge e : new ArrayList<>(graph.edges())) {
			IGMNode f = to.getOrDefault(e.getFromGMNode(), e.getFromGMNode()), t = to.getOrDefault(e.getToGMNode(), e.getToGMNode());
			if (f == e.getFromGMNode() && t == e.getToGMNode())
				continue;
			remove(graph, e);
			if (f != t) {
				IGMEdge ne = factory.createEdge(f, t);
				graph.addEdges(ne);
				repl.put(e, ne);
			}
		}
		graph.nodes().removeAll(to.keySet());
		removeDuplicateEdges(graph, repl);
		update(edgeMap, repl);
	}

	private static int find(int[] rep, int i) {
		while (rep[i] != i)
			i = rep[i] = rep[rep[i]];
		return i;
	}

	private static void remove(GraphModel graph, IGMEdge e) {
		e.dispose();
		graph.edges().remove(e);
	}

	/** Keeps one of the edges that join the same two nodes. */
	private static void removeDuplicateEdges(GraphModel graph, IdentityHashMap<IGMEdge, IGMEdge> repl) {
		IdentityHashMap<IGMNode, IdentityHashMap<IGMNode, IGMEdge>> seen = new IdentityHashMap<>();
		for (IGMEdge e : new ArrayList<>(graph.edges())) {
			IGMNode a = e.getFromGMNode(), b = e.getToGMNode();
			IGMEdge kept = seen.containsKey(a) ? seen.get(a).get(b) : null;
			if (kept == null && seen.containsKey(b))
				kept = seen.get(b).get(a);
			if (kept != null) {
				remove(graph, e);
				repl.put(e, kept);
			} else
				seen.computeIfAbsent(a, k -> new IdentityHashMap<>()).put(b, e);
		}
	}

	/** Points the map at the replacements. */
	private static void update(Map<C3DBufferGeometry.Edge, IGMEdge> edgeMap, IdentityHashMap<IGMEdge, IGMEdge> repl) {
		if (edgeMap == null)
			return;
		for (Map.Entry<C3DBufferGeometry.Edge, IGMEdge> en : edgeMap.entrySet()) {
			IGMEdge e = en.getValue();
			for (int guard = 0; repl.containsKey(e) && guard < 1000; guard++)
				e = repl.get(e);
			en.setValue(e);
		}
	}

	/**
	 * Splits the edges at their contacts: crossing edges at a new common node, an edge touched by the end of another
	 * (T-junction) at that end node, overlapping edges at each other's end nodes; overlapping pieces are then merged.
	 * A split edge is replaced by its pieces from the factory; edgeMap then points at the last piece.
	 */
	public static void splitOnIntersectionsAdvanced(FastLoopExtractor.INodePositionDelegate positions, GraphModel graph,
		HashMap<IGMEdge, ArrayList<IntersectionDescriptionEdge>> intersections, IGraphFactory factory,
		Map<C3DBufferGeometry.Edge, IGMEdge> edgeMap) {
		IdentityHashMap<IGMEdge, IdentityHashMap<IGMEdge, IGMNode>> crossings = new IdentityHashMap<>();
		List<IGMNode> created = new ArrayList<>();
		IdentityHashMap<IGMEdge, IGMEdge> repl = new IdentityHashMap<>();
		for (IGMEdge e : new ArrayList<>(graph.edges())) {
			List<IntersectionDescriptionEdge> list = intersections.get(e);
			if (list == null)
				continue;
			IGMNode from = e.getFromGMNode(), to = e.getToGMNode();
			Vector3Df a = positions.getPosition(from), b = positions.getPosition(to);
			ArrayList<Object[]> cuts = new ArrayList<>();
			for (IntersectionDescriptionEdge d : list) {
				SegmentSegment3DResult r = d.result;
				switch (r.type) {
				case T_JUNCTION:
					if (d.tNode != from && d.tNode != to)
						cuts.add(new Object[] {r.sc, d.tNode});
					break;
				case NOT_PARALLEL:
					cuts.add(new Object[] {r.sc, crossing(e, d, positions, factory, graph, crossings, created)});
					break;
				case COLINEAR:
				case EQUAL:
					for (IGMNode o : new IGMNode[] {d.other.getFromGMNode(), d.other.getToGMNode()}) {
						Vector3Df q = positions.getPosition(o);
						float t = param(a, b, q);
						if (o != from && o != to && t > 0 && t < 1 && q.distance(a) >= TOL && q.distance(b) >= TOL)
							cuts.add(new Object[] {t, o});
					}
					break;
				default:
				}
			}
			cuts.removeIf(c -> c[1] == from || c[1] == to);
			if (cuts.isEmpty())
				continue;
			cuts.sort(Comparator.comparingDouble(c -> (Float)c[0]));
			remove(graph, e);
			IGMNode prev = from;
			IGMEdge piece = null;
			for (Object[] c : cuts) {
				IGMNode m = (IGMNode)c[1];
				if (m == prev)
					continue;
				piece = factory.createEdge(prev, m);
				graph.addEdges(piece);
				prev = m;
			}
			if (prev != to) {
				piece = factory.createEdge(prev, to);
				graph.addEdges(piece);
			}
			if (piece != null)
				repl.put(e, piece);
		}
		removeDuplicateEdges(graph, repl);
		update(edgeMap, repl);
	}

	/** Parameter of the foot of q on a-b. */
	private static float param(Vector3Df a, Vector3Df b, Vector3Df q) {
		Vector3Df d = b.sub(a);
		float l2 = d.lengthSquared();
		return l2 > 0 ? q.sub(a).dot(d) / l2 : 0;
	}

	/** The node where e and d.other cross: an end node within TOL, a node made before within TOL, or a new one. */
	private static IGMNode crossing(IGMEdge e, IntersectionDescriptionEdge d, FastLoopExtractor.INodePositionDelegate positions,
		IGraphFactory factory, GraphModel graph, IdentityHashMap<IGMEdge, IdentityHashMap<IGMEdge, IGMNode>> crossings,
		List<IGMNode> created) {
		IdentityHashMap<IGMEdge, IGMNode> m = crossings.computeIfAbsent(d.other, k -> new IdentityHashMap<>());
		IGMNode node = m.get(e);
		if (node != null)
			return node;
		Vector3Df p = d.intersectionPosition;
		for (IGMNode c : new IGMNode[] {e.getFromGMNode(), e.getToGMNode(), d.other.getFromGMNode(), d.other.getToGMNode()})
			if (positions.getPosition(c).distance(p) < TOL)
				node = c;
		if (node == null)
			for (IGMNode c : created)
				if (positions.getPosition(c).distance(p) < TOL)
					node = c;
		if (node == null) {
			node = factory.createNode(p);
			graph.addNode(node);
			created.add(node);
		}
		crossings.computeIfAbsent(e, k -> new IdentityHashMap<>()).put(d.other, node);
		return node;
	}
}
