// Stands in for the host application's org.corebounce.ui.hid.HIDTargetManager.
package org.corebounce.ui.hid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Event;

/** Routes input events: registered grabbers see them first. */
public class HIDTargetManager {
	private static final HIDTargetManager DEFAULT = new HIDTargetManager();
	private final List<IEventGrabber> grabbers = new CopyOnWriteArrayList<>();

	public static HIDTargetManager getDefault() {
		return DEFAULT;
	}

	public void addEventGrabber(IEventGrabber g) {
		if (!grabbers.contains(g))
			grabbers.add(g);
	}

	public void removeEventGrabber(IEventGrabber g) {
		grabbers.remove(g);
	}

	/** Offers a key event (SWT.KeyDown or SWT.KeyUp) to the grabbers; true when one consumed it. */
	public boolean grab(KeyEvent e, int type) {
		for (IEventGrabber g : grabbers)
			if (g.handle(e, type))
				return true;
		return false;
	}

	/** Offers an untyped event (e.g. SWT.MouseWheel) to the grabbers; true when one consumed it. */
	public boolean grab(Event e) {
		for (IEventGrabber g : grabbers)
			if (g.handle(e))
				return true;
		return false;
	}
}
