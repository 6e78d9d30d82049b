// Stands in for the host application's com.talmetra.ceui.tools.OperationMerger.
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Collects the operations of one interactive edit. A partial operation runs at once and waits; merging puts the
 * waiting ones into the operation history as one undo step (scene = undo context); converting to a composite
 * replaces this edit's steps by one; reverting undoes the edit and takes its steps out of the history.
 */
public class OperationMerger {
	private static final IUndoableOperation[] NONE = new IUndoableOperation[0];

	/** Data a tool keeps with a partial operation. */
	public interface IOperationInfo {
	}

	private record Step(IUndoableOperation op, IOperationInfo info) {
	}

	/** One history entry made of partial operations: undo runs them backwards, redo forwards. */
	private static final class Merged extends AbstractOperation {
		final List<Step> steps;

		Merged(String label, List<Step> steps, CEModel model) {
			super(label);
			this.steps = steps;
			addContext(model);
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return redo(monitor, info);
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			for (Step s : steps)
				s.op.redo(monitor, info);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			for (int i = steps.size(); i-- > 0;)
				steps.get(i).op.undo(monitor, info);
			return Status.OK_STATUS;
		}
	}

	private final CEModel model;
	private final List<Step> pending = new ArrayList<>();
	private final List<Merged> merged = new ArrayList<>();
	private final List<Merged> undone = new ArrayList<>();

	public OperationMerger(CEModel model) {
		this.model = model;
	}

	private static IOperationHistory history() {
		return WorkbenchUtilities.getOperationHistory();
	}

	public void performPartialOperation(ShapeOperation op) {
		performPartialOperation(op, null);
	}

	/** Runs the operation now and keeps it, with its info, until the next merge. */
	public void performPartialOperation(ShapeOperation op, IOperationInfo info) {
		op.perform(OperationManager.OP.DO, model);
		pending.add(new Step(op, info));
	}

	/** Keeps an operation that has run already (taking it out of the history if it was recorded there). */
	public void queuePartialOperation(IUndoableOperation op) {
		history().replaceOperation(op, NONE);
		pending.add(new Step(op, null));
	}

	/** Records the waiting operations as one undo step, named after the first. */
	public void mergePartialOperations() {
		if (pending.isEmpty())
			return;
		Merged m = new Merged(pending.get(0).op.getLabel(), new ArrayList<>(pending), model);
		pending.clear();
		OperationManager.record(m);
		merged.add(m);
		undone.clear();
	}

	/** Replaces the steps of this edit in the history by one with the label; the edit then starts anew. */
	public void convertToComposite(String label) {
		mergePartialOperations();
		if (merged.isEmpty())
			return;
		List<Step> all = new ArrayList<>();
		for (Merged m : merged) {
			history().replaceOperation(m, NONE);
			all.addAll(m.steps);
		}
		for (Merged m : undone)
			history().replaceOperation(m, NONE);
		clearOperations();
		OperationManager.record(new Merged(label, all, model));
	}

	/** Undoes this edit and takes its steps out of the history; the listener hears nothing meanwhile. */
	public void revertOperations(IOperationHistoryListener listener) {
		IOperationHistory h = history();
		if (listener != null)
			h.removeOperationHistoryListener(listener);
		try {
			for (int i = pending.size(); i-- > 0;)
				pending.get(i).op.undo(null, null);
			for (int i = merged.size(); i-- > 0;) {
				merged.get(i).undo(null, null);
				h.replaceOperation(merged.get(i), NONE);
			}
			for (Merged m : undone)
				h.replaceOperation(m, NONE);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e);
		} finally {
			clearOperations();
			if (listener != null)
				h.addOperationHistoryListener(listener);
		}
	}

	/** Forgets this edit's operations without undoing them. */
	public void clearOperations() {
		pending.clear();
		merged.clear();
		undone.clear();
	}

	/** Follows undo and redo of this edit's steps in the history. */
	public void notifyHistory(OperationManager.OP op, IUndoableOperation operation) {
		if (op == OperationManager.OP.UNDO && operation instanceof Merged m && merged.remove(m))
			undone.add(0, m);
		else if (op == OperationManager.OP.REDO && operation instanceof Merged m && undone.remove(m))
			merged.add(m);
	}

	/** The infos of the steps in effect, in order. */
	public List<IOperationInfo> getAllOperationInfos() {
		List<IOperationInfo> r = new ArrayList<>();
		for (Merged m : merged)
			for (Step s : m.steps)
				if (s.info != null)
					r.add(s.info);
		for (Step s : pending)
			if (s.info != null)
				r.add(s.info);
		return r;
	}

	public IOperationInfo getFirstOperationInfo() {
		List<IOperationInfo> l = getAllOperationInfos();
		return l.isEmpty() ? null : l.get(0);
	}

	public IOperationInfo getLastOperationInfo() {
		List<IOperationInfo> l = getAllOperationInfos();
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}
}
