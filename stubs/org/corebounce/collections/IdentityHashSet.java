// Stands in for the host application's org.corebounce.collections.IdentityHashSet.
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.Iterator;

/** Set comparing elements by identity; iterates in insertion order. */
public class IdentityHashSet<E> extends AbstractSet<E> {
	private final IdentityHashMap<E, Boolean> m = new IdentityHashMap<>();

	public IdentityHashSet() {
	}

	public IdentityHashSet(int capacity) {
	}

	@Override
	public boolean add(E e) {
		return m.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return m.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		return m.remove(o) != null;
	}

	@Override
	public void clear() {
		m.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return m.keySet().iterator();
	}

	@Override
	public int size() {
		return m.size();
	}
}
