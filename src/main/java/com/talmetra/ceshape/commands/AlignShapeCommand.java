/*
 * Enables the shape variant of the shared align command, which it sets up with the shape align
 * type and the shape align attribute class.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.ceshape.CEStaticModelLayer;
import com.talmetra.ceui.algos.Align;
import com.talmetra.ceui.algos.ShapeAlignAttributes;
import com.talmetra.ceui.commands.AlignCommand;
import com.talmetra.cga.CEAbstractSingleDerivableSource;
import com.talmetra.cga.UIDerivationContext;

import java.util.Iterator;
import java.util.Set;

import org.corebounce.lib3d2.state.C3DBookmarks;

public class AlignShapeCommand extends AlignCommand {

	public AlignShapeCommand() {
		super(Align.EAlignType.SHAPE, ShapeAlignAttributes.class);
	}

	/**
	 * Returns true at the first selected object that qualifies. That is a single derivable source,
	 * a derivation context whose derivable is one, a geometry layer that is not a static model
	 * layer, or a bookmark. An empty set yields false.
	 */
	protected boolean compEnabledState(Set<Object> selObjects) {
		Iterator<Object> iterator = selObjects.iterator();
		while (iterator.hasNext()) {
			final Object obj = iterator.next();

			if (obj instanceof CEAbstractSingleDerivableSource) {
				return true;
			}

			if (obj instanceof UIDerivationContext
					&& ((UIDerivationContext) obj).getDerivable() instanceof CEAbstractSingleDerivableSource) {
				return true;
			}

			// Static model layers are excluded here; the static model align command accepts them
			// instead.
			if (obj instanceof CEGeometryLayer && !(obj instanceof CEStaticModelLayer)) {
				return true;
			}

			if (obj instanceof C3DBookmarks.Bookmark) {
				return true;
			}
		}
		return false;
	}
}
