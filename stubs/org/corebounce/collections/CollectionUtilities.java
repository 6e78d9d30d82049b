// Stands in for the host application's org.corebounce.collections.CollectionUtilities.
package org.corebounce.collections;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class CollectionUtilities {
	/** Adds all elements of from to to; true when to changed. */
	public static <T> boolean addAll(Collection<? super T> to, Iterable<? extends T> from) {
		boolean changed = false;
		for (T e : from)
			changed |= to.add(e);
		return changed;
	}

	/** First index in the sorted list whose element is not less than key (list.size() when there is none). */
	public static <T> int lowerBound(List<T> list, T key, Comparator<? super T> cmp) {
		int lo = 0, hi = list.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (cmp.compare(list.get(mid), key) < 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}
}
