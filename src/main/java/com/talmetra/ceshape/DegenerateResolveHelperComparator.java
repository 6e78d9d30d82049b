/*
 * Orders DegenerateResolveHelper entries by modifyFaceIdx, then by position, both ascending.
 */
package com.talmetra.ceshape;

import java.util.Comparator;

import com.talmetra.ceshape.ExtrudeOperations.ExtrudeFaceState;
import com.talmetra.ceshape.ExtrudeOperations.ExtrudeFaceState.DegenerateResolveHelper;

/**
 * Comparator ordering ascending by modified face index, then ascending by
 * position.
 */
class DegenerateResolveHelperComparator implements Comparator<DegenerateResolveHelper> {
	final ExtrudeFaceState state;

	DegenerateResolveHelperComparator(ExtrudeFaceState state) {
		super();
		this.state = state;
	}

	@Override
	public int compare(DegenerateResolveHelper o1, DegenerateResolveHelper o2) {
		// Position only decides when face indices match, so (2,5) sorts after (2,3) but before
		// (3,0).
		if (o1.modifyFaceIdx != o2.modifyFaceIdx) {
			return new Integer(o1.modifyFaceIdx).compareTo(o2.modifyFaceIdx);
		}
		if (o1.position != o2.position) {
			return new Integer(o1.position).compareTo(o2.position);
		}
		// Helpers with equal index and position compare equal, so a stable sort keeps their input
		// order.
		return 0;
	}
}
