package com.talmetra.ceshape.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Event;

public class MergeVerticesCommand extends CEAbstractCommand {

	private static final Log log = Activator.getDefault().log;

	public MergeVerticesCommand() {
	}

	@Override
	protected void execute(Event event, CEModel model) {
	}
}
