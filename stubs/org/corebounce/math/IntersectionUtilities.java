// Stands in for the host application's org.corebounce.math.IntersectionUtilities.
package org.corebounce.math;

/**
 * Intersections of lines, segments and planes. Result arguments are filled, or created when null, and returned.
 * Planes given by normal and float are n.x = d, except rayPlane, which takes n.x + d = 0.
 */
public class IntersectionUtilities {
	static final float DEFAULT_EPS = 1e-3f;

	public static class LineLine2DResult {
		public enum Type {
			INTERSECTING, NOT_INTERSECTING, PARALLEL, COLINEAR
		}

		public Type type = Type.NOT_INTERSECTING;
		/** Parameters of the crossing on the first and the second segment. */
		public double s, t;
	}

	public static class LineLine3DResult {
		public enum Type {
			NOT_PARALLEL, PARALLEL
		}

		public Type type = Type.PARALLEL;
		/** Closest points on the first and on the second line. */
		public final Vector3Df pointA = new Vector3Df(), pointB = new Vector3Df();
		public float distance;

		public Vector3Df getMidPoint(Vector3Df dest) {
			return pointA.add(pointB, dest).mulEq(0.5f);
		}
	}

	public static class PlanePlane3DResult {
		public enum Type {
			INTERSECTING, PARALLEL, COINCIDE
		}

		public Type type = Type.PARALLEL;
		/** Unit direction of the common line and a point on it (INTERSECTING only). */
		public Vector3Df direction = new Vector3Df(), intersectionPoint = new Vector3Df();
	}

	public static class RayPlane3DResult {
		public enum Type {
			INTERSECTING, PARALLEL
		}

		public Type type = Type.PARALLEL;
		public Vector3Df point = new Vector3Df();
	}

	public static class SegmentPlane3DResult {
		public enum Type {
			INTERSECTING, NOT_INTERSECTING, PARALLEL
		}

		public Type type = Type.NOT_INTERSECTING;
		public Vector3Df point = new Vector3Df();
	}

	/**
	 * Closest points P = p0 + sc (p1 - p0) and Q = q0 + tc (q1 - q0) of two segments and how they meet: EQUAL (same end
	 * points), COLINEAR (on one line), PARALLEL, SHARED_VERTEX (P and Q are end points of both), T_JUNCTION (an end point
	 * of one, tJunctionVec, on the inside of the other) or NOT_PARALLEL (any other case, touching or not).
	 */
	public static class SegmentSegment3DResult {
		public enum Type {
			NOT_PARALLEL, PARALLEL, COLINEAR, EQUAL, SHARED_VERTEX, T_JUNCTION
		}

		public Type type = Type.PARALLEL;
		public float sc, tc, distance = Float.MAX_VALUE;
		public final Vector3Df pointA = new Vector3Df(), pointB = new Vector3Df();
		/** For T_JUNCTION: the very end point object (p0, p1, q0 or q1) that lies on the other segment. */
		public Vector3Df tJunctionVec;
		/** For COLINEAR: length of the common part. */
		public float overlap;

		public boolean isBelowTreshhold(float eps) {
			return distance < eps;
		}

		public boolean isBelowTreshhold() {
			return isBelowTreshhold(DEFAULT_EPS);
		}

		public Vector3Df getMidPoint(Vector3Df dest) {
			return pointA.add(pointB, dest).mulEq(0.5f);
		}

