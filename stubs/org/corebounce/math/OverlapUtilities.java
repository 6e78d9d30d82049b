// Stands in for the host application's org.corebounce.math.OverlapUtilities.
package org.corebounce.math;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/** 2D overlap tests. */
public class OverlapUtilities {
	public enum PolyPolyState {
		/** the first polygon contains the second */
		ENCLOSING,
		/** the first polygon lies inside the second */
		INSIDE,
		/** the interiors overlap partly */
		INTERSECT,
		/** the interiors do not overlap */
		DISJOINT
	}

	/** A simple 2D polygon of n vertices. */
	public static class Polygon2D {
		final double[] x, y;

		public Polygon2D(int n) {
			x = new double[n];
			y = new double[n];
		}

		int size() {
			return x.length;
		}
	}

	private static double orient(double ax, double ay, double bx, double by, double cx, double cy) {
		return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
	}

	/** Segments a-b and c-d cross or touch. */
	private static boolean segments(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
		double o1 = orient(ax, ay, bx, by, cx, cy), o2 = orient(ax, ay, bx, by, dx, dy);
		double o3 = orient(cx, cy, dx, dy, ax, ay), o4 = orient(cx, cy, dx, dy, bx, by);
		if (o1 == 0 && o2 == 0 && o3 == 0 && o4 == 0)
			return Math.max(Math.min(ax, bx), Math.min(cx, dx)) <= Math.min(Math.max(ax, bx), Math.max(cx, dx))
				&& Math.max(Math.min(ay, by), Math.min(cy, dy)) <= Math.min(Math.max(ay, by), Math.max(cy, dy));
		return (o1 <= 0 && o2 >= 0 || o1 >= 0 && o2 <= 0) && (o3 <= 0 && o4 >= 0 || o3 >= 0 && o4 <= 0);
	}

	/** Even-odd test; points on the boundary may go either way. */
	private static boolean inside(double[] xs, double[] ys, int n, double px, double py) {
		boolean in = false;
		for (int i = 0, j = n - 1; i < n; j = i++)
			if ((ys[i] > py) != (ys[j] > py) && px < (xs[j] - xs[i]) * (py - ys[i]) / (ys[j] - ys[i]) + xs[i])
				in = !in;
		return in;
	}

