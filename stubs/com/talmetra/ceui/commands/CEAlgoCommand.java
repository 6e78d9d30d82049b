// Stands in for the host application's com.talmetra.ceui.commands.CEAlgoCommand.
package com.talmetra.ceui.commands;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEAlgorithm;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Event;

/**
 * A command that runs an algorithm on the selection: init, loadParams, run, finish (one undoable operation),
 * dispose. Interactively the host edits the attributes in a dialog first; the stand-in takes the initial ones.
 */
public abstract class CEAlgoCommand<A extends CEAbstractAlgoAttributes, T extends ICEAlgorithm<A>> extends CEAbstractCommand {
	public enum Mode {
		INTERACTIVE_MODAL, INTERACTIVE_NON_MODAL, BATCH
	}

	protected final Mode mode;
	private final String title;

	public CEAlgoCommand(Mode mode) {
		this(mode, null);
	}

	public CEAlgoCommand(Mode mode, String title) {
		this.mode = mode;
		this.title = title;
	}

	protected abstract T createAlgorithm();

	protected abstract A getInitialAttributes();

	protected abstract A getDefaultAttributes();

	@Override
	public String getName() {
		return title != null ? title : super.getName();
	}

	@Override
	protected void execute(Event event, CEModel model) {
		A attributes = getInitialAttributes();
		execute(model, new NullProgressMonitor(), model.getSelectionProvider().getSelectedObjectsSet(), attributes != null ? attributes : getDefaultAttributes());
	}

	/** Runs the algorithm on the objects with the attributes; a failure of run is thrown as IllegalStateException. */
	public void execute(CEModel model, IProgressMonitor monitor, Set<?> objects, A attributes) {
		T algorithm = createAlgorithm();
		try {
			algorithm.init(model);
			algorithm.loadParams(objects, attributes);
			algorithm.run(monitor != null ? monitor : new NullProgressMonitor());
			algorithm.finish();
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(algorithm.getName() + " failed", e.getCause());
		} catch (InterruptedException e) {
			throw new IllegalStateException(algorithm.getName() + " interrupted", e);
		} finally {
			algorithm.dispose();
		}
	}
}
