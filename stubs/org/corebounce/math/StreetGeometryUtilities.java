// Stands in for the host application's org.corebounce.math.StreetGeometryUtilities.
package org.corebounce.math;

public class StreetGeometryUtilities {
	public static class LineLine2DResult {
		public enum Type {
			INTERSECTING, PARALLEL
		}

		public Type type = Type.PARALLEL;
		public final float[] point = new float[2];
	}

	public static class Projection2DResult {
		/** The foot point. */
		public float x, y;
		/** The foot lies before a / past b. */
		public boolean outside0, outside1;
	}

	/** Orthogonal projection of p on the line a-b; scale stretches the segment about a (1: unchanged). */
	public static void projectOnto2D(Vector2Df p, Vector2Df a, Vector2Df b, float scale, Projection2DResult out) {
		double dx = (b.c[0] - a.c[0]) * (double)scale, dy = (b.c[1] - a.c[1]) * (double)scale;
		double l2 = dx * dx + dy * dy;
		double t = l2 > 0 ? ((p.c[0] - a.c[0]) * dx + (p.c[1] - a.c[1]) * dy) / l2 : 0;
		out.x = (float)(a.c[0] + t * dx);
		out.y = (float)(a.c[1] + t * dy);
		out.outside0 = t < 0;
		out.outside1 = t > 1;
	}

	/** Intersection of the unbounded lines a0-a1 and b0-b1. */
	public static void lineLine2D(float[] a0, float[] a1, float[] b0, float[] b1, LineLine2DResult out) {
		double ux = a1[0] - a0[0], uy = a1[1] - a0[1], vx = b1[0] - b0[0], vy = b1[1] - b0[1];
		double den = ux * vy - uy * vx;
		if (Math.abs(den) <= 1e-9 * Math.hypot(ux, uy) * Math.hypot(vx, vy) || den == 0) {
			out.type = LineLine2DResult.Type.PARALLEL;
			return;
		}
		double s = ((b0[0] - a0[0]) * vy - (b0[1] - a0[1]) * vx) / den;
		out.point[0] = (float)(a0[0] + s * ux);
		out.point[1] = (float)(a0[1] + s * uy);
		out.type = LineLine2DResult.Type.INTERSECTING;
	}
}
