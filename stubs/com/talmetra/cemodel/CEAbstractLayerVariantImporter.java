// Stands in for the host application's com.talmetra.cemodel.CEAbstractLayerVariantImporter.
package com.talmetra.cemodel;

/** An importer whose results go to layers of a scene variant (the "targetVariant" setting). */
public abstract class CEAbstractLayerVariantImporter extends CEAbstractLayerImporter {
	public CEAbstractLayerVariantImporter(String typeLabel) {
		super(typeLabel);
	}
}
