// Stands in for the host application's com.talmetra.ceui.wizards.GeometryImportParams.
package com.talmetra.ceui.wizards;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.MeshWrapper;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.coords.CoordSys;

import java.io.FileNotFoundException;

import org.corebounce.caf.Flags;
import org.corebounce.collections.Tuple2;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/** Settings of a geometry file import: file, scale, offset (world units), as static model, align to terrain. */
public class GeometryImportParams extends AbstractImportParams {
	private static final long serialVersionUID = 1L;

	public GeometryImportParams(Flags.Flag fileFlag) {
		super(fileFlag);
		field("Scale", 1.0);
		field("Offset", new double[3]);
		field("Import as static model", false);
		field("Align to terrain", false);
	}

	/** Decodes the file: the box of all its meshes, no coordinate system. */
	@Override
	public Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys() throws Exception {
		IResource r = XFile.getIResource(getFile());
		if (!(r instanceof IFile))
			throw new FileNotFoundException("not a workspace file: " + get("File"));
		C3DBoundingBox box = new C3DBoundingBox();
		for (MeshWrapper m : CEClient.decode((IFile) r))
			box.add(m.getGeometryData(CEGeometry.MAT_RESOLVER).getVertexAttr()[0]);
		return new Tuple2<>(box, null);
	}
}
