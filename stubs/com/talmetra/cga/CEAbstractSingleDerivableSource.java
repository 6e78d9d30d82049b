// Stands in for the host application's com.talmetra.cga.CEAbstractSingleDerivableSource.
package com.talmetra.cga;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEModelProvider;

/** A scene object the engine derives a model from: a shape or a static model. */
public abstract class CEAbstractSingleDerivableSource extends CEGeometry implements ICEModelProvider {
	protected CEAbstractSingleDerivableSource(CEModel model, String name, float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials) {
		super(model, name, vertexAttr, indices, faces, materials);
	}
}
