/*
 * Runs the layer group subdivision algorithm in a non-modal dialog titled with the subdivide text,
 * or in batch mode with attributes supplied by the caller.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.algos.LayerGroupSubdivision;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class LayerGroupSubdivideCommand extends CEAlgoCommand<SubdivisionAttributes, LayerGroupSubdivision> {

	/**
	 * Starting attributes: new defaults in the interactive constructor, or the caller's object in
	 * batch mode.
	 */
	private SubdivisionAttributes attr;

	public LayerGroupSubdivideCommand() {
		super(Mode.INTERACTIVE_NON_MODAL, I18N.SUBDIVIDE.value());
		attr = new SubdivisionAttributes();
	}

	public LayerGroupSubdivideCommand(SubdivisionAttributes attr) {
		// Batch mode shows no dialog and passes no title.
		super(Mode.BATCH, null);
		this.attr = attr;
	}

	@Override
	protected LayerGroupSubdivision createAlgorithm() {
		return new LayerGroupSubdivision();
	}

	@Override
	protected SubdivisionAttributes getInitialAttributes() {
		return attr;
	}

	@Override
	protected SubdivisionAttributes getDefaultAttributes() {
		// A fresh object per call, so defaults never share state with attr.
		return new SubdivisionAttributes();
	}
}
