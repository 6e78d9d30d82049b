// Stands in for the host application's org.corebounce.lib3d2.ui.tools.ToolCursor.
package org.corebounce.lib3d2.ui.tools;

/** The mouse cursors of the tools (images are not shown). */
public enum ToolCursor {
	CIRCLE_TOOL, CIRCLE_TOOL_HORIZ, RECT_TOOL, RECT_TOOL_HORIZ, POLY_TOOL, POLY_TOOL_HORIZ, GUIDES_TOOL, GUIDES_TOOL_HORIZ,
	GUIDES_TOOL_DELETE, PUSHPULL_TOOL, PUSHPULL_TOOL_SNAP, HANDLE
}
