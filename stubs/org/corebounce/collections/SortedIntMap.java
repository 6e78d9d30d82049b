// Stands in for the host application's org.corebounce.collections.SortedIntMap.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/** Map from int keys, iterated in ascending key order. */
public class SortedIntMap<V> {
	private final TreeMap<Integer, V> m = new TreeMap<>();

	public SortedIntMap() {
	}

	/** A shallow copy. */
	public SortedIntMap(SortedIntMap<V> o) {
		m.putAll(o.m);
	}

	public V put(int key, V value) {
		return m.put(key, value);
	}

	public V putIfAbsent(int key, V value) {
		return m.putIfAbsent(key, value);
	}

	public void addAll(SortedIntMap<? extends V> o) {
		m.putAll(o.m);
	}

	public V get(int key) {
		return m.get(key);
	}

	public boolean containsKey(int key) {
		return m.containsKey(key);
	}

	public V remove(int key) {
		return m.remove(key);
	}

	public void clear() {
		m.clear();
	}

	public int size() {
		return m.size();
	}

	public boolean isEmpty() {
		return m.isEmpty();
	}

	/** The keys, ascending (a snapshot). */
	public int[] keySet() {
		int[] r = new int[m.size()];
		int i = 0;
		for (int k : m.keySet())
			r[i++] = k;
		return r;
	}

	/** The values in key order (a snapshot). */
	public Collection<V> values() {
		return new ArrayList<>(m.values());
	}

	@Override
	public String toString() {
		return m.toString();
	}
}
