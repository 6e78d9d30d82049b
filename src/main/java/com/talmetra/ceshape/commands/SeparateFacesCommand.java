/*
 * Separates the selected faces as one committed operation. The step runs only when the state built
 * from the current selection reports it can execute.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Event;

public class SeparateFacesCommand extends CEAbstractCommand {

	private static final Log log = Activator.getDefault().log;

	public SeparateFacesCommand() {
	}

	@Override
	public void execute(Event event, CEModel model) {
		try {
			// The state takes the selected objects as a set, plus a true flag.
			ShapeOperations.SeparateFacesState state = new ShapeOperations.SeparateFacesState(model, model.getSelectionProvider().getSelectedObjectsSet(),
					true);
			if (state.canExecute()) {
				ShapeOperations.separateFaces(OperationManager.OP.COMMIT, model, state);
			}
		} catch (Exception e) {
			log.warning(e);
		}
	}
}
