// Stands in for the host application's org.corebounce.lib3d2.C3DBoundingBox.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

/** Axis-aligned box; empty until a point is added. */
public class C3DBoundingBox {
	private final float[] min = { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY };
	private final float[] max = { Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };

	private boolean isEmpty() {
		return min[0] > max[0];
	}

	public void add(float x, float y, float z) {
		grow(0, x);
		grow(1, y);
		grow(2, z);
	}

	private void grow(int i, float v) {
		if (v < min[i])
			min[i] = v;
		if (v > max[i])
			max[i] = v;
	}

	public void add(Vector3Df p) {
		add(p.c[0], p.c[1], p.c[2]);
	}

	/** Adds every xyz triple. */
	public void add(float[] xyz) {
		for (int i = 0; i + 2 < xyz.length; i += 3)
			add(xyz[i], xyz[i + 1], xyz[i + 2]);
	}

	public void add(C3DBoundingBox b) {
		if (b == null || b.isEmpty())
			return;
		add(b.min[0], b.min[1], b.min[2]);
		add(b.max[0], b.max[1], b.max[2]);
	}

	public void enlarge(float d) {
		if (isEmpty())
			return;
		for (int i = 0; i < 3; i++) {
			min[i] -= d;
			max[i] += d;
		}
	}

	public void move(float dx, float dy, float dz) {
		if (isEmpty())
			return;
		float[] d = { dx, dy, dz };
		for (int i = 0; i < 3; i++) {
			min[i] += d[i];
			max[i] += d[i];
		}
	}

	public void move(double[] d) {
		move((float) d[0], (float) d[1], (float) d[2]);
	}

	/** Scales the box about its center. */
	public void scaleFromCenter(float s) {
		if (isEmpty())
			return;
		for (int i = 0; i < 3; i++) {
			float c = (min[i] + max[i]) / 2, h = (max[i] - min[i]) / 2 * Math.abs(s);
			min[i] = c - h;
			max[i] = c + h;
		}
	}

	/** Inside in x and z, y ignored. */
	public boolean contains2d(Vector3Df p) {
		return p.c[0] >= min[0] && p.c[0] <= max[0] && p.c[2] >= min[2] && p.c[2] <= max[2];
	}

	public Vector3Df getMin() {
		return new Vector3Df(min[0], min[1], min[2]);
	}

	public Vector3Df getMax() {
		return new Vector3Df(max[0], max[1], max[2]);
	}

	public Vector3Df getExtent() {
		return isEmpty() ? new Vector3Df() : new Vector3Df(max[0] - min[0], max[1] - min[1], max[2] - min[2]);
	}

	public float getExtentY() {
		return isEmpty() ? 0 : max[1] - min[1];
	}

	public Vector3Df getCenter() {
		return isEmpty() ? new Vector3Df() : new Vector3Df((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
	}

	public Vector3Df getBottomCenter() {
		return isEmpty() ? new Vector3Df() : new Vector3Df((min[0] + max[0]) / 2, min[1], (min[2] + max[2]) / 2);
	}
}
