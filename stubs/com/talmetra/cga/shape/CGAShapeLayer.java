// Stands in for the host application's com.talmetra.cga.shape.CGAShapeLayer.
package com.talmetra.cga.shape;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cemodel.CEBufferLayer;
import com.talmetra.cga.CESingleDerivableSource;

/** A layer of shapes from an older scene format. */
public class CGAShapeLayer extends CEBufferLayer<CESingleDerivableSource> {
	public CGAShapeLayer(CEJournal journal) {
		super(journal);
	}
}
