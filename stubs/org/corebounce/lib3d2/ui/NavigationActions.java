// Stands in for the host application's org.corebounce.lib3d2.ui.NavigationActions.
package org.corebounce.lib3d2.ui;

import java.util.EnumSet;
import java.util.Set;

/** Camera navigation by input events; filtered moves are left to the active tool. */
public class NavigationActions {
	public enum CameraMoveDirection {
		FORWARD, BACKWARD
	}

	private static final Set<CameraMoveDirection> FILTERED = EnumSet.noneOf(CameraMoveDirection.class);

	/** The live set of moves the camera does not make now. */
	public static Set<CameraMoveDirection> getFilteredActions() {
		return FILTERED;
	}
}
