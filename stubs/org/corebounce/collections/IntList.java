// Stands in for the host application's org.corebounce.collections.IntList.
package org.corebounce.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Growable list of ints; remove(int) removes by position. */
public class IntList implements Iterable<Integer> {
	private int[] a;
	private int n;

	public IntList() {
		this(8);
	}

	public IntList(int capacity) {
		a = new int[Math.max(capacity, 1)];
	}

	/** A copy of the values. */
	public IntList(int[] values) {
		a = Arrays.copyOf(values, Math.max(values.length, 1));
		n = values.length;
	}

	public IntList(IntList l) {
		this(l.toSimpleArray());
	}

	public void add(int v) {
		if (n == a.length)
			a = Arrays.copyOf(a, n * 2);
		a[n++] = v;
	}

	public void addAll(IntList l) {
		for (int i = 0; i < l.n; i++)
			add(l.a[i]);
	}

	/** Adds v unless present; true when added. */
	public boolean addIfUnique(int v) {
		if (contains(v))
			return false;
		add(v);
		return true;
	}

	public void addAllIfUnique(IntList l) {
		for (int i = 0; i < l.n; i++)
			addIfUnique(l.a[i]);
	}

	private void check(int i) {
		if (i < 0 || i >= n)
			throw new IndexOutOfBoundsException(i + " of " + n);
	}

	public int get(int i) {
		check(i);
		return a[i];
	}

	public void set(int i, int v) {
		check(i);
		a[i] = v;
	}

	public int size() {
		return n;
	}

	public boolean isEmpty() {
		return n == 0;
	}

	public void clear() {
		n = 0;
	}

	public int indexOf(int v) {
		for (int i = 0; i < n; i++)
			if (a[i] == v)
				return i;
		return -1;
	}

	public boolean contains(int v) {
		return indexOf(v) >= 0;
	}

	/** Removes the entry at position i and returns it. */
	public int remove(int i) {
		check(i);
		int v = a[i];
		System.arraycopy(a, i + 1, a, i, n - i - 1);
		n--;
		return v;
	}

	/** Removes every occurrence of the given values. */
	public void removeValues(IntList values) {
		int k = 0;
		for (int i = 0; i < n; i++)
			if (!values.contains(a[i]))
				a[k++] = a[i];
		n = k;
	}

	/** Ascending, in place. */
	public void sort() {
		Arrays.sort(a, 0, n);
	}

	public int[] toSimpleArray() {
		return Arrays.copyOf(a, n);
	}

	/** The backing array; it may be longer than size(). */
	public int[] _getArray() {
		return a;
	}

	@Override
	public Iterator<Integer> iterator() {
		return new Iterator<Integer>() {
			int i;

			@Override
			public boolean hasNext() {
				return i < n;
			}

			@Override
			public Integer next() {
				if (i >= n)
					throw new NoSuchElementException();
				return a[i++];
			}

			@Override
			public void remove() {
				IntList.this.remove(--i);
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntList && Arrays.equals(toSimpleArray(), ((IntList)o).toSimpleArray());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toSimpleArray());
	}

	@Override
	public String toString() {
		return Arrays.toString(toSimpleArray());
	}
}
