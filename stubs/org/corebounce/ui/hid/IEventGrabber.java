// Stands in for the host application's org.corebounce.ui.hid.IEventGrabber.
package org.corebounce.ui.hid;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;

/** Sees input events before the views; true consumes the event. */
public interface IEventGrabber {
	/** The button state of a mouse event. */
	enum State {
		UP, DOWN, DRAG
	}

	boolean handle(MouseEvent e, State state, int type);

	/** type: SWT.KeyDown or SWT.KeyUp. */
	boolean handle(KeyEvent e, int type);

	boolean handle(Event e);
}
