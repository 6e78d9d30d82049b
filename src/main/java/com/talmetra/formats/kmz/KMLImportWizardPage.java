/*
 * Wizard page for KML import whose description says that a single file or a folder of such files
 * can be imported.
 */
package com.talmetra.formats.kmz;

import com.talmetra.ceshape.I18N;
import com.talmetra.ceui.wizards.CELayerImportWizardPage;

import org.eclipse.jface.resource.ImageDescriptor;

public class KMLImportWizardPage
    extends CELayerImportWizardPage<KMLImportParams>
{
    public KMLImportWizardPage( String extensions, String typeLabel, ImageDescriptor image, KMLImportParams params )
    {
        super( extensions, typeLabel, image, params );

        // typeLabel fills both format-name slots of the localized text.
        setDescription( I18N.IMPORT_A_formatName_FILE_OR_A_FOLDER_CONTAINING_ONE_OR_MORE_formatName_FILES_FROM_THE_LOCAL_FILE_SYSTEM_INTO_THE_SCENE.value( typeLabel, typeLabel ) );
    }
}
