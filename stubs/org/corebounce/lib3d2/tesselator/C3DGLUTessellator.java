// Stands in for the host application's org.corebounce.lib3d2.tesselator.C3DGLUTessellator.
package org.corebounce.lib3d2.tesselator;

import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUtessellator;
import javax.media.opengl.glu.GLUtessellatorCallbackAdapter;

import org.corebounce.collections.IntList;

/** Triangulates a polygon with the GLU tessellator of JOGL, which needs no GL context. */
public class C3DGLUTessellator {
	/** Triangle list: three indices into the ring's vertices a triangle. */
	public int[] indices;

	/**
	 * Triangulates the simple (possibly non-convex) ring of xyz triples seen along normal. Where the ring crosses
	 * itself, the crossing is given the nearest ring vertex, so every index refers to the input.
	 */
	public static C3DGLUTessellator tessellate(float[] ring, float[] normal) {
		final IntList out = new IntList();
		GLUtessellatorCallbackAdapter cb = new GLUtessellatorCallbackAdapter() {
			@Override
			public void vertex(Object data) {
				out.add((Integer) data);
			}

			@Override
			public void edgeFlag(boolean boundary) {
				// registering this callback makes GLU emit plain triangles
			}

			@Override
			public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {
				int best = 0;
				for (int i = 1; i < weight.length; i++)
					if (data[i] != null && weight[i] > weight[best])
						best = i;
				outData[0] = data[best];
			}
		};
		GLUtessellator t = GLU.gluNewTess();
		try {
			GLU.gluTessCallback(t, GLU.GLU_TESS_VERTEX, cb);
			GLU.gluTessCallback(t, GLU.GLU_TESS_EDGE_FLAG, cb);
			GLU.gluTessCallback(t, GLU.GLU_TESS_COMBINE, cb);
			GLU.gluTessProperty(t, GLU.GLU_TESS_WINDING_RULE, GLU.GLU_TESS_WINDING_NONZERO);
			GLU.gluTessNormal(t, normal[0], normal[1], normal[2]);
			GLU.gluTessBeginPolygon(t, null);
			GLU.gluTessBeginContour(t);
			for (int i = 0; i + 2 < ring.length; i += 3)
				GLU.gluTessVertex(t, new double[] { ring[i], ring[i + 1], ring[i + 2] }, 0, Integer.valueOf(i / 3));
			GLU.gluTessEndContour(t);
			GLU.gluTessEndPolygon(t);
		} finally {
			GLU.gluDeleteTess(t);
		}
		C3DGLUTessellator r = new C3DGLUTessellator();
		r.indices = out.toSimpleArray();
		return r;
	}
}
