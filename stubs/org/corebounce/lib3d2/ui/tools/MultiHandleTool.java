// Stands in for the host application's org.corebounce.lib3d2.ui.tools.MultiHandleTool.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ui3d.IHandleCreator;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractHandle;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * A tool of 3D handles made by a handle creator: hovering picks the nearest handle under the pointer, a press on
 * a handle begins dragging it, drag and release go to that handle. The handles are made again after a release
 * and after an undo or redo.
 */
public class MultiHandleTool<M> extends AbstractTool<M> {
	/** Pick tolerance of handles in pixels. */
	private static final float PICK_PIXELS = 8;

	protected final Handles ui;
	private IUI3DHandle currentHandle;

	/** The tool's handles with their render nodes. */
	public class Handles {
		private final IHandleCreator<M> creator;
		private final Map<IUI3DHandle, C3DNode> handles = new IdentityHashMap<>();

		Handles(IHandleCreator<M> creator) {
			this.creator = creator;
		}

		/** Makes the handles again for the dispatcher's model. */
		public void refresh(AbstractToolDispatcher<M> dispatcher) {
			clear(dispatcher);
			List<IUI3DHandle> made = new ArrayList<>();
			creator.create(dispatcher.getModel(), new HashSet<>(), made, false);
			for (IUI3DHandle h : made) {
				C3DNode n = h.getRenderNode();
				handles.put(h, n);
				dispatcher.getUIRoot().addRenderNode(n);
			}
		}

		void clear(AbstractToolDispatcher<M> dispatcher) {
			for (C3DNode n : handles.values())
				dispatcher.getUIRoot().removeRenderNode(n);
			handles.clear();
		}

		/** The visible handle nearest to the pointer within the pick tolerance, or null. */
		IUI3DHandle pick(UIVector pos) {
			IUI3DHandle best = null;
			float bestDist = Float.MAX_VALUE;
			for (IUI3DHandle h : handles.keySet()) {
				if (h instanceof UI3DAbstractHandle a && !a.isVisible())
					continue;
				float d = h.intersects(c3dctx, td, pos, PICK_PIXELS);
				if (d < bestDist) {
					bestDist = d;
					best = h;
				}
			}
			return best;
		}
	}

	public MultiHandleTool(IHandleCreator<M> creator) {
		ui = new Handles(creator);
	}

	protected AbstractToolDispatcher<M> getAdvancedTD() {
		return td;
	}

	protected void setCurrentHandle(IUI3DHandle handle) {
		currentHandle = handle;
	}

	@Override
	public void activate() {
		ui.refresh(td);
		td.setToolCursor(getDefaultCursor());
	}

	@Override
	public void deactivate() {
		currentHandle = null;
		ui.clear(td);
	}

	/** True while the pointer is over a handle (which is then shown selected). */
	@Override
	public boolean move(UIVector pos) {
		IUI3DHandle hover = ui.pick(pos);
		for (IUI3DHandle h : ui.handles.keySet())
			if (h instanceof UI3DAbstractHandle a)
				a.setSelected(c3dctx, td, h == hover);
		return hover != null;
	}

	@Override
	public boolean begin(UIVector pos) {
		currentHandle = ui.pick(pos);
		if (currentHandle == null)
			return false;
		currentHandle.begin(c3dctx, td, pos);
		return true;
	}

	@Override
	public void drag(UIVector pos) {
		if (currentHandle != null)
			currentHandle.drag(c3dctx, td, pos);
	}

	@Override
	public void end(UIVector pos) {
		IUI3DHandle h = currentHandle;
		currentHandle = null;
		if (h != null) {
			h.end(c3dctx, td, pos);
			ui.refresh(td);
		}
	}

	@Override
	public void cancel() {
		currentHandle = null;
	}

	@Override
	public void accept() {
		currentHandle = null;
	}

	@Override
	public void notifyHistory(OperationManager.OP op, IUndoableOperation operation) {
		ui.refresh(td);
	}
}
