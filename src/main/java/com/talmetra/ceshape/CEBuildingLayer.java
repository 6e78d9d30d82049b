/*
 * A deprecated container layer that adds nothing to CGAShapeLayer and only passes the journal
 * through.
 */
package com.talmetra.ceshape;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cga.shape.CGAShapeLayer;

@Deprecated
@CEContainer
public class CEBuildingLayer extends CGAShapeLayer
{
	@Deprecated
	public CEBuildingLayer(CEJournal journal)
	{
		super(journal);
	}
}
