// Stands in for the host application's org.corebounce.lib3d2.C3DLeaf.
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

/** A leaf of the render tree that draws itself; the stand-in never calls render. */
public abstract class C3DLeaf extends C3DNode {
	protected C3DLeaf(String name) {
		super(name);
	}

	protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IImmutableState state) {
	}

	protected void disposeInternal(GL4 gl) {
	}

	/** The box for culling; null = never culled. */
	public C3DBoundingBox getLocalBoundingBox() {
		return null;
	}
}
