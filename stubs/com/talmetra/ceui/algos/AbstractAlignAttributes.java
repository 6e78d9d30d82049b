// Stands in for the host application's com.talmetra.ceui.algos.AbstractAlignAttributes.
package com.talmetra.ceui.algos;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;

import org.corebounce.caf.AdaptableField;

public abstract class AbstractAlignAttributes extends CEAbstractAlgoAttributes {
	/** The height map layer to align to, or the string "y = 0" for the flat ground. */
	@AdaptableField(name = "Heightmap")
	public Object heightmapLayer = "y = 0";

	/** Height above the terrain. */
	@AdaptableField(name = "Offset")
	public float OFFSET = 0;
}
