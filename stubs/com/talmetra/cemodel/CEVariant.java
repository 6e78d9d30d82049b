// Stands in for the host application's com.talmetra.cemodel.CEVariant.
package com.talmetra.cemodel;

/** A scene variant; a layer belongs to the variants whose bits are set in its variant mask. */
public class CEVariant {
	private final int index;

	CEVariant(int index) {
		this.index = index;
	}

	/** The mask of a layer that belongs to this variant only. */
	public int getExclusiveValue() {
		return 1 << index;
	}

	public boolean isVisible(CELayer layer) {
		return (layer.getVariant() & getExclusiveValue()) != 0;
	}
}
