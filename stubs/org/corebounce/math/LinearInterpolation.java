// Stands in for the host application's org.corebounce.math.LinearInterpolation.
package org.corebounce.math;

public class LinearInterpolation {
	/** a + t (b - a) into dest (null: a new vector). */
	public static Vector3Df interpolate(Vector3Df a, Vector3Df b, float t, Vector3Df dest) {
		return (dest == null ? new Vector3Df() : dest).set(a.c[0] + t * (b.c[0] - a.c[0]), a.c[1] + t * (b.c[1] - a.c[1]),
			a.c[2] + t * (b.c[2] - a.c[2]));
	}
}
