/*
 * OBJ import wizard. It fixes the importer to the obj extension and reports merit 1000, above the
 * generic wizard's 0.
 */
package com.talmetra.formats.generic.prt;

import com.talmetra.formats.generic.GenericPRTImportWizard;
import com.talmetra.formats.generic.GenericPRTImporter;

public class OBJImportWizard extends GenericPRTImportWizard {
	
	public OBJImportWizard() {
		super(new GenericPRTImporter("OBJ", new String[] { "obj" }));
	}
	
	public int getMerit() {
		return 1000;
	}

}
