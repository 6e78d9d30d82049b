// Stands in for the host application's org.corebounce.lib3d2.C3DNode.
package org.corebounce.lib3d2;

/** A node of the render tree. Nothing renders, so nodes only hold their data. */
public abstract class C3DNode {
	private final String name;
	private boolean rendering = true;

	protected C3DNode(String name) {
		this.name = name;
	}

	public void enableRendering(boolean enable) {
		rendering = enable;
	}

	public void dispose() {
	}
}
