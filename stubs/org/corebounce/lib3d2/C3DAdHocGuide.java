// Stands in for the host application's org.corebounce.lib3d2.C3DAdHocGuide.
package org.corebounce.lib3d2;

/** The render node of a guide: a dashed line. */
public class C3DAdHocGuide extends C3DLeaf {
	public static final C3DColor ADHOC_GUIDE_COLOR = new C3DColor(0, 160, 255);

	private Line3Df line;
	private C3DColor color;
	private float dashSize;
	private boolean constrained;

	public C3DAdHocGuide(boolean constrained, C3DColor color) {
		super("guide");
		this.constrained = constrained;
		this.color = color;
	}

	public void set(Line3Df line, C3DColor color, float dashSize, boolean constrained) {
		this.line = line;
		this.color = color;
		this.dashSize = dashSize;
		this.constrained = constrained;
	}
}
