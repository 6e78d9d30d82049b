/*
 * Removes holes from the selected shapes as one committed operation, logging any failure as a
 * warning.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.ShapeOperations;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.operations.OperationManager;
import org.eclipse.swt.widgets.Event;

public class RemoveHolesCommand extends CEAbstractCommand {

	public RemoveHolesCommand() {
	}

	@Override
	public void execute(Event event, CEModel model) {
		try {
			ShapeOperations.removeHoles(OperationManager.OP.COMMIT, model);
		} catch (Exception e) {
			Activator.getDefault().log.warning(e);
		}
	}
}
