// Stands in for the host application's com.talmetra.ceui.tools.ToolDispatcher.
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;

/**
 * The tool dispatcher of a 3D view of a scene, with the stand-in camera of {@link C3DContext} and a
 * {@link CESnapper}. It tells its active tool of undo and redo in the scene.
 */
public class ToolDispatcher extends AbstractToolDispatcher<CEModel> implements IOperationHistoryListener {
	private static ToolDispatcher current;

	/** Opens a view on the scene: the scene becomes the current one and this the dispatcher getToolDispatcher() gives. */
	public ToolDispatcher(CEModel model) {
		super(model, new C3DContext(), new CESnapper(model));
		WorkbenchUtilities.getOperationHistory().addOperationHistoryListener(this);
		CEModelProvider.getDefault().setCurrentModel(model);
		synchronized (ToolDispatcher.class) {
			current = this;
		}
	}

	/** The dispatcher of the view last opened on the current scene; a view is opened if there is none. */
	public static synchronized ToolDispatcher getToolDispatcher() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (current == null || current.getModel() != model)
			new ToolDispatcher(model);
		return current;
	}

	@Override
	public CESnapper getSnapper() {
		return (CESnapper) super.getSnapper();
	}

	@Override
	public void historyNotification(OperationHistoryEvent e) {
		AbstractTool<CEModel> t = getTool();
		if (t == null || !e.getOperation().hasContext(getModel()))
			return;
		if (e.getEventType() == OperationHistoryEvent.UNDONE)
			t.notifyHistory(OperationManager.OP.UNDO, e.getOperation());
		else if (e.getEventType() == OperationHistoryEvent.REDONE)
			t.notifyHistory(OperationManager.OP.REDO, e.getOperation());
	}

	/** Closes the view: it stops listening to the history. */
	public void dispose() {
		WorkbenchUtilities.getOperationHistory().removeOperationHistoryListener(this);
		synchronized (ToolDispatcher.class) {
			if (current == this)
				current = null;
		}
	}
}
