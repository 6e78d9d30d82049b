// Stands in for the host application's org.corebounce.math.Matrix3x3.
package org.corebounce.math;

/** Double 3x3 matrix, column-major (so the static-model turn about Y runs clockwise seen from above, as a KML heading). */
public class Matrix3x3 {
	private final double[] m = new double[9];

	public Matrix3x3(double[] columnMajor) {
		System.arraycopy(columnMajor, 0, m, 0, 9);
	}

	/** out = M * in; in and out may be the same array. */
	public float[] multiply(float[] in, float[] out) {
		double x = in[0], y = in[1], z = in[2];
		out[0] = (float)(m[0] * x + m[3] * y + m[6] * z);
		out[1] = (float)(m[1] * x + m[4] * y + m[7] * z);
		out[2] = (float)(m[2] * x + m[5] * y + m[8] * z);
		return out;
	}
}
