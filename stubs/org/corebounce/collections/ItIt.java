// Stands in for the host application's org.corebounce.collections.ItIt.
package org.corebounce.collections;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates its parts one after the other. */
public class ItIt<T> implements Iterable<T> {
	private final Iterable<? extends T>[] parts;

	@SafeVarargs
	public ItIt(Iterable<? extends T>... parts) {
		this.parts = parts;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			int i;
			Iterator<? extends T> cur = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				while (!cur.hasNext() && i < parts.length)
					cur = parts[i++].iterator();
				return cur.hasNext();
			}

			@Override
			public T next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return cur.next();
			}
		};
	}
}
