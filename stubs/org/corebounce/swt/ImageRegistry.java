// Stands in for the host application's org.corebounce.swt.ImageRegistry.
package org.corebounce.swt;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/** Icons of the plug-ins; nothing is shown, so there are none. */
public class ImageRegistry {
	public static Image getPluginImage(String pluginId, String path) {
		return null;
	}

	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path) {
		return null;
	}
}
