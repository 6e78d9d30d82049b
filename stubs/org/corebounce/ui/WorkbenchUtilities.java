// Stands in for the host application's org.corebounce.ui.WorkbenchUtilities.
package org.corebounce.ui;

import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Workbench services of the headless host: Eclipse's operation history, and commands whose handlers come from the
 * "org.eclipse.ui.handlers" registrations (attribute commandId, class) of the running bundles.
 */
public class WorkbenchUtilities {
	private static final CommandManager COMMANDS = new CommandManager();

	public static IOperationHistory getOperationHistory() {
		return OperationHistoryFactory.getOperationHistory();
	}

	/** There is no workbench window, so no part is active. */
	public static IWorkbenchPart getActivePart() {
		return null;
	}

	/** The command with its registered handler (none: the command is disabled). */
	public static synchronized Command getCommand(Object serviceLocator, String id) {
		Command c = COMMANDS.getCommand(id);
		if (c.getHandler() == null) {
			IHandler h = findHandler(id);
			if (h != null)
				c.setHandler(h);
		}
		return c;
	}

	/** Runs the command's handler if it is enabled and returns its result (null otherwise). */
	public static Object executeCommand(String id, Map<?, ?> parameters, Object trigger) {
		Command c = getCommand(null, id);
		IHandler h = c.getHandler();
		if (h == null || !h.isEnabled())
			return null;
		try {
			return h.execute(new ExecutionEvent(c, parameters, trigger, null));
		} catch (ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	private static IHandler findHandler(String id) {
		IExtensionRegistry r = Platform.getExtensionRegistry();
		if (r == null)
			return null;
		for (IConfigurationElement e : r.getConfigurationElementsFor("org.eclipse.ui.handlers"))
			if (id.equals(e.getAttribute("commandId")))
				try {
					return (IHandler) e.createExecutableExtension("class");
				} catch (CoreException ex) {
					throw new IllegalStateException(ex);
				}
		return null;
	}
}
