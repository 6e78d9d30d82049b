// Stands in for the host application's org.corebounce.lib3d2.leaf.C3DQuad.
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

/** A quadrilateral with corners 0..3 in order. */
public class C3DQuad extends C3DLeaf {
	private final Vector3Df[] corners = { new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df() };
	private final C3DColor color;
	private boolean wireframe;

	public C3DQuad(C3DColor color) {
		super("quad");
		this.color = color;
	}

	public void setWireframe(boolean wireframe) {
		this.wireframe = wireframe;
	}

	public void setPoint(int i, Vector3Df p) {
		corners[i].set(p);
	}

	/** Copies of the four corners. */
	public Vector3Df[] getPoints() {
		Vector3Df[] r = new Vector3Df[4];
		for (int i = 0; i < 4; i++)
			r[i] = new Vector3Df(corners[i]);
		return r;
	}
}