	private static boolean onBoundary(Polygon2D p, double px, double py) {
		int n = p.size();
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			if (segments(p.x[i], p.y[i], p.x[j], p.y[j], px, py, px, py))
				return true;
		}
		return false;
	}

	/** The first n vertices of the polygon overlap (or touch) the rectangle. */
	public static boolean polygonRectangle2D(double[] xs, double[] ys, float minX, float minY, float maxX, float maxY, int n) {
		for (int i = 0; i < n; i++)
			if (xs[i] >= minX && xs[i] <= maxX && ys[i] >= minY && ys[i] <= maxY)
				return true;
		if (inside(xs, ys, n, (minX + maxX) / 2.0, (minY + maxY) / 2.0))
			return true;
		double[] rx = {minX, maxX, maxX, minX}, ry = {minY, minY, maxY, maxY};
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			for (int k = 0; k < 4; k++)
				if (segments(xs[i], ys[i], xs[j], ys[j], rx[k], ry[k], rx[(k + 1) % 4], ry[(k + 1) % 4]))
					return true;
		}
		return false;
	}

	/** p strictly inside the triangle a b c (either winding). */
	public static boolean pointTriangle2D(float px, float py, float ax, float ay, float bx, float by, float cx, float cy) {
		double o1 = orient(ax, ay, bx, by, px, py), o2 = orient(bx, by, cx, cy, px, py), o3 = orient(cx, cy, ax, ay, px, py);
		return o1 > 0 && o2 > 0 && o3 > 0 || o1 < 0 && o2 < 0 && o3 < 0;
	}

	/** Segments 1-2 and 3-4 cross or touch. */
	public static boolean lineLine2D(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		return segments(x1, y1, x2, y2, x3, y3, x4, y4);
	}

	/** > 0 when a and b lie on the same side of the line l1-l2, < 0 on opposite sides, 0 when one is on it. */
	public static float sameSide2D(float lx1, float ly1, float lx2, float ly2, float ax, float ay, float bx, float by) {
		return (float)(Math.signum(orient(lx1, ly1, lx2, ly2, ax, ay)) * Math.signum(orient(lx1, ly1, lx2, ly2, bx, by)));
	}

	/** The points transformed by the plane transform, as (x, z). */
	public static Polygon2D convert3Dto2DPolygon(List<Vector3Df> pts, Matrix4x4 planeTransform) {
		Polygon2D p = new Polygon2D(pts.size());
		Vector3D t = new Vector3D();
		for (int i = 0; i < pts.size(); i++) {
			planeTransform.multiply4v(new Vector3D(pts.get(i)), t);
			p.x[i] = t.c[0];
			p.y[i] = t.c[2];
		}
		return p;
	}

	/** The point, transformed by the plane transform, lies inside the polygon (seen along the plane normal). */
	public static boolean pointPolygon3D(Polygon2D poly, Matrix4x4 planeTransform, Vector3Df p) {
		Vector3D t = planeTransform.multiply4v(new Vector3D(p), null);
		return inside(poly.x, poly.y, poly.size(), t.c[0], t.c[2]) || onBoundary(poly, t.c[0], t.c[2]);
	}

	/** The hole is not strictly inside the outer polygon: an edge meets the outer boundary or a vertex is outside or on it. */
	public static boolean holePolygonOverlap2D(Polygon2D outer, Polygon2D hole) {
		int n = outer.size(), m = hole.size();
		for (int i = 0; i < m; i++) {
			if (!inside(outer.x, outer.y, n, hole.x[i], hole.y[i]) || onBoundary(outer, hole.x[i], hole.y[i]))
				return true;
			int i2 = (i + 1) % m;
			for (int j = 0; j < n; j++) {
				int j2 = (j + 1) % n;
				if (segments(hole.x[i], hole.y[i], hole.x[i2], hole.y[i2], outer.x[j], outer.y[j], outer.x[j2], outer.y[j2]))
					return true;
			}
		}
		return false;
	}

	public static boolean polygonsHaveCloseVertices2D(Polygon2D a, Polygon2D b, float maxDistSq) {
		for (int i = 0; i < a.size(); i++)
			for (int j = 0; j < b.size(); j++) {
				double dx = a.x[i] - b.x[j], dy = a.y[i] - b.y[j];
				if (dx * dx + dy * dy < maxDistSq)
					return true;
			}
		return false;
	}

	private static final GeometryFactory GF = new GeometryFactory();

	private static Geometry jts(Polygon2D p) {
		int n = p.size();
		if (n < 3)
			return GF.createPolygon();
		Coordinate[] c = new Coordinate[n + 1];
		for (int i = 0; i <= n; i++)
			c[i] = new Coordinate(p.x[i % n], p.y[i % n]);
		Geometry g = GF.createPolygon(c);
		return g.isValid() ? g : g.buffer(0);
	}

	/** How the areas of a and b relate; boundaries within a small tolerance count as shared. */
	public static PolyPolyState polygonPolygonRelState2D(Polygon2D a, Polygon2D b) {
		Geometry ga = jts(a), gb = jts(b);
		if (ga.isEmpty() || gb.isEmpty())
			return PolyPolyState.DISJOINT;
		double tol = 1e-4 * Math.max(1, Math.max(ga.getEnvelopeInternal().getDiameter(), gb.getEnvelopeInternal().getDiameter()));
		if (ga.buffer(tol).covers(gb))
			return PolyPolyState.ENCLOSING;
		if (gb.buffer(tol).covers(ga))
			return PolyPolyState.INSIDE;
		return ga.intersection(gb).getArea() > tol * tol ? PolyPolyState.INTERSECT : PolyPolyState.DISJOINT;
	}
}
