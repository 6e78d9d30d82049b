// Stands in for the host application's org.corebounce.caf.I18Ncaf.
package org.corebounce.caf;

public class I18Ncaf {
	/** Marks a text that has no translation, so that it stands out in the user interface. */
	public static String flagText(String text) {
		return "!" + text + "!";
	}
}
