/*
 * Merges the selected faces into one as a committed operation, logging any failure instead of
 * rethrowing it.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Event;

public class CombineFacesCommand extends CEAbstractCommand {

	private static final Log log = Activator.getDefault().log;

	public CombineFacesCommand() {
	}

	@Override
	public void execute(Event event, CEModel model) {
		try {
			ShapeOperations.CombineFacesState state = new ShapeOperations.CombineFacesState(model);
			// The state forces a selection change, and the merge is skipped entirely when the
			// state reports it cannot run.
			state.setForceSelectionChange(true);
			if (state.canExecute()) {
				ShapeOperations.combineFaces(OperationManager.OP.COMMIT, model, state);
			}
		} catch (Exception e) {
			log.warning(e);
		}
	}

}
