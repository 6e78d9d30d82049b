/*
 * Import page for the generic decoder wizard. It passes the extensions, label, image and
 * parameters straight to CELayerImportWizardPage.
 */
package com.talmetra.formats.generic;

import com.talmetra.ceui.wizards.CELayerImportWizardPage;

import org.eclipse.jface.resource.ImageDescriptor;

public class GenericPRTImportWizardPage extends CELayerImportWizardPage<GenericPRTImportParams> {
	
	public GenericPRTImportWizardPage(String extensions, String text, ImageDescriptor image,
			GenericPRTImportParams params) {
		super(extensions, text, image, params);
	}
	
}
