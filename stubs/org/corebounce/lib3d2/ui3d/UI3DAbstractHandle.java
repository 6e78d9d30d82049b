// Stands in for the host application's org.corebounce.lib3d2.ui3d.UI3DAbstractHandle.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;

/** A handle with a selected (hovered or dragged) and a visible state. */
public abstract class UI3DAbstractHandle implements IUI3DHandle {
	protected boolean selected;
	private boolean visible = true;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(C3DContext context, AbstractToolDispatcher<?> td, boolean selected) {
		this.selected = selected;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
