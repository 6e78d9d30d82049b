// Stands in for the host application's org.corebounce.collections.Tuple2.
package org.corebounce.collections;

public class Tuple2<L, R> {
	public L left;
	public R right;

	public Tuple2(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
