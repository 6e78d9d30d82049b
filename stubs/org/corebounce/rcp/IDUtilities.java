// Stands in for the host application's org.corebounce.rcp.IDUtilities.
package org.corebounce.rcp;

public class IDUtilities {
	/** The id of the plug-in (or extension) that a class belongs to: its package name. */
	public static String id(Class<?> cls) {
		return cls.getPackageName();
	}
}
