// Stands in for the host application's org.corebounce.util.ArrayUtilities.
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array helpers. Methods that return an array return a new one (null input counts as empty); object arrays keep the
 * runtime component type of the input.
 */
public class ArrayUtilities {
	public static int[] append(int[] a, int v) {
		a = a == null ? new int[0] : a;
		int[] r = Arrays.copyOf(a, a.length + 1);
		r[a.length] = v;
		return r;
	}

	public static int[] append(int[] a, int[] b) {
		a = a == null ? new int[0] : a;
		b = b == null ? new int[0] : b;
		int[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static float[] append(float[] a, float[] b) {
		return append(a, b, b == null ? 0 : b.length);
	}

	/** a followed by the first count values of b. */
	public static float[] append(float[] a, float[] b, int count) {
		a = a == null ? new float[0] : a;
		float[] r = Arrays.copyOf(a, a.length + count);
		if (count > 0)
			System.arraycopy(b, 0, r, a.length, count);
		return r;
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] empty(T[] a, Object e) {
		return a != null ? a : (T[])Array.newInstance(e != null ? e.getClass() : Object.class, 0);
	}

	public static <T> T[] append(T[] a, T e) {
		a = empty(a, e);
		T[] r = Arrays.copyOf(a, a.length + 1);
		r[a.length] = e;
		return r;
	}

	public static <T> T[] cat(T[] a, T[] b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		T[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** value inserted before position pos. */
	public static int[] insert(int[] a, int value, int pos) {
		return splice(a, pos, 0, new int[] {value});
	}

	/** e inserted before position pos. */
	public static <T> T[] insert(T[] a, T e, int pos) {
		a = empty(a, e);
		T[] r = Arrays.copyOf(a, a.length + 1);
		System.arraycopy(a, pos, r, pos + 1, a.length - pos);
		r[pos] = e;
		return r;
	}

	public static int[] remove(int[] a, int pos) {
		return splice(a, pos, 1, null);
	}

	public static <T> T[] remove(T[] a, int pos) {
		T[] r = Arrays.copyOf(a, a.length - 1);
		System.arraycopy(a, pos + 1, r, pos, a.length - pos - 1);
		return r;
	}

	/** a without the elements equal to e. */
	@SuppressWarnings("unchecked")
	public static <T> T[] removeEquals(T[] a, Object e) {
		return Arrays.stream(a).filter(x -> !java.util.Objects.equals(x, e))
			.toArray(n -> (T[])Array.newInstance(a.getClass().getComponentType(), n));
	}

	/** a with deleteCount values from start replaced by items (JavaScript splice). */
	public static int[] splice(int[] a, int start, int deleteCount, int[] items) {
		a = a == null ? new int[0] : a;
		items = items == null ? new int[0] : items;
		int[] r = new int[a.length - deleteCount + items.length];
		System.arraycopy(a, 0, r, 0, start);
		System.arraycopy(items, 0, r, start, items.length);
		System.arraycopy(a, start + deleteCount, r, start + items.length, a.length - start - deleteCount);
		return r;
	}

	/** {0, 1, ..., n-1}. */
	public static int[] countUp(int n) {
		int[] r = new int[n];
		for (int i = 0; i < n; i++)
			r[i] = i;
		return r;
	}

	public static int[][] deepClone(int[][] a) {
		if (a == null)
			return null;
		int[][] r = new int[a.length][];
		for (int i = 0; i < a.length; i++)
			r[i] = a[i] == null ? null : a[i].clone();
		return r;
	}

	public static double[] resizedCopy(double[] a, int length, double fill) {
		double[] r = Arrays.copyOf(a, length);
		if (length > a.length)
			Arrays.fill(r, a.length, length, fill);
		return r;
	}

	/** Reverses a[from..to) in place. */
	public static void reverseArrayRange(int[] a, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			int t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	public static void reverseArrayRange(double[] a, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			double t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	/** Rotates a[from..to) left by shift in place (new[i] = old[i + shift], wrapping); a negative shift rotates right. */
	public static void rotateArrayRange(int[] a, int from, int to, int shift) {
		int n = to - from;
		if (n <= 1)
			return;
		int[] r = new int[n];
		for (int i = 0; i < n; i++)
			r[i] = a[from + Math.floorMod(i + shift, n)];
		System.arraycopy(r, 0, a, from, n);
	}

	public static void rotateArrayRange(double[] a, int from, int to, int shift) {
		int n = to - from;
		if (n <= 1)
			return;
		double[] r = new double[n];
		for (int i = 0; i < n; i++)
			r[i] = a[from + Math.floorMod(i + shift, n)];
		System.arraycopy(r, 0, a, from, n);
	}

	/** The value a[pos] occurs at another position too. */
	public static boolean hasDuplicate(int[] a, int pos) {
		for (int i = 0; i < a.length; i++)
			if (i != pos && a[i] == a[pos])
				return true;
		return false;
	}

	public static Integer[] toObjectArray(int[] a) {
		return Arrays.stream(a).boxed().toArray(Integer[]::new);
	}

	public static int[] toPrimitiveArray(Integer[] a) {
		return Arrays.stream(a).mapToInt(Integer::intValue).toArray();
	}
}
