// Stands in for the host application's org.corebounce.lib3d2.IntersectionInfo.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class IntersectionInfo {
	public Vector3Df pos;
}
