// Stands in for the host application's org.corebounce.math.Vector3Df.
package org.corebounce.math;

import java.util.Arrays;

/** Mutable float 3-vector. Methods with a dest argument write into it (null: a new vector) and return it. */
public class Vector3Df {
	public static final Vector3Df ZERO = new Vector3Df(0, 0, 0);
	public static final Vector3Df ONE = new Vector3Df(1, 1, 1);
	public static final Vector3Df Y = new Vector3Df(0, 1, 0);
	public static final Vector3Df _Z = new Vector3Df(0, 0, -1);

	public final float[] c = new float[3];

	public Vector3Df() {
	}

	public Vector3Df(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3Df(Vector3Df v) {
		set(v);
	}

	public Vector3Df(float[] src, int offset) {
		set(src, offset);
	}

	public static Vector3Df[] arrayFromFloatArray(float[] xyz) {
		Vector3Df[] r = new Vector3Df[xyz.length / 3];
		for (int i = 0; i < r.length; i++)
			r[i] = new Vector3Df(xyz, i * 3);
		return r;
	}

	private static Vector3Df d(Vector3Df dest) {
		return dest == null ? new Vector3Df() : dest;
	}

	public float x() {
		return c[0];
	}

	public float y() {
		return c[1];
	}

	public float z() {
		return c[2];
	}

	public Vector3Df set(Vector3Df v) {
		return set(v.c[0], v.c[1], v.c[2]);
	}

	public Vector3Df set(float x, float y, float z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
		return this;
	}

	public Vector3Df set(float[] a) {
		return set(a, 0);
	}

	public Vector3Df set(float[] a, int offset) {
		return set(a[offset], a[offset + 1], a[offset + 2]);
	}

	public Vector3Df vec() {
		return new Vector3Df(this);
	}

	public Vector3Df add(Vector3Df v) {
		return add(v, null);
	}

	public Vector3Df add(Vector3Df v, Vector3Df dest) {
		return d(dest).set(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
	}

	public Vector3Df addEq(Vector3Df v) {
		return add(v, this);
	}

	public Vector3Df sub(Vector3Df v) {
		return sub(v, null);
	}

	public Vector3Df sub(Vector3Df v, Vector3Df dest) {
		return d(dest).set(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
	}

	public Vector3Df subEq(Vector3Df v) {
		return sub(v, this);
	}

	public Vector3Df mul(float s) {
		return mul(s, null);
	}

	public Vector3Df mul(float s, Vector3Df dest) {
		return d(dest).set(c[0] * s, c[1] * s, c[2] * s);
	}

	public Vector3Df mulEq(float s) {
		return mul(s, this);
	}

	public Vector3Df negate() {
		return negate(null);
	}

	public Vector3Df negate(Vector3Df dest) {
		return d(dest).set(-c[0], -c[1], -c[2]);
	}

	public Vector3Df negateEq() {
		return negate(this);
	}

	public Vector3Df cross(Vector3Df v) {
		return cross(v, null);
	}

	/** this x v (right-handed); dest may be this or v. */
	public Vector3Df cross(Vector3Df v, Vector3Df dest) {
		return d(dest).set(c[1] * v.c[2] - c[2] * v.c[1], c[2] * v.c[0] - c[0] * v.c[2], c[0] * v.c[1] - c[1] * v.c[0]);
	}

	public float dot(Vector3Df v) {
		return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2];
	}

	public float dotAbs(Vector3Df v) {
		return Math.abs(dot(v));
	}

	public float lengthSquared() {
		return dot(this);
	}

	public float length() {
		return (float)Math.sqrt(lengthSquared());
	}

	public float distanceSquared(Vector3Df v) {
		float dx = c[0] - v.c[0], dy = c[1] - v.c[1], dz = c[2] - v.c[2];
		return dx * dx + dy * dy + dz * dz;
	}

	public float distance(Vector3Df v) {
		return (float)Math.sqrt(distanceSquared(v));
	}

	public float distance(float x, float y, float z) {
		return distance(new Vector3Df(x, y, z));
	}

	/** In place; a zero vector stays zero. */
	public Vector3Df normalize() {
		float l = length();
		return l > 0 ? mulEq(1 / l) : this;
	}

	public Vector3Df normalized() {
		return vec().normalize();
	}

	public Vector3Df legacyNormalized(Vector3Df dest) {
		return d(dest).set(this).normalize();
	}

	/** In place: scales to the given length, returns this. */
	public Vector3Df toLength(float len) {
		return normalize().mulEq(len);
	}

	/** Unsigned angle in [0, pi]. */
	public float angle(Vector3Df v) {
		double l = Math.sqrt((double)lengthSquared() * v.lengthSquared());
		if (l == 0)
			return 0;
		return (float)Math.acos(Math.max(-1, Math.min(1, dot(v) / l)));
	}

	/**
	 * Angle in [0, 2 pi) from this to v in the plane normal to refNormal, counter-clockwise seen against refNormal; the
	 * unsigned angle when this or v is (nearly) parallel to refNormal.
	 */
	public float angleRefplane(Vector3Df v, Vector3Df refNormal) {
		Vector3Df r = refNormal.normalized();
		Vector3Df a = sub(r.mul(dot(r))), b = v.sub(r.mul(v.dot(r)));
		if (a.length() <= 1e-5f * length() || b.length() <= 1e-5f * v.length())
			return angle(v);
		double ang = Math.atan2(r.dot(a.cross(b)), a.dot(b));
		return (float)(ang < 0 ? ang + 2 * Math.PI : ang);
	}

	/** Unit bisector of the unit vectors this and v into out. */
	public Vector3Df bisect(Vector3Df v, Vector3Df out) {
		return add(v, out).normalize();
	}

	/** Some vector at right angles to this (not normalised). */
	public Vector3Df getOrthogonal() {
		float ax = Math.abs(c[0]), ay = Math.abs(c[1]), az = Math.abs(c[2]);
		Vector3Df axis = ax <= ay && ax <= az ? new Vector3Df(1, 0, 0) : ay <= az ? new Vector3Df(0, 1, 0) : new Vector3Df(0, 0, 1);
		return cross(axis);
	}

	public Vector3D toVector3D() {
		return new Vector3D(this);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Vector3Df))
			return false;
		float[] b = ((Vector3Df)o).c;
		return c[0] == b[0] && c[1] == b[1] && c[2] == b[2];
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new float[] {c[0] + 0f, c[1] + 0f, c[2] + 0f});
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}
}
