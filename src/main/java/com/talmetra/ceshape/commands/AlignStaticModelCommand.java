/*
 * Enables the static model variant of the shared align command, which it sets up with the static
 * model align type and its attribute class.
 */
package com.talmetra.ceshape.commands;

import com.talmetra.ceshape.CEStaticModelLayer;
import com.talmetra.ceui.algos.Align;
import com.talmetra.ceui.algos.StaticModelAlignAttributes;
import com.talmetra.ceui.commands.AlignCommand;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.UIDerivationContext;

import java.util.Iterator;
import java.util.Set;

public class AlignStaticModelCommand extends AlignCommand {

	public AlignStaticModelCommand() {
		super(Align.EAlignType.STATIC_MODEL, StaticModelAlignAttributes.class);
	}

	/**
	 * Returns true at the first static model, derivation context wrapping one, or static model
	 * layer in the selection, so one match is enough. An empty set returns false.
	 */
	protected boolean compEnabledState(Set<Object> selObjects) {
		Iterator<Object> iterator = selObjects.iterator();
		while (iterator.hasNext()) {
			final Object obj = iterator.next();
			if (obj instanceof CEStaticModel) {
				return true;
			}

			if (obj instanceof UIDerivationContext
					&& ((UIDerivationContext) obj).getDerivable() instanceof CEStaticModel) {
				return true;
			}

			if (obj instanceof CEStaticModelLayer) {
				return true;
			}
		}
		return false;
	}
}
