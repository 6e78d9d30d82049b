// Stands in for the host application's org.corebounce.lib3d2.Activator.
package org.corebounce.lib3d2;

import org.corebounce.rcp.Log;

/** The plug-in object of the 3D library; it holds the library's log. */
public class Activator {
	private static final Activator DEFAULT = new Activator();

	public final Log log = Log.get(Activator.class);

	public static Activator getDefault() {
		return DEFAULT;
	}
}
