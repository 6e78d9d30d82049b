/*
 * USD import wizard reporting merit 1000. Its single extension entry joins usd, usda, usdc and
 * usdz with ';', the separator the generic wizard splits on.
 */
package com.talmetra.formats.generic.prt;

import com.talmetra.formats.generic.GenericPRTImportWizard;
import com.talmetra.formats.generic.GenericPRTImporter;

public class USDImportWizard extends GenericPRTImportWizard {
	
	public USDImportWizard() {
		super(new GenericPRTImporter("USD", new String[] { "usd;usda;usdc;usdz" }));
	}

	public int getMerit() {
		return 1000;
	}

}
