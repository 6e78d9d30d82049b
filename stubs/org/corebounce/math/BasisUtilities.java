// Stands in for the host application's org.corebounce.math.BasisUtilities.
package org.corebounce.math;

/**
 * Rigid world-to-plane transforms: the normal becomes +Y and the plane coordinates are (x, z). For an up normal the
 * axes stay the world axes. A zero normal counts as +Y.
 */
public class BasisUtilities {
	/** Rows u, n, w (right-handed, w = u x n) and translation -R origin, row-major 4x4. */
	private static double[] frame(double nx, double ny, double nz, double ox, double oy, double oz) {
		double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (l == 0 || Double.isNaN(l)) {
			nx = 0;
			ny = 1;
			nz = 0;
		} else {
			nx /= l;
			ny /= l;
			nz /= l;
		}
		// u: the x axis (or z when the normal is close to x) made orthogonal to n
		double ax = Math.abs(nx) < 0.9 ? 1 : 0, az = 1 - ax;
		double d = ax * nx + az * nz;
		double ux = ax - d * nx, uy = -d * ny, uz = az - d * nz;
		double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
		ux /= ul;
		uy /= ul;
		uz /= ul;
		double wx = uy * nz - uz * ny, wy = uz * nx - ux * nz, wz = ux * ny - uy * nx;
		return new double[] {ux, uy, uz, -(ux * ox + uy * oy + uz * oz), nx, ny, nz, -(nx * ox + ny * oy + nz * oz), wx, wy,
			wz, -(wx * ox + wy * oy + wz * oz), 0, 0, 0, 1};
	}

	private static Matrix4x4f toF(double[] a) {
		Matrix4x4f r = new Matrix4x4f();
		for (int i = 0; i < 16; i++)
			r.m[i] = (float)a[i];
		return r;
	}

	public static Matrix4x4f createPlaneTransformation(Vector3Df normal, Vector3Df origin) {
		return toF(frame(normal.c[0], normal.c[1], normal.c[2], origin.c[0], origin.c[1], origin.c[2]));
	}

	public static Matrix4x4 createPlaneTransformationD(Vector3D normal, Vector3D origin) {
		Matrix4x4 r = new Matrix4x4();
		System.arraycopy(frame(normal.c[0], normal.c[1], normal.c[2], origin.c[0], origin.c[1], origin.c[2]), 0, r.m, 0, 16);
		return r;
	}

	/** The rotation of createPlaneTransformation(normal, 0): normal to +Y. */
	public static Matrix4x4f createBasisYUp(Vector3Df normal) {
		return toF(frame(normal.c[0], normal.c[1], normal.c[2], 0, 0, 0));
	}
}
