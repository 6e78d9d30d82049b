// Stands in for the host application's com.talmetra.cemodel.CELayerFactory.
package com.talmetra.cemodel;

import com.talmetra.formats.generic.GenericPRTImporter;
import com.talmetra.formats.kmz.KMLImporter;
import com.talmetra.formats.kmz.KMZImporter;

import java.util.List;

/** The importers the plug-in contributes, found by key: their extensions joined with ';', or one extension. */
public class CELayerFactory {
	private static List<CEAbstractLayerImporter> importers;

	public static synchronized CEAbstractLayerImporter getImporter(String key) {
		if (importers == null)
			importers = List.of(new GenericPRTImporter(), new KMLImporter(), new KMZImporter());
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
