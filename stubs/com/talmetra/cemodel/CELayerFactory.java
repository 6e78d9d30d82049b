// Stands in for the host application's com.talmetra.cemodel.CELayerFactory.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The importers that plug-ins register under the extension point com.talmetra.cemodel.importers, found by key: their
 * extensions joined with ';', or one extension.
 */
public class CELayerFactory {
	private static List<CEAbstractLayerImporter> importers;

	public static synchronized CEAbstractLayerImporter getImporter(String key) {
		if (importers == null) {
			importers = new ArrayList<>();
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("com.talmetra.cemodel.importers")) {
				try {
					importers.add((CEAbstractLayerImporter) e.createExecutableExtension("class"));
				} catch (CoreException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
		for (CEAbstractLayerImporter i : importers)
			if (String.join(";", i.getExtensions()).equalsIgnoreCase(key))
				return i;
		for (CEAbstractLayerImporter i : importers)
			for (String e : i.getExtensions())
				if (e.equalsIgnoreCase(key))
					return i;
		return null;
	}
}
