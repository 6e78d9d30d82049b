package com.talmetra.ceshape;

import org.corebounce.math.Vector3Df;

/**
 * Plane n·x = d. The distance and projection methods assume a unit normal.
 */
public class Planef {
	public Vector3Df normal;
	public float d;

	public Planef(Vector3Df _normal, float _d) {
		normal = new Vector3Df(_normal);
		d = _d;
	}

	/**
	 * Create plane from a normal and a point on the plane
	 * @param normal plane normal
	 * @param p point on the plane
	 */
	public Planef(Vector3Df normal, Vector3Df p) {
		this.normal = new Vector3Df(normal);
		d = normal.dot(p);
	}

	/**
	 * Create plane from three points
	 * @param a first point
	 * @param b second point
	 * @param c third point
	 */
	public Planef(Vector3Df a, Vector3Df b, Vector3Df c) {
		// The normal direction follows the order a, b, c. Collinear points give a zero cross
		// product.
		Vector3Df tmpNormal = a.sub(b).normalize().cross(c.sub(b).normalize(), null);
		normal = tmpNormal.normalize();
		d = normal.dot(a);
	}

	public Vector3Df getPtOnPlane() {
		// For n=(0,1,0) and d=2, this gives (0,2,0).
		return normal.mul(d);
	}

	// Get signed distance between point and unit plane
	public float pointDistance( Vector3Df p ) {
		return normal.dot(p) - d;
	}

	public boolean isInFront(Vector3Df point, float tolerance) {
		// Returns true when the signed distance is below tolerance, including every point on the
		// side opposite the normal.
		if (normal.dot(point) - d < tolerance) {
			return true;

		} else {
			return false;

		}

	}

	// Get abs distance between point and unit plane
	public float pointDistanceAbs( Vector3Df p ) {
		return Math.abs(normal.dot(p) - d);
	}

	// Project point p onto the unit plane
	public Vector3Df project( Vector3Df p ) {
		float l = d - p.dot(normal);
		return p.add(normal.mul(l));
	}

	/**
	 * Test coincidence of two planes within specified precision epsilon
	 */
	static boolean planesMatch(float eps, Planef plane1, Planef plane2) {
		// first test angle between normals - should be at 0 or 180 degree and in zero distance to plane...
		float test = plane1.normal.dot(plane2.normal);
		// Normals must be within eps of parallel or anti-parallel. Opposite normals compare -d,
		// because (-n, -d) is the same plane.
		if (test > -1f + eps && test < 1f-eps) {
			return false;
		}
		if (test < 0f) {
			if (Math.abs(plane1.d + plane2.d) > eps) {
				return false;
			}
		} else if (Math.abs(plane1.d - plane2.d) > eps) {
			return false;
		} 
		return true;
	}

	/**
	 * Test parallelism of two planes within given precision eps
	 */
	public static boolean planesParallel(Planef plane1, Planef plane2, float eps) {
		// The absolute value makes opposite normals count as parallel.
		if (Math.abs(plane1.normal.dot(plane2.normal)) > 1f - eps) {
			return true;
		}
		return false;

	}

	public String toString() {
		return "(" + normal + ", " + d + ")";
	}

}
