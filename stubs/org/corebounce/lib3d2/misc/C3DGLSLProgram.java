// Stands in for the host application's org.corebounce.lib3d2.misc.C3DGLSLProgram.
package org.corebounce.lib3d2.misc;

/** A shader program, known by name. */
public class C3DGLSLProgram {
	private final String name;

	C3DGLSLProgram(String name) {
		this.name = name;
	}
}
