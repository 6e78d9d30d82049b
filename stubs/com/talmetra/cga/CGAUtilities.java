// Stands in for the host application's com.talmetra.cga.CGAUtilities.
package com.talmetra.cga;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.MeshWrapper;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.resources.IFile;

public class CGAUtilities {
	/** Decodes a geometry file into its meshes. */
	public static MeshWrapper[] getGeometry(IFile file) throws IOException {
		return CEClient.decode(file);
	}

	/**
	 * The geometry generated from a derivable. No rules run here, so a shape gives its own mesh; a static model gives
	 * its asset's meshes, scaled and placed into its box (asset bottom centre on the box's bottom centre).
	 */
	public static MeshWrapper[] getGeometry(IDerivable derivable) throws IOException {
		if (derivable instanceof CEStaticModel m) {
			MeshWrapper[] meshes = getGeometry(m.getAsset());
			C3DBoundingBox box = new C3DBoundingBox();
			List<C3DGeometryData<CEGeometry.Material>> data = new ArrayList<>();
			for (MeshWrapper w : meshes) {
				C3DGeometryData<CEGeometry.Material> d = w.getGeometryData(CEGeometry.MAT_RESOLVER);
				d.deepCopyArrays();
				box.add(d.getVertexAttr()[0]);
				data.add(d);
			}
			float[] b = m.getVertexAttr()[0];
			Vector3Df o = new Vector3Df(b, 0).add(new Vector3Df(b, 6)).mulEq(.5f);
			Vector3Df ex = new Vector3Df(b, 3).subEq(new Vector3Df(b, 0));
			Vector3Df ey = new Vector3Df(b, 12).subEq(new Vector3Df(b, 0));
			Vector3Df ez = new Vector3Df(b, 9).subEq(new Vector3Df(b, 0));
			Vector3Df c = box.getBottomCenter();
			for (int k = 0; k < meshes.length; k++) {
				float[] p = data.get(k).getVertexAttr()[0];
				for (int i = 0; i + 2 < p.length; i += 3) {
					float x = p[i] - c.c[0], y = p[i + 1] - c.c[1], z = p[i + 2] - c.c[2];
					for (int j = 0; j < 3; j++)
						p[i + j] = o.c[j] + x * ex.c[j] + y * ey.c[j] + z * ez.c[j];
				}
				meshes[k].set(data.get(k));
			}
			return meshes;
		}
		if (derivable instanceof CEGeometry g)
			return new MeshWrapper[] { new MeshWrapper(g) };
		return new MeshWrapper[0];
	}

	/** The shape behind a shape, a face, edge or vertex of it, or a derivation context of it; else null. */
	public static CESingleDerivableSource getDerivableFromObject(Object o) {
		if (o instanceof IC3DComponentObject c)
			o = c.getSuperObject();
		if (o instanceof DerivationContext d)
			o = d.getDerivable();
		return o instanceof CESingleDerivableSource s ? s : null;
	}

	/** The derivables among objects (objects of given layers, shapes of given components), in scene order. */
	public static Collection<IDerivable> findDerivables(Object[] objects, boolean expandLayers) {
		Set<IDerivable> r = new LinkedHashSet<>();
		for (Object o : objects) {
			if (o instanceof IC3DComponentObject c)
				o = c.getSuperObject();
			if (o instanceof DerivationContext d)
				o = d.getDerivable();
			if (o instanceof CELayer l && expandLayers) {
				for (Object lo : ScriptInterfaceCGA.expandToList(l))
					if (lo instanceof IDerivable d)
						r.add(d);
			} else if (o instanceof IDerivable d)
				r.add(d);
		}
		List<IDerivable> l = new ArrayList<>(r);
		CEModelUtilities.sort(l);
		return l;
	}

	public static DerivationContext[] findDerivationContexts(Object[] objects) {
		return findDerivables(objects, true).stream().map(DerivationContext::new).toArray(DerivationContext[]::new);
	}

	/** The shapes and static models of the scene's displayed layers whose box overlaps box enlarged by tolerance. */
	public static Set<IDerivable> findDerivablesInBoundingbox(C3DBoundingBox box, CEModel model, float tolerance) {
		Set<IDerivable> r = new LinkedHashSet<>();
		Vector3Df min = box.getMin(), max = box.getMax();
		for (CELayer l : model.getLayers())
			if (l.hasToBeDisplayed())
				for (Object o : ScriptInterfaceCGA.expandToList(l))
					if (o instanceof CEGeometry g && g.getVertexCount() > 0) {
						C3DBoundingBox b = g.getBoundingBox();
						boolean overlap = true;
						for (int i = 0; i < 3; i++)
							overlap &= b.getMin().c[i] <= max.c[i] + tolerance && b.getMax().c[i] >= min.c[i] - tolerance;
						if (overlap)
							r.add(g);
					}
		return r;
	}
}
