package com.talmetra.ceshape;

import java.util.Comparator;

import com.talmetra.ceshape.ExtrudeOperations.ExtrudeFaceState;
import com.talmetra.ceshape.ExtrudeOperations.ExtrudeFaceState.InsertHelper;

/**
 * Comparator for sorting ascending by insert position; if the position is
 * the same then descending by distance.
 */
class InsertHelperComparator implements Comparator<InsertHelper> {
	final ExtrudeFaceState state;

	InsertHelperComparator(ExtrudeFaceState state) {
		this.state = state;
	}

	@Override
	public int compare(InsertHelper o1, InsertHelper o2) {
		if (o1.insertPosition == o2.insertPosition) {
			// Swapped operands give larger distances first; Float.compareTo ranks NaN above every
			// number, so NaN distances sort first at a shared position.
			return new Float(o2.distance).compareTo(o1.distance);
		} else {
			return new Integer(o1.insertPosition).compareTo(o2.insertPosition);
		}
	}
}
