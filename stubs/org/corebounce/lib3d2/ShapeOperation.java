// Stands in for the host application's org.corebounce.lib3d2.ShapeOperation.
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An undoable scene change: {@link #dodo()} applies it, {@link #undo()} reverts it. Before an undo or redo the
 * origin shift since the operation last ran is handed to {@link #relocateInner}, with the op about to run.
 */
public abstract class ShapeOperation extends AbstractOperation {
	private final C3DOrigin<?> origin;
	private double[] offset;

	public ShapeOperation(C3DOrigin<?> origin, String label) {
		super(label == null ? "" : label);
		this.origin = origin;
	}

	public abstract void dodo();

	public abstract void undo();

	/** Shifts data that is not in the scene now by the render-coordinate shift (dx, dy, dz). */
	protected void relocateInner(OP op, double dx, double dy, double dz) {
	}

	/** DO/REDO applies, UNDO reverts, COMMIT applies and records the operation in the undo history of context. */
	public void perform(OP op, IUndoContext context) {
		run(op == OP.UNDO ? OP.UNDO : OP.DO);
		if (op == OP.COMMIT) {
			if (context != null && !hasContext(context))
				addContext(context);
			OperationManager.record(this);
		}
	}

	private void run(OP op) {
		double[] now = origin != null ? origin.getOffset(new double[3]) : null;
		if (offset != null && now != null && (now[0] != offset[0] || now[1] != offset[1] || now[2] != offset[2]))
			relocateInner(op, offset[0] - now[0], offset[1] - now[1], offset[2] - now[2]);
		offset = now;
		if (op == OP.UNDO)
			undo();
		else
			dodo();
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
		run(OP.DO);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
		run(OP.DO);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
		run(OP.UNDO);
		return Status.OK_STATUS;
	}
}
