// Stands in for the host application's org.corebounce.math.MathUtilities.
package org.corebounce.math;

public class MathUtilities {
	public static float deg2rad(float deg) {
		return (float)Math.toRadians(deg);
	}

	public static double deg2rad(double deg) {
		return Math.toRadians(deg);
	}

	public static int clamp(int min, int max, int value) {
		return Math.max(min, Math.min(max, value));
	}

	/** a mod n in [0, n), also for negative a. */
	public static int moduloSymmetric(int a, int n) {
		return Math.floorMod(a, n);
	}
}
