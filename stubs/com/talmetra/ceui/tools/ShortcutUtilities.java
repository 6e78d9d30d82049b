// Stands in for the host application's com.talmetra.ceui.tools.ShortcutUtilities.
package com.talmetra.ceui.tools;

/** Labels of the modifier keys of the tools (alternative = snapping off, alternative 2 = force new edges). */
public class ShortcutUtilities {
	public static String getSnappingShortcut() {
		return "Shift";
	}

	public static String getCtrlShortcut() {
		return "Ctrl";
	}
}
