// Stands in for the host application's org.corebounce.lib3d2.attrib.C3DLineStyle.
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DINode;

/** The line width and pattern of its children. */
public class C3DLineStyle extends C3DINode {
	public enum WidthMode {
		ABSOLUTE, RELATIVE
	}

	private final float width;
	private final WidthMode mode;
	private boolean dashed;

	public C3DLineStyle(float width) {
		this(width, WidthMode.RELATIVE);
	}

	public C3DLineStyle(float width, WidthMode mode) {
		super("lineStyle");
		this.width = width;
		this.mode = mode;
	}

	public void dashLine() {
		dashed = true;
	}
}
