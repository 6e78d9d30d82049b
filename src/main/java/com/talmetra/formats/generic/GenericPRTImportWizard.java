/*
 * Import wizard for geometry files that can be read by any supported decoder. It resolves its
 * importer from the joined extension list, builds a GenericPRTImportWizardPage, and passes its
 * extension string into the parameters. Its merit is 0, below the 1000 returned by the
 * format-specific subclasses.
 */
package com.talmetra.formats.generic;

import com.talmetra.cemodel.CEAbstractLayerImporter;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.wizards.CELayerImportWizard;
import com.talmetra.ceui.wizards.CELayerImportWizardPage;

import java.util.Arrays;
import java.util.stream.Collectors;

public class GenericPRTImportWizard extends CELayerImportWizard<GenericPRTImportParams> {

	
	public GenericPRTImportWizard() {
		// Looks up the importer by all supported extensions joined with ';', e.g. {"obj","dae"}
		// becomes "obj;dae".
		this(CELayerFactory.getImporter(getExtensions()));
	}
	
	public GenericPRTImportWizard(CEAbstractLayerImporter importer) {
		super(importer,	GenericPRTImportParams.class);
	}
	
	private static String getExtensions() {
		return Arrays.stream(GenericPRTImporter.getSupportedExtensions()).collect(Collectors.joining(";"));
	}


	@Override
	protected CELayerImportWizardPage<GenericPRTImportParams> newImportPage()
			throws Exception, CEModel.UserDoesntWantACoordinateSystemException {

		return new GenericPRTImportWizardPage(
				extensions, 
				importer.getTypeLabel(), 
				importer.getImage(), 
				getParams());
	}
	

	@Override
	public GenericPRTImportParams getParams() throws Exception {
		GenericPRTImportParams params = super.getParams();
		// Splits the inherited extension string on ';' or ',', e.g. "glb;gltf" gives
		// {"glb","gltf"}, so the File field accepts exactly these extensions.
		params.setExtensions(extensions.split("[;,]"));
		return params;
	}
	
	public int getMerit() {
		return 0;
	}

}
