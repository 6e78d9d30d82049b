// Stands in for the host application's org.corebounce.lib3d2.C3DDebugFunctions.
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;

/** Debug drawing of the geometry algorithms; nothing is drawn. */
public class C3DDebugFunctions {
	public static void setCtx(AbstractToolDispatcher.UIRoot root, C3DContext context) {
	}

	public static void clearC3dObjects() {
	}

	public static void addDebugPlane(Vector3Df point, Vector3Df normal, C3DColor color) {
	}

	public static void addDebugVector(Vector3Df origin, Vector3Df dir, C3DColor color, boolean normalize) {
	}

	public static void addDebugSphere(Vector3Df center, C3DColor color) {
	}

	public static void addDebugLine(Vector3Df a, Vector3Df b, C3DColor color) {
	}
}
