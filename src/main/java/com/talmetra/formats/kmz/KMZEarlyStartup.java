package com.talmetra.formats.kmz;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IStartup;

/**
 * class that performs a 'one time' action at startup:
 * updates the KMZ project nature of every project in the workspace
 */
public class KMZEarlyStartup implements IStartup {

	/**
	 * Runs once at workbench startup; projects created later are not touched here.
	 */
	public void earlyStartup() { for (IProject curProj : WorkspaceResources.getWorkspaceRoot().getProjects()) { KMZProjectNature.updateNature(curProj); } }
} // end class KMZEarlyStartup
