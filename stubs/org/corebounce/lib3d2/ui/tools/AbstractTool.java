// Helper of the host stand-in: the part common to the host's tools that the dispatcher drives.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * A tool of a 3D view. The dispatcher attaches it, activates it and hands it the pointer: move (hover), begin
 * (press), drag, end (release), accept (Enter), cancel (Esc), and notifyHistory after an undo or redo.
 */
public abstract class AbstractTool<M> {
	protected AbstractToolDispatcher<M> td;
	protected C3DContext c3dctx;

	/** The dispatcher of the view the tool works in; it then sends its events to this tool. */
	@SuppressWarnings("unchecked")
	public void attachToolDispatcher(ITargetToolDispatcher target) {
		td = (AbstractToolDispatcher<M>) target;
		c3dctx = td.getContext();
		td.tool = this;
	}

	public void activate() {
	}

	public void deactivate() {
	}

	/** Hover; true when the tool shows something for this position. */
	public boolean move(UIVector pos) {
		return false;
	}

	/** Press; true when the tool takes the press. */
	public boolean begin(UIVector pos) {
		return false;
	}

	public void drag(UIVector pos) {
	}

	public void end(UIVector pos) {
	}

	public void accept() {
	}

	public void cancel() {
	}

	public void notifyHistory(OperationManager.OP op, IUndoableOperation operation) {
	}

	public List<IToolOptionRow> getToolOptions() {
		return new ArrayList<>();
	}

	public ToolCursor getDefaultCursor() {
		return ToolCursor.HANDLE;
	}

	/** The options panel reads the rows again; there is no panel. */
	protected void fireToolOptionsChanged() {
	}

	/** Nothing is drawn. */
	protected void redrawScene(AbstractToolDispatcher<?> dispatcher) {
	}
}
