// Stands in for the host application's org.corebounce.lib3d2.attrib.C3DDepthMode.
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DINode;

/** Depth testing on or off for its children. */
public class C3DDepthMode extends C3DINode {
	private final boolean depthTest;

	public C3DDepthMode(boolean depthTest) {
		super("depthMode");
		this.depthTest = depthTest;
	}
}
