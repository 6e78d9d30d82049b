// Stands in for the host application's org.corebounce.lib3d2.leaf.C3DOrthoSign.
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

/** The right-angle mark between two directions at a point. */
public class C3DOrthoSign extends C3DLeaf {
	/** Its size in pixels. */
	public static float ORTHO_SIGN_SIZE = 10;

	private final C3DColor color;
	private final Vector3Df pos = new Vector3Df(), dir = new Vector3Df(), refAxis = new Vector3Df();

	public C3DOrthoSign(C3DColor color) {
		super("orthoSign");
		this.color = color;
	}

	public void set(Vector3Df pos, Vector3Df dir, Vector3Df refAxis) {
		this.pos.set(pos);
		this.dir.set(dir);
		this.refAxis.set(refAxis);
	}
}
