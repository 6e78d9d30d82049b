// Stands in for the variants of a scene in the host application (the type behind CEModel.getVariants()).
package com.talmetra.cemodel;

/** The variants of a scene; the stand-in scene has one, the default, which is active. */
public class CEVariants {
	static final CEVariant DEFAULT = new CEVariant(0);

	public CEVariant getActiveVariant() {
		return DEFAULT;
	}

	public boolean isVisible(CELayer layer, CEVariant variant) {
		return variant == null || variant.isVisible(layer);
	}
}
