// Stands in for the host application's org.corebounce.lib3d2.misc.C3DShaderRegistry.
package org.corebounce.lib3d2.misc;

import java.util.HashMap;
import java.util.Map;

/** The shader programs by name; nothing is compiled. */
public class C3DShaderRegistry {
	private static final Map<String, C3DGLSLProgram> PROGRAMS = new HashMap<>();

	public static synchronized C3DGLSLProgram getGLSLProgram(Object renderHost, String name) {
		return PROGRAMS.computeIfAbsent(name, C3DGLSLProgram::new);
	}
}
