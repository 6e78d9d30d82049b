// Stands in for the host application's com.talmetra.coords.CoordSysUtilities.
package com.talmetra.coords;

public class CoordSysUtilities {
	/** Names a conversion between a type and a coordinate system. */
	public static String toString(Class<?> type, CoordSys cs) {
		return type.getSimpleName() + " <-> " + cs;
	}
}
