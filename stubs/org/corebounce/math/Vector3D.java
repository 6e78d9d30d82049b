// Stands in for the host application's org.corebounce.math.Vector3D.
package org.corebounce.math;

/** Mutable double 3-vector. */
public class Vector3D {
	public static final Vector3D ZERO = new Vector3D(0, 0, 0);

	public final double[] c = new double[3];

	public Vector3D() {
	}

	public Vector3D(double x, double y, double z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
	}

	public Vector3D(Vector3Df v) {
		this(v.c[0], v.c[1], v.c[2]);
	}

	public Vector3D addEq(double[] v) {
		c[0] += v[0];
		c[1] += v[1];
		c[2] += v[2];
		return this;
	}

	public Vector3D negateEq() {
		c[0] = -c[0];
		c[1] = -c[1];
		c[2] = -c[2];
		return this;
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}
}
