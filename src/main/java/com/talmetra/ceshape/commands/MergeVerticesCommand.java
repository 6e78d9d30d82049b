/*
 * Merges vertices of the selected shapes by running the shape cleanup command in batch mode, with
 * only its vertex merging left switched on.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.algos.CleanupShapeAttrib;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Event;

public class MergeVerticesCommand extends CEAbstractCommand {

	private static final Log log = Activator.getDefault().log;

	public MergeVerticesCommand() {
	}

	@Override
	protected void execute(Event event, CEModel model) {
		try {
			// The cleanup with only its merge-vertices step on, as one undoable operation.
			CleanupShapeAttrib attributes = new CleanupShapeAttrib();
			attributes.setREMOVEVERTICESCOLINEAR(false);
			attributes.setREMOVEEDGESCOPLANAR(false);
			attributes.setREMOVEFACESDOUBLE(false);
			attributes.setREMOVEFACESZERO(false);
			// Runs on the current selection with a null progress monitor; the same attributes go
			// to both the constructor and execute.
			new CleanupShapeCommand(attributes).execute(model, new NullProgressMonitor(), model.getSelectionProvider().getSelectedObjectsSet(), attributes);
		} catch (Exception e) {
			log.warning(e);
		}
	}
}