		/** Crossing or overlap, not counting a shared vertex or a T-junction. */
		public boolean isIntersectingIgnoreSharedTvert() {
			if (!isBelowTreshhold())
				return false;
			switch (type) {
			case NOT_PARALLEL:
			case EQUAL:
				return true;
			case COLINEAR:
				return overlap > DEFAULT_EPS;
			default:
				return false;
			}
		}
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] sub(Vector3Df a, Vector3Df b) {
		return new double[] {(double)a.c[0] - b.c[0], (double)a.c[1] - b.c[1], (double)a.c[2] - b.c[2]};
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	private static double[] d(Vector3Df v) {
		return new double[] {v.c[0], v.c[1], v.c[2]};
	}

	private static Vector3Df at(Vector3Df o, double[] dir, double t, Vector3Df dest) {
		return (dest == null ? new Vector3Df() : dest).set((float)(o.c[0] + t * dir[0]), (float)(o.c[1] + t * dir[1]),
			(float)(o.c[2] + t * dir[2]));
	}

	private static double clamp01(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	/** Absolute tolerance for coordinates of the given points (grows with their magnitude). */
	private static float tol(Vector3Df... pts) {
		float m = 0;
		for (Vector3Df p : pts)
			for (float v : p.c)
				m = Math.max(m, Math.abs(v));
		return Math.max(1e-4f, m * 1e-6f);
	}

	public static SegmentSegment3DResult segmentSegment3D(Vector3Df p0, Vector3Df p1, Vector3Df q0, Vector3Df q1,
		SegmentSegment3DResult res) {
		return segmentSegment3D(p0, p1, q0, q1, false, false, res);
	}

	/** As above; lineA / lineB: treat that segment as the unbounded line through its two points. */
	public static SegmentSegment3DResult segmentSegment3D(Vector3Df p0, Vector3Df p1, Vector3Df q0, Vector3Df q1, boolean lineA,
		boolean lineB, SegmentSegment3DResult res) {
		if (res == null)
			res = new SegmentSegment3DResult();
		res.tJunctionVec = null;
		res.overlap = 0;
		float tol = tol(p0, p1, q0, q1);
		double[] u = sub(p1, p0), v = sub(q1, q0), r = sub(p0, q0);
		double a = dot(u, u), b = dot(u, v), e = dot(v, v), c = dot(u, r), f = dot(v, r);
		double denom = a * e - b * b;
		double s, t;
		boolean parallel = a > 0 && e > 0 && denom <= 1e-10 * a * e;
		if (a <= 0 && e <= 0) {
			s = t = 0;
		} else if (a <= 0) {
			s = 0;
			t = lineB ? f / e : clamp01(f / e);
		} else if (e <= 0) {
			t = 0;
			s = lineA ? -c / a : clamp01(-c / a);
		} else if (parallel) {
			if (lineA || lineB) {
				t = lineB ? 0 : 0.5;
				s = lineA ? (b * t - c) / a : 0.5;
				t = lineB ? (b * s + f) / e : t;
			} else {
				// q0, q1 in the parameter of the first segment; take the middle of the common part
				double t0 = -c / a, t1 = (b - c) / a;
				double lo = Math.min(t0, t1), hi = Math.max(t0, t1), from = Math.max(0, lo), to = Math.min(1, hi);
				s = from <= to ? (from + to) / 2 : lo > 1 ? 1 : 0;
				t = clamp01((b * s + f) / e);
				res.overlap = (float)(Math.max(0, to - from) * Math.sqrt(a));
			}
		} else {
			s = (b * f - c * e) / denom;
			if (!lineA)
				s = clamp01(s);
			t = (b * s + f) / e;
			if (!lineB && (t < 0 || t > 1)) {
				t = clamp01(t);
				s = (b * t - c) / a;
				if (!lineA)
					s = clamp01(s);
			}
		}
		res.sc = (float)s;
		res.tc = (float)t;
		at(p0, u, s, res.pointA);
		at(q0, v, t, res.pointB);
		res.distance = res.pointA.distance(res.pointB);
		if (parallel) {
			double[] x = cross(u, r);
			double lineDist = Math.sqrt(dot(x, x) / a);
			if (lineDist >= tol)
				res.type = SegmentSegment3DResult.Type.PARALLEL;
			else if (p0.distance(q0) < tol && p1.distance(q1) < tol || p0.distance(q1) < tol && p1.distance(q0) < tol)
				res.type = SegmentSegment3DResult.Type.EQUAL;
			else
				res.type = SegmentSegment3DResult.Type.COLINEAR;
			return res;
		}
		res.type = SegmentSegment3DResult.Type.NOT_PARALLEL;
		if (res.distance < tol) {
			Vector3Df endA = lineA ? null : res.pointA.distance(p0) < tol ? p0 : res.pointA.distance(p1) < tol ? p1 : null;
			Vector3Df endB = lineB ? null : res.pointB.distance(q0) < tol ? q0 : res.pointB.distance(q1) < tol ? q1 : null;
			if (endA != null && endB != null)
				res.type = SegmentSegment3DResult.Type.SHARED_VERTEX;
			else if (endA != null || endB != null) {
				res.type = SegmentSegment3DResult.Type.T_JUNCTION;
				res.tJunctionVec = endA != null ? endA : endB;
			}
		}
		return res;
	}

	/**
	 * 2D segment test: INTERSECTING when the segments cross or touch, PARALLEL or COLINEAR when |sin| of their angle is
	 * below eps, else NOT_INTERSECTING. Each segment counts from its start (eps2 before it) to just before its end (eps2),
	 * so a vertex touching a segment is reported once, with the edge that starts there, not also with the one ending there.
	 */
	public static LineLine2DResult lineLine2D(Vector2D a0, Vector2D a1, Vector2D b0, Vector2D b1, LineLine2DResult res, float eps,
		float eps2) {
		if (res == null)
			res = new LineLine2DResult();
		Vector2D u = a1.sub(a0), v = b1.sub(b0), w = b0.sub(a0);
		double lu = Math.hypot(u.c[0], u.c[1]), lv = Math.hypot(v.c[0], v.c[1]);
		double den = u.cross(v);
		if (lu == 0 || lv == 0 || Math.abs(den) <= eps * lu * lv) {
			double lw = lu > 0 ? Math.abs(u.cross(w)) / lu : Math.hypot(w.c[0], w.c[1]);
			res.type = lw <= eps2 * Math.max(1, lu) ? LineLine2DResult.Type.COLINEAR : LineLine2DResult.Type.PARALLEL;
			return res;
		}
		res.s = w.cross(v) / den;
		res.t = w.cross(u) / den;
		res.type = res.s >= -eps2 && res.s < 1 - eps2 && res.t >= -eps2 && res.t < 1 - eps2 ? LineLine2DResult.Type.INTERSECTING
			: LineLine2DResult.Type.NOT_INTERSECTING;
		return res;
	}

	/** Lines p1 + s d1 and p2 + t d2. */
	public static LineLine3DResult lineLine3D(Vector3Df p1, Vector3Df d1, Vector3Df p2, Vector3Df d2, LineLine3DResult res) {
		if (res == null)
			res = new LineLine3DResult();
		SegmentSegment3DResult r = segmentSegment3D(p1, p1.add(d1), p2, p2.add(d2), true, true, null);
		res.type = r.type == SegmentSegment3DResult.Type.PARALLEL || r.type == SegmentSegment3DResult.Type.COLINEAR
			|| r.type == SegmentSegment3DResult.Type.EQUAL ? LineLine3DResult.Type.PARALLEL : LineLine3DResult.Type.NOT_PARALLEL;
		res.pointA.set(r.pointA);
		res.pointB.set(r.pointB);
		res.distance = r.distance;
		return res;
	}

	/** Distance of the lines through a0, a1 and through b0, b1; the closest points go to onA and onB when given. */
	public static float lineLineDistance(Vector3Df a0, Vector3Df a1, Vector3Df b0, Vector3Df b1, Vector3Df onA, Vector3Df onB) {
		SegmentSegment3DResult r = segmentSegment3D(a0, a1, b0, b1, true, true, null);
		if (onA != null)
			onA.set(r.pointA);
		if (onB != null)
			onB.set(r.pointB);
		return r.distance;
	}

	/** Distance of p from the line through a and b. */
	public static float pointRayDistance(Vector3Df p, Vector3Df a, Vector3Df b) {
		return pointRayDistance(p, a, b, null);
	}

	/** As above; the foot point goes to foot when given. */
	public static float pointRayDistance(Vector3Df p, Vector3Df a, Vector3Df b, Vector3Df foot) {
		Vector3Df f = GeometryUtilities.closestPointOnLine(a, b.sub(a), p);
		if (foot != null)
			foot.set(f);
		return f.distance(p);
	}

	/** Line origin + t dir (t of any sign) against the plane n.x + d = 0. */
	public static RayPlane3DResult rayPlane(Vector3Df origin, Vector3Df dir, Vector3Df n, float d, RayPlane3DResult res) {
		return rayPlane(origin, dir, n, d, res, 1e-6f);
	}

	/** As above; PARALLEL when |cos| of the angle between dir and n is below eps. */
	public static RayPlane3DResult rayPlane(Vector3Df origin, Vector3Df dir, Vector3Df n, float d, RayPlane3DResult res, float eps) {
		if (res == null)
			res = new RayPlane3DResult();
		double[] dd = d(dir), nn = d(n);
		double den = dot(nn, dd);
		double l = Math.sqrt(dot(nn, nn) * dot(dd, dd));
		if (l == 0 || Math.abs(den) <= eps * l) {
			res.type = RayPlane3DResult.Type.PARALLEL;
			return res;
		}
		double t = -(dot(nn, d(origin)) + d) / den;
		res.point = at(origin, dd, t, null);
		res.type = RayPlane3DResult.Type.INTERSECTING;
		return res;
	}

	/** Segment s-e against the plane through planePoint with normal n. */
	public static SegmentPlane3DResult segmentPlane3D(Vector3Df s, Vector3Df e, Vector3Df n, Vector3Df planePoint,
		SegmentPlane3DResult res) {
		if (res == null)
			res = new SegmentPlane3DResult();
		double[] nn = d(n);
		double ds = dot(nn, sub(s, planePoint)), de = dot(nn, sub(e, planePoint));
		if (ds == de) {
			res.type = ds == 0 ? SegmentPlane3DResult.Type.PARALLEL : SegmentPlane3DResult.Type.NOT_INTERSECTING;
			return res;
		}
		double t = ds / (ds - de);
		if (t < 0 || t > 1) {
			res.type = SegmentPlane3DResult.Type.NOT_INTERSECTING;
			return res;
		}
		res.point = at(s, sub(e, s), t, null);
		res.type = SegmentPlane3DResult.Type.INTERSECTING;
		return res;
	}

	/** Planes n1.x = d1 and n2.x = d2; the point is the one of the common line nearest to near (or the origin). */
	private static PlanePlane3DResult planePlane(double[] n1, double d1, double[] n2, double d2, double[] near,
		PlanePlane3DResult res) {
		if (res == null)
			res = new PlanePlane3DResult();
		double[] dir = cross(n1, n2);
		double l1 = Math.sqrt(dot(n1, n1)), l2 = Math.sqrt(dot(n2, n2)), ld = Math.sqrt(dot(dir, dir));
		if (l1 == 0 || l2 == 0 || ld <= 1e-5 * l1 * l2) {
			double s = dot(n1, n2) < 0 ? -1 : 1;
			boolean same = l1 > 0 && l2 > 0 && Math.abs(d1 / l1 - s * d2 / l2) < 1e-4 * Math.max(1, Math.abs(d1 / l1));
			res.type = same ? PlanePlane3DResult.Type.COINCIDE : PlanePlane3DResult.Type.PARALLEL;
			return res;
		}
		double n11 = dot(n1, n1), n22 = dot(n2, n2), n12 = dot(n1, n2), det = n11 * n22 - n12 * n12;
		double a = (d1 * n22 - d2 * n12) / det, b = (d2 * n11 - d1 * n12) / det;
		double[] p = {a * n1[0] + b * n2[0], a * n1[1] + b * n2[1], a * n1[2] + b * n2[2]};
		double[] u = {dir[0] / ld, dir[1] / ld, dir[2] / ld};
		if (near != null) {
			double t = (near[0] - p[0]) * u[0] + (near[1] - p[1]) * u[1] + (near[2] - p[2]) * u[2];
			for (int i = 0; i < 3; i++)
				p[i] += t * u[i];
		}
		res.direction = new Vector3Df((float)u[0], (float)u[1], (float)u[2]);
		res.intersectionPoint = new Vector3Df((float)p[0], (float)p[1], (float)p[2]);
		res.type = PlanePlane3DResult.Type.INTERSECTING;
		return res;
	}

	/** Planes through p1 with normal n1 and through p2 with normal n2. */
	public static PlanePlane3DResult planePlaneIntersect3D(Vector3Df n1, Vector3Df p1, Vector3Df n2, Vector3Df p2,
		PlanePlane3DResult res) {
		double[] a = d(n1), b = d(n2);
		return planePlane(a, dot(a, d(p1)), b, dot(b, d(p2)), d(p1), res);
	}

	/** Planes n1.x = d1 and n2.x = d2. */
	public static PlanePlane3DResult planePlaneIntersect3D(Vector3Df n1, float d1, Vector3Df n2, float d2, PlanePlane3DResult res) {
		return planePlane(d(n1), d1, d(n2), d2, null, res);
	}

	/** The common point of the planes n_i.x = d_i, or PARALLEL when there is none. */
	public static RayPlane3DResult threePlaneIntersect3D(Vector3Df n1, float d1, Vector3Df n2, float d2, Vector3Df n3, float d3,
		RayPlane3DResult res) {
		if (res == null)
			res = new RayPlane3DResult();
		double[] a = d(n1), b = d(n2), c = d(n3);
		double[] bc = cross(b, c), ca = cross(c, a), ab = cross(a, b);
		double det = dot(a, bc);
		double l = Math.sqrt(dot(a, a) * dot(b, b) * dot(c, c));
		if (l == 0 || Math.abs(det) <= 1e-6 * l) {
			res.type = RayPlane3DResult.Type.PARALLEL;
			return res;
		}
		res.point = new Vector3Df((float)((d1 * bc[0] + d2 * ca[0] + d3 * ab[0]) / det), (float)((d1 * bc[1] + d2 * ca[1] + d3 * ab[1]) / det),
			(float)((d1 * bc[2] + d2 * ca[2] + d3 * ab[2]) / det));
		res.type = RayPlane3DResult.Type.INTERSECTING;
		return res;
	}
}
