// Stands in for the host application's com.talmetra.ceui.commands.CEAbstractCommand.
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** A command handler of the host: the workbench calls execute(ExecutionEvent), which runs the command on the current scene. */
public abstract class CEAbstractCommand extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Object trigger = event != null ? event.getTrigger() : null;
		execute(trigger instanceof Event e ? e : null, CEModelProvider.getDefault().getCurrentModel());
		return null;
	}

	protected abstract void execute(Event event, CEModel model);

	/** The command's name (its undo label): the class name without "Command", in words. */
	public String getName() {
		return getClass().getSimpleName().replaceAll("Command$", "").replaceAll("(?<=[a-z])(?=[A-Z])", " ");
	}

	/** The shell for dialogs; there is no workbench window here. */
	public Shell getShell() {
		return null;
	}
}
