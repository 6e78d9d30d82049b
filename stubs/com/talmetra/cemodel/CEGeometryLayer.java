// Stands in for the host application's com.talmetra.cemodel.CEGeometryLayer.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.List;

/** A layer of shapes. */
public abstract class CEGeometryLayer<T> extends CELayer {
	protected CEGeometryLayer(String label) {
		super(label);
	}

	/** A copy of the layer's objects, in the order they were added. */
	@SuppressWarnings("unchecked")
	public List<T> getLayerObjects() {
		return new ArrayList<>((List<T>) (List<?>) objects);
	}

	public List<T> getLayerObjects(boolean flag) {
		return getLayerObjects();
	}
}
