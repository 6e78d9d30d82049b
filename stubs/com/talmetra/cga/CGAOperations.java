// Stands in for the host application's com.talmetra.cga.CGAOperations.
package com.talmetra.cga;

import java.util.Arrays;

public class CGAOperations {
	/** A seed for a new shape, derived from its positions (the same shape gives the same seed). */
	public static int initSeed(CESingleDerivableSource shape) {
		return Arrays.hashCode(shape.getVertexAttr()[0]) & 0x7fffffff;
	}
}
