// Stands in for the host application's com.talmetra.ceui.wizards.LongLatImportParams.
package com.talmetra.ceui.wizards;

import com.talmetra.coords.CoordSys;

import org.corebounce.caf.Flags;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;

/** Settings of an import of geo-referenced (longitude/latitude) data; the subclass computes extent and system. */
public abstract class LongLatImportParams extends AbstractImportParams {
	private static final long serialVersionUID = 1L;

	public LongLatImportParams(Flags.Flag fileFlag) {
		super(fileFlag);
	}

	public abstract Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys();

	@Override
	public Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys() {
		return compBoundingBoxAndCoordSys();
	}
}
