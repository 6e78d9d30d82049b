/*
 * Runs a KMZ import through the importer registered as "kmz", with KMZImportParams as its
 * settings. Its only page is a KMZImportWizardPage, and the wizard can finish as soon as the
 * current page reports itself complete.
 */
package com.talmetra.formats.kmz;

import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.wizards.CELayerImportWizard;
import com.talmetra.ceui.wizards.CELayerImportWizardPage;

/**
 * KMZ import wizard
 */
public class KMZImportWizard extends CELayerImportWizard<KMZImportParams> {

	public KMZImportWizard() { super(CELayerFactory.getImporter("kmz"), KMZImportParams.class); }

	@Override
	protected CELayerImportWizardPage<KMZImportParams> newImportPage() throws Exception, CEModel.UserDoesntWantACoordinateSystemException  {
		return new KMZImportWizardPage(extensions, importer.getTypeLabel(), importer.getImage(), getParams());
	}

	@Override
	public boolean canFinish() { return getContainer().getCurrentPage().isPageComplete(); }

}
