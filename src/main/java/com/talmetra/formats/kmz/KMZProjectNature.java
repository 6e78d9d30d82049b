/*
 * Marks workspace projects that hold KMZ archives and installs the KMZUnpack builder in them.
 * createProject makes and opens a project, then calls updateNature, which scans the whole project
 * tree for files of the KMZ MIME type and adds or removes the nature to match. addNature and
 * removeNature change the project description only while holding a workspace lock on the project,
 * tried for 5000. If the lock is not obtained they change nothing. getKMZProjectNature is the
 * lookup the builder uses to decide whether a project takes part.
 */
package com.talmetra.formats.kmz;

import com.talmetra.ceshape.Activator;
import com.talmetra.ceshape.I18N;

import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.MIME;
import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

public class KMZProjectNature implements IProjectNature {
	private static final Log log = Activator.getDefault().log;

	/**
	 * Used both as the nature id written into project descriptions and as the key passed to
	 * getNature.
	 */
	public static final String KMZ_NATURE = "com.talmetra.formats.kmz";

	/**
	 * Left empty; the builder is added to the build spec by addNature instead.
	 */
	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	private IProject	project;

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * Errors are only logged, so the returned handle may refer to a project that was not fully
	 * created or opened. Progress totals 50 units: 10 after creation and 20 after opening.
	 */
	public static IProject createProject(IProgressMonitor monitor, IPath location, String name) {
		IProject newProject = null;
		monitor.beginTask(I18N.CREATING_AppName_APP_NAME_PROJECT_.value("CityEngine"), 50);

		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			monitor.subTask(I18N.CREATING_DIRECTORIES.value());
			newProject = root.getProject(name);
			IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(newProject.getName());

			// A location is set only when it differs from the workspace location, so projects in
			// the default place keep the default location.
			if (!Platform.getLocation().equals(location)) {
				description.setLocation(location);
			}

			newProject.create(description, monitor);
			addNature(newProject, monitor);
			monitor.worked(10);

			newProject.open(monitor);
			monitor.worked(20);

			// Decides the nature from the project's content, so a new project without KMZ files
			// ends up without it.
			updateNature(newProject);
		} catch (Exception e) {
			log.severe("Could not create directory.", e);
		} finally {
			monitor.done();
		}

		return newProject;
	}

	//
	// Nature and Builder Handling
	//

	public static KMZProjectNature addNature(final IProject project, IProgressMonitor monitor) throws CoreException {
		if (project == null || !project.isOpen()) {
			return null;
		} else if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		// If the lock is not obtained within the timeout, the description is left unchanged, but
		// the current nature is still looked up and returned.
		if (IOUtilitiesWorkspace.tryLock(project, 5000)) {
			try {
				IProjectDescription description = project.getDescription();

				// The nature id is inserted at index 0 and only when it is absent, so repeated
				// calls do not duplicate it.
				if (!project.hasNature(KMZ_NATURE)) {
					description.setNatureIds((String[]) ArrayUtilities.insert(description.getNatureIds(), KMZ_NATURE, 0));
					project.setDescription(description, monitor);
				}

				// The same description object already carries the new nature id, so the second
				// setDescription keeps both changes.
				ICommand[] buildSpec = description.getBuildSpec();

				// A builder command is appended only if none has the KMZUnpack.ID name.
				if (!hasBuilder(buildSpec)) {
					ICommand kmzBuilder = description.newCommand();
					kmzBuilder.setBuilderName(KMZUnpack.ID);
					description.setBuildSpec((ICommand[]) ArrayUtilities.append(buildSpec, kmzBuilder));
					project.setDescription(description, monitor);
				}
			} finally {
				IOUtilitiesWorkspace.unlock(project);
			}
		}

		// Returns null if the nature is absent or of another class.
		return getKMZProjectNature(project);
	}

	public static void removeNature(final IProject project, IProgressMonitor monitor) throws CoreException {
		if (project == null || !project.isOpen()) {
			return;
		} else if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		IProjectDescription description = project.getDescription();

		if (IOUtilitiesWorkspace.tryLock(project, 5000)) {
			try {
				if (project.hasNature(KMZ_NATURE)) {
					// Only the nature id is removed; the build spec is left as it is.
					description.setNatureIds((String[]) ArrayUtilities.removeEquals(description.getNatureIds(), KMZ_NATURE));
					project.setDescription(description, monitor);
				}
			} finally {
				IOUtilitiesWorkspace.unlock(project);
			}
		}
	}

	public static KMZProjectNature getKMZProjectNature(IProject project) {
		if (project == null || !project.isOpen()) {
			return null;
		} else {
			try {
				IProjectNature projectNature = project.getNature(KMZ_NATURE);
				// The instanceof check also turns a null nature into null.
				return projectNature instanceof KMZProjectNature ? ((KMZProjectNature) projectNature) : null;
			} catch (CoreException e) {
				log.warning(e);
			}
		}
		return null;
	}

	/**
	 * A description that cannot be read counts as having no builder.
	 */
	public static boolean hasKMZBuilder(IProject project) {
		try {
			return hasBuilder(project.getDescription().getBuildSpec());
		} catch (CoreException e) {
			return false;
		}
	}

	private static boolean hasBuilder(final ICommand[] buildSpec) {
		for (int i = 0; i < buildSpec.length; i++) {
			if (buildSpec[i].getBuilderName().equals(KMZUnpack.ID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passing null monitors makes addNature and removeNature use NullProgressMonitor; a
	 * CoreException leaves the nature as it was.
	 */
	public static void updateNature(IProject project) {
		try {
			if (hasKMZ(project)) {
				addNature(project, null);
			} else {
				removeNature(project, null);
			}
		} catch (CoreException e) {
			// ignore
		}
	}

	/**
	 * Returns true at once for a matching file in this folder. Otherwise it ORs the results of the
	 * subfolders, each of which is scanned.
	 */
	private static boolean hasKMZ(final IContainer folder) throws CoreException {
		boolean valid = false;

		for (IResource res : folder.members()) {
			// Matches on MIME content type rather than on the file extension.
			if (res instanceof IFile && "application/vnd.google-earth.kmz".equals(MIME.getContentTypeFor(res))) {
				return true;
			} else if (res instanceof IContainer) {
				valid |= hasKMZ((IContainer) res);
			}
		}

		return valid;
	}
}
