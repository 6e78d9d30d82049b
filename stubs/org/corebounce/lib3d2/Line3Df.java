// Stands in for the host application's org.corebounce.lib3d2.Line3Df.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

/** A line segment v0-v1. */
public class Line3Df implements IC3DIntersectableObject {
	private final Vector3Df v0;
	private final Vector3Df v1;

	public Line3Df(Vector3Df v0, Vector3Df v1) {
		this.v0 = new Vector3Df(v0);
		this.v1 = new Vector3Df(v1);
	}

	public Vector3Df getV0() {
		return v0;
	}

	public Vector3Df getV1() {
		return v1;
	}

	/** Unit direction v0 to v1, a new vector (zero for a point). */
	public Vector3Df getDir() {
		Vector3Df d = v1.sub(v0);
		float l = d.length();
		return l > 0 ? d.mulEq(1 / l) : d;
	}

	public float getLength() {
		return v0.distance(v1);
	}

	public Vector3Df getCenter() {
		return v0.add(v1).mulEq(0.5f);
	}
}
