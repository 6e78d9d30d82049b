// Stands in for the host application's org.corebounce.lib3d2.MutableObjectsState.
package org.corebounce.lib3d2;

import java.util.Collection;

import com.talmetra.cemodel.CEGeometry;

public class MutableObjectsState {
	/** Moves the shapes among objects by (dx, dy, dz). */
	public static void relocateMutables(Collection<?> objects, double dx, double dy, double dz) {
		for (Object o : objects)
			if (o instanceof CEGeometry g)
				g.relocate(dx, dy, dz);
	}

	/** Adds (dx, dy, dz) to every xyz triple of positions. */
	public static void relocateVertices(float[] positions, double dx, double dy, double dz) {
		for (int i = 0; i + 2 < positions.length; i += 3) {
			positions[i] += dx;
			positions[i + 1] += dy;
			positions[i + 2] += dz;
		}
	}
}
