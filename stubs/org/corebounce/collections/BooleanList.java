// Stands in for the host application's org.corebounce.collections.BooleanList.
package org.corebounce.collections;

import java.util.BitSet;

/** Growable list of booleans. */
public class BooleanList {
	private final BitSet bits = new BitSet();
	private int n;

	public void add(boolean v) {
		bits.set(n++, v);
	}

	public boolean get(int i) {
		if (i < 0 || i >= n)
			throw new IndexOutOfBoundsException(i + " of " + n);
		return bits.get(i);
	}
}
