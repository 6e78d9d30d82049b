// Stands in for the host application's org.corebounce.caf.IPathResolver.
package org.corebounce.caf;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

/** Maps the path strings of a settings object to workspace resources and back. */
public interface IPathResolver {
	IResource resolve(String path);

	IContainer defaultContainer();

	String toString(IResource resource);
}
