// Stands in for the host application's org.corebounce.io.XFile.
package org.corebounce.io;

import java.io.File;

import org.eclipse.core.resources.IResource;

public class XFile {
	/** The workspace file or folder at a local file's location, null if the workspace has none there. */
	public static IResource getIResource(File file) {
		for (IResource r : WorkspaceResources.toIResource(file, false))
			if (r.exists())
				return r;
		return null;
	}
}
