// Stands in for the host application's org.corebounce.lib3d2.ui.tools.ToolUtilities.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class ToolUtilities {
	private static final Vector3Df lastTerrainMap = new Vector3Df();

	/** Where the pick ray meets the terrain (the ground y = 0 of the stand-in); null if it misses. */
	public static Vector3Df mapToTerrain(C3DContext context, UIVector pos) {
		Vector3Df p = context.mapToRenderCoordinatesPlanar(pos, C3DContext.Y_UP, -context.calcDefaultHeight());
		if (p != null)
			lastTerrainMap.set(p);
		return p;
	}

	/** A copy of the last terrain hit of mapToTerrain. */
	public static Vector3Df getLastTerrainMap() {
		return lastTerrainMap.vec();
	}
}
