// Stands in for the host application's org.corebounce.lib3d2.leaf.C3DPoints.
package org.corebounce.lib3d2.leaf;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

/** Point markers (kept as copies). */
public class C3DPoints extends C3DLeaf {
	private final List<Vector3Df> points = new ArrayList<>();
	private final C3DColor color;
	private final float size;

	public C3DPoints(C3DColor color) {
		this(color, 1);
	}

	public C3DPoints(C3DColor color, float size) {
		super("points");
		this.color = color;
		this.size = size;
	}

	public void clearPoints() {
		points.clear();
	}

	public void addPoint(Vector3Df p) {
		points.add(new Vector3Df(p));
	}
}
