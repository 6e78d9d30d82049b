// Stands in for the host application's org.corebounce.lib3d2.leaf.C3DLine.
package org.corebounce.lib3d2.leaf;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

/** A polyline (points kept as copies). */
public class C3DLine extends C3DLeaf {
	public enum DrawStyle {
		LINE, ARROW
	}

	private final List<Vector3Df> points = new ArrayList<>();
	private C3DColor color;
	private float alpha = 1;
	private float gizmoWidth = 1;
	private DrawStyle style = DrawStyle.LINE;

	public C3DLine() {
		this(C3DColor.BLACK);
	}

	public C3DLine(C3DColor color) {
		super("line");
		this.color = color;
	}

	/** Makes the line the segment a-b. */
	public void set(Vector3Df a, Vector3Df b) {
		points.clear();
		points.add(new Vector3Df(a));
		points.add(new Vector3Df(b));
	}

	/** Sets point i, appending zero points up to it if needed. */
	public void set(int i, Vector3Df p) {
		while (points.size() <= i)
			points.add(new Vector3Df());
		points.get(i).set(p);
	}

	public void add(Vector3Df p) {
		points.add(new Vector3Df(p));
	}

	public void clear() {
		points.clear();
	}

	/** A copy of point i. */
	public Vector3Df getVec(int i) {
		return new Vector3Df(points.get(i));
	}

	/** The length of segment i (points i and i + 1), 0 if there is none. */
	public float getLength(int i) {
		return i + 1 < points.size() ? points.get(i).distance(points.get(i + 1)) : 0;
	}

	public void setColor(C3DColor color) {
		this.color = color;
	}

	public C3DColor getColor() {
		return color;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setGizmoWidth(float width) {
		gizmoWidth = width;
	}

	public void setDrawStyle(DrawStyle style) {
		this.style = style;
	}
}
