// Stands in for the host application's org.corebounce.lib3d2.leaf.C3DArc.
package org.corebounce.lib3d2.leaf;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

/**
 * A circle or circular arc in the plane of its unit normal n. It runs counter-clockwise seen against n (the start
 * direction d turns towards n x d) through the span angle, cut into numSegments straight segments.
 */
public class C3DArc extends C3DLeaf {
	private final Vector3Df center = new Vector3Df();
	private final Vector3Df normal = new Vector3Df(0, 1, 0);
	private final Vector3Df dirStart = new Vector3Df(1, 0, 0);
	private float radius;
	private double span;
	private boolean full;
	private boolean set;
	private int numSegments = 24;
	private boolean filled;
	private C3DColor lineColor, fillColor;

	public C3DArc(String name) {
		super(name);
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	public void setColor(C3DColor line, C3DColor fill) {
		lineColor = line;
		fillColor = fill;
	}

	public void setColor(C3DColor color) {
		lineColor = color;
	}

	public void setFullCircle(float radius, Vector3Df center, Vector3Df normal) {
		init(radius, center, normal);
		full = true;
		span = 2 * Math.PI;
		setDirStart(dirStart);
	}

	/** The arc from center + radius * startDir counter-clockwise around normal to the direction endDir. */
	public void setArc(float radius, Vector3Df center, Vector3Df startDir, Vector3Df endDir, Vector3Df normal) {
		init(radius, center, normal);
		full = false;
		setDirStart(startDir);
		Vector3Df e = inPlane(endDir);
		double a = Math.atan2(dirStart.cross(e).dot(this.normal), dirStart.dot(e));
		span = a < 0 ? a + 2 * Math.PI : a;
	}

	private void init(float radius, Vector3Df center, Vector3Df normal) {
		this.radius = radius;
		this.center.set(center);
		this.normal.set(normal).normalize();
		set = true;
	}

	/** The start direction, made perpendicular to the normal; any perpendicular one when it has no such part. */
	public void setDirStart(Vector3Df dir) {
		Vector3Df d = inPlane(dir);
		dirStart.set(d.lengthSquared() > 0 ? d : normal.getOrthogonal().normalize());
	}

	private Vector3Df inPlane(Vector3Df v) {
		return v.sub(normal.mul(v.dot(normal))).normalize();
	}

	public void setNumSegments(int n) {
		numSegments = n;
	}

	public int getNumSegments() {
		return numSegments;
	}

	public float getRadius() {
		return radius;
	}

	/** In radians, 2 pi for a full circle. */
	public double getSpanAngle() {
		return span;
	}

	public boolean isValid() {
		return set && numSegments > 0 && radius > 0 && span > 0 && normal.lengthSquared() > 0;
	}

	public void reset() {
		set = false;
		radius = 0;
		span = 0;
	}

	/** A full circle gives numSegments points (no repeated closing point), an arc numSegments + 1 from start to end. */
	public List<Vector3Df> getPoints() {
		int n = full ? numSegments : numSegments + 1;
		List<Vector3Df> r = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			r.add(pointAt(span * i / numSegments));
		return r;
	}

	public Vector3Df getEndPoint() {
		return pointAt(span);
	}

	/** Unit tangent at the start, in the direction of travel. */
	public Vector3Df getStartTangent() {
		return normal.cross(dirStart);
	}

	public Vector3Df getEndTangent() {
		return normal.cross(dirAt(span));
	}

	private Vector3Df dirAt(double angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		return dirStart.mul(c).add(normal.cross(dirStart).mul(s));
	}

	private Vector3Df pointAt(double angle) {
		return center.add(dirAt(angle).mul(radius));
	}
}
