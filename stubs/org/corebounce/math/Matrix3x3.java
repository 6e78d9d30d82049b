// Stands in for the host application's org.corebounce.math.Matrix3x3.
package org.corebounce.math;

/** Double 3x3 matrix, row-major. */
public class Matrix3x3 {
	private final double[] m = new double[9];

	public Matrix3x3(double[] rowMajor) {
		System.arraycopy(rowMajor, 0, m, 0, 9);
	}

	/** out = M * in; in and out may be the same array. */
	public float[] multiply(float[] in, float[] out) {
		double x = in[0], y = in[1], z = in[2];
		out[0] = (float)(m[0] * x + m[1] * y + m[2] * z);
		out[1] = (float)(m[3] * x + m[4] * y + m[5] * z);
		out[2] = (float)(m[6] * x + m[7] * y + m[8] * z);
		return out;
	}
}
