// Stands in for the host application's com.esri.prt.clients.ce.ThreadSafeDomain.
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

/** Polygon operations of the geometry engine on xyz rings in the xz plane (y is ignored). */
public class ThreadSafeDomain {

	/**
	 * The ring offset inwards by distance with mitred corners, as xyz triples (y = 0) wound like the input; the largest
	 * ring if the offset falls apart, null if it vanishes or the input is not a simple polygon.
	 */
	public static float[] computeOffset(float distance, float[] ringXYZ) {
		int n = ringXYZ.length / 3;
		if (n < 3)
			return null;
		try {
			Coordinate[] cs = new Coordinate[n + 1];
			for (int i = 0; i <= n; i++)
				cs[i] = new Coordinate(ringXYZ[3 * (i % n)], ringXYZ[3 * (i % n) + 2]);
			Polygon poly = new GeometryFactory().createPolygon(cs);
			if (!poly.isValid())
				return null;
			BufferParameters bp = new BufferParameters();
			bp.setJoinStyle(BufferParameters.JOIN_MITRE);
			bp.setMitreLimit(1000);
			bp.setSimplifyFactor(0);
			Geometry g = BufferOp.bufferOp(poly, -distance, bp);
			Polygon best = null;
			for (int i = 0; i < g.getNumGeometries(); i++)
				if (g.getGeometryN(i) instanceof Polygon p && !p.isEmpty() && (best == null || p.getArea() > best.getArea()))
					best = p;
			if (best == null)
				return null;
			Coordinate[] r = best.getExteriorRing().getCoordinates();
			boolean same = Orientation.isCCW(r) == Orientation.isCCW(cs);
			int m = r.length - 1;
			float[] ret = new float[3 * m];
			for (int i = 0; i < m; i++) {
				Coordinate q = r[same ? i : m - 1 - i];
				ret[3 * i] = (float) q.x;
				ret[3 * i + 2] = (float) q.y;
			}
			return ret;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The straight skeleton of a simple polygon: one run of xyz triples per input edge, each ended by
	 * POSITIVE_INFINITY, edge vc-1 first, then vc-2 down to 0. The run of edge j is v(j+1), the skeleton nodes of its
	 * face, v(j): wound like the input, ending with the edge itself. Input points are copied, a node shared by faces
	 * has the same floats in each; an edge of zero length gets the run v(j+1), v(j). Null when the input is not a
	 * simple polygon or the skeleton fails.
	 */
	public static float[] computeSkeleton(float[] ringXYZ) {
		try {
			return skeleton(ringXYZ);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static float[] skeleton(float[] p) {
		int vc = p.length / 3, n = 0;
		if (vc < 3)
			return null;
		int[] kept = new int[vc], edge = new int[vc];
		for (int j = 0; j < vc; j++) {
			int j1 = (j + 1) % vc;
			if (!Float.isFinite(p[3 * j]) || !Float.isFinite(p[3 * j + 2]))
				return null;
			edge[j] = -1;
			if (p[3 * j] != p[3 * j1] || p[3 * j + 2] != p[3 * j1 + 2]) {
				edge[j] = n;
				kept[n++] = j;
			}
		}
		if (n < 3)
			return null;
		double area2 = 0, size = 0, ext = 0;
		for (int k = 0; k < n; k++) {
			int a = 3 * kept[k], b = 3 * kept[(k + 1) % n];
			area2 += (double) p[a] * p[b + 2] - (double) p[b] * p[a + 2];
			size = Math.max(size, Math.max(Math.abs(p[a]), Math.abs(p[a + 2])));
			ext = Math.max(ext, Math.max(Math.abs(p[a] - p[3 * kept[0]]), Math.abs(p[a + 2] - p[3 * kept[0] + 2])));
		}
		if (area2 == 0)
			return null;
		// work math-CCW: mirror z of a clockwise ring (exact, undone on output)
		double sgn = Math.signum(area2);
		double[] px = new double[n], py = new double[n];
		for (int k = 0; k < n; k++) {
			px[k] = p[3 * kept[k]];
			py[k] = sgn * p[3 * kept[k] + 2];
		}
		if (!simple(px, py))
			return null;
		// tolerances relative to the coordinates, tried in turn until the skeleton passes valid(); nodes are merged
		// by at most 1e-4 of the polygon's size (or a few float steps)
		double cap = Math.max(1e-4 * ext, 16 * Math.ulp((float) size));
		for (double rel : new double[] { 1e-7, 1e-6, 1e-8, 3e-7, 3e-6, 1e-5 }) {
			StraightSkeleton sk = new StraightSkeleton(px, py, rel * size);
			if (sk.run())
				for (double tol = 4 * rel * size; tol <= cap || tol == 4 * rel * size; tol *= 10) {
					float[] ret = output(p, kept, edge, sgn, sk, tol, 4 * tol + 8 * Math.ulp((float) size));
					if (ret != null)
						return ret;
				}
		}
		return null;
	}

	/** The runs of the skeleton with nodes closer than tol made one point; null if they are not valid() with slack. */
	private static float[] output(float[] p, int[] kept, int[] edge, double sgn, StraightSkeleton sk, double tol, double slack) {
		int vc = p.length / 3, n = sk.n;
		// points: corners first; a cluster of nodes within tol (transitively) is one point, placed on the corner among
		// them or else at their mean
		List<StraightSkeleton.Node> nodes = new ArrayList<>(Arrays.asList(sk.corners));
		Map<StraightSkeleton.Node, Integer> ids = new HashMap<>();
		for (int k = 0; k < n; k++)
			ids.put(sk.corners[k], k);
		for (List<StraightSkeleton.Node[]> l : sk.arcs)
			for (StraightSkeleton.Node[] arc : l)
				for (StraightSkeleton.Node nd : arc)
					if (ids.putIfAbsent(nd, nodes.size()) == null)
						nodes.add(nd);
		int m = nodes.size();
		float[] pts = new float[3 * m];
		int[] root = new int[m];
		Map<Long, List<Integer>> grid = new HashMap<>();
		for (int i = 0; i < m; i++) {
			StraightSkeleton.Node nd = nodes.get(i);
			pts[3 * i] = i < n ? p[3 * kept[i]] : (float) nd.x;
			pts[3 * i + 1] = i < n ? p[3 * kept[i] + 1] : 0;
			pts[3 * i + 2] = i < n ? p[3 * kept[i] + 2] : (float) (sgn * nd.y);
			root[i] = i;
			long gx = (long) Math.floor(pts[3 * i] / tol), gz = (long) Math.floor(pts[3 * i + 2] / tol);
			for (long cx = gx - 1; cx <= gx + 1; cx++)
				for (long cz = gz - 1; cz <= gz + 1; cz++)
					for (int q : grid.getOrDefault(cx << 32 ^ cz, List.of())) {
						// a cluster's root is its least index, so a corner when it has one; two corners stay apart
						int r = find(root, q), s = find(root, i);
						if (r != s && Math.max(r, s) >= n
								&& Math.max(Math.abs(pts[3 * i] - pts[3 * q]), Math.abs(pts[3 * i + 2] - pts[3 * q + 2])) <= tol)
							root[Math.max(r, s)] = Math.min(r, s);
					}
			grid.computeIfAbsent(gx << 32 ^ gz, c -> new ArrayList<>()).add(i);
		}
		double[] sum = new double[3 * m];
		for (int i = n; i < m; i++) {
			int r = find(root, i);
			sum[3 * r] += pts[3 * i];
			sum[3 * r + 1] += pts[3 * i + 2];
			sum[3 * r + 2]++;
		}
		for (int i = n; i < m; i++)
			if (sum[3 * i + 2] > 1) {
				pts[3 * i] = (float) (sum[3 * i] / sum[3 * i + 2]);
				pts[3 * i + 2] = (float) (sum[3 * i + 1] / sum[3 * i + 2]);
			}
		for (StraightSkeleton.Node nd : nodes)
			ids.put(nd, find(root, ids.get(nd)));
		int[][] faces = new int[n][];
		for (int k = 0; k < n; k++)
			if ((faces[k] = sk.face(k, ids)) == null)
				return null;
		if (!valid(faces, pts, sgn, slack))
			return null;

		int len = vc;
		for (int j = 0; j < vc; j++)
			len += edge[j] < 0 ? 6 : 3 * faces[edge[j]].length;
		float[] ret = new float[len];
		int at = 0;
		for (int f = 0; f < vc; f++) {
			int j = vc - 1 - f, k = edge[j];
			if (k < 0) {
				System.arraycopy(p, 3 * ((j + 1) % vc), ret, at, 3);
				System.arraycopy(p, 3 * j, ret, at + 3, 3);
				at += 6;
			} else
				for (int id : faces[k]) {
					System.arraycopy(pts, 3 * id, ret, at, 3);
					at += 3;
				}
			ret[at++] = Float.POSITIVE_INFINITY;
		}
		return ret;
	}

	/** No two edges meet except neighbours at their common corner, and no corner turns back. */
	private static boolean simple(double[] x, double[] y) {
		int n = x.length;
		for (int i = 0; i < n; i++) {
			int i1 = (i + 1) % n, i2 = (i + 2) % n;
			double cr = (x[i1] - x[i]) * (y[i2] - y[i1]) - (y[i1] - y[i]) * (x[i2] - x[i1]);
			double dot = (x[i1] - x[i]) * (x[i2] - x[i1]) + (y[i1] - y[i]) * (y[i2] - y[i1]);
			if (cr == 0 && dot < 0)
				return false;
			for (int j = i + 2; j < n - (i == 0 ? 1 : 0); j++) {
				int j1 = (j + 1) % n;
				double d1 = orient(x, y, i, i1, j), d2 = orient(x, y, i, i1, j1);
				double d3 = orient(x, y, j, j1, i), d4 = orient(x, y, j, j1, i1);
				if (d1 * d2 > 0 || d3 * d4 > 0)
					continue;
				if (d1 != 0 || d2 != 0 || d3 != 0 || d4 != 0)
					return false;
				// collinear: disjoint unless the projections overlap
				double ex = x[i1] - x[i], ey = y[i1] - y[i];
				double s0 = (x[j] - x[i]) * ex + (y[j] - y[i]) * ey, s1 = (x[j1] - x[i]) * ex + (y[j1] - y[i]) * ey;
				double l = ex * ex + ey * ey;
				if (Math.max(s0, s1) >= 0 && Math.min(s0, s1) <= l)
					return false;
			}
		}
		return true;
	}

	private static int find(int[] root, int i) {
		while (root[i] != i)
			i = root[i] = root[root[i]];
		return i;
	}

	private static double orient(double[] x, double[] y, int a, int b, int c) {
		return (x[b] - x[a]) * (y[c] - y[a]) - (y[b] - y[a]) * (x[c] - x[a]);
	}

	/**
	 * Every face is simple with positive area, every skeleton edge is met once by its reverse in another face, and every
	 * node is equally far (within slack) from the lines of its faces and no farther from them than from the outline.
	 */
	private static boolean valid(int[][] faces, float[] pts, double sgn, double slack) {
		int n = faces.length;
		Map<Long, Integer> half = new HashMap<>();
		Map<Integer, double[]> time = new HashMap<>();
		for (int k = 0; k < n; k++) {
			int[] f = faces[k];
			double a = 0, ex = pts[3 * ((k + 1) % n)] - pts[3 * k], ez = pts[3 * ((k + 1) % n) + 2] - pts[3 * k + 2];
			double[] x = new double[f.length], z = new double[f.length];
			for (int i = 0; i < f.length; i++) {
				int p = f[i], q = f[(i + 1) % f.length];
				x[i] = pts[3 * p];
				z[i] = pts[3 * p + 2];
				a += x[i] * pts[3 * q + 2] - pts[3 * q] * z[i];
				if (i + 1 < f.length && half.merge((long) p << 32 | q, 1, Integer::sum) > 1)
					return false;
				double d = Math.abs(ex * (z[i] - pts[3 * k + 2]) - ez * (x[i] - pts[3 * k])) / Math.hypot(ex, ez);
				double[] t = time.computeIfAbsent(p, c -> new double[] { d, d });
				t[0] = Math.min(t[0], d);
				t[1] = Math.max(t[1], d);
			}
			if (!(sgn * a > 0) || !simple(x, z))
				return false;
		}
		for (long e : half.keySet())
			if (!half.containsKey(e << 32 | e >>> 32))
				return false;
		for (Map.Entry<Integer, double[]> e : time.entrySet()) {
			int p = e.getKey();
			double[] t = e.getValue();
			if (p < n)
				continue;
			if (t[1] - t[0] > slack)
				return false;
			for (int k = 0; k < n; k++) {
				int k1 = (k + 1) % n;
				double ex = pts[3 * k1] - pts[3 * k], ez = pts[3 * k1 + 2] - pts[3 * k + 2];
				double x = pts[3 * p] - pts[3 * k], z = pts[3 * p + 2] - pts[3 * k + 2];
				double u = Math.max(0, Math.min(1, (x * ex + z * ez) / (ex * ex + ez * ez)));
				if (t[1] > Math.hypot(x - u * ex, z - u * ez) + slack)
					return false;
			}
		}
		return true;
	}
}
