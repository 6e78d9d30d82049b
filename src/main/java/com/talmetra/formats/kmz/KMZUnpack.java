/*
 * An incremental builder that extracts each KMZ archive into kmz-data/<basename> next to it. A
 * full build, or any build without a delta, collects every KMZ file in a project that has the KMZ
 * nature. An incremental build collects files with a delta visitor. unpack extracts only when the
 * archive's modification stamp or size differs from the values stored as persistent properties on
 * the target folder. It then refreshes the folder and marks its content derived.
 */
package com.talmetra.formats.kmz;

import com.talmetra.ceshape.Activator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.MIME;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class KMZUnpack extends IncrementalProjectBuilder {

	public static final String FOLDER = "kmz-data";

	private static final Log log = Activator.getDefault().log;

	/**
	 * This is the builder name that KMZProjectNature writes into the build spec and looks for.
	 */
	public static final String ID = IDUtilities.id(KMZUnpack.class);
	
	/**
	 * Returns null, so no other projects are requested for delta tracking.
	 */
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		IResourceDelta delta = getDelta(getProject());

		// With no delta available, for example on a project's first build, the whole project is
		// scanned.
		if (kind == IncrementalProjectBuilder.FULL_BUILD || delta == null) {
			performFullBuild(monitor);
		} else {
			performIncrementalBuild(delta, monitor);
		}

		return null;
	}

	private void performIncrementalBuild(final IResourceDelta delta, final IProgressMonitor monitor) {
		KMZResourceDeltaVisitor rpv = new KMZResourceDeltaVisitor();
		try {
			// A visitor failure is logged, and whatever was collected up to that point is still
			// unpacked.
			delta.accept(rpv);
		} catch (Exception e) {
			log.warning(e);
		}
		unpackResources(rpv.resourcesToUnpack, monitor);
	}

	private void performFullBuild(final IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		// Only full builds check the nature here; on the incremental path the visitor checks it
		// per file.
		if (project == null || KMZProjectNature.getKMZProjectNature(project) == null) {
			return;
		}

		List<IFile> resources = getKMZ(project, new ArrayList<IFile>());
		unpackResources(resources, monitor);
	}
	
	/**
	 * Fills and returns the passed list by recursing into every subcontainer.
	 */
	private static List<IFile> getKMZ(final IContainer folder, final List<IFile> resources) throws CoreException {
		for (IResource res : folder.members()) {
			if (res instanceof IFile && "application/vnd.google-earth.kmz".equals(MIME.getContentTypeFor(res))) {
				resources.add((IFile) res);
			} else if (res instanceof IContainer) {
				getKMZ((IContainer) res, resources);
			}
		}
		return resources;
	}

	public static void unpackResources(final List<IFile> files, final IProgressMonitor monitor) {
		for (IFile file : files) {
			// For x/city.kmz this creates x/kmz-data and then x/kmz-data/city, and unpacks into
			// the latter.
			IFolder folder = file.getParent().getFolder(new Path(FOLDER));

			try {
				WorkspaceResources.createFolder(folder);
				folder = folder.getFolder(new Path(TextUtilities.stripFileExtension(file.getName())));
				WorkspaceResources.createFolder(folder);
				unpack(file, folder, monitor);
			} catch (CoreException e) {
				log.warning(e);
			}
		}
	}

	private static void unpack(final IFile src, final IFolder dst, final IProgressMonitor monitor) throws CoreException {
		boolean updateLayer = false;

		// Uses |= rather than ||, so both properties are always stored. For example, a stamp of 5
		// equal to the stored 5 but a size of 1200 against a stored 1000 still extracts.
		updateLayer |= getAndSetProperty(dst, "ts", src.getModificationStamp());
		updateLayer |= getAndSetProperty(dst, "sz", EFS.getStore(src.getLocationURI()).fetchInfo().getLength());

		try {
			if (updateLayer) {
				File file = WorkspaceResources.toFile(dst);

				IOUtilities.unzip(WorkspaceResources.toFile(src), file);

				// update resources
				WorkspaceResources.refresh(dst, Exec.SYNC);
				WorkspaceResources.setDerivedRecursive(dst, true, monitor);
			}
		} catch (Throwable e) {
			// Storing size 0 makes a later build normally see a mismatch and extract again.
			getAndSetProperty(dst, "sz", 0);
			log.warning(new Exception(e));
		}
	}

	private static boolean getAndSetProperty(final IFolder folder, final String key, long newValue) {
		// -1 stands for a property that is missing or cannot be parsed, so a fresh folder differs
		// from any real stamp or size and gets extracted.
		long oldValue = -1;

		try {
			oldValue = Long.parseLong(folder.getPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, key)));
		} catch (Throwable e) {
			// ignore
		}

		// Write failures are ignored; the method still reports a change.
		if (oldValue != newValue) {
			try {
				folder.setPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, key), Long.toString(newValue));
			} catch (Throwable e) {
				// ignore
			}
		}

		return oldValue != newValue;
	}

	private static final class KMZResourceDeltaVisitor implements IResourceDeltaVisitor {
		public final List<IFile>	resourcesToUnpack	= new ArrayList<IFile>();

		public boolean visit(final IResourceDelta delta) throws CoreException {
			if (delta == null) {
				return true;
			}

			IResource res = delta.getResource();

			// Team-private resources are skipped, but returning true still visits their children.
			if (res == null || res.isTeamPrivateMember()) {
				return true;
			}

			switch (res.getType()) {
				case IResource.FOLDER: {
					switch (delta.getKind()) {
						case IResourceDelta.REMOVED: {
							// When a folder is removed, a KMZ file named after that folder is queued
							// for unpacking again: beside kmz-data for kmz-data/<name>, else in the same parent.
							IContainer dir = FOLDER.equals(res.getParent().getName()) ? res.getParent().getParent() : res.getParent();
							// The archive name comes from the folder name. Deleting kmz-data/city
							// re-queues city.kmz, and because the new folder has no stored
							// properties it is extracted again.
							IFile kmz = dir.getFile(new Path(res.getName() + ".kmz"));
							if (kmz.exists() && "application/vnd.google-earth.kmz".equals(MIME.getContentTypeFor(kmz))) {
								resourcesToUnpack.add(kmz);
							}
							break;
						}
					}

					return true;
				}
				case IResource.FILE: {
					// Files without an extension are skipped before any MIME lookup.
					if (res.getFileExtension() == null || !"application/vnd.google-earth.kmz".equals(MIME.getContentTypeFor(res))) {
						return true;
					}

					IProject project = res.getProject();
					KMZProjectNature nature = KMZProjectNature.getKMZProjectNature(project);

					// Removed archives are not queued; added or changed ones are queued only in
					// projects with the KMZ nature.
					if (project != null && nature != null && (delta.getKind() == IResourceDelta.ADDED || delta.getKind() == IResourceDelta.CHANGED)) {
						resourcesToUnpack.add((IFile) res);
					}
				}
			}
			return true;
		}
	}
}
