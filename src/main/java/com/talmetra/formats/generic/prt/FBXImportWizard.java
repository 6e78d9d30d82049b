/*
 * FBX import wizard. Its importer accepts only fbx, and it reports merit 1000, above the generic
 * wizard's 0.
 */
package com.talmetra.formats.generic.prt;

import com.talmetra.formats.generic.GenericPRTImportWizard;
import com.talmetra.formats.generic.GenericPRTImporter;

public class FBXImportWizard extends GenericPRTImportWizard {

	public FBXImportWizard() {
		super(new GenericPRTImporter("FBX", new String[] { "fbx" }));
	}

	public int getMerit() {
		return 1000;
	}

}
