// Stands in for the host application's org.corebounce.lib3d2.C3DUtilities.
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.buffers.IC3DMaterial;

public class C3DUtilities {
	/** Frees the render resources of a material; nothing is rendered here. */
	public static void dispose(IC3DMaterial m) {
	}
}
