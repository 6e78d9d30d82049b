/*
 * Splits one face's flat coordinates, given per-vertex widths, into subdivision results.
 */
package com.talmetra.ceshape.algos;

import java.util.List;

public interface ISubdivider {

	List<SubdivisionResult> subdivide(float[] face, float[] vertexWidths);

}
