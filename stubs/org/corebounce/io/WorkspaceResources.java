// Stands in for the host application's org.corebounce.io.WorkspaceResources.
package org.corebounce.io;

import java.io.File;
import java.net.URI;

import org.corebounce.threads.Exec;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.Job;

/** Look-ups in the Eclipse workspace. Paths are workspace full paths ("/project/folder/file"). */
public class WorkspaceResources {
	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/**
	 * The existing resource (file, folder, project or root) at a workspace path, or at an OS path inside the
	 * workspace; null if there is none. With refresh, the path is first refreshed from the file system.
	 */
	public static IResource toIResource(String path, boolean refresh) {
		if (path == null || path.isEmpty())
			return null;
		IWorkspaceRoot root = getWorkspaceRoot();
		IPath p = new Path(path);
		if (refresh && p.segmentCount() > 0)
			refresh(root.getProject(p.segment(0)), Exec.SYNC);
		IResource r = root.findMember(p);
		if (r == null && new File(path).isAbsolute()) {
			r = new File(path).isDirectory() ? root.getContainerForLocation(p) : root.getFileForLocation(p);
			if (r != null && !r.exists())
				r = null;
		}
		return r;
	}

	public static IContainer toIContainer(String path, boolean refresh) {
		if (path == null || path.isEmpty() || "/".equals(path))
			return getWorkspaceRoot();
		IResource r = toIResource(path, refresh);
		return r instanceof IContainer ? (IContainer) r : null;
	}

	public static IFile toIFile(String path, boolean refresh) {
		IResource r = toIResource(path, refresh);
		return r instanceof IFile ? (IFile) r : null;
	}

	/**
	 * The workspace resources at an OS location (a location may be linked more than once), also those the workspace
	 * does not know yet (refresh them to add them).
	 */
	public static IResource[] toIResource(File file, boolean refresh) {
		URI uri = URIUtil.toURI(file.getAbsolutePath());
		IWorkspaceRoot root = getWorkspaceRoot();
		IResource[] res = file.isDirectory() ? root.findContainersForLocationURI(uri) : root.findFilesForLocationURI(uri);
		if (refresh)
			for (IResource r : res)
				refresh(r, Exec.SYNC);
		return res;
	}

	/** The OS location of a resource. */
	public static File toFile(IResource res) {
		return res.getLocation().toFile();
	}

	/** Creates the folder (and missing parent folders) unless it exists; an existing directory on disk is adopted. */
	public static void createFolder(IFolder folder) throws CoreException {
		if (folder.exists())
			return;
		if (folder.getParent() instanceof IFolder)
			createFolder((IFolder) folder.getParent());
		folder.create(IResource.FORCE, true, null);
	}

	/** Brings a resource tree in line with the file system: SYNC in the calling thread, ASYNC in a job. */
	public static void refresh(IResource res, Exec exec) {
		if (exec == Exec.SYNC) {
			try {
				res.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
		} else {
			Job.create("Refresh " + res.getFullPath(), m -> {
				res.refreshLocal(IResource.DEPTH_INFINITE, m);
			}).schedule();
		}
	}

	public static void setDerivedRecursive(IResource res, boolean derived, IProgressMonitor monitor) throws CoreException {
		res.accept(r -> {
			r.setDerived(derived, monitor);
			return true;
		});
	}

	public static QualifiedName getQualifiedName(String qualifier, String localName) {
		return new QualifiedName(qualifier, localName);
	}
}
