// Stands in for the host application's org.corebounce.lib3d2.buffers.IC3DGeometryContainer.
package org.corebounce.lib3d2.buffers;

import org.corebounce.lib3d2.C3DBoundingBox;

/**
 * Mesh arrays. getVertexAttr: [0] xyz positions, [1] uv (when textured). getIndices: [0] vertex index of every face
 * corner, face after face (the position of a corner is the absolute index of the edge starting there), [1] uv index
 * of every corner (when textured). getFaces: [0] corner count of each face, [1] first face of each material, [2]
 * (optional, may be null) the hole array of {@link IC3DGeometryContainerUtils.HoleHelper}. The outer arrays are the
 * live ones: callers write into them and then call update (or the owner's refresh).
 */
public interface IC3DGeometryContainer<M> {
	float[][] getVertexAttr();

	int[][] getIndices();

	int[][] getFaces();

	M[] getMaterials();

	/** Derived data must follow direct edits of the arrays. */
	default void update() {
	}

	default boolean hasTextures() {
		float[][] va = getVertexAttr();
		int[][] ix = getIndices();
		return va.length > 1 && va[1] != null && ix.length > 1 && ix[1] != null;
	}

	default boolean hasHoles() {
		int[][] f = getFaces();
		return f.length > 2 && f[2] != null && f[2].length > 0;
	}

	default int getFaceCount() {
		return getFaces()[0].length;
	}

	default int getVertexCount() {
		return getVertexAttr()[0].length / 3;
	}

	/** A new box around all positions. */
	default C3DBoundingBox getBoundingBox() {
		C3DBoundingBox b = new C3DBoundingBox();
		b.add(getVertexAttr()[0]);
		return b;
	}
}
