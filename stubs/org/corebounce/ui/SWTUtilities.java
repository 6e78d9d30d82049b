// Stands in for the host application's org.corebounce.ui.SWTUtilities.
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;

public class SWTUtilities {
	/** Runs the display's pending events when called on its UI thread; elsewhere there is nothing to run. */
	public static void processPendingEvents(Display display) {
		if (display != null && !display.isDisposed() && display.getThread() == Thread.currentThread())
			while (display.readAndDispatch()) {
			}
	}
}
