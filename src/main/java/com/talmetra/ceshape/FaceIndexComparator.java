/*
 * Sorts face modify descriptors by face index, from low to high. The extrude state passed in is
 * stored but not read by the comparison.
 */
package com.talmetra.ceshape;

import java.util.Comparator;

class FaceIndexComparator implements Comparator<GeneralizedExtrudeOperation.GeneralizedExtrudeState.FaceModifyDesc> {
	final GeneralizedExtrudeOperation.GeneralizedExtrudeState state;

	FaceIndexComparator(GeneralizedExtrudeOperation.GeneralizedExtrudeState state) {
		super();
		this.state = state;
	}

	@Override
	public int compare(GeneralizedExtrudeOperation.GeneralizedExtrudeState.FaceModifyDesc o1, GeneralizedExtrudeOperation.GeneralizedExtrudeState.FaceModifyDesc o2) {
		// The indices are boxed and compared, so for example index 3 sorts before index 7, and
		// equal indices compare as 0.
		return Integer.valueOf(o1.faceIdx).compareTo(Integer.valueOf(o2.faceIdx));
	}

}
