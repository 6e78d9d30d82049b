// Stands in for the host application's org.corebounce.collections.FloatList.
package org.corebounce.collections;

import java.util.Arrays;

/** Growable list of floats; remove(int) removes by position. */
public class FloatList {
	private float[] a = new float[8];
	private int n;

	public void add(float v) {
		if (n == a.length)
			a = Arrays.copyOf(a, n * 2);
		a[n++] = v;
	}

	public float get(int i) {
		if (i < 0 || i >= n)
			throw new IndexOutOfBoundsException(i + " of " + n);
		return a[i];
	}

	public int size() {
		return n;
	}

	public void clear() {
		n = 0;
	}

	public float remove(int i) {
		float v = get(i);
		System.arraycopy(a, i + 1, a, i, n - i - 1);
		n--;
		return v;
	}

	public float[] toSimpleArray() {
		return Arrays.copyOf(a, n);
	}

	@Override
	public String toString() {
		return Arrays.toString(toSimpleArray());
	}
}
