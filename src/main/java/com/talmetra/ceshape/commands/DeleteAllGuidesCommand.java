/*
 * Removes every guide from the snapper's guide layer as one undoable operation and appends them
 * back on undo. The command is enabled only while that layer has guides. The inner operation
 * stores the removed guides during dodo, so undo and relocation rely on dodo having run first.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.ceui.tools.ToolDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.operations.OperationManager;
import org.eclipse.swt.widgets.Event;

public class DeleteAllGuidesCommand extends CEAbstractCommand {

	public final static String COMMAND_ID = "com.talmetra.ceshape.commands.deleteAllGuides";

	@Override
	protected void execute(Event event, CEModel model) {

		new DeleteAllGuidesOperation(model).perform(OperationManager.OP.COMMIT, model);
	}

	@Override
	public boolean isEnabled() {
		return !getGuideLayer().getGuides().isEmpty();
	}

	/**
	 * Fetched anew on each call from the tool dispatcher's snapper, so enablement, dodo and undo
	 * all see the current layer.
	 */
	CEGuideLayer getGuideLayer() {
		return ToolDispatcher.getToolDispatcher().getSnapper().getGuideLayer();
	}

	private final class DeleteAllGuidesOperation extends ShapeOperation {
		List<CEGuide> deletedGuides = null;

		public DeleteAllGuidesOperation(CEModel model) {
			super(model.getOrigin(), DeleteAllGuidesCommand.this.getName());
		}

		@Override
		public void dodo() {
			CEGuideLayer layer = getGuideLayer();

			// Copies the guides before removing them; this copy is also what undo re-adds.
			deletedGuides = new ArrayList<CEGuide>(layer.getGuides());
			for (CEGuide guide : deletedGuides) {
				layer.removeAdHocGuide(guide);
			}
		}

		@Override
		public void undo() {
			CEGuideLayer layer = getGuideLayer();

			// Appending in the stored order restores the guides in their former sequence.
			for (CEGuide guide : deletedGuides) {
				layer.appendAdHocGuide(guide);
			}
		}

		@Override
		protected void relocateInner(OperationManager.OP operation, double posX, double posY, double posZ) {
			// Only during undo are the stored guides moved by the given position; any other
			// operation relocates nothing here.
			if (operation == OperationManager.OP.UNDO) {
				for (CEGuide guide : deletedGuides) {
					guide.relocate(posX, posY, posZ);
				}
			}
		}
	}
};
