// Stands in for the host application's com.talmetra.ceui.commands.AlignCommand.
package com.talmetra.ceui.commands;

import java.util.Set;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.algos.AbstractAlignAttributes;
import com.talmetra.ceui.algos.Align;

/** Aligns shapes or static models to the terrain (here: the ground y = 0). */
public class AlignCommand extends CEAlgoCommand<AbstractAlignAttributes, Align> {
	private final Align.EAlignType type;
	private final Class<? extends AbstractAlignAttributes> attributesClass;

	public AlignCommand(Align.EAlignType type, Class<? extends AbstractAlignAttributes> attributesClass) {
		super(Mode.INTERACTIVE_MODAL);
		this.type = type;
		this.attributesClass = attributesClass;
	}

	@Override
	protected Align createAlgorithm() {
		return new Align(type, type == Align.EAlignType.SHAPE);
	}

	@Override
	protected AbstractAlignAttributes getInitialAttributes() {
		return getDefaultAttributes();
	}

	@Override
	protected AbstractAlignAttributes getDefaultAttributes() {
		try {
			return attributesClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the command applies to the selection. */
	protected boolean compEnabledState(Set<Object> selection) {
		return !selection.isEmpty();
	}

	@Override
	public boolean isEnabled() {
		return compEnabledState(CEModelProvider.getDefault().getCurrentModel().getSelectionProvider().getSelectedObjectsSet());
	}
}
