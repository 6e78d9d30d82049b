/*
 * Collada import wizard. It fixes the importer to the dae extension and reports merit 1000, above
 * the generic wizard's 0.
 */
package com.talmetra.formats.generic.prt;

import com.talmetra.formats.generic.GenericPRTImportWizard;
import com.talmetra.formats.generic.GenericPRTImporter;

public class DAEImportWizard extends GenericPRTImportWizard {
	
	public DAEImportWizard() {
		super(new GenericPRTImporter("Collada", new String[] { "dae"}));
	}
	
	public int getMerit() {
		return 1000;
	}
	
}
