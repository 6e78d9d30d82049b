// Stands in for the host application's com.esri.renderer.IRenderer.
package com.esri.renderer;

import org.corebounce.lib3d2.misc.C3DGLSLProgram;

/** Render state changes; each returns the derived state. Nothing is drawn. */
public interface IRenderer {
	enum DepthFunc {
		ALWAYS, LEQUAL, LESS
	}

	enum PolygonMode {
		FILL, LINE
	}

	/** An immutable render state. */
	interface IImmutableState {
	}

	IImmutableState setProgram(IImmutableState state, C3DGLSLProgram program);

	IImmutableState setDepthFunc(IImmutableState state, DepthFunc func);

	IImmutableState setDepthMask(IImmutableState state, boolean write);
}
