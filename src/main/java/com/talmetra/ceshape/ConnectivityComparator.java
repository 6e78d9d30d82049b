/*
 * Orders edge-to-face entries by the angle between each face's first plane normal and a fixed
 * reference normal. The face planes are looked up in a sorted int map by face index. The
 * connectivity reference is kept, but the comparison does not read it.
 */
package com.talmetra.ceshape;

import java.util.Comparator;

import org.corebounce.collections.SortedIntMap;
import org.corebounce.math.Vector3Df;

@SuppressWarnings("unused")
class ConnectivityComparator implements Comparator<GeneralizedExtrudeOperation.Edge2Face> {
	final GeneralizedExtrudeOperation.Connectivity connectivity;
	private final SortedIntMap planes;
	private final Vector3Df normal;

	ConnectivityComparator(GeneralizedExtrudeOperation.Connectivity connectivity, SortedIntMap sortedIntMap, Vector3Df normal) {
		super();
		this.connectivity = connectivity;
		this.planes = sortedIntMap;
		this.normal = normal;
	}

	@Override
	public int compare(GeneralizedExtrudeOperation.Edge2Face o1, GeneralizedExtrudeOperation.Edge2Face o2) {
		// compare the angle between the plane normale and source
		if (planes.containsKey(o1.fIdx) && planes.containsKey(o2.fIdx)) {
			Vector3Df n1 = ((GeneralizedExtrudeOperation.FacePlanes) planes.get(o1.fIdx)).p1.normal;
			float a1 = n1.angle(normal);
			n1 = ((GeneralizedExtrudeOperation.FacePlanes) planes.get(o2.fIdx)).p1.normal;
			float a2 = n1.angle(normal);
			// An unflipped entry uses the angle mirrored around pi, so that its normal counts as
			// if it pointed the opposite way.
			if (!o1.flipped)
				a1 = (float) Math.PI - a1;
			if (!o2.flipped)
				a2 = (float) Math.PI - a2;
			// Arguments are swapped, so larger angles sort first. For example, if a1 is 0.5
			// unflipped it becomes about 2.64, and if a2 is 1.0 flipped it stays 1.0. Comparing
			// 1.0 with 2.64 gives a negative result, so o1 sorts before o2.
			return Float.compare(a2, a1);
		}
		// If either face has no plane entry, the pair counts as equal.
		return 0;
	}

}
