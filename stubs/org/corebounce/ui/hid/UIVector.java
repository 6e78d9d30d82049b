// Stands in for the host application's org.corebounce.ui.hid.UIVector.
package org.corebounce.ui.hid;

/** A pointer position in view pixels (SWT coordinates: x right, y down). */
public class UIVector {
	public static final UIVector ZERO = new UIVector(0, 0);

	public final float x;
	public final float y;

	public UIVector(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float distanceSWT(UIVector v) {
		return (float) Math.sqrt(distanceSquaredSWT(v));
	}

	public float distanceSquaredSWT(UIVector v) {
		float dx = x - v.x, dy = y - v.y;
		return dx * dx + dy * dy;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
