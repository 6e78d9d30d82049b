// Stands in for the host application's org.corebounce.ui.hid.IToolKeyFilter.
package org.corebounce.ui.hid;

import org.eclipse.swt.events.KeyEvent;

/** A tool that sees key presses first: true consumes the key. */
public interface IToolKeyFilter {
	boolean filterKeyEvent(KeyEvent e);
}
