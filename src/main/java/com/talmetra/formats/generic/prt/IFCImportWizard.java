/*
 * IFC import wizard. It fixes the importer to the ifc extension and reports merit 1000, above the
 * generic wizard's 0.
 */
package com.talmetra.formats.generic.prt;

import com.talmetra.formats.generic.GenericPRTImportWizard;
import com.talmetra.formats.generic.GenericPRTImporter;

public class IFCImportWizard extends GenericPRTImportWizard {
	
	public IFCImportWizard() {
		super(new GenericPRTImporter("IFC", new String[] { "ifc" }));
	}
	
	public int getMerit() {
		return 1000;
	}
	
}
