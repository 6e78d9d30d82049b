// Stands in for the host application's org.corebounce.io.MIME.
package org.corebounce.io;

import java.util.Map;

import org.eclipse.core.resources.IResource;

/** Content types known to the host, by file extension (without dot, any case). */
public class MIME {
	private static final Map<String, String> TYPES = Map.of(
			"kml", "application/vnd.google-earth.kml+xml",
			"kmz", "application/vnd.google-earth.kmz");

	public static String[] getExtensionsForWithoutDot(String mime) {
		return TYPES.keySet().stream().filter(e -> TYPES.get(e).equals(mime)).sorted().toArray(String[]::new);
	}

	/** The content type of a resource by its extension, null when unknown. */
	public static String getContentTypeFor(IResource res) {
		String ext = res.getFileExtension();
		return ext == null ? null : TYPES.get(ext.toLowerCase());
	}
}
