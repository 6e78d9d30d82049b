// Stands in for the host application's com.talmetra.ceui.algos.ShapeAlignAttributes.
package com.talmetra.ceui.algos;

import org.corebounce.caf.AdaptableField;
import org.corebounce.lib3d2.IHeightmapAlignable;

public class ShapeAlignAttributes extends AbstractAlignAttributes {
	@AdaptableField(name = "Align function")
	public IHeightmapAlignable.EAlignFunction ALIGN_FUNCTION = IHeightmapAlignable.EAlignFunction.TRANSLATE_TO_MAX;
}
