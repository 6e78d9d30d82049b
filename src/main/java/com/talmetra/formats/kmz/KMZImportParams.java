package com.talmetra.formats.kmz;

import com.talmetra.ceui.wizards.LongLatImportParams;
import com.talmetra.coords.CoordSys;

import org.corebounce.caf.Flags;
import org.corebounce.caf.IPathResolver;
import org.corebounce.collections.Tuple2;
import org.corebounce.io.MIME;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

/**
 * ImportParams for KMZ
 */
public class KMZImportParams extends LongLatImportParams implements IPathResolver {
	private static final long serialVersionUID = 7835106464176212648L;

	public KMZImportParams() {
		super(Flags.Flag.WS_FILE);
		// The File field only accepts the extensions registered for the KMZ MIME type.
		getFieldInfo("File").set(Flags.Flag.WS_FILE, MIME.getExtensionsForWithoutDot("application/vnd.google-earth.kmz"));
	}

	@Override
	public Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys() { throw new UnsupportedOperationException(); }
	@Override
	public IResource resolve(String str) { return "*".equals(TextUtilities.getFileNameWithoutExtension(str)) ? WorkspaceResources.toIContainer(TextUtilities.getParentPath(str), false) : WorkspaceResources.toIResource(str, false); }
	@Override
	public IContainer defaultContainer() { return WorkspaceResources.getWorkspaceRoot(); }
	@Override
	public String toString(IResource resource) {
		return resource instanceof IContainer ? TextUtilities.toString(resource.getFullPath()) + "/*.kmz" : TextUtilities.toString(resource.getFullPath());
	}


}
