// Stands in for the host application's com.talmetra.cemodel.CEAbstractLayerImporter.
package com.talmetra.cemodel;

import com.talmetra.coords.CoordSys;

import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Base of the importers: importLayers runs the importer's internalImportLayers and makes sure what it returns is
 * in the scene. Boxes given to and returned by the helpers are in world coordinates.
 */
public abstract class CEAbstractLayerImporter {
	protected static final String WOBBLE_MSG = "The imported data does not fit into the scene: its extent is too large for exact display.";
	protected static final String WOBBLE_MSG_SCENE_TOO_LARGE = "The imported data is too large for exact display.";
	protected static final String WOBBLE_MSG_GEOREF = "The georeferenced data does not fit into the scene: the combined extent is too large for exact display.";
	protected static final String WOBBLE_RECENTERED = "The imported data was placed at the center of the scene, its own position is too far away.";
	private static final Log LOG = Log.get(CEAbstractLayerImporter.class);

	private final String typeLabel;

	public CEAbstractLayerImporter(String typeLabel) {
		this.typeLabel = typeLabel;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	/** The importer's icon; the stand-in has none. */
	public ImageDescriptor getImage() {
		return null;
	}

	public abstract String[] getExtensions();

	protected abstract List<? extends ICEModelProvider> internalImportLayers(CEModel model, IImportParams params, IProgressMonitor monitor) throws Exception;

	/** Imports into the model; returned layers, and the layers of returned shapes, are added to it if missing. */
	public List<? extends ICEModelProvider> importLayers(CEModel model, IImportParams params, IProgressMonitor monitor) throws Exception {
		List<? extends ICEModelProvider> res = internalImportLayers(model, params, monitor != null ? monitor : new NullProgressMonitor());
		for (ICEModelProvider p : res) {
			Object l = p instanceof CEGeometry ? ((CEGeometry) p).getLayer() : p;
			if (l instanceof CELayer && !model.getLayers().contains(l))
				model.addLayer((CELayer) l);
		}
		return res;
	}

	/** The scene's box after box is added at offset (null when box is null). */
	protected C3DBoundingBox computeNewModelBBox(CEModel model, Vector3D offset, C3DBoundingBox box) {
		if (box == null)
			return null;
		C3DBoundingBox res = new C3DBoundingBox();
		res.add(box);
		res.move(offset.c);
		res.add(sceneBBox(model));
		return res;
	}

	/** Moves the render origin to the box's center (x, z) when the box would not fit around the current one. */
	protected void adjustOrigin(CEModel model, C3DBoundingBox box) {
		if (box == null)
			return;
		double[] o = model.getOrigin().getOffset(new double[3]);
		C3DBoundingBox render = new C3DBoundingBox();
		render.add(box);
		render.move(new double[] { -o[0], -o[1], -o[2] });
		render.add(new float[3]);
		if (C3DOrigin.isBBoxTooLarge(render)) {
			Vector3Df c = box.getCenter();
			model.getOrigin().relocate(c.c[0] - o[0], 0, c.c[2] - o[2]);
		}
	}

	protected void setCS(CEModel model, CoordSys cs) {
		model.setSceneCS(cs);
	}

	/** The host shows a warning dialog; the stand-in logs it. */
	protected void warnForImportFailure(String msg) {
		LOG.warning(msg);
	}

	/** The world position to place an import at when its own does not fit: the current scene's center. */
	protected static Vector3D computeSceneOffset() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		C3DBoundingBox b = sceneBBox(model);
		if (b == null) {
			double[] o = model.getOrigin().getOffset(new double[3]);
			return new Vector3D(o[0], o[1], o[2]);
		}
		return new Vector3D(b.getCenter());
	}

	/** World box of all shapes of the scene, null if it has none. */
	private static C3DBoundingBox sceneBBox(CEModel model) {
		C3DBoundingBox b = null;
		for (CELayer l : model.getLayers())
			if (l instanceof CEGeometryLayer)
				for (Object o : ((CEGeometryLayer<?>) l).getLayerObjects())
					if (o instanceof CEGeometry) {
						if (b == null)
							b = new C3DBoundingBox();
						b.add(((CEGeometry) o).getVertexAttr()[0]);
					}
		if (b != null)
			b.move(model.getOrigin().getOffset(new double[3]));
		return b;
	}
}
