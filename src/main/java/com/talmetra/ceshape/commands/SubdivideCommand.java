/*
 * Runs subdivision as an algorithm command in one of two modes. The no-argument form runs
 * interactively, non-modal, with fresh attributes. The other form runs as a batch with attributes
 * the caller gives.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.algos.Subdivision;
import com.talmetra.ceshape.algos.SubdivisionAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class SubdivideCommand extends CEAlgoCommand<SubdivisionAttributes, Subdivision>
{
	private SubdivisionAttributes attr;

	public SubdivideCommand()
	{
		super(CEAlgoCommand.Mode.INTERACTIVE_NON_MODAL, I18N.SUBDIVIDE.value());
		this.attr = new SubdivisionAttributes();
	}

	public SubdivideCommand(SubdivisionAttributes attr)
	{
		super(CEAlgoCommand.Mode.BATCH);
		this.attr = attr;
	}

	@Override
	protected Subdivision createAlgorithm()
	{
		// Each call returns a new algorithm instance.
		return new Subdivision();
	}

	@Override
	protected SubdivisionAttributes getInitialAttributes()
	{
		return this.attr;
	}

	@Override
	protected SubdivisionAttributes getDefaultAttributes()
	{
		// Always a new instance, unlike the stored initial attributes.
		return new SubdivisionAttributes();
	}

}
