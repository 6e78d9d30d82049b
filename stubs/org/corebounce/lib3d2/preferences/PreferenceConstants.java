// Stands in for the host application's org.corebounce.lib3d2.preferences.PreferenceConstants.
package org.corebounce.lib3d2.preferences;

/** Preference keys of the 3D view. */
public class PreferenceConstants {
	public static final String HIGHLIGHT_COLOR = "highlightColor";
}
