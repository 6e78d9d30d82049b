// Stands in for the host application's com.talmetra.cemodel.guides.CEGuide.
package com.talmetra.cemodel.guides;

import org.corebounce.lib3d2.C3DAdHocGuide;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.math.Vector3Df;

/** An ad hoc guide: a line the drawing tools snap to (its infinite extension too). */
public class CEGuide {
	private Line3Df line;
	private C3DAdHocGuide ui;

	public CEGuide(Line3Df line) {
		this.line = line;
	}

	public Line3Df getLine() {
		return line;
	}

	/** Its render node. */
	public C3DAdHocGuide getUI() {
		if (ui == null)
			ui = new C3DAdHocGuide(false, C3DAdHocGuide.ADHOC_GUIDE_COLOR);
		ui.set(line, C3DAdHocGuide.ADHOC_GUIDE_COLOR, 0.3f * line.getLength(), false);
		return ui;
	}

	/** Moves the guide by the render-coordinate shift (dx, dy, dz). */
	public void relocate(double dx, double dy, double dz) {
		Vector3Df d = new Vector3Df((float) dx, (float) dy, (float) dz);
		line = new Line3Df(line.getV0().add(d), line.getV1().add(d));
	}
}
