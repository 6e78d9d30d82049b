// Stands in for the host application's org.corebounce.collections.SortedIntSet.
package org.corebounce.collections;

import java.util.TreeSet;

/** Set of ints in ascending order. */
public class SortedIntSet {
	private final TreeSet<Integer> s = new TreeSet<>();

	public boolean add(int v) {
		return s.add(v);
	}

	public boolean contains(int v) {
		return s.contains(v);
	}

	/** The values, ascending. */
	public int[] toArray() {
		return s.stream().mapToInt(Integer::intValue).toArray();
	}
}
