// Stands in for the host application's org.corebounce.adapters.ChangeCore.
package org.corebounce.adapters;

/** The scene's change notification hub; nothing listens in the stand-in (no views). */
public class ChangeCore {
	public enum Change {
		PROPERTY_CHANGED
	}

	public void change(Change change, Object source, Object data) {
	}
}
