/*
 * DWG import wizard. Its importer accepts only dwg, and it reports merit 1000, above the generic
 * wizard's 0.
 */
package com.talmetra.formats.generic.prt;

import com.talmetra.formats.generic.GenericPRTImportWizard;
import com.talmetra.formats.generic.GenericPRTImporter;

public class DWGImportWizard extends GenericPRTImportWizard {

	public DWGImportWizard() {
		super(new GenericPRTImporter("DWG", new String[] { "dwg" }));
	}

	public int getMerit() {
		return 1000;
	}

}
