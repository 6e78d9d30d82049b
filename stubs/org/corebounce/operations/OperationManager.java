// Stands in for the host application's org.corebounce.operations.OperationManager.
package org.corebounce.operations;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The undo history is Eclipse's operation history ({@link OperationHistoryFactory#getOperationHistory()}), with the
 * scene (a CEModel) as undo context: undo/redo a scene with {@code getOperationHistory().undo(model, null, null)}.
 */
public class OperationManager {
	/**
	 * DO = perform only (not recorded); COMMIT = perform and record (in the open composite, if any);
	 * UNDO = revert; REDO = perform again.
	 */
	public enum OP {
		DO, COMMIT, UNDO, REDO
	}

	private static final List<Composite> open = new ArrayList<>();

	static IOperationHistory history() {
		return OperationHistoryFactory.getOperationHistory();
	}

	/** Records an operation that has been performed already: in the innermost open composite, else in the history. */
	public static void record(IUndoableOperation op) {
		if (!open.isEmpty())
			open.get(open.size() - 1).add(op);
		else
			history().add(op);
	}

	/** Operations committed until {@link #closeCompositeOperation()} are undone and redone as one. */
	public static void beginCompositeOperation(String label, IUndoContext context) {
		Composite c = new Composite(label);
		if (context != null)
			c.addContext(context);
		open.add(c);
	}

	public static void closeCompositeOperation() {
		if (open.isEmpty())
			return;
		Composite c = open.remove(open.size() - 1);
		if (!c.children.isEmpty())
			record(c);
	}

	/** A composite undoable operation: undo runs the children backwards, redo forwards. */
	static final class Composite extends AbstractOperation implements ICompositeOperation {
		final List<IUndoableOperation> children = new ArrayList<>();

		Composite(String label) {
			super(label);
		}

		@Override
		public void add(IUndoableOperation op) {
			children.add(op);
			for (IUndoContext c : op.getContexts())
				if (!hasContext(c))
					addContext(c);
		}

		@Override
		public void remove(IUndoableOperation op) {
			children.remove(op);
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return redo(monitor, info);
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			for (IUndoableOperation op : children)
				op.redo(monitor, info);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			for (int i = children.size(); i-- > 0;)
				children.get(i).undo(monitor, info);
			return Status.OK_STATUS;
		}
	}
}
