// Stands in for the host application's org.corebounce.lib3d2.state.C3DBookmarks.
package org.corebounce.lib3d2.state;

/** Saved camera views of a scene. */
public class C3DBookmarks {
	/** One saved view (an object of the scene tree). */
	public static class Bookmark {
	}
}
