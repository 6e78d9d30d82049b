// Stands in for the host application's org.corebounce.lib3d2.state.C3DCameraState.
package org.corebounce.lib3d2.state;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;

public class C3DCameraState {
	/** The unit direction from the world point towards the camera. */
	public static Vector3Df getNegatedViewVectorRelative(C3DContext context, float[] worldPos) {
		Vector3Df o = new Vector3Df(), d = new Vector3Df();
		context.getViewRay(context.mapToViewport(new Vector3Df(worldPos[0], worldPos[1], worldPos[2])).getScreenPos(), o, d);
		return d.negate().normalize();
	}
}
