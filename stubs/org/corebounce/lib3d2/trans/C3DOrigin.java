// Stands in for the host application's org.corebounce.lib3d2.trans.C3DOrigin.
package org.corebounce.lib3d2.trans;

import java.util.function.Consumer;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;

/**
 * The render origin of a scene: render (float) coordinates are world (double) coordinates minus the offset. The
 * owner moves the origin with relocate, which does nothing while relocation is blocked.
 */
public class C3DOrigin<T> {
	/** Render coordinates beyond this size lose float precision (an ulp of about 1 cm). */
	private static final float MAX_RENDER_EXTENT = 100000f;

	private final double[] offset = new double[3];
	private final Consumer<double[]> onRelocate;
	private int blocked;

	public C3DOrigin() {
		this(null);
	}

	/** onRelocate gets the world delta {dx, dy, dz} after each relocation. */
	public C3DOrigin(Consumer<double[]> onRelocate) {
		this.onRelocate = onRelocate;
	}

	public double[] getOffset(double[] out) {
		if (out == null)
			out = new double[3];
		System.arraycopy(offset, 0, out, 0, 3);
		return out;
	}

	/** World xyz triples to render coordinates. */
	public float[] wc2render(double[] wc) {
		float[] r = new float[wc.length];
		for (int i = 0; i < wc.length; i++)
			r[i] = (float) (wc[i] - offset[i % 3]);
		return r;
	}

	public Vector3Df wc2render(Vector3D wc) {
		return new Vector3Df((float) (wc.c[0] - offset[0]), (float) (wc.c[1] - offset[1]), (float) (wc.c[2] - offset[2]));
	}

	/** Blocks relocation until the matching allowRelocate; calls nest. */
	public void preventRelocate() {
		blocked++;
	}

	public void allowRelocate() {
		if (blocked > 0)
			blocked--;
	}

	/** Moves the origin by (dx, dy, dz) in world units; false (and no change) while blocked. */
	public boolean relocate(double dx, double dy, double dz) {
		if (blocked > 0)
			return false;
		offset[0] += dx;
		offset[1] += dy;
		offset[2] += dz;
		if (onRelocate != null)
			onRelocate.accept(new double[] { dx, dy, dz });
		return true;
	}

	/** True when the box is too large to be held in render coordinates without losing float precision. */
	public static boolean isBBoxTooLarge(C3DBoundingBox box) {
		Vector3Df e = box.getExtent();
		return e.c[0] > MAX_RENDER_EXTENT || e.c[1] > MAX_RENDER_EXTENT || e.c[2] > MAX_RENDER_EXTENT;
	}
}
