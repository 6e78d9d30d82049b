// Stands in for the host application's org.corebounce.ui.hid.ITargetToolDispatcher.
package org.corebounce.ui.hid;

/** The dispatcher of a view that feeds pointer and key events to its active tool. */
public interface ITargetToolDispatcher {
}
