/*
 * Runs the shape cleanup algorithm either interactively in a modal dialog or in batch mode with
 * attributes supplied by the caller.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.ceshape.algos.CleanupShapeAlgo;
import com.talmetra.ceshape.algos.CleanupShapeAttrib;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class CleanupShapeCommand extends CEAlgoCommand<CleanupShapeAttrib, CleanupShapeAlgo> {
	/**
	 * Starting attributes for the algorithm: fresh defaults in the interactive constructor, or the
	 * caller's object, kept as given, in batch mode.
	 */
	CleanupShapeAttrib attr;

	public CleanupShapeCommand() {
		super(Mode.INTERACTIVE_MODAL);
		attr = createAttributes();
	}

	public CleanupShapeCommand(CleanupShapeAttrib attr) {
		super(Mode.BATCH);
		this.attr = attr;
	}

	@Override
	protected CleanupShapeAlgo createAlgorithm() {
		return new CleanupShapeAlgo();
	};

	@Override
	protected CleanupShapeAttrib getInitialAttributes() {
		return attr;
	}

	/**
	 * Builds a new object on each call, so the defaults never share an instance with attr.
	 */
	@Override
	protected CleanupShapeAttrib getDefaultAttributes() {
		return createAttributes();
	}

	private static CleanupShapeAttrib createAttributes() {
		CleanupShapeAttrib attr = new CleanupShapeAttrib();

		return attr;
	}

}
