// Stands in for the host application's org.corebounce.math.GeometryUtilities.
package org.corebounce.math;

import java.util.List;

public class GeometryUtilities {
	/** Squared distance of the xyz records at float offsets offA and offB. */
	public static float distance3DSq(float[] a, int offA, float[] b, int offB) {
		float dx = a[offA] - b[offB], dy = a[offA + 1] - b[offB + 1], dz = a[offA + 2] - b[offB + 2];
		return dx * dx + dy * dy + dz * dz;
	}

	/** Newell vector (twice the area times the unit normal, right-hand rule). */
	private static double[] newell(List<Vector3Df> ring) {
		double[] n = new double[3];
		int k = ring.size();
		for (int i = 0; i < k; i++) {
			float[] a = ring.get(i).c, b = ring.get((i + 1) % k).c;
			n[0] += ((double)a[1] - b[1]) * ((double)a[2] + b[2]);
			n[1] += ((double)a[2] - b[2]) * ((double)a[0] + b[0]);
			n[2] += ((double)a[0] - b[0]) * ((double)a[1] + b[1]);
		}
		return n;
	}

	private static double len(double[] n) {
		return Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
	}

	/** Unsigned area of a planar polygon. */
	public static float areaPolygon3D(List<Vector3Df> ring) {
		return (float)(len(newell(ring)) / 2);
	}

	public static double angleBetweenUnitVector3s(Vector3Df u, Vector3Df v) {
		return Math.acos(Math.max(-1, Math.min(1, u.dot(v))));
	}

	/** Unit polygon normal (Newell, right-hand rule); the zero vector for a degenerate polygon. */
	public static Vector3Df calculateNormal(List<Vector3Df> ring) {
		double[] n = newell(ring);
		double l = len(n);
		return l > 0 ? new Vector3Df((float)(n[0] / l), (float)(n[1] / l), (float)(n[2] / l)) : new Vector3Df();
	}

	/** As calculateNormal in double, or null for a degenerate polygon. */
	public static Vector3D calculateNormalD(List<Vector3Df> ring, boolean normalize) {
		double[] n = newell(ring);
		double l = len(n);
		if (!(l > 1e-12))
			return null;
		return normalize ? new Vector3D(n[0] / l, n[1] / l, n[2] / l) : new Vector3D(n[0], n[1], n[2]);
	}

	/** Unit normal of the least-squares plane through the points, or null when they span no plane. */
	public static Vector3D calculateNormalWithLeastSquares(List<Vector3Df> pts) {
		int k = pts.size();
		if (k < 3)
			return null;
		double[] m = new double[3];
		for (Vector3Df p : pts)
			for (int i = 0; i < 3; i++)
				m[i] += p.c[i] / (double)k;
		double[][] a = new double[3][3];
		for (Vector3Df p : pts)
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					a[i][j] += (p.c[i] - m[i]) * (p.c[j] - m[j]);
		// Jacobi eigen decomposition of the symmetric covariance matrix
		double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
		for (int sweep = 0; sweep < 50; sweep++) {
			double off = a[0][1] * a[0][1] + a[0][2] * a[0][2] + a[1][2] * a[1][2];
			if (off < 1e-30)
				break;
			for (int p = 0; p < 2; p++)
				for (int q = p + 1; q < 3; q++) {
					if (Math.abs(a[p][q]) < 1e-300)
						continue;
					double th = (a[q][q] - a[p][p]) / (2 * a[p][q]);
					double t = Math.signum(th) / (Math.abs(th) + Math.sqrt(th * th + 1));
					if (th == 0)
						t = 1;
					double c = 1 / Math.sqrt(t * t + 1), s = t * c;
					for (int r = 0; r < 3; r++) {
						double arp = a[r][p], arq = a[r][q];
						a[r][p] = c * arp - s * arq;
						a[r][q] = s * arp + c * arq;
					}
					for (int r = 0; r < 3; r++) {
						double apr = a[p][r], aqr = a[q][r];
						a[p][r] = c * apr - s * aqr;
						a[q][r] = s * apr + c * aqr;
					}
					for (int r = 0; r < 3; r++) {
						double vrp = v[r][p], vrq = v[r][q];
						v[r][p] = c * vrp - s * vrq;
						v[r][q] = s * vrp + c * vrq;
					}
				}
		}
		int lo = 0, mid;
		for (int i = 1; i < 3; i++)
			if (a[i][i] < a[lo][lo])
				lo = i;
		mid = lo == 0 ? 1 : 0;
		for (int i = 0; i < 3; i++)
			if (i != lo && a[i][i] < a[mid][mid])
				mid = i;
		double big = Math.max(a[0][0], Math.max(a[1][1], a[2][2]));
		if (!(big > 0) || a[mid][mid] <= 1e-12 * big)
			return null;
		Vector3D n = new Vector3D(v[0][lo], v[1][lo], v[2][lo]);
		double[] nw = newell(pts);
		if (n.c[0] * nw[0] + n.c[1] * nw[1] + n.c[2] * nw[2] < 0)
			n.negateEq();
		return n;
	}

	/** Closest point to p on the line through origin along dir. */
	public static Vector3Df closestPointOnLine(Vector3Df origin, Vector3Df dir, Vector3Df p) {
		float l2 = dir.lengthSquared();
		float t = l2 > 0 ? p.sub(origin).dot(dir) / l2 : 0;
		return origin.add(dir.mul(t));
	}

	public static float squaredDistanceToLine(Vector3Df origin, Vector3Df dir, Vector3Df p) {
		return closestPointOnLine(origin, dir, p).distanceSquared(p);
	}

	/** Closest point to p on the plane n.x = d. */
	public static Vector3Df closestPointOnPlane(Vector3Df n, float d, Vector3Df p) {
		float l2 = n.lengthSquared();
		return l2 > 0 ? p.sub(n.mul((n.dot(p) - d) / l2)) : new Vector3Df(p);
	}
}
