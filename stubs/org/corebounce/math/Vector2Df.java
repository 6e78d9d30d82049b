// Stands in for the host application's org.corebounce.math.Vector2Df.
package org.corebounce.math;

/**
 * Mutable float 2-vector with value equality. Methods with an out argument write into it (null: a new vector).
 * perpCCW/perpCW/toTheLeftOf follow a y-down convention, the angles follow atan2.
 */
public class Vector2Df {
	public final float[] c = new float[2];

	public Vector2Df() {
	}

	public Vector2Df(float x, float y) {
		c[0] = x;
		c[1] = y;
	}

	public Vector2Df(Vector2Df v) {
		this(v.c[0], v.c[1]);
	}

	private static Vector2Df o(Vector2Df out) {
		return out == null ? new Vector2Df() : out;
	}

	private Vector2Df put(float x, float y) {
		c[0] = x;
		c[1] = y;
		return this;
	}

	public Vector2Df set(Vector2Df v) {
		return put(v.c[0], v.c[1]);
	}

	public Vector2Df add(Vector2Df v) {
		return add(v, null);
	}

	public Vector2Df add(Vector2Df v, Vector2Df out) {
		return o(out).put(c[0] + v.c[0], c[1] + v.c[1]);
	}

	public Vector2Df sub(Vector2Df v) {
		return sub(v, null);
	}

	public Vector2Df sub(Vector2Df v, Vector2Df out) {
		return o(out).put(c[0] - v.c[0], c[1] - v.c[1]);
	}

	public Vector2Df mul(float s) {
		return new Vector2Df(c[0] * s, c[1] * s);
	}

	public Vector2Df mulEq(float s) {
		return put(c[0] * s, c[1] * s);
	}

	public Vector2Df negate(Vector2Df out) {
		return o(out).put(-c[0], -c[1]);
	}

	public float lengthSquared() {
		return c[0] * c[0] + c[1] * c[1];
	}

	private float length() {
		return (float)Math.sqrt(lengthSquared());
	}

	public float distanceSquared(Vector2Df v) {
		float dx = c[0] - v.c[0], dy = c[1] - v.c[1];
		return dx * dx + dy * dy;
	}

	public float distance(Vector2Df v) {
		return (float)Math.sqrt(distanceSquared(v));
	}

	/** In place; a zero vector stays zero. */
	public Vector2Df normalize() {
		float l = length();
		return l > 0 ? mulEq(1 / l) : this;
	}

	public Vector2Df normalized() {
		return new Vector2Df(this).normalize();
	}

	/** In place: (x, y) to (y, -x). */
	public Vector2Df perpCCW() {
		return put(c[1], -c[0]);
	}

	/** In place: (x, y) to (-y, x). */
	public Vector2Df perpCW() {
		return put(-c[1], c[0]);
	}

	public boolean toTheLeftOf(Vector2Df w) {
		return w.c[0] * c[1] - w.c[1] * c[0] < 0;
	}

	/** Unsigned angle in [0, pi]. */
	public float angle(Vector2Df v) {
		return Math.abs(angleSigned(v));
	}

	/** Angle from this to v in (-pi, pi], positive counter-clockwise (x to y). */
	public float angleSigned(Vector2Df v) {
		return (float)Math.atan2(c[0] * v.c[1] - c[1] * v.c[0], c[0] * v.c[0] + c[1] * v.c[1]);
	}

	/** Counter-clockwise angle from this to v in [0, 2 pi). */
	public float angleSignedPositive(Vector2Df v) {
		float a = angleSigned(v);
		if (a < 0)
			a += (float)(2 * Math.PI);
		return a >= (float)(2 * Math.PI) ? 0 : a;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector2Df && c[0] == ((Vector2Df)o).c[0] && c[1] == ((Vector2Df)o).c[1];
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(c[0] + 0f) + Float.floatToIntBits(c[1] + 0f);
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ")";
	}
}
