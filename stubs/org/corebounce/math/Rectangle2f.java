// Stands in for the host application's org.corebounce.math.Rectangle2f.
package org.corebounce.math;

/** Axis-aligned 2D rectangle, empty until the first extendTo. */
public class Rectangle2f {
	private float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

	public void extendTo(Vector2Df p) {
		minX = Math.min(minX, p.c[0]);
		minY = Math.min(minY, p.c[1]);
		maxX = Math.max(maxX, p.c[0]);
		maxY = Math.max(maxY, p.c[1]);
	}

	public void expand(float dx, float dy) {
		minX -= dx;
		maxX += dx;
		minY -= dy;
		maxY += dy;
	}
}
