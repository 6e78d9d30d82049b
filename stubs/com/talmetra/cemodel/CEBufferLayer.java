// Stands in for the host application's com.talmetra.cemodel.CEBufferLayer.
package com.talmetra.cemodel;

import java.util.Collection;

import com.talmetra.cejournal.CEJournal;

import org.corebounce.lib3d2.IC3DObject;
import org.eclipse.jface.resource.ImageDescriptor;

/** A shape layer whose objects are rendered from vertex buffers. */
public abstract class CEBufferLayer<T extends ICELayerObject> extends CEGeometryLayer<T> {
	/** Restores a layer from a saved scene. */
	protected CEBufferLayer(CEJournal journal) {
		super("");
	}

	protected CEBufferLayer(String name) {
		super(name);
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	/** Adds the objects the layer shows in the 3D scene. */
	protected void getScene3DShapes(Collection<IC3DObject> list) {
		for (ICELayerObject o : objects)
			if (o instanceof IC3DObject c)
				list.add(c);
	}
}
