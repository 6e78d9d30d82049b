// Stands in for the host application's org.corebounce.lib3d2.AdHocGuide.
package org.corebounce.lib3d2;

/** The data of a guide snap feature: the guide's own line. */
public class AdHocGuide {
	private final Line3Df mainLine;

	public AdHocGuide(Line3Df mainLine) {
		this.mainLine = mainLine;
	}

	public Line3Df getMainLine() {
		return mainLine;
	}
}
