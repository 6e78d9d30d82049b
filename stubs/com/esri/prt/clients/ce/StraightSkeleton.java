// Stands in for the host geometry engine's straight skeleton (helper of ThreadSafeDomain.computeSkeleton).
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Straight skeleton of a simple polygon by simulating its wavefront. Every edge moves inwards at unit speed and the
 * vertices slide along the bisectors; at each event (an edge shrinks to nothing, a vertex reaches an edge or another
 * vertex) coincident vertices are merged, pinched loops are split and loops of two vertices close into a ridge. Each
 * vertex leaves an arc between the faces of its two edges; the face of an input edge is the chain of its arcs.
 * Works on a math-CCW polygon (interior on the left); the caller mirrors a clockwise one.
 */
final class StraightSkeleton {
	static final class Node {
		final double x, y;

		Node(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	private static final class Vtx {
		Vtx prev, next;
		int in, out;
		Node node;
		double t0, vx, vy;
		boolean alive = true, convex;
		int mark;

		double x(double t) {
			return t == t0 ? node.x : node.x + vx * (t - t0);
		}

		double y(double t) {
			return t == t0 ? node.y : node.y + vy * (t - t0);
		}
	}

	final int n;
	final Node[] corners;
	/** Arcs (node pairs) bounding the face of each edge. */
	final List<List<Node[]>> arcs = new ArrayList<>();
	// per edge k: direction, inward normal and offset: nx*x + ny*y = c + t at time t
	private final double[] dx, dy, nx, ny, c;
	private final List<Vtx> verts = new ArrayList<>();
	private final List<Node> stepNodes = new ArrayList<>();
	private final double eps;
	private double time;
	private int stamp;

	StraightSkeleton(double[] px, double[] py, double eps) {
		n = px.length;
		this.eps = eps;
		dx = new double[n];
		dy = new double[n];
		nx = new double[n];
		ny = new double[n];
		c = new double[n];
		corners = new Node[n];
		for (int k = 0; k < n; k++) {
			int k1 = (k + 1) % n;
			double ex = px[k1] - px[k], ey = py[k1] - py[k], len = Math.hypot(ex, ey);
			dx[k] = ex / len;
			dy[k] = ey / len;
			nx[k] = -dy[k];
			ny[k] = dx[k];
			c[k] = nx[k] * px[k] + ny[k] * py[k];
			corners[k] = new Node(px[k], py[k]);
			arcs.add(new ArrayList<>());
		}
		Vtx first = null, last = null;
		for (int k = 0; k < n; k++) {
			Vtx v = vertex((k + n - 1) % n, k, corners[k]);
			if (first == null)
				first = v;
			else
				link(last, v);
			last = v;
		}
		link(last, first);
	}

	/** Runs the wavefront to its end; false when it fails (degenerate input). */
	boolean run() {
		int stalls = 0;
		for (int guard = 0; guard < 50 * n + 500; guard++) {
			int r = resolve();
			if (r < 0)
				return false;
			stalls = r == 0 && guard > 0 ? stalls + 1 : 0;
			if (stalls > 2)
				return false;
			List<Vtx> loops = loops();
			if (loops.isEmpty())
				return true;
			double best = Double.POSITIVE_INFINITY;
			for (Vtx h : loops) {
				Vtx a = h;
				do {
					best = Math.min(best, edgeEvent(a));
					// only reflex (and straight) vertices run into other edges
					for (Vtx e = a.next; e != a.prev && !a.convex; e = e.next)
						best = Math.min(best, splitEvent(a, e, best));
					a = a.next;
				} while (a != h);
			}
			if (best == Double.POSITIVE_INFINITY)
				return false;
			time = Math.max(time, best);
		}
		return false;
	}

	/** Time at which the edge leaving a shrinks to nothing. */
	private double edgeEvent(Vtx a) {
		double r = (a.next.vx - a.vx) * dx[a.out] + (a.next.vy - a.vy) * dy[a.out];
		return r < -1e-12 ? time + Math.max(span(a), 0) / -r : Double.POSITIVE_INFINITY;
	}

	/** Time at which vertex v reaches the edge leaving a (not next to v), if before best. */
	private double splitEvent(Vtx v, Vtx a, double best) {
		int e = a.out;
		double dist = nx[e] * v.x(time) + ny[e] * v.y(time) - c[e] - time;
		double rate = 1 - (nx[e] * v.vx + ny[e] * v.vy);
		if (rate <= 1e-12 || dist < -eps)
			return Double.POSITIVE_INFINITY;
		double t = time + Math.max(dist, 0) / rate;
		if (t >= best)
			return Double.POSITIVE_INFINITY;
		double hx = v.x(t), hy = v.y(t);
		double s0 = (hx - a.x(t)) * dx[e] + (hy - a.y(t)) * dy[e];
		double s1 = (a.next.x(t) - hx) * dx[e] + (a.next.y(t) - hy) * dy[e];
		return s0 >= -eps && s1 >= -eps ? t : Double.POSITIVE_INFINITY;
	}

	/**
	 * Applies all changes due at the current time: closes loops of up to two vertices, merges neighbours that meet,
	 * splits loops where a vertex meets another vertex or an edge. Returns -1 on failure, else whether anything changed.
	 */
	private int resolve() {
		stepNodes.clear();
		int changed = 0;
		scan: while (true) {
			for (Vtx h : loops()) {
				List<Vtx> l = loop(h);
				int m = l.size();
				if (m <= 2 || speck(l)) {
					close(l);
					changed = 1;
					continue scan;
				}
				for (Vtx a : l)
					if (near(a, a.next) || span(a) <= eps) {
						merge(a);
						changed = 1;
						continue scan;
					}
				for (int i = 0; i < m; i++)
					for (int j = i + 2; j < m - (i == 0 ? 1 : 0); j++)
						if (near(l.get(i), l.get(j))) {
							pinch(l.get(i), l.get(j));
							changed = 1;
							continue scan;
						}
				for (Vtx v : l)
					for (Vtx a = v.next; a != v.prev; a = a.next)
						if (gap(v, a) <= eps) {
							split(v, a);
							changed = 1;
							continue scan;
						}
				if (thin(l)) {
					// a sliver as wide as the tolerance (left by snapping): split at its narrowest place until it closes
					Vtx bv = null, ba = null;
					double best = Double.POSITIVE_INFINITY;
					for (Vtx v : l)
						for (Vtx a = v.next; a != v.prev; a = a.next)
							if (gap(v, a) < best) {
								best = gap(v, a);
								bv = v;
								ba = a;
							}
					if (bv == null)
						return -1;
					split(bv, ba);
					changed = 1;
					continue scan;
				}
			}
			break;
		}
		for (Vtx v : verts)
			if (v.alive && !(Double.isFinite(v.vx) && Double.isFinite(v.vy)))
				return -1;
		return changed;
	}

	/** Length of the edge leaving a, negative when its ends have passed each other. */
	private double span(Vtx a) {
		return (a.next.x(time) - a.x(time)) * dx[a.out] + (a.next.y(time) - a.y(time)) * dy[a.out];
	}

	private boolean near(Vtx a, Vtx b) {
		return Math.abs(a.x(time) - b.x(time)) <= eps && Math.abs(a.y(time) - b.y(time)) <= eps;
	}

	/** Distance of v from the edge leaving a, infinite when v is beside the edge. */
	private double gap(Vtx v, Vtx a) {
		int e = a.out;
		double px = v.x(time), py = v.y(time);
		if ((px - a.x(time)) * dx[e] + (py - a.y(time)) * dy[e] <= -eps
				|| (a.next.x(time) - px) * dx[e] + (a.next.y(time) - py) * dy[e] <= -eps)
			return Double.POSITIVE_INFINITY;
		return Math.abs(nx[e] * px + ny[e] * py - c[e] - time);
	}

	/** Area at most the tolerance times the perimeter. */
	private boolean thin(List<Vtx> l) {
		double area = 0, len = 0;
		for (Vtx v : l) {
			double x0 = v.x(time), y0 = v.y(time), x1 = v.next.x(time), y1 = v.next.y(time);
			area += (x0 * y1 - x1 * y0) / 2;
			len += Math.hypot(x1 - x0, y1 - y0);
		}
		return area <= eps * len;
	}

	/** a and a.next meet: one vertex replaces both. */
	private void merge(Vtx a) {
		Vtx b = a.next;
		Node nd = nodeAt(a);
		end(a, nd);
		end(b, nd);
		Vtx m = vertex(a.in, b.out, nd);
		link(a.prev, m);
		link(m, b.next);
	}

	/** Non-neighbours v and w meet: the loop splits into two, each with a new vertex there. */
	private void pinch(Vtx v, Vtx w) {
		Node nd = nodeAt(v);
		end(v, nd);
		end(w, nd);
		Vtx x1 = vertex(w.in, v.out, nd), x2 = vertex(v.in, w.out, nd);
		link(w.prev, x1);
		link(x1, v.next);
		link(v.prev, x2);
		link(x2, w.next);
	}

	/** v reaches the edge leaving a: the loop splits there. */
	private void split(Vtx v, Vtx a) {
		Vtx b = a.next;
		Node nd = nodeAt(v);
		end(v, nd);
		Vtx v1 = vertex(v.in, a.out, nd), v2 = vertex(a.out, v.out, nd);
		link(v.prev, v1);
		link(v1, b);
		link(a, v2);
		link(v2, v.next);
	}

	/** A loop without area ends: two vertices are joined by a ridge, more (a speck within the tolerance) meet in one node. */
	private void close(List<Vtx> l) {
		Node c = null;
		if (l.size() > 2) {
			double x = 0, y = 0;
			for (Vtx v : l) {
				x += v.x(time) / l.size();
				y += v.y(time) / l.size();
			}
			stepNodes.add(c = new Node(x, y));
		}
		Node[] nd = new Node[l.size()];
		for (int i = 0; i < nd.length; i++) {
			Vtx v = l.get(i);
			nd[i] = c != null ? c : v.t0 == time ? v.node : nodeAt(v);
			end(v, nd[i]);
		}
		if (nd.length == 2)
			arc(nd[0], nd[1], l.get(0).out, l.get(1).out);
	}

	private boolean speck(List<Vtx> l) {
		double x0 = Double.MAX_VALUE, y0 = x0, x1 = -x0, y1 = -x0;
		for (Vtx v : l) {
			x0 = Math.min(x0, v.x(time));
			x1 = Math.max(x1, v.x(time));
			y0 = Math.min(y0, v.y(time));
			y1 = Math.max(y1, v.y(time));
		}
		return x1 - x0 <= 4 * eps && y1 - y0 <= 4 * eps;
	}

	private void end(Vtx v, Node nd) {
		arc(v.node, nd, v.in, v.out);
		v.alive = false;
	}

	private void arc(Node a, Node b, int f, int g) {
		if (a == b)
			return;
		Node[] arc = { a, b };
		arcs.get(f).add(arc);
		if (g != f)
			arcs.get(g).add(arc);
	}

	private Node nodeAt(Vtx v) {
		double x = v.x(time), y = v.y(time);
		for (Node s : stepNodes)
			if (Math.abs(s.x - x) <= eps && Math.abs(s.y - y) <= eps)
				return s;
		Node s = new Node(x, y);
		stepNodes.add(s);
		return s;
	}

	/** New vertex between edges in and out at node nd; its velocity is NaN when the edges run back on each other. */
	private Vtx vertex(int in, int out, Node nd) {
		Vtx v = new Vtx();
		v.in = in;
		v.out = out;
		v.node = nd;
		v.t0 = time;
		// on both offset lines: n(in).v = n(out).v = 1; the second form is the precise one for sharp corners
		double dot = dx[in] * dx[out] + dy[in] * dy[out], cr = dx[in] * dy[out] - dy[in] * dx[out];
		v.vx = dot >= 0 ? (nx[in] + nx[out]) / (1 + dot) : Math.abs(cr) > 1e-11 ? (dx[out] - dx[in]) / cr : Double.NaN;
		v.vy = dot >= 0 ? (ny[in] + ny[out]) / (1 + dot) : Math.abs(cr) > 1e-11 ? (dy[out] - dy[in]) / cr : Double.NaN;
		v.convex = cr > 1e-6;
		verts.add(v);
		return v;
	}

	private static void link(Vtx a, Vtx b) {
		a.next = b;
		b.prev = a;
	}

	private List<Vtx> loops() {
		stamp++;
		List<Vtx> ret = new ArrayList<>();
		for (Vtx v : verts) {
			if (!v.alive || v.mark == stamp)
				continue;
			ret.add(v);
			Vtx a = v;
			do {
				a.mark = stamp;
				a = a.next;
			} while (a != v);
		}
		return ret;
	}

	private static List<Vtx> loop(Vtx h) {
		List<Vtx> l = new ArrayList<>();
		Vtx a = h;
		do {
			l.add(a);
			a = a.next;
		} while (a != h);
		return l;
	}

	/**
	 * Chains the arcs of the face of edge k from the end of the edge back to its start; ids map nodes to output points
	 * (nodes closer than the tolerance are one). Returns the point ids, or null when they do not form one path.
	 */
	int[] face(int k, Map<Node, Integer> ids) {
		// an arc twice in one face (a sliver closed by rounding) cancels out
		Map<Long, Integer> pairs = new HashMap<>();
		for (Node[] a : arcs.get(k)) {
			int p = ids.get(a[0]), q = ids.get(a[1]);
			if (p != q)
				pairs.merge((long) Math.min(p, q) << 32 | Math.max(p, q), 1, Integer::sum);
		}
		Map<Integer, List<Integer>> adj = new HashMap<>();
		int count = 0;
		for (Map.Entry<Long, Integer> e : pairs.entrySet()) {
			if (e.getValue() % 2 == 0)
				continue;
			int p = (int) (e.getKey() >> 32), q = (int) (long) e.getKey();
			adj.computeIfAbsent(p, x -> new ArrayList<>()).add(q);
			adj.computeIfAbsent(q, x -> new ArrayList<>()).add(p);
			count++;
		}
		int start = ids.get(corners[(k + 1) % n]), end = ids.get(corners[k]);
		List<Integer> path = new ArrayList<>();
		int prev = -1, cur = start;
		path.add(cur);
		while (cur != end) {
			List<Integer> nb = adj.get(cur);
			if (nb == null || nb.size() != (cur == start ? 1 : 2) || path.size() > count + 1)
				return null;
			int nxt = nb.get(0).intValue() == prev ? nb.get(1) : nb.get(0);
			prev = cur;
			cur = nxt;
			path.add(cur);
		}
		List<Integer> nb = adj.get(end);
		if (path.size() != count + 1 || nb == null || nb.size() != 1)
			return null;
		int[] ret = new int[path.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = path.get(i);
		return ret;
	}
}
