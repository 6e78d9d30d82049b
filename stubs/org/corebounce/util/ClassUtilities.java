// Stands in for the host application's org.corebounce.util.ClassUtilities.
package org.corebounce.util;

public class ClassUtilities {
	public static final float[] EMPTY_floatA = new float[0];

	public static int identityHashCode(Object o) {
		return System.identityHashCode(o);
	}
}
