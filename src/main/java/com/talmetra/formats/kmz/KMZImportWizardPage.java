package com.talmetra.formats.kmz;

import com.talmetra.ceui.wizards.CELayerImportWizardPage;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Wizard page that lets the user specify a KMZ import
 */
public class KMZImportWizardPage extends CELayerImportWizardPage<KMZImportParams> {

	/**
	 * Passes everything to the base page and adds no fields or checks of its own.
	 */
	public KMZImportWizardPage(String extensions, String typeLabel, ImageDescriptor image, KMZImportParams params) {
		super(extensions, typeLabel, image, params);
	}

}
