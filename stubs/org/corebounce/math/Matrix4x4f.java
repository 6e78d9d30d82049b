// Stands in for the host application's org.corebounce.math.Matrix4x4f.
package org.corebounce.math;

/** Float 4x4 matrix, row-major; points are column vectors with w = 1. */
public class Matrix4x4f {
	final float[] m = new float[16];

	/** Identity. */
	public Matrix4x4f() {
		m[0] = m[5] = m[10] = m[15] = 1;
	}

	public void setTranslate(float x, float y, float z) {
		m[3] = x;
		m[7] = y;
		m[11] = z;
	}

	public Vector3Df multiply4v(Vector3Df p, Vector3Df res) {
		float x = p.c[0], y = p.c[1], z = p.c[2];
		float w = m[12] * x + m[13] * y + m[14] * z + m[15];
		if (w == 0)
			w = 1;
		return (res == null ? new Vector3Df() : res).set((m[0] * x + m[1] * y + m[2] * z + m[3]) / w,
			(m[4] * x + m[5] * y + m[6] * z + m[7]) / w, (m[8] * x + m[9] * y + m[10] * z + m[11]) / w);
	}
}
