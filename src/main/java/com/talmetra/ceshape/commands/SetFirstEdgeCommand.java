/*
 * Sets the first edge of the selected shapes as one committed operation, using a state built from
 * the model; failures are logged as warnings.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Event;

public class SetFirstEdgeCommand extends CEAbstractCommand {

	private static final Log log = Activator.getDefault().log;

	public SetFirstEdgeCommand() {
	}

	@Override
	public void execute(Event event, CEModel model) {
		try {
			ShapeOperations.setFirstEdge(OperationManager.OP.COMMIT, model, new ShapeOperations.SetFirstEdgeState(model));
		} catch (Exception e) {
			log.warning(e);
		}
	}

}
