// Stands in for the host application's org.corebounce.lib3d2.buffers.GeometryContract.
package org.corebounce.lib3d2.buffers;

/** Consistency of a container's arrays (see {@link IC3DGeometryContainer}). */
public class GeometryContract {
	public static boolean check(IC3DGeometryContainer<?> g) {
		float[][] va = g.getVertexAttr();
		int[][] ix = g.getIndices(), fa = g.getFaces();
		if (va == null || ix == null || fa == null || va[0] == null || ix[0] == null || fa[0] == null || va[0].length % 3 != 0)
			return false;
		int corners = 0;
		for (int n : fa[0])
			if (n < 0)
				return false;
			else
				corners += n;
		if (corners != ix[0].length)
			return false;
		for (int v : ix[0])
			if (v < 0 || v >= va[0].length / 3)
				return false;
		if (g.hasTextures()) {
			if (ix[1].length != corners)
				return false;
			for (int t : ix[1])
				if (t < 0 || t >= va[1].length / 2)
					return false;
		}
		if (fa.length > 1 && fa[1] != null)
			for (int m = 1; m < fa[1].length; m++)
				if (fa[1][m] < fa[1][m - 1])
					return false;
		if (g.hasHoles())
			for (int h : fa[2])
				if (h < -1 || h >= fa[0].length)
					return false;
		return true;
	}
}
