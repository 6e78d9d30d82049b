// Stands in for the host application's org.corebounce.collections.MultiMapSet.
package org.corebounce.collections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Key to set of values; keys without values are dropped. Keys keep their insertion order. */
public class MultiMapSet<K, V> {
	public final Map<K, Set<V>> map = new LinkedHashMap<>();

	public void put(K key, V value) {
		map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
	}

	/** The values of key; an empty set (never null) for an unknown key. */
	public Set<V> get(K key) {
		Set<V> s = map.get(key);
		return s != null ? s : Collections.emptySet();
	}

	public void remove(K key, V value) {
		Set<V> s = map.get(key);
		if (s != null && s.remove(value) && s.isEmpty())
			map.remove(key);
	}
}
