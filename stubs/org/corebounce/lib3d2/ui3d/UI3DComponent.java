// Stands in for the host application's org.corebounce.lib3d2.ui3d.UI3DComponent.
package org.corebounce.lib3d2.ui3d;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.ui.hid.UIVector;

/** A group of handles shown in a view's tool UI. */
public class UI3DComponent {
	private static final float PICK_PIXELS = 8;

	private final List<IUI3DHandle> handles = new ArrayList<>();
	private final List<C3DNode> nodes = new ArrayList<>();
	private AbstractToolDispatcher.UIRoot root;

	public void addHandle(IUI3DHandle handle) {
		handles.add(handle);
	}

	public void setHandlesVisible(boolean visible) {
		for (IUI3DHandle h : handles)
			if (h instanceof UI3DAbstractHandle a)
				a.setVisible(visible);
	}

	/** Shows the handles in the given tool UI. */
	public void activate(AbstractToolDispatcher.UIRoot root) {
		deactivate();
		this.root = root;
		for (IUI3DHandle h : handles) {
			C3DNode n = h.getRenderNode();
			nodes.add(n);
			root.addRenderNode(n);
		}
	}

	public void deactivate() {
		if (root != null)
			for (C3DNode n : nodes)
				root.removeRenderNode(n);
		nodes.clear();
		root = null;
	}

	/** The visible handle nearest to the pointer within the pick tolerance, or null. */
	public IUI3DHandle pickHandle(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos) {
		IUI3DHandle best = null;
		float bestDist = Float.MAX_VALUE;
		for (IUI3DHandle h : handles) {
			if (h instanceof UI3DAbstractHandle a && !a.isVisible())
				continue;
			float d = h.intersects(context, td, pos, PICK_PIXELS);
			if (d < bestDist) {
				bestDist = d;
				best = h;
			}
		}
		return best;
	}
}
