// Stands in for the host application's org.corebounce.math.Vector2D.
package org.corebounce.math;

/** Double 2-vector. */
public class Vector2D {
	public final double[] c = new double[2];

	public Vector2D(double x, double y) {
		c[0] = x;
		c[1] = y;
	}

	public double x() {
		return c[0];
	}

	public double y() {
		return c[1];
	}

	public Vector2D sub(Vector2D v) {
		return new Vector2D(c[0] - v.c[0], c[1] - v.c[1]);
	}

	/** z of the 3D cross product: this.x * v.y - this.y * v.x. */
	public double cross(Vector2D v) {
		return c[0] * v.c[1] - c[1] * v.c[0];
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ")";
	}
}
