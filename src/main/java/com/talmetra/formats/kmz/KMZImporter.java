/*
 * Imports a KMZ archive by running the KML import on the folder it unpacks to. The archive must be
 * a file, and its unpacked folder is kmz-data/<basename> beside it. If that folder is missing,
 * KMZUnpack.unpackResources creates it first. While the superclass runs, the "File" import
 * parameter points at the folder, and afterwards it is set back.
 */
package com.talmetra.formats.kmz;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.IImportParams;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

public class KMZImporter extends KMLImporter {
	public KMZImporter() {
		super("KMZ");
	}

	@Override
	public String[] getExtensions() {
		return new String[] { "kmz" };
	}

	@Override
	protected List<? extends ICEModelProvider> internalImportLayers(CEModel model, IImportParams params, IProgressMonitor progress) throws IOException {
		// Anything that is not a file, such as a folder or a missing path, gives no layers rather
		// than an error.
		if (!params.getFile().isFile()) {
			return Collections.emptyList();
		}

		String file = (String) params.get("File");
		IFile res = (IFile) XFile.getIResource(params.getFile());
		// For a/b/city.kmz the folder looked up is a/b/kmz-data/city, the same place
		// KMZUnpack.unpackResources writes to.
		IContainer kmlData = (IContainer) res.getParent().findMember(new Path(KMZUnpack.FOLDER + "/" + TextUtilities.stripFileExtension(res.getName())));
		if (kmlData == null) {
			KMZUnpack.unpackResources(Arrays.asList(res), new NullProgressMonitor());
		}

		// The lookup is repeated so that a folder created by the unpack above is found; if
		// unpacking produced nothing it stays null and no layers are returned.
		kmlData = (IContainer) res.getParent().findMember(new Path(KMZUnpack.FOLDER + "/" + TextUtilities.stripFileExtension(res.getName())));
		if (kmlData == null) {
			return Collections.emptyList();
		}

		// import from the unpacked folder, then restore the original file parameter
		params.put("File", TextUtilities.toString(kmlData.getFullPath()));
		// The finally puts back the caller's "File" value even when the KML import throws, because
		// params belongs to the caller.
		try {
			return super.internalImportLayers(model, params, progress);
		} finally {
			params.put("File", file);
		}
	}
}
