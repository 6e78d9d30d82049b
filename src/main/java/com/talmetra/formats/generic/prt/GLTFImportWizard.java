/*
 * glTF import wizard reporting merit 1000. Its single extension entry joins glb and gltf with ';',
 * the separator the generic wizard splits on.
 */
package com.talmetra.formats.generic.prt;

import com.talmetra.formats.generic.GenericPRTImportWizard;
import com.talmetra.formats.generic.GenericPRTImporter;

public class GLTFImportWizard extends GenericPRTImportWizard {
	
	public GLTFImportWizard() {
		super(new GenericPRTImporter("glTF", new String[] { "glb;gltf"}));
	}

	public int getMerit() {
		return 1000;
	}

}
