/*
 * Sorts boundary indices so that inner hole boundaries come after the others, and within each
 * group the higher index comes first.
 */
package com.talmetra.ceshape;

import java.util.Comparator;

import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;

class HoleInnerComparator implements Comparator<Integer> {
	final GeneralizedExtrudeOperation.GeneralizedExtrudeState state;
	private final IC3DGeometryContainerUtils.HoleHelper holeHelper;

	HoleInnerComparator(GeneralizedExtrudeOperation.GeneralizedExtrudeState state, IC3DGeometryContainerUtils.HoleHelper m) {
		super();
		this.state = state;
		this.holeHelper = m;
	}

	@Override
	public int compare(Integer o1, Integer o2) {
		// Without a hole helper, only the descending index order applies.
		if (this.holeHelper != null) {
			boolean s1 = holeHelper.isInner(o1);
			if (s1 != holeHelper.isInner(o2)) {
				// For example, if o1 is inner and o2 is not, the result is 1, so o1 goes after o2.
				return s1 ? 1 : -1;
			}
		}
		// Reversed operands give descending order: 5 sorts before 2.
		return o2.compareTo(o1);
	}

}
