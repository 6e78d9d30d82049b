/*
 * Import wizard for KML layers, built on the shared layer import wizard with the importer
 * registered under "kml" and KMLImportParams as its settings type.
 */
package com.talmetra.formats.kmz;

import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.wizards.CELayerImportWizard;
import com.talmetra.ceui.wizards.CELayerImportWizardPage;

public class KMLImportWizard
        extends CELayerImportWizard<KMLImportParams>
{
    public KMLImportWizard() {
        super(CELayerFactory.getImporter("kml"), KMLImportParams.class);
    }

    @Override
    protected CELayerImportWizardPage<KMLImportParams> newImportPage() throws Exception,
            CEModel.UserDoesntWantACoordinateSystemException {
        // The page is given the importer's label and image, so its texts name the format.
        return new KMLImportWizardPage(extensions, importer.getTypeLabel(), importer.getImage(),
                (KMLImportParams) getParams());
    }

    /**
     * Finishing depends only on whether the page now shown reports itself complete.
     */
    @Override
    public boolean canFinish() {
        return getContainer().getCurrentPage().isPageComplete();
    }
}
