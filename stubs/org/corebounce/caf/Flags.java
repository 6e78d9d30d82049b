// Stands in for the host application's org.corebounce.caf.Flags.
package org.corebounce.caf;

public class Flags {
	/** What a path field accepts: a workspace file, a workspace folder. */
	public enum Flag {
		WS_FILE, WS_DIRECTORY
	}
}
