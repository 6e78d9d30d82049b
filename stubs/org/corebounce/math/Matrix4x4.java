// Stands in for the host application's org.corebounce.math.Matrix4x4.
package org.corebounce.math;

/** Double 4x4 matrix, row-major; points are column vectors with w = 1. */
public class Matrix4x4 {
	final double[] m = new double[16];

	/** Identity. */
	public Matrix4x4() {
		m[0] = m[5] = m[10] = m[15] = 1;
	}

	public Matrix4x4 set(Matrix4x4 o) {
		System.arraycopy(o.m, 0, m, 0, 16);
		return this;
	}

	public Vector3D multiply4v(Vector3D p, Vector3D res) {
		double x = p.c[0], y = p.c[1], z = p.c[2];
		double w = m[12] * x + m[13] * y + m[14] * z + m[15];
		if (w == 0)
			w = 1;
		if (res == null)
			res = new Vector3D();
		res.c[0] = (m[0] * x + m[1] * y + m[2] * z + m[3]) / w;
		res.c[1] = (m[4] * x + m[5] * y + m[6] * z + m[7]) / w;
		res.c[2] = (m[8] * x + m[9] * y + m[10] * z + m[11]) / w;
		return res;
	}
}
