// Stands in for the host application's org.corebounce.collections.MultiMap.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Key to list of values; keys without values are dropped. Keys keep their insertion order. */
public class MultiMap<K, V> {
	public final Map<K, List<V>> map = new LinkedHashMap<>();

	public void put(K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** The values of key; an empty list (never null) for an unknown key. */
	public List<V> get(K key) {
		List<V> l = map.get(key);
		return l != null ? l : Collections.emptyList();
	}

	/** Removes one occurrence of value; drops the key when its list gets empty. */
	public void remove(K key, V value) {
		List<V> l = map.get(key);
		if (l != null && l.remove(value) && l.isEmpty())
			map.remove(key);
	}
}
