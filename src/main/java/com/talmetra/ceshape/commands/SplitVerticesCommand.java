package com.talmetra.ceshape.commands;

import com.talmetra.cejournal.Activator;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.commands.CEAbstractCommand;

import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Event;

public class SplitVerticesCommand extends CEAbstractCommand
{
	/**
	 * Shared logger taken from the journal plugin activator.
	 */
	static final private Log log = Activator.getDefault().log;

	@Override
	protected void execute(Event event, CEModel model) {
	}

}
