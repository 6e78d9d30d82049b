// Stands in for the host application's org.corebounce.collections.IdentityHashMap.
package org.corebounce.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Map comparing keys by identity; iterates in insertion order. */
public class IdentityHashMap<K, V> extends AbstractMap<K, V> {
	/** A key compared by identity. */
	static final class Id {
		final Object o;

		Id(Object o) {
			this.o = o;
		}

		@Override
		public boolean equals(Object x) {
			return x instanceof Id && ((Id)x).o == o;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(o);
		}
	}

	private final LinkedHashMap<Id, V> m = new LinkedHashMap<>();

	@Override
	public V put(K key, V value) {
		return m.put(new Id(key), value);
	}

	@Override
	public V get(Object key) {
		return m.get(new Id(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return m.containsKey(new Id(key));
	}

	@Override
	public V remove(Object key) {
		return m.remove(new Id(key));
	}

	@Override
	public int size() {
		return m.size();
	}

	@Override
	public void clear() {
		m.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				Iterator<Map.Entry<Id, V>> it = m.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@SuppressWarnings("unchecked")
					@Override
					public Map.Entry<K, V> next() {
						Map.Entry<Id, V> e = it.next();
						return new SimpleEntry<K, V>((K)e.getKey().o, e.getValue()) {
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value) {
								super.setValue(value);
								return e.setValue(value);
							}
						};
					}

					@Override
					public void remove() {
						it.remove();
					}
				};
			}

			@Override
			public int size() {
				return m.size();
			}
		};
	}
}
